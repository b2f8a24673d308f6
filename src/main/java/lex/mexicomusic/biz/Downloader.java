package lex.mexicomusic.biz;

/**
 * Holds the listener of a download of a track's extended metadata. No such download is started by
 * this app; only the listener type is used.
 */
class Downloader {

    /**
     * Receives the outcome of a metadata download.
     */
    interface AudioLoadListener {

        /**
         * A result code with its content; codes -3 and -1 carry the page that could not be used.
         */
        void onResult(String content, int resultCode);

        /**
         * The download succeeded; the result holds the metadata read from it.
         */
        void onDownloaded(DownloadResult result);
    }
}
