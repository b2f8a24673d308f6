/*
 * Each test builds a Host, takes the AudioService it holds and opens Audio44548 through an
 * ActivityController. It drives the screen by clicks, menu items, touches and looper time, and
 * checks both the service and the views. Every helper that acts runs the host afterwards, so any
 * service intents the action started are handled before the asserts. Only one screen is open at a
 * time: open destroys the previous one, and @After destroys the last.
 */
package lex.mexicomusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/**
 * Playback from the screen: Audio44548 drives the real AudioService, joined by Host.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own Host and application.
     */
    private final Host host = new Host();
    /**
     * Created on first use and kept by the Host, so it is the same instance the screen binds to
     * and that run() starts commands on.
     */
    private final AudioService service = host.service(AudioService.class);
    private ActivityController<Audio44548> screen;

    {
        // The instance initializer runs after the field initializers above, so service is already
        // set.
        service.setPlaylist(null); // as in a new process
    }

    /**
     * Closes the screen, so that its receivers, kept by the one LocalBroadcastManager, leave.
     */
    @After
    public void close() {
        // Every test opens a screen first; if none was opened, screen is null here.
        screen.pause().stop().destroy();
    }

    /**
     * Opens the screen with the launch intent and lets it load its playlist.
     */
    private void open(Intent intent) {
        if (screen != null) {
            // Destroying the old screen first leaves only one screen's receivers registered.
            close();
        }
        // setClass changes the intent passed in, keeping its extras, so the notification's intent
        // opens the screen too.
        screen = Robolectric.buildActivity(Audio44548.class,
                intent.setClass(host.app, Audio44548.class)).setup();
        waitForList();
    }

    private void waitForList() {
        // An adapter on the recycler marks the list as shown; runUntil gives up after ten seconds
        // and the assert then fails.
        assertTrue(host.runUntil(() ->
                ((RecyclerView) view(R.id.recycler)).getAdapter() != null));
    }

    private View view(int id) {
        return screen.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(screen.get()).clickMenuItem(id);
        host.run();
    }

    private void idle(long millis) {
        // The looper clock moves forward by millis and every message due in that span runs;
        // idle(1500), for one, stops halfway through a 3000 ms track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private String playing() {
        // Gives, for example, "Track 1" while playing and "Paused" or "Stopped" otherwise.
        return service.isPlaying() ? service.getCurrentItem().title : service.getState().name();
    }

    @Test
    public void freshLaunchPlaysTrackZeroOrTheAskedTrack() {
        open(new Intent());
        assertEquals("Track 1", playing());
        menu(R.id.stop);
        // AutoPlayTrack counts from zero, so 2 plays the third item, "Track 3".
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Track 3", playing());
    }

    @Test
    public void restoreAndNotificationDoNotAutoPlay() throws Exception {
        open(new Intent().putExtra("AutoPlayTrack", 2));
        // The tap intent is taken while the service is still in the foreground, before stopping
        // it.
        PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
        menu(R.id.stop);
        // A recreate restores the screen from saved state and must not restart the stopped
        // playback.
        screen.recreate();
        waitForList();
        assertEquals("Stopped", playing());

        tap.send();
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Audio44548.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        open(intent);
        assertEquals("Stopped", playing());
    }

    @Test
    @Config(shadows = PlaylistScreenTest.FixedPlaylist.class)
    public void aFreshLaunchLeavesPlaybackThatRunsAlone() {
        // With the fixed playlist the list is built in place; a second launch while Track 3 plays
        // must leave it playing.
        open(new Intent());
        ((RecyclerView) view(R.id.recycler)).getChildAt(2).performClick();
        host.run();
        open(new Intent());
        assertEquals("Track 3", playing());
    }

    @Test
    public void tappingARowPlaysIt() {
        open(new Intent());
        ((RecyclerView) view(R.id.recycler)).getChildAt(2).performClick();
        host.run();
        assertEquals("Track 3", playing());
        assertEquals("Track 3", text(R.id.track_title));
    }

    @Test
    public void buttonsAndMenuStop() {
        open(new Intent());
        idle(1500);
        click(R.id.pause);
        int pausedAt = service.getCurrentPosition();
        assertEquals("Paused", playing());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals("Track 1", playing());
        // Resuming continues from where the pause left off rather than from zero.
        assertTrue(service.getCurrentPosition() >= pausedAt);
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        click(R.id.next);
        assertEquals("Track 2", playing());
        click(R.id.prev);
        // From Track 2, prev gives Track 1 and then wraps to the fourth and last item, Live Radio.
        click(R.id.prev);
        assertEquals("Live Radio", playing());
        menu(R.id.stop);
        assertEquals("Stopped", playing());
        assertEquals(host.app.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void seekBarAndTimesFollowThePositionAndDraggingSeeks() {
        open(new Intent());
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        assertEquals("Track 1", text(R.id.track_title));
        // Every track lasts TRACK_MILLIS, 3000 ms, shown as 0:03; the bar's maximum is the
        // duration in milliseconds.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(Host.TRACK_MILLIS, bar.getMax());
        idle(1100);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(bar.getProgress() >= 1000);

        long now = SystemClock.uptimeMillis();
        // Three quarters along the bar aims near 2250 of 3000 ms. The check asks only for 2000 or
        // more, which is past the 1100 ms already played, so a seek has happened.
        float x = bar.getWidth() * 0.75f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
        host.run();
        assertTrue(bar.getProgress() >= 2000);
        // Equal positions show the drag seeked the player, not just the bar.
        assertEquals(bar.getProgress(), service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void elapsedTimeBlinksWhilePaused() {
        open(new Intent());
        click(R.id.pause);
        View time = view(R.id.time_current);
        // While paused, the elapsed time toggles every 500 ms: hidden, shown, hidden.
        for (int visibility : new int[] {View.INVISIBLE, View.VISIBLE, View.INVISIBLE}) {
            idle(500);
            assertEquals(visibility, time.getVisibility());
        }
        click(R.id.play);
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void endOfTrackFollowsRepeatAndShuffleChosenOnTheScreen() {
        open(new Intent());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Half a second past the track's end, repeat-one has started Track 1 again.
        idle(Host.TRACK_MILLIS + 500);
        assertEquals("Track 1", playing());

        menu(R.id.repeat_mode_all);
        // With repeat-all, prev from Track 1 goes to Live Radio, which also lasts 3000 ms here; at
        // its end playback wraps to Track 1.
        click(R.id.prev);
        idle(Host.TRACK_MILLIS + 500);
        assertEquals("Track 1", playing());

        menu(R.id.repeat_mode_off);
        // With repeat off, the same step ends on the last item, so playback stops.
        click(R.id.prev);
        idle(Host.TRACK_MILLIS + 500);
        assertEquals("Stopped", playing());

        click(R.id.play);
        click(R.id.indicator_shuffle);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        // The order is read once, and the loop waits for as many track ends as it has entries, so
        // one step wraps from the last entry to the first.
        List<Integer> order = service.getPlaylist().shuffleOrder;
        for (int i = 0; i < order.size(); i++) {
            int current = service.getPlaylist().getCurrentIndex();
            idle(Host.TRACK_MILLIS + 500);
            // For order [2, 0, 3, 1] and current index 1, the next index is order.get((3 + 1) %
            // 4), which is 2; the cast makes both sides Integer for the object comparison.
            assertEquals(order.get((order.indexOf(current) + 1) % order.size()),
                    (Integer) service.getPlaylist().getCurrentIndex());
            assertTrue(service.isPlaying());
        }
    }

    @Test
    public void aTrackThatFailsShowsTheErrorInTheStatusLine() {
        // Setting the live stream URL as a data source now throws an IOException; item 3, Live
        // Radio, is the item that uses it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(
                host.app.getString(R.string.live_stream_url)), new IOException());
        open(new Intent().putExtra("AutoPlayTrack", 3));
        assertEquals("Stopped", playing());
        assertEquals(1, service.errorCount);
        assertEquals(host.app.getString(R.string.unable_to_play_track, "Live Radio"),
                text(R.id.track_title));
    }
}
