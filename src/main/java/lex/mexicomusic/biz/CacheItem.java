package lex.mexicomusic.biz;

/**
 * One entry of an AudioCacheMap: what is known about the cached copy of one track.
 */
public class CacheItem {

    /**
     * Where an entry stands in the download cache, and the player's mark for its track.
     */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /**
     * True once the file has been downloaded completely.
     */
    boolean cached;
    /**
     * Name of the file inside the cache directory; empty when no file was assigned.
     * AudioCacheMap.getFilePath turns it into a full path.
     */
    String fileName = "";
    CacheState state = CacheState.NONE;
    /**
     * Download progress. It is not saved with the map.
     */
    int progress;

    /**
     * A new entry with no file and state NONE, for a uri the map does not hold.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.fileName = fileName;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
