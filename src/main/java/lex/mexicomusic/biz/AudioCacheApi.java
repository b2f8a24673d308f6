package lex.mexicomusic.biz;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache. Entries are keyed by the track's uri
 * ("fromUri").
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of a cache entry.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState state);
    }

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void setStatus(String fromUri, CacheItem.CacheState state);

    void setDownloadProgress(String fromUri, int progress);

    CacheItem getItem(String fromUri);

    boolean isLoaded(String fromUri);

    boolean hasFile(String fromUri);

    String getFilePath(String fromUri);

    boolean deleteItem(String fromUri);
}
