package lex.mexicomusic.biz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file from the app's files directory on a worker thread and publishes the map with
 * AudioCacheService.putCacheMap before replying. Replies (local broadcasts, each with FILENAME and
 * MERGE_AND_DELETE as received): LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED when the service
 * was stopped while loading.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set on the main thread by onDestroy, read by the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("lex.mexicomusic.biz.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("lex.mexicomusic.biz.extra.MERGE_AND_DELETE", false);
        String action;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            // A map loaded after a cancel is not published.
            if (cancelled) {
                action = "lex.mexicomusic.biz.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                action = "lex.mexicomusic.biz.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            action = "lex.mexicomusic.biz.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "lex.mexicomusic.biz.AudioCacheLoader.broadcast.ERROR";
        }
        Intent reply = new Intent();
        reply.setAction(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("lex.mexicomusic.biz.extra.FILENAME", filename);
        reply.putExtra("lex.mexicomusic.biz.extra.MERGE_AND_DELETE", mergeAndDelete);
        localBroadcastManager.sendBroadcast(reply);
    }
}
