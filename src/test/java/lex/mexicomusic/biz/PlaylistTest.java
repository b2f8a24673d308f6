/*
 * Checks how Playlist's next and previous move the current index under each repeat mode and under
 * shuffle, on a three-track playlist from builder. The next helper calls Playlist.next repeatedly
 * and joins the reached indices into one string, so a whole run is compared at once. The single
 * test changes repeatMode, playlistMode and shuffleOrder in place between steps, so each assertion
 * depends on the index the earlier steps left behind.
 */
package lex.mexicomusic.biz;

import static lex.mexicomusic.biz.Playlist.AdvanceReason.COMPLETED;
import static lex.mexicomusic.biz.Playlist.AdvanceReason.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The play order the playlist jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Uses the same three-value array for the first three arguments and one asset entry per track;
     * the test relies only on there being three tracks at indices 0 to 2.
     */
    private static Playlist.PlaylistBuilder builder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        String[] three = {"a", "b", "c"};
        builder.setTracks(three, three, three, new String[] {"asset", "asset", "asset"});
        return builder;
    }

    /** The track indices next(reason) reaches, "-" for none. */
    private static String next(Playlist playlist, Playlist.AdvanceReason reason, int times) {
        StringBuilder reached = new StringBuilder();
        for (int i = 0; i < times; i++) {
            // The index is read only when next returns non-null, because after a null it can stay
            // put and would otherwise look like a real step.
            reached.append(playlist.next(reason) == null ? "-" : playlist.getCurrentIndex());
        }
        return reached.toString();
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist playlist = builder().build();
        // With repeat off, COMPLETED walks 0, 1, 2 and then returns null, and the index stays on
        // the last track.
        assertEquals("012-", next(playlist, COMPLETED, 4));
        assertEquals(2, playlist.getCurrentIndex());
        // MANUAL past the last track wraps to 0 even with repeat off, unlike COMPLETED; two
        // previous calls from 1 then reach 0 and 2, so previous also wraps from the first track to
        // the last.
        assertEquals("01", next(playlist, MANUAL, 2));
        playlist.previous();
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK holds COMPLETED on track 2, while a MANUAL step still moves on and wraps to 0.
        assertEquals("22", next(playlist, COMPLETED, 2));
        assertEquals("0", next(playlist, MANUAL, 1));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS from 0 goes 1, 2, then wraps to 0.
        assertEquals("120", next(playlist, COMPLETED, 3));

        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        // Index 0 sits at position 1 of the order 2, 0, 1, so COMPLETED gives 1 and then, wrapping
        // under ALL_TRACKS, 2; previous from 2 at position 0 wraps back to 1, the last entry.
        assertEquals("12", next(playlist, COMPLETED, 2));
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // Track 1 is last in the shuffle order, so with repeat off COMPLETED stops there.
        assertEquals("-", next(playlist, COMPLETED, 1));

        // Shuffle turned on with no order for these tracks still plays each once.
        playlist.shuffleOrder = new ArrayList<>();
        // From index -1 with an empty order, four COMPLETED steps must reach three tracks and then
        // stop; the checks below show the order was filled with a permutation of 0, 1, 2 and
        // played from its first entry.
        playlist.setCurrentIndex(-1);
        String reached = next(playlist, COMPLETED, 4);
        assertTrue(reached.endsWith("-"));
        // Sorting a copy leaves shuffleOrder itself intact for the order comparison below.
        List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2), order);
        assertEquals(reached, "" + playlist.shuffleOrder.get(0) + playlist.shuffleOrder.get(1)
                + playlist.shuffleOrder.get(2) + "-");
    }
}
