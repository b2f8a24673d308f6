/*
 * Android service that tracks audio files cached from remote URIs in an AudioCacheMap, starts
 * their downloads, and hands loading and saving of that map to the AudioCacheLoader and
 * AudioCacheSaver services. Four inner receivers listen for local broadcasts from FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, update the map's item status and
 * re-announce each outcome under the AudioCache.broadcast actions. Maps are handed between
 * components through the static cacheMaps registry, keyed by cache filename. Status changes stamp
 * lastChangeTime; the map is written again only when that is newer than lastSaveTime. Downloads
 * are counted in activeDownloads and pendingDownloads, and the last one to finish saves the map
 * and takes the service out of the foreground.
 */
package lex.mexicomusic.biz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Registry of maps keyed by cache filename. Being static, it outlives any one service
     * instance. startSaver registers the map here before starting the saver, whose intent carries
     * only the filename, and mergeAndDelete and setCurrentFile look maps up here by filename.
     */
    static private Map<String, AudioCacheMap> cacheMaps;

    LocalBroadcastManager localBroadcastManager;

    /**
     * Handles FileDownloader broadcasts. A URI is acted on only if its download was started for
     * the cache file currently in use, or if the current map already holds that URI. The exception
     * is DOWNLOADED for another file, which is also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("lex.mexicomusic.biz.extra.AUDIO_CACHE_FILENAME");
            // The download intent carries the value currentFilename had when startDownload ran. If
            // the service has switched cache files since then, this is false, and the event counts
            // only through cacheMap.contains.
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            if ("lex.mexicomusic.biz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("lex.mexicomusic.biz.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("lex.mexicomusic.biz.extra.TO_PATH");
                    cacheMap.setStatus(fromUri,CacheItem.CacheState.DOWNLOADING);
                    // Recording the URI as pending lets the matching DOWNLOADED, CANCELLED or
                    // ERROR event pass the isPending checks, and those checks decide whether
                    // onDownloadFinished runs.
                    addPending(fromUri);
                    broadcastDownloading(fromUri,toPath);
                }
            }
            if ("lex.mexicomusic.biz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("lex.mexicomusic.biz.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("lex.mexicomusic.biz.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay intent travels through the downloader's extras. If it was
                        // cancelled, the exception is swallowed and the download still counts as
                        // finished below.
                        boolean autoplay = intent.getBooleanExtra("lex.mexicomusic.biz.extra.AUTOPLAY",false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("lex.mexicomusic.biz.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // This is read before removePending because that call deletes the very
                        // entry isPending looks for. With the order reversed, a pending download
                        // for a non-current file would never be counted down.
                        boolean countThis = isCurrent || isPending(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (countThis) {
                            onDownloadFinished();
                        }
                    }
                    // A file finished for another cache file is recorded there by
                    // AudioCacheUpdater. Its SAVED broadcast then comes back through
                    // AudioCacheUpdaterReceiver. This also runs when the current map contains the
                    // URI.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("lex.mexicomusic.biz.extra.TO_PATH");
                        startUpdate(audioCacheFilename,fromUri, toPath,intent);
                    }
                }
            }
            if ("lex.mexicomusic.biz.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("lex.mexicomusic.biz.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("lex.mexicomusic.biz.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("lex.mexicomusic.biz.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("lex.mexicomusic.biz.extra.TO_PATH");
                    // Only the last path segment is shown as the notification text (see baseName).
                    String toFilename = toPath != null ? baseName(toPath) : "";
                    // The shared builder keeps the values set on it, so each progress event
                    // rewrites the text and the bar. For example, PROGRESS_BYTES 2,500,000 of
                    // TOTAL_BYTES 5,000,000 shows a half-full bar. Both values are cast to int for
                    // setProgress.
                    Notification notification = getNotificationBuilder()
                        .setContentText(toFilename)
                        .setProgress((int)totalBytes,(int)progressBytes,false)
                        .build();
                    // The same id as the startForeground call in startDownload, so this replaces
                    // the foreground notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("lex.mexicomusic.biz.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("lex.mexicomusic.biz.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    // The status is always set to CANCELLED, but the active count drops only for a
                    // download that is current or still pending, so a repeated cancel event is not
                    // counted twice.
                    if (isCurrent || isPending(fromUri)) {
                        removePending(fromUri);
                        onDownloadFinished();
                    }
                }
            }
            if ("lex.mexicomusic.biz.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("lex.mexicomusic.biz.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("lex.mexicomusic.biz.extra.ERROR_MESSAGE");
                    // A missing or empty message falls back to the generic ERROR broadcast, whose
                    // FILE extra is empty.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(fromUri)) {
                        removePending(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheSaver outcomes. Only a broadcast whose filename equals savingFilename is
     * acted on. Each of the three outcomes clears savingFilename so a later save of that file is
     * no longer blocked, and then starts any load queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lex.mexicomusic.biz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("lex.mexicomusic.biz.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime. After a cancel or an error,
                    // isDirty stays true and the next saveCurrent tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        // startLoad already clears queuedLoadFilename when it matches, so the
                        // assignment after it only matters if startLoad skipped the load.
                        startLoad(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("lex.mexicomusic.biz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("lex.mexicomusic.biz.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoad(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("lex.mexicomusic.biz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("lex.mexicomusic.biz.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoad(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheLoader outcomes. With MERGE_AND_DELETE set, the loaded file is folded into
     * the map in use; otherwise the file becomes current only if it is current or being loaded.
     * Broadcasts for any other filename are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lex.mexicomusic.biz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("lex.mexicomusic.biz.extra.FILENAME");
                if (filename != null && filename.length() > 0 ) {
                    boolean mergeAndDelete = intent.getBooleanExtra("lex.mexicomusic.biz.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // LOADED is re-broadcast only if mergeAndDelete found a registered map for
                        // the file. Otherwise nothing is announced.
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename) || filename.equals(loadingFilename)) {
                        // The loaded file becomes the one in use. For the current file merge=true
                        // combines the map in use with the one the loader published, so entries
                        // changed while the load ran are passed to AudioCacheMap.merge rather than
                        // dropped; another file's entries are not mixed in.
                        setCurrentFile(filename, filename.equals(currentFilename));
                        if (filename.equals(queuedLoadFilename)) {
                            queuedLoadFilename = "";
                        }
                        // Setting lastChangeTime marks the newly adopted map as dirty, so the next
                        // saveCurrent writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("lex.mexicomusic.biz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("lex.mexicomusic.biz.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("lex.mexicomusic.biz.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("lex.mexicomusic.biz.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("lex.mexicomusic.biz.extra.MERGE_AND_DELETE",false);
                // For a merge source that does not exist, the filename is recorded in preferences
                // so isMarkedNotFound reports it later. No error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this,filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("lex.mexicomusic.biz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("lex.mexicomusic.biz.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("lex.mexicomusic.biz.extra.MERGE_AND_DELETE",false);
                // Errors while loading a merge source are dropped silently. Only the load tracked
                // in loadingFilename produces an ERROR broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater outcomes for downloads that belonged to another cache file. It
     * reads the KEY and PATH extras that startUpdate put on the request.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lex.mexicomusic.biz.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("lex.mexicomusic.biz.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 ) {
                    String toPath = intent.getStringExtra("lex.mexicomusic.biz.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("lex.mexicomusic.biz.extra.AUTOPLAY",false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("lex.mexicomusic.biz.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way. Only a URI still pending also counts
                    // toward onDownloadFinished.
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("lex.mexicomusic.biz.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("lex.mexicomusic.biz.extra.KEY");
                // Cancel and error count a download down only while it is pending. A URI that is
                // no longer pending is ignored, so a second report cannot decrement twice.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    removePending(fromUri);
                    onDownloadFinished();
                }
            } else if ("lex.mexicomusic.biz.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("lex.mexicomusic.biz.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    removePending(fromUri);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * Installed on every map this service adopts. It turns the map's delete results into DELETED
     * or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri,getString(R.string.unable_to_delete_file,toPath));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener above is already set here.
     * broadcastListener is declared later and is attached in onCreate. This reference changes in
     * setCurrentFile and mergeAndDelete, and becomes null after onDestroy.
     */
    AudioCacheMap cacheMap =  new AudioCacheMap(deleteListener);
    /**
     * An empty value means no cache file has been chosen. SAVE_CACHE and LOAD_CACHE without a
     * filename fall back to this.
     */
    String currentFilename = "";
    /**
     * Filename of the load in progress, or empty. startLoad skips a second request for the same
     * file, and loader broadcasts are matched against this value.
     */
    private String loadingFilename;
    private String queuedLoadFilename = "";
    /**
     * Filename of the save in progress, or empty. startSaver refuses a second save of the same
     * file while this is set.
     */
    private String savingFilename;
    private long lastSaveTime;
    /**
     * Stamped by every status broadcast and by each adopted load. Compared with lastSaveTime in
     * isDirty.
     */
    private long lastChangeTime;
    /**
     * Number of downloads started by startDownload and not yet finished. When it reaches zero, the
     * map is saved and the foreground state ends.
     */
    private int activeDownloads;
    /**
     * URIs whose end event is still awaited. The set is null when empty, and removePending
     * restores that null.
     */
    private Set<String> pendingDownloads;

    /**
     * The builder is created once and reused. Text and progress set on it carry over into later
     * builds unless overwritten, which is why startDownload resets the content text. The
     * "audio_cache" channel id matches the channel onCreate registers on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * A null map removes the filename's entry, and a null or empty filename is ignored. The
     * registry is created lazily on the first put.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before any map has been registered, or when the
     * filename is unknown.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() == 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Empties the set back to null, so isPending and addPending see the same state as before any
     * download.
     */
    private void removePending(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * With two downloads started, activeDownloads is 2. The first finish leaves 1 and does nothing
     * else. The second reaches 0, saves the map if it is dirty, and stopForeground(true) also
     * removes the notification. Clamping to 0 keeps extra finish events from driving the count
     * negative.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * "/music/a/song.mp3" gives "song.mp3". Backslashes are only looked for when the path has no
     * forward slash, so "C:\x\y.mp3" gives "y.mp3". A path with no separator is returned whole,
     * and null gives "".
     */
    private static String baseName(String path) {
        if (path == null) {
            return "";
        }
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            return path.substring(pos+1);
        }
        return path;
    }

    /**
     * Does nothing unless all three values are non-empty. All of the downloader's extras,
     * including the autoplay flag and its PendingIntent, are copied first, and then the cache
     * filename, KEY and PATH are set on top.
     */
    private void startUpdate(String audioCacheFilename, String fromUri, String toPath, Intent fromIntent) {
        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
            toPath != null && !toPath.isEmpty()) {
            Intent intent = new Intent("lex.mexicomusic.biz.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
            if (fromIntent != null) {
                intent.putExtras(fromIntent.getExtras());
            }
            intent.putExtra("lex.mexicomusic.biz.extra.AUDIO_CACHE_FILENAME",audioCacheFilename);
            intent.putExtra("lex.mexicomusic.biz.extra.KEY",fromUri);
            intent.putExtra("lex.mexicomusic.biz.extra.PATH",toPath);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * fromUri must not be null, since its length is read before any check. The flag lives in the
     * "AudioCacheService" preferences under the key "notfound_" plus the given value, and is false
     * if it was never set.
     */
    static boolean isMarkedNotFound(Context context, String fromUri) {
        final String PREFS = "AudioCacheService";
        if (fromUri.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS,Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + fromUri, false);
            }
        }
        return false;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * isMarkedNotFound sees the flag right away.
     */
    private static void markNotFound(Context context, String fromUri) {
        final String PREFS = "AudioCacheService";
        if (fromUri != null && fromUri.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS,Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fromUri, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * For example, a change stamped at 1000 ms after a save at 900 ms is dirty. Equal stamps, or
     * no change since the last save, are not.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Folds another cache file into the current one and returns true only if a map for that file
     * is registered. The current file is never merged into itself. The loaded map is passed the
     * map in use through merge, becomes the map in use, and is registered under currentFilename.
     * Its own file is then deleted in the background, flagged as not found, and dropped from the
     * registry.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap map = getCacheMap(filename);
            if (map != null) {
                if (map != null) {
                    map.deleteListener = deleteListener;
                    map.statusListener = broadcastListener;
                    if (map != cacheMap && cacheMap != null) {
                        map.merge(cacheMap);
                    }
                    cacheMap = map;
                    putCacheMap(currentFilename, cacheMap);
                }
                File file = getFileStreamPath(filename);
                String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    // The deletion result is ignored, and the not-found flag and registry removal
                    // below run without waiting for it.
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            // nothing to do
                        }
                    }).execute(filePath);
                }
                markNotFound(this,filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }

                return true;
            }
        }
        return false;
    }

    /**
     * The saver is started only when something changed since the last successful save. Otherwise
     * this returns without doing anything.
     */
    private void saveCurrent() {
        if (isDirty()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Outside listener. broadcast calls it after the local broadcast, and only when it is
     * non-null.
     */
    private AudioCacheApi.StatusListener statusListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a ServiceBinder around this instance, so callers can reach the
        // AudioCacheApi methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver is registered or any broadcast is sent, since every
        // broadcast helper uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.setDirectory(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. Low importance with lights,
        // vibration and badge off keeps the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
                );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map equal to AudioCacheMap.EMPTY is replaced with a new map of this service's own
        // before the status listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Attached here, not in the field initializer, because broadcastListener is declared below
        // cacheMap and would still be null there.
        cacheMap.statusListener = broadcastListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("lex.mexicomusic.biz.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("lex.mexicomusic.biz.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("lex.mexicomusic.biz.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("lex.mexicomusic.biz.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("lex.mexicomusic.biz.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("lex.mexicomusic.biz.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("lex.mexicomusic.biz.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("lex.mexicomusic.biz.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Registering the receiver also resets the in-flight marker, so a fresh instance
                // accepts the first save.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("lex.mexicomusic.biz.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("lex.mexicomusic.biz.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("lex.mexicomusic.biz.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("lex.mexicomusic.biz.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("lex.mexicomusic.biz.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("lex.mexicomusic.biz.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("lex.mexicomusic.biz.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so any SAVED, LOADED or other
        // broadcast sent after this point no longer reaches this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing this before saveCurrent keeps startSaver's duplicate check from skipping
            // the final save.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Writes the map only if it is dirty. The saver runs as its own service and reads the map
        // from the registry.
        saveCurrent();
        if (cacheMap != null) {
            // The map can stay referenced in cacheMaps (startSaver registers it there), so its
            // listeners are detached to stop it calling back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START and SET_ITEM only bring the service up. SAVE_CACHE and LOAD_CACHE use currentFilename
     * when no filename is given. ONLY_IF_CHANGED skips a save when isDirty is false.
     * START_NOT_STICKY keeps the system from recreating the service after it is killed while no
     * start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("lex.mexicomusic.biz.AudioCache.action.START")) {
        } else if (action.equals("lex.mexicomusic.biz.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("lex.mexicomusic.biz.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("lex.mexicomusic.biz.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty()) {
                startSave(filename);
            }
        } else if (action.equals("lex.mexicomusic.biz.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("lex.mexicomusic.biz.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoad(filename);
        } else if (action.equals("lex.mexicomusic.biz.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("lex.mexicomusic.biz.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("lex.mexicomusic.biz.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("lex.mexicomusic.biz.extra.OVERWRITE",false);
            boolean autoplay = intent.getBooleanExtra("lex.mexicomusic.biz.extra.AUTOPLAY",false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("lex.mexicomusic.biz.extra.AUTOPLAY_INTENT");
            startDownload(fromUri,overwrite,autoplay,autoplayIntent);
        } else if (action.equals("lex.mexicomusic.biz.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("lex.mexicomusic.biz.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * ArraySet ignores a duplicate add, so reporting the same URI twice still leaves a single
     * pending entry.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when a client binds
        // again.
        return true;
    }

    /**
     * Null-safe: it is false for a null URI and whenever the set is null because nothing is
     * pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Download the item specified by the given filename into the cache.
     *
     * @param fromUri - web filename to download
     * @param overwrite - set to true to download the file even if it is already in the cache
     * @param autoplay - set to true to send the autoplay intent after the download
     * @param autoplayIntent - if given and autoplay is true, sent after the download
     * @return True if the download is already pending, was started, or the file is already in the cache.
     */
    @Override
    public final boolean startDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A download already in flight is not started a second time, and activeDownloads is not
        // incremented again.
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite) {
                // It counts as a cache hit only if the map has a path for the URI and that file
                // still exists. A recorded file that is missing on disk falls through and is
                // downloaded again.
                if (cacheMap.hasFile(fromUri)) {
                    String toPath = cacheMap.getFilePath(fromUri);
                    File file = new File(toPath);
                    if (file.exists()) {
                        cacheMap.setStatus(fromUri,CacheItem.CacheState.READY);
                        Intent alreadyInCacheIntent = new Intent();
                        alreadyInCacheIntent.setAction("lex.mexicomusic.biz.AudioCache.broadcast.ALREADY_IN_CACHE");
                        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        alreadyInCacheIntent.putExtra("lex.mexicomusic.biz.extra.FROM_URI",fromUri);
                        alreadyInCacheIntent.putExtra("lex.mexicomusic.biz.extra.TO_PATH",toPath);
                        localBroadcastManager.sendBroadcast(alreadyInCacheIntent);
                        return true;
                    }
                }
            }
            // Without network, this returns false before the status, path or counters are touched.
            boolean haveNetwork = NetworkChecker.isAvailable();
            if (!haveNetwork) {
                return false;
            }
            // The status is set to QUEUED before the directory and path are prepared.
            // FileDownloader's DOWNLOADING broadcast moves it on from there.
            cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
            new File(cacheMap.getDirectory()).mkdirs();
            // The path is created and stored in the map first, and then read back from the map for
            // the intent, so both hold the same path.
            String toPath = cacheMap.createFilePath(fromUri);
            cacheMap.setPath(fromUri, toPath);

            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("lex.mexicomusic.biz.extra.FROM_URI", fromUri);
            downloadIntent.putExtra("lex.mexicomusic.biz.extra.TO_PATH", cacheMap.getFilePath(fromUri));
            downloadIntent.putExtra("lex.mexicomusic.biz.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("lex.mexicomusic.biz.extra.AUTOPLAY",autoplay);
            // Echoed back in the downloader's broadcasts, where it decides isCurrent.
            downloadIntent.putExtra("lex.mexicomusic.biz.extra.AUDIO_CACHE_FILENAME",currentFilename);
            downloadIntent.putExtra("lex.mexicomusic.biz.extra.TIMESTAMP",System.currentTimeMillis());
            if (autoplayIntent != null) {
                downloadIntent.putExtra("lex.mexicomusic.biz.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader is always told not to overwrite. The caller's overwrite flag only
            // bypasses the cache check above.
            downloadIntent.putExtra("lex.mexicomusic.biz.extra.OVERWRITE", false);

            // MIME types the downloader must not accept
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("lex.mexicomusic.biz.extra.UNACCEPTABLE_MIME_TYPES",unacceptableTypes);

            Notification notification = getNotificationBuilder().setContentText("").build();
            // Each download started here counts one active download and shows the foreground
            // notification. onDownloadFinished counts them back down.
            activeDownloads++;
            // startForeground runs before the downloader is started and is repeated for every
            // download, and each call shows the shared notification with the same id.
            startForeground(R.id.audio_download_notification, notification);
            startService(downloadIntent);
            // Marked pending only after the start, so the downloader's end events match it through
            // isPending.
            addPending(fromUri);
            return true;
        }
        return false;
    }

    public final boolean download(String fromUri) {
        // Shorthand for a download that reuses a cached file, with no autoplay.
        return startDownload(fromUri, false, false, null);
    }

    /**
     * A request for the file already loading is ignored. loadingFilename is set before the loader
     * starts, so its LOADED or ERROR broadcast can be matched against it.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("lex.mexicomusic.biz.extra.FILENAME",filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedLoadFilename)) {
                queuedLoadFilename = "";
            }
        }
    }


    /**
     * If no map is registered for the file, an empty one is created, registered and used right
     * away while startLoad fetches the contents. Because currentFilename is then already equal to
     * the filename, the later LOADED calls this again with merge true and combines the two maps.
     * With a registered map, the map simply takes over the listeners.
     */
    final void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = broadcastListener;
            putCacheMap(filename, cacheMap);
            startLoad(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = broadcastListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    final void startSave(String filenameToSave) {
        startSaver(filenameToSave, cacheMap);
    }
    /**
     * The map is taken as a parameter so that startSave and saveCurrent share one path. A second
     * save of the same file is refused until the saver reports back. The map is registered under
     * the filename before the saver starts, since the intent carries only the filename.
     */
    private void startSaver(String filenameToSave, AudioCacheMap cacheMap) {
        if (filenameToSave == null || filenameToSave.length() == 0) {
            return;
        }
        if (cacheMap == null) {
            return;
        }
        if (filenameToSave.equals(savingFilename)) {
            // a save of this file is already running
            return;
        }
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filenameToSave,cacheMap);
        intent.putExtra("lex.mexicomusic.biz.extra.FILENAME", filenameToSave);
        savingFilename = filenameToSave;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Setting the downloaded flag goes straight to the map. Like the other accessors below, it
     * does nothing once onDestroy has cleared cacheMap.
     */
    public final void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, flag);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState statusValue) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, statusValue);
        }
    }

    @Override
    public final void setDownloadProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        // After onDestroy, callers get an empty item rather than null.
        return CacheItem.empty();
    }

    @Override
    public final boolean isLoaded(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        return false;
    }

    @Override
    public final boolean hasFile(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasFile(fromUri);
        }
        return false;
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    /**
     * Returns false for an empty URI, when offline, or when the map has no file for the URI. When
     * the file exists, deletion runs in the background and DELETED or ERROR is broadcast on
     * completion. When it is already gone from disk, the item is marked not downloaded and READY
     * at once, and no DELETED is sent.
     */
    @Override
    public final boolean deleteItem(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }
        boolean networkAvailable = NetworkChecker.isAvailable();
        if (!networkAvailable) {
            return false;
        }
        if (!cacheMap.hasFile(fromUri)) {
            return false;
        }
        final String toPath = cacheMap.getFilePath(fromUri);
        if (toPath != null && toPath.length() > 0) {
            File file = new File(toPath);
            if (file.exists()) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        if (success) {
                            cacheMap.setDownloaded(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri,toPath);
                        } else {
                            broadcastErrorMessage(fromUri,getString(R.string.unable_to_delete_file, toPath));
                        }
                    }
                }).execute(toPath);
                return true;
            } else {
                cacheMap.setDownloaded(fromUri,false);
                cacheMap.setStatus(fromUri,CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * Every status broadcast also stamps lastChangeTime, which makes isDirty true and lets the
     * next saveCurrent write the map. The status travels as the enum constant's name.
     */
    private void broadcast(final String fromUri, final CacheItem.CacheState status) {
        lastChangeTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction("lex.mexicomusic.biz.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lex.mexicomusic.biz.extra.STATUS", status.name());
        intent.putExtra("lex.mexicomusic.biz.extra.FILE", fromUri);

        localBroadcastManager.sendBroadcast(intent);

        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    // Audio cache local broadcasts

    private AudioCacheApi.StatusListener broadcastListener = new AudioCacheApi.StatusListener() {
        // Set as the status listener on every map this service adopts, so any status change the
        // map reports passes through broadcast.
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState statusValue) {
            broadcast(fromUri,statusValue);
        }
    };

    /**
     * Announces that a download has started. It is sent only from FileDownloaderReceiver, after
     * the URI is marked DOWNLOADING and pending.
     */
    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("lex.mexicomusic.biz.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lex.mexicomusic.biz.extra.FROM_URI", fromUri);
        intent.putExtra("lex.mexicomusic.biz.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads finished into the current map and for those recorded in another
     * cache file by AudioCacheUpdater.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("lex.mexicomusic.biz.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lex.mexicomusic.biz.extra.FROM_URI", fromUri);
        intent.putExtra("lex.mexicomusic.biz.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filenameSaved) {
        Intent intent = new Intent();
        intent.setAction("lex.mexicomusic.biz.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lex.mexicomusic.biz.extra.FILENAME", filenameSaved);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("lex.mexicomusic.biz.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lex.mexicomusic.biz.extra.FROM_URI", fromUri);
        intent.putExtra("lex.mexicomusic.biz.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filenameLoaded) {
        Intent intent = new Intent();
        intent.setAction("lex.mexicomusic.biz.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lex.mexicomusic.biz.extra.FILENAME", filenameLoaded);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filenameCancelled) {
        Intent intent = new Intent();
        intent.setAction("lex.mexicomusic.biz.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lex.mexicomusic.biz.extra.FILENAME", filenameCancelled);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic failure with an empty FILE extra. Listeners cannot tell which item or cache file
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("lex.mexicomusic.biz.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lex.mexicomusic.biz.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError but adds the message and the URI, so listeners
     * tell the two apart by the extras.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("lex.mexicomusic.biz.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lex.mexicomusic.biz.extra.ERROR_MESSAGE", message);
        intent.putExtra("lex.mexicomusic.biz.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }
}
