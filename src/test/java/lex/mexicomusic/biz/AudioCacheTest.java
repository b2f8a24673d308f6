/*
 * Tests the audio cache end to end under Robolectric. Each test starts AudioCacheService with
 * intents as the screen does, then has the Host run until a condition holds, and checks cache
 * items, files on disk and the local broadcasts recorded in seen. Tracks come from a StreamServer
 * serving AUDIO, or from slowServer, which holds back its last byte until a latch is counted down
 * so a test can act while a download is running. The last tests open the Audio44548 screen or
 * exercise AudioCacheMap directly.
 */
package lex.mexicomusic.biz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import lex.mexicomusic.biz.CacheItem.CacheState;

/**
 * The audio cache: AudioCacheService driven by its intents with its helper services, the screen's
 * binding of it, CacheSyncTask, and the rules of AudioCacheMap.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of every extra name the tests send to the services and read from their broadcasts.
     */
    private static final String X = "lex.mexicomusic.biz.extra.";
    /**
     * 1000 zero bytes; their length is the progress maximum that
     * downloadFetchesTheTrackIntoTheCache expects.
     */
    private static final byte[] AUDIO = new byte[1000];
    /**
     * Last segment of each received action, with the progress maximum or the error details
     * appended for PROGRESS and ERROR.
     */
    private final List<String> seen = new ArrayList<>();
    private Host host;
    private AudioCacheService cache;
    private StreamServer server;

    @Before
    public void setUp() {
        host = new Host();
        // Made before the recorder below is registered, which the ordering comment relies on.
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter("lex.mexicomusic.biz.FileDownloader.broadcast.PROGRESS");
        // Every category of an intent must be in the filter, so adding CATEGORY_DEFAULT lets a
        // PROGRESS intent that carries it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[] {"ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "DOWNLOADED"}) {
            filter.addAction("lex.mexicomusic.biz.AudioCache.broadcast." + a);
        }
        // Registered after the cache service's receivers, so a PROGRESS finds its notification.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only what follows the last dot, so
                // "lex.mexicomusic.biz.AudioCache.broadcast.SAVED" becomes "SAVED".
                String action = intent.getAction().replaceAll(".*\\.", "");
                if (action.equals("PROGRESS")) {
                    // Appends the download notification's EXTRA_PROGRESS_MAX, so a download of
                    // AUDIO records "PROGRESS 1000".
                    action += " " + shadowOf((NotificationManager) context.getSystemService(
                            Context.NOTIFICATION_SERVICE)).getNotification(
                            R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                } else if (action.equals("ERROR")) {
                    // Records, for example, "ERROR <uri> The server sent text/html instead of
                    // audio".
                    action += " " + intent.getStringExtra(X + "FILE") + " "
                            + intent.getStringExtra(X + "ERROR_MESSAGE");
                }
                seen.add(action);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Only url() sets server, so tests that use slowServer alone or no server leave it null.
        if (server != null) {
            server.stop();
        }
    }

    private String url(String path) throws Exception {
        server = new StreamServer();
        // Port 0 lets the system choose a free port, which getPort reads back into the returned
        // URL.
        server.start(0);
        server.setAudio(AUDIO);
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    /**
     * Starts the cache service with the action as the screen does, then lets the host run.
     */
    private String send(String action, String uri, boolean autoplay) {
        // FROM_URI and FILENAME carry the same string; for SAVE_CACHE and LOAD_CACHE it is the
        // cache file name, such as "t.dat".
        Intent intent = new Intent("lex.mexicomusic.biz.AudioCache.action." + action, null, host.app,
                AudioCacheService.class).putExtra(X + "FROM_URI", uri).putExtra(X + "FILENAME", uri);
        if (autoplay) {
            // The "autoplay" broadcast this pending intent sends is what autoplays() counts.
            intent.putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(
                    host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE));
        }
        host.app.startService(intent);
        host.run();
        return uri;
    }

    private long autoplays() {
        // Robolectric records the broadcasts the application sends; 1 means the autoplay intent
        // fired exactly once.
        return shadowOf(host.app).getBroadcastIntents().stream()
                .filter(intent -> "autoplay".equals(intent.getAction())).count();
    }

    private String download(String path) throws Exception {
        String uri = send("DOWNLOAD", url(path), true);
        // runUntil must return true, that is, the item has to become cached while the host runs.
        assertTrue(host.runUntil(() -> cache.getItem(uri).cached));
        return uri;
    }

    /**
     * A server that sends the first of two audio bytes, and the second once go is counted down.
     */
    private static String slowServer(CountDownLatch go) throws Exception {
        // Backlog of one on the loopback address only; this server accepts a single connection.
        ServerSocket listening = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket ss = listening; Socket socket = ss.accept()) {
                OutputStream out = socket.getOutputStream();
                // The header promises two bytes but only "x" is sent, so the download stays
                // incomplete until go is counted down.
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 2\r\n\r\nx").getBytes());
                out.flush();
                go.await();
                out.write('y');
                // After the last byte, reads until the client closes, which keeps the socket open
                // for the whole download.
                InputStream in = socket.getInputStream();
                while (in.read() != -1) {
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
        return "http://127.0.0.1:" + listening.getLocalPort() + "/slow.mp3";
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCache() throws Exception {
        String uri = download("/song.mp3");
        File file = new File(cache.getFilePath(uri));
        // Cached tracks go to the audio_cache folder under the app's files directory.
        assertEquals(new File(host.app.getFilesDir(), "audio_cache"), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertTrue(seen.toString(), seen.contains("PROGRESS " + AUDIO.length));
        assertEquals(1, autoplays());
    }

    @Test
    public void aTrackAlreadyThereIsAnsweredAlreadyInCache() throws Exception {
        String uri = download("/again.mp3");
        // Same uri again, without autoplay, once the file is already there.
        send("DOWNLOAD", uri, false);
        assertTrue(seen.contains("ALREADY_IN_CACHE"));
        assertEquals(CacheState.READY, cache.getItem(uri).state);
        // Answering from the cache must also take the service out of the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aTextHtmlAnswerIsRefusedWithError() throws Exception {
        // The StreamServer answers this path with text/html, and the service must refuse it,
        // leaving no cache file behind.
        String uri = send("DOWNLOAD", url("/7.html"), false);
        assertTrue(host.runUntil(() -> cache.getItem(uri).state == CacheState.ERROR));
        assertTrue(seen.toString(), seen.contains("ERROR " + uri
                + " The server sent text/html instead of audio"));
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        CountDownLatch go = new CountDownLatch(1);
        String uri = send("DOWNLOAD", slowServer(go), false);
        // DOWNLOADING is reached after the first byte, while the server waits on go.
        assertTrue(host.runUntil(() -> cache.getItem(uri).state == CacheState.DOWNLOADING));
        // as the screen's cancel entry sends it
        host.app.startService(new Intent("lex.mexicomusic.biz.FileDownloader.action.CANCEL", null,
                host.app, FileDownloader.class).putExtra(X + "FROM_URI", uri)
                .putExtra(X + "TIMESTAMP", System.currentTimeMillis())
                .putExtra(X + "AUDIO_CACHE_FILENAME", cache.currentFilename));
        host.run();
        // Released only after the cancel, so the last byte can arrive when the downloader is
        // already cancelled.
        go.countDown();
        assertTrue(host.runUntil(() -> cache.getItem(uri).state == CacheState.CANCELLED));
        String path = cache.getFilePath(uri);
        // Neither the finished file nor its ".part" download file may remain.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFileAndTheFlag() throws Exception {
        String uri = download("/old.mp3");
        File file = new File(cache.getFilePath(uri));
        send("DELETE", uri, false);
        assertTrue(host.runUntil(() -> seen.contains("DELETED")));
        assertFalse(file.exists());
        assertFalse(cache.getItem(uri).cached);
    }

    @Test
    public void saveAndLoadRoundTripTheMap() {
        // Fills the service's map directly instead of downloading.
        cache.cacheMap.setPath("u", "/x/u.mp3");
        cache.setItemFlag("u", true);
        cache.setStatus("u", CacheState.DOWNLOADED);
        send("SAVE_CACHE", "t.dat", false);
        assertTrue(host.runUntil(() -> seen.contains("SAVED")));
        // Clears the registry entry, so getCacheMap returns non-null again only once LOAD_CACHE
        // has read the file back.
        AudioCacheService.putCacheMap("t.dat", null);
        send("LOAD_CACHE", "t.dat", false);
        assertTrue(host.runUntil(() -> AudioCacheService.getCacheMap("t.dat") != null));
        CacheItem item = AudioCacheService.getCacheMap("t.dat").getItem("u");
        assertTrue(item.cached);
        // Only the file name of "/x/u.mp3" is kept.
        assertEquals("u.mp3", item.fileName);
        assertEquals(CacheState.DOWNLOADED, item.state);
        // the loaded file becomes the one in use
        assertTrue(host.runUntil(() -> "t.dat".equals(cache.currentFilename)));
        // The loaded map becomes the service's map itself, not a copy of it.
        assertSame(AudioCacheService.getCacheMap("t.dat"), cache.cacheMap);
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        // The second argument is false, as in every call here.
        cache.setCurrentFile("other.dat", false);
        CountDownLatch go = new CountDownLatch(1);
        String uri = send("DOWNLOAD", slowServer(go), true);
        assertTrue(host.runUntil(() -> cache.getItem(uri).state == CacheState.DOWNLOADING));
        // the screen switches the service to the shared file meanwhile
        cache.setCurrentFile("audio_cache.dat", false);
        go.countDown();
        assertTrue(host.runUntil(() -> seen.contains("DOWNLOADED")));
        // The result is read from other.dat on disk; the current map's item stays uncached.
        CacheItem item = AudioCacheMap.load(host.app, "other.dat").getItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertFalse(cache.getItem(uri).cached);
        assertEquals(1, autoplays());
    }

    @Test
    public void openingTheScreenSwitchesToTheSharedFileAndMergesItsOwn() throws Exception {
        // No shared map is registered, so opening the screen has to load or create one.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheMap own = new AudioCacheMap(null);
        own.setPath("own", "own.mp3");
        own.setDownloaded("own", true);
        // The screen's own cache file, which the screen merges into the shared map and then
        // deletes.
        own.save(host.app, "Audio44548_cache.dat");
        File file = host.app.getFileStreamPath("Audio44548_cache.dat");
        Robolectric.buildActivity(Audio44548.class).setup();
        assertTrue(host.runUntil(() -> !file.exists()));
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertSame(cache.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertTrue(cache.hasFile("own"));
    }

    @Test
    public void cacheSyncMarksThePlayingTrackAndDropsTheFlagOfAMissingFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheMap shared = new AudioCacheMap(null);
        for (String name : new String[] {"track2.wav", "track3.wav"}) {
            shared.setPath(name, name);
            shared.setDownloaded(name, true);
        }
        // Both tracks are flagged, but only track3.wav exists on disk, so the sync must drop
        // track2.wav's flag and keep track3.wav's.
        new File(shared.getDirectory()).mkdirs();
        new File(shared.getDirectory(), "track3.wav").createNewFile();
        AudioCacheService.putCacheMap("audio_cache.dat", shared);
        Robolectric.buildActivity(Audio44548.class).setup();
        // Opening the screen also marks track1.wav as PLAYING.
        assertTrue(host.runUntil(() -> !cache.getItem("track2.wav").cached
                && cache.getItem("track1.wav").state == CacheState.PLAYING));
        assertTrue(cache.getItem("track3.wav").cached);
    }

    @Test
    public void mapPassesStatusChangesMergesAndMakesPaths() throws Exception {
        List<String> told = new ArrayList<>();
        // The download listener and the status listener both record into told, in call order.
        AudioCacheMap map = new AudioCacheMap((uri, path, ok) -> told.add(uri + " " + path + " " + ok));
        map.statusListener = (uri, state) -> told.add(uri + " " + state);
        map.setStatus("a", CacheState.QUEUED);
        assertEquals("[a QUEUED]", told.toString());
        String dir = map.getDirectory();
        String uri = "http://h/x/song.mp3?q=1#f";
        // The name drops the query and fragment, adds "_" and the hex hash of the whole uri and
        // keeps the extension: "song_<hex>.mp3".
        assertEquals(dir + "/song_" + Integer.toHexString(uri.hashCode()) + ".mp3", map.createFilePath(uri));
        // An unknown uri gives "", while a bare name resolves inside the cache directory.
        assertEquals("", map.getFilePath("a"));
        assertEquals(dir + "/b.mp3", map.getFilePath("b.mp3"));
        // the map in use wins: its state, its file; the file it replaces is deleted
        File replaced = new File(dir, "a1.mp3");
        replaced.getParentFile().mkdirs();
        replaced.createNewFile();
        map.setPath("a", replaced.getPath());
        map.setDownloaded("a", true);
        AudioCacheMap used = new AudioCacheMap(null);
        used.setPath("a", "a2.mp3");
        used.setDownloaded("a", true);
        used.setStatus("a", CacheState.PLAYING);
        used.setStatus("b", CacheState.ERROR);
        // Merging adopts the used map's path and state for "a" and its item "b".
        map.merge(used);
        assertEquals(dir + "/a2.mp3", map.getFilePath("a"));
        assertEquals(CacheState.PLAYING, map.getItem("a").state);
        assertEquals(CacheState.ERROR, map.getItem("b").state);
        // The first entry is the QUEUED status change; the second, for the replaced file with
        // true, is waited for rather than read at once.
        assertTrue(host.runUntil(() -> told.size() == 2));
        assertEquals("a " + replaced + " true", told.get(1));
        assertFalse(replaced.exists());
    }
}
