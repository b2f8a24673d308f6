package lex.mexicomusic.biz;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the cache service's current one, on a
 * worker thread and as a foreground service. SET_DOWNLOADED marks KEY downloaded at PATH in the
 * AUDIO_CACHE_FILENAME file and saves it. Replies (local broadcasts, each with KEY): SAVED with
 * PATH, AUTOPLAY and AUTOPLAY_INTENT echoed, ERROR, or CANCELLED when the service was stopped
 * before saving.
 */
public class AudioCacheUpdater extends IntentService {

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set on the main thread by onDestroy, read by the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Goes to the foreground at once for every start, as startForegroundService requires.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"lex.mexicomusic.biz.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("lex.mexicomusic.biz.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("lex.mexicomusic.biz.extra.KEY");
        String path = intent.getStringExtra("lex.mexicomusic.biz.extra.PATH");
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("lex.mexicomusic.biz.extra.KEY", key);
        if (cancelled) {
            reply.setAction("lex.mexicomusic.biz.AudioCacheUpdater.broadcast.CANCELLED");
        } else {
            try {
                // A map of that file still in the cache service's table gets the entry as well,
                // so it does not hide this download when it is used or saved again.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.save(this, filename);
                reply.setAction("lex.mexicomusic.biz.AudioCacheUpdater.broadcast.SAVED");
                reply.putExtra("lex.mexicomusic.biz.extra.PATH", path);
                reply.putExtra("lex.mexicomusic.biz.extra.AUTOPLAY",
                        intent.getBooleanExtra("lex.mexicomusic.biz.extra.AUTOPLAY", false));
                PendingIntent autoplayIntent = intent.getParcelableExtra("lex.mexicomusic.biz.extra.AUTOPLAY_INTENT");
                reply.putExtra("lex.mexicomusic.biz.extra.AUTOPLAY_INTENT", autoplayIntent);
            } catch (IOException e) {
                e.printStackTrace();
                reply.setAction("lex.mexicomusic.biz.AudioCacheUpdater.broadcast.ERROR");
            }
        }
        localBroadcastManager.sendBroadcast(reply);
    }
}
