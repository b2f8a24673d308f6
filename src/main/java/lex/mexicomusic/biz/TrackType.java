package lex.mexicomusic.biz;

import java.util.Locale;

/**
 * Kind of a playlist track, as named in the Audio44548_track_types resource array.
 */
public enum TrackType {
    /**
     * A file shipped in the app's assets, under the playlist folder.
     */
    ASSET,
    /**
     * A file on the device.
     */
    FILE,
    /**
     * A remote file that can be streamed or downloaded into the cache.
     */
    REMOTE,
    /**
     * A live stream (for example a SHOUTCAST server); it has no end and cannot be cached.
     */
    LIVE_STREAM;

    /**
     * @return true for a live stream.
     */
    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    /**
     * Parses a track type word from the resources, ignoring case and surrounding spaces:
     * "live", "live_stream", "livestream" or "stream" give LIVE_STREAM, "remote", "url" or "http"
     * give REMOTE, "file" gives FILE, and anything else (including "asset" and null) gives ASSET.
     *
     * @param text - track type word
     * @return the parsed type, never null.
     */
    public static TrackType parse(String text) {
        String word = (text == null) ? "" : text.trim().toLowerCase(Locale.US);
        if (word.startsWith("live") || word.contains("stream")) {
            return LIVE_STREAM;
        }
        if (word.startsWith("remote") || word.startsWith("url") || word.startsWith("http")) {
            return REMOTE;
        }
        if (word.startsWith("file")) {
            return FILE;
        }
        return ASSET;
    }
}
