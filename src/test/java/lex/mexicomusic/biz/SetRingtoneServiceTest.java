/*
 * Starts SetRingtoneService with the extras the screen sends for its sound action and checks the
 * result through the local broadcast it answers with and through the system's default sounds. set
 * registers a receiver for both answer actions before starting the service, so the reply cannot be
 * missed, then waits on Host until one arrives. One test turns an asset track into the
 * notification sound and checks its media row and bytes; the other checks that a missing asset and
 * a missing file both give an error and leave the alarm sound unset.
 */
package lex.mexicomusic.biz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

/**
 * SetRingtoneService started with the intent Audio44548.setItemAsSound sends.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Every extra and answer action name is this prefix plus a suffix.
     */
    private static final String PREFIX = "lex.mexicomusic.biz.SetRingtoneService.";

    private final Host host = new Host();

    /** Starts the service for the track and gives the broadcast it answers with. */
    private String set(AudioItem item, int type) {
        // A one-element array lets the anonymous receiver store the action it got, since a
        // captured local cannot be reassigned.
        String[] answer = new String[1];
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answer[0] = intent.getAction();
            }
        }, filter);
        // The folder extra names the assets folder the ASSET track is read from, the same folder
        // the byte comparison below opens.
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio44548")
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
        assertTrue(host.runUntil(() -> answer[0] != null));
        return answer[0];
    }

    @Test
    public void assetTrackBecomesTheNotificationSound() throws Exception {
        AudioItem track = new AudioItem("track2.wav", "Track 2", "Middle tone", TrackType.ASSET);
        assertEquals(PREFIX + "RINGTONE_SET", set(track, RingtoneManager.TYPE_NOTIFICATION));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app,
                RingtoneManager.TYPE_NOTIFICATION);
        ContentResolver resolver = host.app.getContentResolver();
        // The default notification URI leads to a media row whose path must lie under
        // Notifications and whose flags mark it as a notification sound only, with the track title
        // kept.
        try (Cursor row = resolver.query(sound, new String[] {MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM},
                null, null, null)) {
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(0), row.getString(0).contains("/Notifications/track2"));
            assertEquals("Track 2 1 0 0", row.getString(1) + " " + row.getInt(2) + " "
                    + row.getInt(3) + " " + row.getInt(4));
        }
        try (InputStream copy = resolver.openInputStream(sound);
             InputStream asset = host.app.getAssets().open("Audio44548/track2.wav")) {
            // The stored copy must match the asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void unreadableTrackGivesError() {
        // An ASSET name absent from the folder and a FILE path that does not exist both answer
        // ERROR.
        assertEquals(PREFIX + "ERROR", set(new AudioItem("none.wav", "None", "", TrackType.ASSET),
                RingtoneManager.TYPE_ALARM));
        assertEquals(PREFIX + "ERROR", set(new AudioItem("/nowhere/none.wav", "None", "",
                TrackType.FILE), RingtoneManager.TYPE_ALARM));
        // Neither failure sets a default alarm sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
