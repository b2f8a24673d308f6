/*
 * Sends the playlist manager its LOAD, SAVE, EXPAND and CANCEL intents through startService, and
 * records each local broadcast it answers with as NAME:STATUS, the action's last part and its
 * STATUS extra. send waits for a given count of broadcasts, then appends the status readStatus
 * gives back, so each check compares one string such as "PLAYLIST_LOADED:null > FRESH". The
 * manager's current playlist is set directly here before SAVE or EXPAND. The cancel tests hold a
 * lock the worker thread needs, so CANCEL comes while EXPAND is under way.
 */
package lex.mexicomusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist manager's actions, sent as the screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of every extra key; FILENAME, STATUS and the rest are appended to it.
     */
    private static final String X = "lex.mexicomusic.biz.PlaylistManager.extra.";
    private static final String FILE = "Audio44548_playlist.json";
    /**
     * One day in milliseconds: 24 × 3600 × 1000.
     */
    private static final long DAY = 86400000L;
    private final Host host = new Host();
    private final List<String> seen = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For an action ending in ".broadcast.PLAYLIST_LOADED" with no STATUS extra, this adds
            // "PLAYLIST_LOADED:null".
            seen.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                    + ":" + intent.getStringExtra(X + "STATUS"));
        }
    };

    @Before
    public void listen() {
        // Runs after the field initializers, so the receiver joins the fresh LocalBroadcastManager
        // this test's Host arranged.
        host.listenToPlaylistManager(receiver);
    }

    @After
    public void close() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
    }

    private Intent intent(String action) {
        // The explicit component lets Host.run map the intent to the manager's class; every
        // request names the same file.
        return new Intent(Audio44548_PlaylistManager.getBroadcastPrefix() + "action." + action, null,
                host.app, Audio44548_PlaylistManager.class).putExtra(X + "FILENAME", FILE);
    }

    private Intent load(long maxAge) {
        // A file saved longer ago than maxAge milliseconds is reported STALE.
        return intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        // SAVE_AFTER_EXPANDING makes the manager save as well, so an expand answers with two
        // broadcasts.
        return intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio44548_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio44548_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio44548_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio44548_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /** The broadcasts (name:STATUS) once count have come, then the status read back. */
    private String send(Intent intent, int count) {
        // Clearing first means the count covers this request's broadcasts only.
        seen.clear();
        host.app.startService(intent);
        // The manager works on another thread, so the host is polled until count broadcasts have
        // come, for up to ten seconds.
        assertTrue(host.runUntil(() -> seen.size() >= count));
        // One more run lets broadcasts beyond the count arrive, so an extra one shows up in the
        // string and fails the comparison.
        host.run();
        return String.join(" ", seen) + " > " + Audio44548_PlaylistManager.readStatus(host.app);
    }

    private static Playlist empty() {
        Playlist playlist = new Playlist.PlaylistBuilder("id", "name").build();
        // An empty playlist with id "id" and name "name", made current so SAVE and EXPAND have one
        // to work on.
        Audio44548_PlaylistManager.setCurrentPlaylist(playlist);
        return playlist;
    }

    @Test
    public void loadReportsFreshStaleMissingAndUnreadable() throws Exception {
        // With no file yet, LOAD reports NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND > NOT_FOUND", send(load(DAY), 1));
        empty();
        assertEquals("PLAYLIST_SAVED:null > SAVED", send(intent("SAVE"), 1));
        // Successful answers carry no STATUS extra, hence "null".
        assertEquals("PLAYLIST_LOADED:null > FRESH", send(load(DAY), 1));

        File file = new File(host.app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        // A savedAt of one day and one minute ago is just past the one-day maximum age.
        json.put("savedAt", System.currentTimeMillis() - DAY - 60000);
        Files.write(file.toPath(), json.toString().getBytes());
        assertEquals("PLAYLIST_NOT_LOADED:STALE > STALE", send(load(DAY), 1));
        // The load intent the screen hands on checks no age.
        assertEquals("PLAYLIST_LOADED:null > FRESH",
                send(Audio44548_PlaylistManager.createLoadIntent(host.app, FILE), 1));

        Files.write(file.toPath(), "not a playlist".getBytes());
        // Content that is not a playlist reports ERROR_LOADING.
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING > ERROR_LOADING", send(load(DAY), 1));
    }

    @Test
    public void expandSavesAndTheFileLoadsBack() {
        empty();
        // Expanding fills the four items from the arrays and keeps the current playlist's id.
        assertEquals("PLAYLIST_EXPANDED:null PLAYLIST_SAVED:null > SAVED", send(expand(), 2));
        Playlist expanded = Audio44548_PlaylistManager.getCurrentPlaylist();
        assertEquals("id", expanded.id);
        assertEquals(4, expanded.size());
        assertEquals("Track 2", expanded.getItem(1).title);
        assertTrue(expanded.getItem(3).trackType.isLiveStream());

        expanded.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expanded.shuffle();
        // Modes, shuffle order and an artist are changed, so the round trip checks that they
        // survive saving and loading.
        expanded.getItem(0).artist = "Artist";
        send(intent("SAVE"), 1);
        assertEquals("PLAYLIST_LOADED:null > FRESH", send(load(DAY), 1));
        Playlist loaded = Audio44548_PlaylistManager.getCurrentPlaylist();
        // LOAD builds a new object from the file rather than keeping the one saved.
        assertNotSame(expanded, loaded);
        assertEquals(expanded.items, loaded.items);
        assertEquals(expanded.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.playlistMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("name", loaded.name);
        assertEquals("Audio44548", loaded.folder);

        Audio44548_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, both EXPAND and SAVE fail as ERROR broadcasts carrying their
        // status.
        assertEquals("ERROR:ERROR_EXPANDING > ERROR_EXPANDING", send(expand(), 1));
        assertEquals("ERROR:ERROR_SAVING > ERROR_SAVING", send(intent("SAVE"), 1));
    }

    @Test
    public void cancelStopsAnExpandUnderWay() {
        // The worker reads the track arrays through the asset manager; holding its lock keeps
        // the expand under way until the cancel has come.
        cancelWhileHeld(host.app.getResources().getAssets(), "getStringArray");
    }

    @Test
    public void cancelBeforeTheTracksAreReadIsReportedOnce() {
        // setStatus(EXPANDING) opens the preferences under the context class's lock, before the
        // expand looks at the cancel flag.
        cancelWhileHeld(host.app.getBaseContext().getClass(), "getSharedPreferences");
    }

    /** Sends EXPAND, then CANCEL while the worker waits for the lock at the frame named. */
    private void cancelWhileHeld(Object lock, String frame) {
        empty();
        seen.clear();
        // Holding the lock makes the worker block at the named frame, while host.run delivers
        // EXPAND, and CANCEL below, on the main thread.
        synchronized (lock) {
            host.app.startService(expand());
            host.run();
            // IntentService names its worker thread "IntentService[" followed by its name; the
            // wait ends once that thread is BLOCKED with the frame on its stack.
            assertTrue(host.runUntil(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(
                    t -> t.getKey().getName().startsWith("IntentService[Audio44548_PlaylistManager")
                            && t.getKey().getState() == Thread.State.BLOCKED
                            && Arrays.stream(t.getValue()).anyMatch(f -> f.getMethodName().equals(frame)))));
            host.app.startService(intent("CANCEL"));
            host.run();
        }
        // Once the worker waits for its next intent, all it sent has come.
        assertTrue(host.runUntil(() -> !seen.isEmpty() && Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("IntentService[Audio44548_PlaylistManager"))
                .allMatch(t -> t.getState() == Thread.State.WAITING)));
        host.run();
        // Exactly one broadcast: the cancel is reported once, and no EXPANDED or SAVED follows.
        assertEquals("[ERROR:CANCELLED_EXPANDING]", seen.toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio44548_PlaylistManager.readStatus(host.app));
    }
}
