/*
 * Runs the Audio44548 screen under Robolectric at a 360 by 640 dp size against the services
 * reached through Host, and checks what it shows and does through its views, menus, toasts and
 * sent intents. open builds and starts the screen and waits until the list has bound and laid out
 * all four rows, so the helpers can read rows by child position. The small helpers turn tints, the
 * repeat icon, the options menu, a row's context menu and the last share intent into plain values
 * for comparison. Some tests open a second screen on the same Host to see what carries over
 * between starts.
 */
package lex.mexicomusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen's own jobs: what it shows on opening, shuffle and repeat, the row menu, sharing and
 * the options menu, run on the real screen and services through the Host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ScreenTest {

    /**
     * One Host per test instance; every screen opened in a test shares its application and
     * services.
     */
    private final Host host = new Host();

    /**
     * Opens the screen and waits for its rows; from the notification it does not auto-play.
     */
    private Audio44548 open(boolean fromNotification) {
        // The fromNotification extra decides whether the screen starts playback on its own;
        // open(false) is used where a test needs a playing service.
        Intent launch = new Intent(host.app, Audio44548.class)
                .putExtra("fromNotification", fromNotification);
        Audio44548 screen = Robolectric.buildActivity(Audio44548.class, launch).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Waits for both the adapter count and the laid-out children, because the helpers index
        // rows with getChildAt and would fail before layout.
        assertTrue(host.runUntil(() -> list.getAdapter() != null
                && list.getAdapter().getItemCount() == 4 && list.getChildCount() == 4));
        return screen;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Only the filter's color is compared, so tint checks work without knowing the actual colors;
     * the cast expects the screen to have set a PorterDuffColorFilter.
     */
    private static int tint(Audio44548 screen, int id) {
        ImageView view = screen.findViewById(id);
        return ((PorterDuffColorFilter) view.getColorFilter()).getColor();
    }

    private static int icon(Audio44548 screen) {
        ImageView view = screen.findViewById(R.id.indicator_repeat);
        // The shadow records the resource the drawable came from, which tells the repeat-one icon
        // apart from the plain repeat icon.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static Menu menu(Audio44548 screen) {
        // Invalidating and draining the main looper makes the activity rebuild its options menu,
        // so the check marks reflect the latest mode.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getOptionsMenu();
    }

    private static ContextMenuBuilder rowMenu(Audio44548 screen, int row) {
        // Fills a fresh menu through the row view's own context-menu creation, so the test reads
        // the items without a long press or a shown menu.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    private String shared() {
        // Takes the next activity started on the application, so each call consumes one share; a
        // test that shares several times reads them in order.
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithPlaylistAndIdleControls() {
        Audio44548 screen = open(true);
        assertEquals("Music", screen.getSupportActionBar().getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        String[] titles = {"Track 1", "Track 2", "Track 3", "Live Radio"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.track_title_text));
        }
        for (int id : new int[] {R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat, R.id.seekbar, R.id.play}) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_total));
    }

    @Test
    public void shuffleIsToggledKeptAndMatchedInTheMenu() {
        Audio44548 screen = open(true);
        // Tints are captured rather than hard-coded: off is read before any click and on after the
        // first toggle, then both are reused below.
        int off = tint(screen, R.id.indicator_shuffle);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        int on = tint(screen, R.id.indicator_shuffle);
        assertNotEquals(off, on);
        // The icon tint, the toast and the options-menu check mark must agree after every change,
        // whether it came from the icon or from the menu.
        assertTrue(menu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, tint(screen, R.id.indicator_shuffle));
        assertTrue(menu(screen).findItem(R.id.shuffle_mode_off).isChecked());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(on, tint(screen, R.id.indicator_shuffle));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(off, tint(screen, R.id.indicator_shuffle));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // kept in preferences: the next start comes back with shuffle on
        Audio44548 next = open(true);
        // The second screen shows shuffle on, and its adapter's playlist is in SHUFFLE mode, so
        // the mode outlived the first screen.
        assertEquals(on, tint(next, R.id.indicator_shuffle));
        assertTrue(menu(next).findItem(R.id.shuffle_mode_on).isChecked());
        RecyclerView list = next.findViewById(R.id.recycler);
        assertEquals(Playlist.PlaylistMode.SHUFFLE,
                ((PlaylistAdapter) list.getAdapter()).playlist.playlistMode);
    }

    @Test
    public void repeatCyclesOffOneAll() {
        Audio44548 screen = open(true);
        int off = tint(screen, R.id.indicator_repeat);
        // Each icon click steps off to one, one to all, all to off; the all and off states share
        // one icon, so only the tint tells them apart, equal to the off tint on the third click
        // only.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], icon(screen));
            assertEquals(i == 2, tint(screen, R.id.indicator_repeat) == off);
        }
        // The menu entries follow the same order as the icon states, so the same icons array
        // applies.
        int[] entries = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++) {
            shadowOf(screen).clickMenuItem(entries[i]);
            assertEquals(icons[i], icon(screen));
            assertEquals(i == 2, tint(screen, R.id.indicator_repeat) == off);
            assertTrue(menu(screen).findItem(entries[i]).isChecked());
        }
        // Ending on ALL_TRACKS shows the menu choice reaches the service, not only the screen's
        // icon.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS,
                host.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void rowMenuHasTitleTrackInfoAndShare() {
        // Row 1 is the second track, so the header carries its title.
        ContextMenuBuilder menu = rowMenu(open(true), 1);
        assertEquals("Track 2", menu.getHeaderTitle().toString());
        assertEquals(2, menu.size());
        assertEquals("Track info", menu.getItem(0).getTitle().toString());
        assertEquals("Share", menu.getItem(1).getTitle().toString());
    }

    @Test
    public void sharesFromRowMenuAndShareAction() {
        Audio44548 screen = open(true);
        // Row 3 is the live stream and item 1 is Share; its shared text carries the stream address
        // after the title.
        screen.onContextItemSelected(rowMenu(screen, 3).getItem(1));
        assertEquals("Listening to Live Radio http://127.0.0.1:8000/stream", shared());
        // no track playing and none chosen: the screen's title
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Music", shared());
        // playing: the now-playing text
        Audio44548 playing = open(false);
        // The test waits until the service reports playing, since the shared text then comes from
        // the current track, the first one.
        assertTrue(host.runUntil(host.service(AudioService.class)::isPlaying));
        shadowOf(playing).clickMenuItem(R.id.share);
        assertEquals("Listening to Track 1", shared());
    }

    @Test
    public void sharedTitleNamesAlbumArtistAndYear() {
        Audio44548 screen = open(true);
        // The adapter's own AudioItem is edited, so each share below reads the changed fields
        // without reopening the screen.
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler))
                .getAdapter()).playlist.getItem(0);
        // Each case gives album, artist, year and the expected title: present parts are joined
        // with commas inside parentheses, null parts are dropped, and with all three empty no
        // parentheses appear.
        String[][] cases = {{"A", "B", "2001", "Track 1 (A, B, 2001)"},
                {"A", null, "2001", "Track 1 (A, 2001)"}, {null, "B", "2001", "Track 1 (B, 2001)"},
                {null, null, "2001", "Track 1 (2001)"}, {"", "", "", "Track 1"}};
        for (String[] c : cases) {
            item.album = c[0];
            item.artist = c[1];
            item.year = c[2];
            screen.onContextItemSelected(rowMenu(screen, 0).getItem(1));
            assertEquals("Listening to " + c[3], shared());
        }
    }

    @Test
    public void optionsMenuGoesToCurrentTrackAndStops() {
        Audio44548 screen = open(false);
        AudioService service = host.service(AudioService.class);
        assertTrue(host.runUntil(service::isPlaying));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // This toast is expected even though the service is already playing.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.stop);
        // Running Host lets the stop reach the service and the screen's update come back before
        // the controls are checked.
        host.run();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }
}
