/*
 * Opens Audio44548 with a plain launch intent and checks, by action name and in order, the
 * playlist manager broadcasts its start causes, then the rows the list shows. stop destroys the
 * screen and waits for the PLAYLIST_SAVED its closing causes, so the next start finds the file
 * written. The refresh tests treat the menu item's expanded action view as the progress display.
 * FixedPlaylist, also used by PlaybackTest, makes Playlist.isExpandable return false.
 */
package lex.mexicomusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 2 and 3: the screen's playlist from the manager, and refresh from the options menu. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    private final Host host = new Host();
    private final List<String> seen = new ArrayList<>();
    /**
     * The file the manager writes in the app's files directory.
     */
    private final File file = new File(host.app.getFilesDir(), "Audio44548_playlist.json");
    private ActivityController<Audio44548> shown;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the action's last part is kept, for example "PLAYLIST_SAVED".
            seen.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };

    @Before
    public void listen() {
        host.listenToPlaylistManager(receiver);
    }

    /** The broadcast manager outlives the test: the screen and the receiver leave it. */
    @After
    public void close() {
        // Every test calls start, so shown is set here.
        shown.pause().stop().destroy();
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
    }

    /** Closes the screen, which saves its playlist. */
    private void stop() {
        seen.clear();
        shown.pause().stop().destroy();
        assertTrue(host.runUntil(() -> seen.contains("PLAYLIST_SAVED")));
    }

    /** Starts the screen and waits for the manager's broadcasts. */
    private Audio44548 start(String... expected) {
        seen.clear();
        shown = Robolectric.buildActivity(Audio44548.class, new Intent(host.app, Audio44548.class)).setup();
        await(expected);
        return shown.get();
    }

    private void await(String... expected) {
        // The result is not checked; the exact comparison below fails instead, also when more
        // broadcasts came than expected. With none expected, runUntil returns at once.
        host.runUntil(() -> seen.size() >= expected.length);
        host.run();
        assertEquals(Arrays.asList(expected), seen);
    }

    private static int rows(Audio44548 screen) {
        // Counts the adapter's items, not the rows laid out.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void startExpandsThenLoadsWhileFresh() throws Exception {
        // With no file at first the load fails, then the expand builds four rows and saves them.
        Audio44548 screen = start("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(4, rows(screen));
        assertTrue(file.exists());
        stop();
        // Within a day the saved file loads instead.
        screen = start("PLAYLIST_LOADED", "PLAYLIST_SAVED");
        assertEquals(4, rows(screen));
        stop();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        // 25 hours back puts the file past a day old, so the next start expands again.
        json.put("savedAt", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes());
        start("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
    }

    @Test
    public void refreshShowsProgressUntilExpandedOrError() {
        Audio44548 screen = start("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        seen.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The progress shows at once, before the host runs the expand.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        await("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, rows(screen));

        seen.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The playlist is cleared after the click but before await runs the host to deliver the
        // expand, so the expand fails.
        Audio44548_PlaylistManager.setCurrentPlaylist(null);
        await("ERROR");
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio44548_PlaylistManager.readStatus(host.app));
        assertFalse(refresh.isActionViewExpanded());
    }

    /** Stands in for the boolean resource this app ships true. */
    @Implements(Playlist.class)
    public static class FixedPlaylist {
        @Implementation
        public static boolean isExpandable(Context context) {
            // Always false, whatever the resources hold.
            return false;
        }
    }

    @Test
    @Config(shadows = FixedPlaylist.class)
    public void fixedPlaylistIsBuiltInPlace() {
        // No broadcasts are expected: the fixed playlist is built without the manager, writes no
        // file and offers no refresh item.
        Audio44548 screen = start();
        assertEquals(4, rows(screen));
        assertFalse(file.exists());
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }
}
