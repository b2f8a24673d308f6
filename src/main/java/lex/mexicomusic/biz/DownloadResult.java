package lex.mexicomusic.biz;

/**
 * The outcome of a metadata download: the metadata read from it, or null when it had none.
 */
class DownloadResult {

    final TrackMetadata metadata;

    DownloadResult(TrackMetadata metadata) {
        this.metadata = metadata;
    }
}
