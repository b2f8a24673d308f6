package lex.mexicomusic.biz;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH, each download on its own worker thread. The bytes go to TO_PATH
 * plus ".part", which is renamed to TO_PATH once complete, so a file at TO_PATH is always whole;
 * with OVERWRITE false such a file counts as already downloaded.
 *
 * Replies are local broadcasts "lex.mexicomusic.biz.FileDownloader.broadcast." DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES; TOTAL_BYTES is -1 when the server sends no length),
 * DOWNLOADED (AUTOPLAY and AUTOPLAY_INTENT echoed), CANCELLED and ERROR (ERROR_MESSAGE when
 * there is one). Each carries AUDIO_CACHE_FILENAME, FROM_URI and TO_PATH as received.
 *
 * The CANCEL action stops the download of FROM_URI if it started no later than TIMESTAMP, and
 * deletes its partial file.
 */
public class FileDownloader extends Service {

    private LocalBroadcastManager localBroadcastManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Running downloads keyed by FROM_URI. Used on the main thread only.
     */
    private final Map<String, Download> downloads = new HashMap<>();

    final class Download extends Thread {
        final String fromUri;
        final String toPath;
        final String acceptHeader;
        final boolean autoplay;
        final PendingIntent autoplayIntent;
        final String audioCacheFilename;
        final long timestamp;
        final boolean overwrite;
        final ArrayList<String> unacceptableMimeTypes;
        volatile boolean cancelled;

        Download(Intent intent) {
            fromUri = intent.getStringExtra("lex.mexicomusic.biz.extra.FROM_URI");
            toPath = intent.getStringExtra("lex.mexicomusic.biz.extra.TO_PATH");
            acceptHeader = intent.getStringExtra("lex.mexicomusic.biz.extra.ACCEPT_HEADER");
            autoplay = intent.getBooleanExtra("lex.mexicomusic.biz.extra.AUTOPLAY", false);
            autoplayIntent = intent.getParcelableExtra("lex.mexicomusic.biz.extra.AUTOPLAY_INTENT");
            audioCacheFilename = intent.getStringExtra("lex.mexicomusic.biz.extra.AUDIO_CACHE_FILENAME");
            timestamp = intent.getLongExtra("lex.mexicomusic.biz.extra.TIMESTAMP", 0L);
            overwrite = intent.getBooleanExtra("lex.mexicomusic.biz.extra.OVERWRITE", false);
            unacceptableMimeTypes = intent.getStringArrayListExtra("lex.mexicomusic.biz.extra.UNACCEPTABLE_MIME_TYPES");
        }

        private Intent reply(String action) {
            Intent intent = new Intent();
            intent.setAction(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("lex.mexicomusic.biz.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            intent.putExtra("lex.mexicomusic.biz.extra.FROM_URI", fromUri);
            intent.putExtra("lex.mexicomusic.biz.extra.TO_PATH", toPath);
            return intent;
        }

        private void sendDownloaded() {
            Intent intent = reply("lex.mexicomusic.biz.FileDownloader.broadcast.DOWNLOADED");
            intent.putExtra("lex.mexicomusic.biz.extra.AUTOPLAY", autoplay);
            if (autoplayIntent != null) {
                intent.putExtra("lex.mexicomusic.biz.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            localBroadcastManager.sendBroadcast(intent);
        }

        private void sendError(String message) {
            Intent intent = reply("lex.mexicomusic.biz.FileDownloader.broadcast.ERROR");
            if (message != null) {
                intent.putExtra("lex.mexicomusic.biz.extra.ERROR_MESSAGE", message);
            }
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void run() {
            File toFile = new File(toPath);
            File partFile = new File(toPath + ".part");
            HttpURLConnection connection = null;
            try {
                if (!overwrite && toFile.exists()) {
                    sendDownloaded();
                    return;
                }
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setRequestProperty("Accept", acceptHeader);
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    sendError(responseCode + " " + connection.getResponseMessage());
                    return;
                }
                // "text/html; charset=UTF-8" is compared as "text/html".
                String contentType = connection.getContentType();
                if (contentType != null && unacceptableMimeTypes != null) {
                    String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                    if (unacceptableMimeTypes.contains(mimeType)) {
                        sendError(getString(R.string.error_unacceptable_mime_type, mimeType));
                        return;
                    }
                }
                long totalBytes = connection.getContentLengthLong();
                localBroadcastManager.sendBroadcast(reply("lex.mexicomusic.biz.FileDownloader.broadcast.DOWNLOADING"));

                long progressBytes = 0;
                long lastProgressTime = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        long now = System.currentTimeMillis();
                        // Progress is broadcast for the first bytes and then at most every 500 ms.
                        if (now - lastProgressTime >= 500) {
                            lastProgressTime = now;
                            Intent intent = reply("lex.mexicomusic.biz.FileDownloader.broadcast.PROGRESS");
                            intent.putExtra("lex.mexicomusic.biz.extra.PROGRESS_BYTES", progressBytes);
                            intent.putExtra("lex.mexicomusic.biz.extra.TOTAL_BYTES", totalBytes);
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (cancelled) {
                    partFile.delete();
                    localBroadcastManager.sendBroadcast(reply("lex.mexicomusic.biz.FileDownloader.broadcast.CANCELLED"));
                    return;
                }
                if (!partFile.renameTo(toFile)) {
                    throw new IOException("Unable to rename " + partFile + " to " + toFile);
                }
                sendDownloaded();
            } catch (IOException e) {
                e.printStackTrace();
                partFile.delete();
                sendError(e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        downloads.remove(fromUri);
                        stopWhenIdle();
                    }
                });
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A start for a uri that is already downloading is ignored; the running download replies for
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra("lex.mexicomusic.biz.extra.FROM_URI");
        if ("lex.mexicomusic.biz.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            Download download = downloads.get(fromUri);
            // A cancel does not stop a download that was started after it.
            if (download != null
                    && download.timestamp <= intent.getLongExtra("lex.mexicomusic.biz.extra.TIMESTAMP", Long.MAX_VALUE)) {
                download.cancelled = true;
            }
            stopWhenIdle();
        } else if (!downloads.containsKey(fromUri)) {
            Download download = new Download(intent);
            downloads.put(fromUri, download);
            download.start();
        }
        return START_NOT_STICKY;
    }

    private void stopWhenIdle() {
        if (downloads.isEmpty()) {
            stopSelf();
        }
    }

    /**
     * Running downloads are cancelled with the service.
     */
    @Override
    public void onDestroy() {
        for (Download download : downloads.values()) {
            download.cancelled = true;
        }
        super.onDestroy();
    }
}
