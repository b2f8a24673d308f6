package lex.mexicomusic.biz;

/**
 * Receives a track's metadata once it has been read.
 */
interface MetadataCallback {

    /**
     * @param metadata the metadata read, or null when there was none.
     */
    void onMetadata(TrackMetadata metadata);
}
