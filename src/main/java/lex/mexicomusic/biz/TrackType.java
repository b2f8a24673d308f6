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
     * Parses a track type word from the resources, ignoring case and surrounding spaces: "live"
     * gives LIVE_STREAM, "remote" REMOTE, "file" FILE, and anything else (such as "asset") ASSET.
     *
     * @param text - track type word
     * @return the parsed type, never null.
     */
    public static TrackType parse(String text) {
        String word = text.trim().toLowerCase(Locale.US);
        if ("live".equals(word)) {
            return LIVE_STREAM;
        }
        if ("remote".equals(word)) {
            return REMOTE;
        }
        if ("file".equals(word)) {
            return FILE;
        }
        return ASSET;
    }
}
