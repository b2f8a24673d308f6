package lex.mexicomusic.biz;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map that AudioCacheService published under FILENAME to that file in the app's files
 * directory, on a worker thread and as a foreground service. Replies (local broadcasts, each with
 * FILENAME): SAVED, ERROR, or CANCELLED when the service was stopped before saving.
 */
public class AudioCacheSaver extends IntentService {

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set on the main thread by onDestroy, read by the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache helper services while they write a cache file. Its channel
     * "audio_cache" is made by AudioCacheService, which starts them.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_saving_cache))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build();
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
        startForeground(R.id.audio_cache_saver_notification, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("lex.mexicomusic.biz.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action;
        if (cancelled) {
            action = "lex.mexicomusic.biz.AudioCacheSaver.broadcast.CANCELLED";
        } else if (map == null) {
            action = "lex.mexicomusic.biz.AudioCacheSaver.broadcast.ERROR";
        } else {
            try {
                map.save(this, filename);
                action = "lex.mexicomusic.biz.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                action = "lex.mexicomusic.biz.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent reply = new Intent();
        reply.setAction(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("lex.mexicomusic.biz.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(reply);
    }
}
