/*
 * Exercises the track info dialog opened from a row's context menu: the busy dialog while info
 * loads, the info dialog that replaces it, cancelling, and what survives a recreate of the screen.
 * trackInfo opens the screen, picks the first menu item for a row and returns the busy dialog;
 * infoAfter then waits for a newer dialog and checks the busy one was dismissed. shown flattens a
 * dialog's visible texts into one string so whole dialogs are compared at once. For the live
 * stream row the tests run a StreamServer through Host with a status line, and statusPageRules
 * calls StreamInfoTask.doInBackground directly to check how that line is parsed.
 */
package lex.mexicomusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

/**
 * Track info from a row's context menu, with the stream-server stand-in for the live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The status section expected from a line starting "3,1,5,100,4,128": current 3 with 4 unique,
     * status 1 shown as online, peak 5, max 100 and 128 kbps.
     */
    private static final String STREAM = "Status: online/Current listeners: 3 (4 unique)/"
            + "Peak listeners: 5/Max listeners: 100/Bitrate: 128 kbps|";

    private final Host host = new Host();
    /**
     * Kept as a field so tests can recreate the screen or read its current task after trackInfo
     * returns.
     */
    private ActivityController<Audio44548> screen;

    /** Opens the screen and picks "Track info" in the row's context menu; gives the busy dialog. */
    private Dialog trackInfo(int row) {
        screen = Robolectric.buildActivity(Audio44548.class,
                new Intent(host.app, Audio44548.class)).setup();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        assertTrue(host.runUntil(() -> list.getAdapter() != null
                && list.getAdapter().getItemCount() == 4));
        // Scrolling first and looking the row up by adapter position keeps row 3 reachable even
        // when it was not laid out.
        list.scrollToPosition(row);
        idle();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        assertEquals("Track info", menu.getItem(0).getTitle());
        screen.get().onContextItemSelected(menu.getItem(0));
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the dialog after the busy one, which must be gone. */
    private Dialog infoAfter(Dialog busy) {
        // Compares identity with the busy dialog, so any newer dialog ends the wait.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != busy));
        assertFalse(busy.isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The dialog's visible texts, each followed by "|"; line breaks become "/". */
    private static String shown(View view) {
        // Hidden views and empty texts add nothing, so the result holds only what the user can
        // read.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            return text.isEmpty() ? "" : text.replace(System.lineSeparator(), "/") + "|";
        }
        StringBuilder texts = new StringBuilder();
        // A view that is neither a TextView nor a ViewGroup adds an empty string, since the loop
        // condition fails at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(shown(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    private static String shown(Dialog dialog) {
        return shown(dialog.getWindow().getDecorView());
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        StreamServer server = host.startStreamServer();
        try {
            // The song title itself holds a comma, and the dialog shows all of "Band - Song,
            // live", so everything after the sixth field is the title.
            server.setStatus("3,1,5,100,4,128,Band - Song, live");
            Dialog busy = trackInfo(3);
            assertEquals("Getting track info…|", shown(busy));
            assertEquals("Track info|Live Radio//Band - Song, live|Stream|" + STREAM
                    + "Description|Live stream|OK|", shown(infoAfter(busy)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void assetTrackShowsTitleAndDescription() {
        assertEquals("Track info|Track 1|Description|Low tone|OK|",
                shown(infoAfter(trackInfo(0))));
    }

    @Test
    public void recreateWhileAnAssetTrackInfoLoadsShowsItAfterwards() {
        // holds AsyncTask's serial executor, so the info task is still waiting at the recreate
        CountDownLatch go = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                go.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        trackInfo(0);
        screen.recreate();
        // After recreate the latest dialog is the one the info dialog must replace once go is
        // released.
        Dialog busy = ShadowDialog.getLatestDialog();
        go.countDown();
        assertEquals("Track info|Track 1|Description|Low tone|OK|", shown(infoAfter(busy)));
    }

    @Test
    public void busyDialogCanBeCancelled() throws Exception {
        // a server that takes the request and does not answer
        ServerSocket silent = new ServerSocket(
                Uri.parse(host.app.getString(R.string.live_stream_url)).getPort(), 1,
                InetAddress.getByName("127.0.0.1"));
        // Row 3 fetches from the live stream URL's port, which the silent socket holds, so the
        // request hangs and the busy dialog stays up to be cancelled.
        Dialog busy = trackInfo(3);
        // The task is taken before cancelling, because the checks afterwards need this instance.
        TrackInfoTask task = screen.get().currentTask;
        busy.cancel();
        host.run();
        // Closing the socket ends the stalled request so the background work can finish and the
        // task reach FINISHED.
        silent.close();
        assertTrue(host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED));
        host.run();
        assertTrue(task.isCancelled());
        assertFalse(busy.isShowing());
        // No dialog follows the cancelled busy one: it is still the latest and no longer showing.
        assertSame(busy, ShadowDialog.getLatestDialog());
    }

    @Test
    public void serverDownShowsWhatThePlaylistKnows() {
        // With nothing listening on the stream port the dialog falls back to the playlist's own
        // title and description, with no Stream section.
        assertEquals("Track info|Live Radio|Description|Live stream|OK|",
                shown(infoAfter(trackInfo(3))));
    }

    @Test
    public void dialogSurvivesRecreateWithItsScrollPosition() throws Exception {
        StreamServer server = host.startStreamServer();
        try {
            // A 2000-character title makes the scroll view's content tall enough to scroll to 120.
            String song = "Song".repeat(500);
            // Status 0 is shown as offline, as the contains check below expects.
            server.setStatus("3,0,5,100,4,128," + song);
            Dialog info = infoAfter(trackInfo(3));
            idle();
            ScrollView scroll = info.findViewById(R.id.scrollview);
            scroll.scrollTo(0, 120);
            assertEquals(120, scroll.getScrollY());
            String text = shown(info);
            assertTrue(text, text.contains(song + "|Stream|Status: offline/"));
            screen.recreate();
            host.run();
            idle();
            Dialog again = ShadowDialog.getLatestDialog();
            // After recreate a new dialog must be showing with the same text and scroll offset,
            // while the old one is gone.
            assertTrue(again != info && again.isShowing() && !info.isShowing());
            assertEquals(text, shown(again));
            assertEquals(120, ((ScrollView) again.findViewById(R.id.scrollview)).getScrollY());
        } finally {
            server.stop();
        }
    }

    @Test
    public void statusPageRules() throws Exception {
        StreamServer server = host.startStreamServer();
        try {
            String url = host.app.getString(R.string.live_stream_url);
            // Spaces around fields are trimmed and the title's inner comma is kept: this line
            // parses to current 7, status 1, peak 9, max 10, unique 8, bitrate 64 and title "A,
            // B".
            server.setStatus(" 7 , 1 ,9,10,8,64, A, B ");
            // Calling doInBackground directly runs the fetch and the parse on the test thread.
            TrackInfo info = new StreamInfoTask(null).doInBackground(url);
            assertEquals("7 1 9 10 8 64 A, B", info.currentListeners + " " + info.status + " "
                    + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners
                    + " " + info.bitrate + " " + info.getSongTitle());
            // An empty page, a line with only six fields and a non-numeric status each give the
            // shared TrackInfo.none() instance, which assertSame checks by identity.
            for (String bad : new String[] {"", "1,1,5,100,4,128", "1,on,5,100,4,128,Song"}) {
                server.setStatus(bad);
                assertSame(bad, TrackInfo.none(), new StreamInfoTask(null).doInBackground(url));
            }
        } finally {
            server.stop();
        }
        // After stop nothing listens on the port, and the failed fetch also gives
        // TrackInfo.none().
        assertSame(TrackInfo.none(), new StreamInfoTask(null).doInBackground(
                host.app.getString(R.string.live_stream_url)));
    }
}
