/*
 * Runs a music player screen that lists a playlist in a RecyclerView and drives a bound
 * AudioService by sending it play, pause, stop, previous and next intents. onStart binds the audio
 * and cache services and registers three local broadcast receivers, and onStop saves the playlist,
 * cancels cache sync and undoes the bindings and registrations. Because the service fields stay
 * null until the bindings connect, code that touches them checks for null first. Service
 * broadcasts drive the seek bar, time labels, play/pause buttons and a blinking time label while
 * paused. Playlist-manager broadcasts swap in loaded or expanded playlists, and shuffle and repeat
 * modes persist in shared preferences and are copied onto both playlists.
 */
package lex.mexicomusic.biz;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import lex.mexicomusic.biz.Playlist.PlaylistMode;
import lex.mexicomusic.biz.Playlist.RepeatMode;

public class Audio44548 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.ContextMenuCreator {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Position of this class's name in R.array.activity_000_classes, found once in onCreate. It
     * stays -1 when the class is not listed. ActivityTitles.getTitle uses it to build the fallback
     * "listening to" share text.
     */
    int activityIndex = -1;
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one helper. isParentReachable hands it this
     * activity and the "material" key.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private int toolbarColor;
    /**
     * A sound-setting request that is waiting on a permission. pendingRequestCode holds the
     * context menu group (1 ringtone, 2 notification, 3 alarm) and pendingPermissionAction holds
     * the track index. -1 in both means nothing is pending, and every grant, refusal or cancel
     * path resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionAction = -1;
    /**
     * Replaced in onStart by the value stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint for the controls and indicators. applyThemeColors replaces primaryColor when
     * it gets an accent or the theme defines a toolbar theme, and it always recomputes
     * secondaryColor from primaryColor.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * True between onServiceConnected and onStop or a disconnect. onStart skips binding again
     * while it is set.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is issued, before the connection arrives, so a second onStart or
     * playTrack does not issue another bind while the first is still pending.
     */
    private boolean serviceStarting = false;
    /**
     * Gate the ringtone, notification and alarm context items. onContextItemSelected checks them
     * again, so a stale menu cannot bypass them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the per-track share item. showShareAction decides whether the toolbar
     * share action is pinned or removed from the options menu.
     */
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blink tick, so the current-time label alternates between visible and
     * invisible. stopBlinking forces the label visible again.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that creates the activity (the main thread). Info-task
     * callbacks use it to post dialog changes back to the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Rotation of the default display, captured in onCreate. It stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only for a fresh,
     * non-notification launch. It is consumed once by whichever of onServiceConnected and
     * refreshPlaylistAdapter first runs with both a playlist and a service. That reset keeps a
     * rebind from restarting playback.
     */
    private int autoPlayTrack = -1;
    /**
     * Text for the track info dialog (dialog 2), filled by showTrackInfo. It is saved and restored
     * through the instance-state bundle so the dialog can be rebuilt after recreation.
     * onPrepareDialog hides any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info the progress dialog (dialog 3) is fetching. It is saved as a parcelable so
     * a recreated activity restarts the fetch in onPrepareDialog. It is cleared when the info
     * arrives or the dialog is cancelled.
     */
    AudioItem pendingItem;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Receives the audio service's local broadcasts while the activity is started. Every action is
     * dropped unless the service holds a playlist that isSameAs this screen's, so playback of
     * another playlist never moves this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ignore if the service is not playing this playlist
            if (!isServicePlayingPlaylist()) {
                return;
            }
            // Each player state sets the buttons and blink, then the list is redrawn. A cache sync
            // follows because per-track PLAYING, STREAMING and PAUSED marks depend on the player
            // state.
            if ("lex.mexicomusic.biz.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("lex.mexicomusic.biz.extra.STATE");
                intent.getIntExtra("lex.mexicomusic.biz.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlayerState constant name, because valueOf throws for
                // any other string.
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    // A new track is loading: show the pause button, stop any paused blink, and
                    // reset position and time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // onStop clears seekBar, so it is looked up again here before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared only when it is not already the "no track" text.
                        // The receiver's NOW_PLAYING branch uses the same rule.
                        if ((statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi reloads duration, position and title from the service and
                    // starts the one-second progress ticker.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused is the only state that starts blinking. Every other state calls
                    // stopBlinking, which restores the label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // recyclerView is set in onCreate, before any receiver is registered in onStart,
                // so it is not null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();

            } else if ("lex.mexicomusic.biz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar's max, which comes from the
                    // service's getDuration. The same value is formatted for the time label.
                    int position = intent.getIntExtra("lex.mexicomusic.biz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("lex.mexicomusic.biz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "lex.mexicomusic.biz.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows the "no track" string. A real text is replaced by an
                // empty one while the service is stopped and some other status is on screen.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (
                        (audioService != null) &&
                        (audioService.getState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track)))
                    ) {
                        // stopped with a status text other than "No Track": clear it
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("lex.mexicomusic.biz.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("lex.mexicomusic.biz.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title as it is.
                String errorMessage = intent.getStringExtra("lex.mexicomusic.biz.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Non-null exactly while registered: created in onStart and unregistered and cleared in
     * onStop. onStart's null check therefore registers it once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private AudioService audioService;
    /**
     * Taken from bindService's return value in onStart and set true again on connect, so onStart
     * does not bind twice while a bind is outstanding.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi loader;
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lex.mexicomusic.biz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("lex.mexicomusic.biz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Reacts to Audio44548_PlaylistManager broadcasts. LOADED and EXPANDED adopt the manager's
     * current playlist while keeping the preference modes. NOT_LOADED starts an expansion, and an
     * ERROR_EXPANDING status ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loadedPlaylist;
            if ("lex.mexicomusic.biz.Audio44548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because afterwards isSameAs would compare
                // against the new playlist. A service with no playlist at all counts as playing
                // ours, so it is handed the new one.
                boolean wasPlayingPlaylist = (
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                    (audioService.getPlaylist().isSameAs(playlist)))
                );
                // Read from preferences before the swap and written onto the loaded playlist, so
                // the modes stored in the saved file do not override the user's current choice.
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode playlistMode = getShuffleMode();
                // The manager keeps the playlist it produced in a static slot. A null there leaves
                // this screen's playlist and UI untouched.
                loadedPlaylist = Audio44548_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // Hands the new playlist to the service, moving its current index to the track
                    // the service is on. The adapter and indicators are then refreshed from it.
                    updateServicePlaylistAndTrack(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the adopted playlist, with the reapplied modes, back through the
                    // manager.
                    savePlaylist();
                    // updateServicePlaylistAndTrack returns without handing over the playlist when
                    // the service's playlist is not the same as the new one. This makes sure a
                    // service that was on the old playlist, or had none, still ends up with the
                    // new one.
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlaybackUi();
                    // updatePlaybackUi never starts blinking, so a service already paused on this
                    // playlist needs it restarted here.
                    if ((audioService != null) &&
                        (isServicePlayingPlaylist())
                    ) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("lex.mexicomusic.biz.Audio44548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist, so expand it
                expandPlaylist();
            } else if ("lex.mexicomusic.biz.Audio44548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, but without a save here, because
                // expandPlaylist asks the manager to save after expanding. The refresh progress
                // ends whether or not a playlist arrived.
                boolean wasPlayingPlaylist = (
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                    (audioService.getPlaylist().isSameAs(playlist)))
                );
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode playlistMode = getShuffleMode();
                loadedPlaylist = Audio44548_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    updateServicePlaylistAndTrack(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("lex.mexicomusic.biz.Audio44548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("lex.mexicomusic.biz.Audio44548.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name, because valueOf throws for any
                // other string. Only an expansion error needs UI work: the refresh progress stops.
                final String statusStr = intent.getStringExtra(
                        "lex.mexicomusic.biz.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before creating
     * the next, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Runs a new CacheSyncTask for the current state, cancelling one still running.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            // cancel(true) makes isCancelled true, which ends the old task's loops early and stops
            // its result from refreshing the adapter.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // owner must be set before execute, because doInBackground reads the playlist and both
        // services through it.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * On a background thread, reconciles the cache entry of each playlist track with the files on
     * storage and with the player state. It returns whether any entry changed, so onPostExecute
     * redraws the list once rather than per track.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio44548 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked, and the result is
            // false.
            if (
                (ownerPlaylist != null) &&
                (owner.audioCacheService != null)
            ) {
                String state = Environment.getExternalStorageState();
                // A read-only mount still counts, because only the existence of cached files is
                // checked.
                boolean hasExternalStorage = (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                // Read once per run. Queued downloads are started only when this is true.
                boolean isConnected = NetworkChecker.isConnected();
                if (owner.audioService != null) {
                    // When the service plays another playlist, no track of ours is treated as the
                    // current one in the checks below.
                    boolean isPlayingCurrentPlaylist =
                        owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlayingCurrentPlaylist) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int total = owner.playlist.size();
                    for (int i = 0; (i < total) && !isCancelled(); ++i) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentPlaylistTrack;
                        if (
                            (currentItem != null) &&
                                (item.uri != null) &&
                                (currentItem.uri != null)
                        ) {
                            // Both URIs pass through normalizeUri and are compared ignoring case,
                            // so differences that normalizeUri removes, and letter case, do not
                            // hide the match. A null URI on either side means no match.
                            isCurrentPlaylistTrack = AudioItem.normalizeUri(item.uri)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                        } else {
                            isCurrentPlaylistTrack = false;
                        }
                        // Tracks with no loaded cache entry skip the repairs and only get the
                        // current-track marking below.
                        if (owner.audioCacheService.isLoaded(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            // An entry flagged as cached loses the flag when storage is not
                            // mounted or its file is gone.
                            if (cacheItem.cached) {
                                if (!(hasExternalStorage && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                    owner.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (hasExternalStorage && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cs = cacheItem.state;
                            // Queued entries start downloading once there is a network, and only
                            // for remote tracks that are not live streams.
                            if (
                                (isConnected) &&
                                (cs == CacheItem.CacheState.QUEUED)
                            ) {
                                if (
                                    (item.isRemote()) &&
                                    (!item.trackType.isLiveStream())
                                ) {
                                    owner.audioCacheService.download(item.uri);
                                }
                            } else if (
                                ((cs == CacheItem.CacheState.PLAYING) ||
                                (cs == CacheItem.CacheState.STREAMING)) &&
                                ((!isPlayingCurrentPlaylist) || (!isCurrentPlaylistTrack))
                            ) {
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track gets STREAMING or PLAYING from the service while it
                        // plays, and PAUSED while it is paused.
                        if (isPlayingCurrentPlaylist && isCurrentPlaylistTrack) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                // Neither playing nor paused, for example while preparing: the
                                // entry is left as it is, and continue skips setting changed.
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // just validate cache states
                    int total = owner.playlist.size();
                    for (int i = 0; (i < total) && !isCancelled(); ++i) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (owner.audioCacheService.isLoaded(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            // With no service bound, only the file-existence repairs from the
                            // branch above apply. Nothing is marked as playing, and nothing is
                            // queued for download.
                            if (cacheItem.cached) {
                                if (hasExternalStorage && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (hasExternalStorage && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // Boxed because this raw AsyncTask passes results as Object. onPostExecute casts it
            // back.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean foundChanges = (Boolean) object;
            // Nothing is redrawn when the task was cancelled or found no change.
            if (!isCancelled() && foundChanges && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Each tick shows or hides the current-time label by blinkVisible and then flips it.
     * startBlinking posts the task through the timer's handler and stopBlinking removes it.
     */
    private BlinkTimer blinkTask = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    // The label is looked up lazily by setCurrentTime, so a tick before that does
                    // nothing.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * On connect, this takes the service reference and refreshes the UI, then reconciles
     * playlists. If the service holds a playlist that isSameAs ours, its instance is adopted; if
     * it holds none, ours is handed to it; if it holds a different one, it is left alone. Pending
     * auto-play is handled last.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            updatePlaybackUi();
            if ((audioService != null) &&
                    (isServicePlayingPlaylist()) &&
                    (audioService.getState() == AudioService.PlayerState.Paused)
            ) {
                startBlinking();
            }
            // Without a local playlist, for example while the manager is still loading, the
            // reconciliation and auto-play wait for refreshPlaylistAdapter to run later.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // the service already has this playlist: take over its state
                    boolean equal = playlist.isSameAs(servicePlaylist);
                    if (equal) {
                        // Adopting the service's instance shares the current index, shuffle order
                        // and player state, so the list highlights whatever the service is doing.
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // the service has no playlist yet, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setPlayWhenReady(false);
                }
                // A track requested through the intent wins over plain auto-play of track 0. As in
                // refreshPlaylistAdapter, either starts only when the service is stopped, or paused
                // on a different playlist. Both are cleared, so a rebind after onStop and onStart
                // does not start playback again.
                boolean idle = audioService.isStopped() ||
                        (audioService.isPaused() && (!playlist.isSameAs(servicePlaylist)));
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (idle) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
            // Run on every connect so the indicators match the stored modes even when no playlist
            // is present yet.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect, this points the cache service at the shared cache file, asks AudioCacheLoader to
     * merge this activity's own cache file into it, and then runs a sync, since CacheSyncTask does
     * nothing without a cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) (
                (ServiceBinder) service).reference.get();
            cacheBound = true;
            // switch the service to the shared cache file, saving the one it had open
            String sharedCacheFile = "audio_cache.dat";
            if (sharedCacheFile.length() > 0) {
                // A null cacheMap means no cache file is open yet, so the shared file is made
                // current directly. Otherwise the switch happens only when a different file is
                // current.
                if (audioCacheService.cacheMap != null) {
                    if (!sharedCacheFile.equals(audioCacheService.currentFilename)) {
                        // With no current file name there is nothing to save first.
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                            audioCacheService.setCurrentFile(sharedCacheFile, true);
                        } else {
                            // setCurrentFile also closes the old file: it stops being the current one.
                            audioCacheService.startSave(audioCacheService.currentFilename);
                            audioCacheService.setCurrentFile(sharedCacheFile, false);
                        }
                    }
                } else {
                    audioCacheService.setCurrentFile(sharedCacheFile, false);
                }
            }
            // merge this activity's own cache file into the shared one
            String activityCacheFile = "Audio44548_cache.dat";
            // The merge is requested only when the activity's cache file is neither open as a
            // cache map nor already current. The extras name the file and ask for merge and
            // delete.
            if (activityCacheFile.length() > 0
                    && AudioCacheService.getCacheMap(activityCacheFile) == null
                    && !activityCacheFile.equals(audioCacheService.currentFilename)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("lex.mexicomusic.biz.extra.FILENAME", activityCacheFile);
                intent.putExtra("lex.mexicomusic.biz.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // Runs a sync now that the cache service exists.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            loader = null;
        }
    };

    /**
     * True while the track info dialog is up. It is saved across recreation, and when restored it
     * makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The info task behind the progress dialog. It is cancelled from the dialog's cancel listener
     * and from onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask currentTask;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text. onSaveInstanceState reads it from the live view,
     * and onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;
    /**
     * A live-stream URI that hasNewHtml compares against. A stream whose URI equals it gets
     * TrackInfo.none() without a fetch. It is saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the playlist comes from the manager. onRestart and
     * onStop act only for such playlists.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh, non-notification launch. It is cleared once auto-play has been
     * decided, so later binds do not start playback.
     */
    private boolean shouldAutoPlay;
    private boolean retainedInstance;

    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main); }

    protected RecyclerView recyclerView;
    /**
     * Used both to restore the saved list position and to read the first fully visible row when
     * saving it.
     */
    protected LinearLayoutManager layoutManager;
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    /**
     * The refresh item found in onCreateOptionsMenu, or null when needRefreshAction removed it.
     * updateRefreshProgress expands it and stopRefreshProgress collapses it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh progress that was requested before the menu existed, so
     * onCreateOptionsMenu can start it. It survives recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item. It is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Found lazily by setCurrentTime. The blink tick and stopBlinking act on it only once it
     * exists.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio44548_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    /**
     * Replaced wholesale by manager broadcasts and by onServiceConnected, so other code must not
     * hold on to a previous instance.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved across
     * recreation and compared with the "no track" string to decide whether a new now-playing text
     * may replace it.
     */
    private String statusText;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index. Pause and stop go
     * straight to the service. Previous and next go through the service only while it holds this
     * playlist; otherwise they just move the local selection so a later play starts there.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if ((viewId == R.id.play)) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(), null,
                            Audio44548.this, audioService.getClass());
                    // Without a playlist, track 0 is requested.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("lex.mexicomusic.biz.extra.TRACK_INDEX",
                            trackIndex);
                    intent.putExtra("lex.mexicomusic.biz.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio44548.this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio44548.this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // isServicePlayingPlaylist already guarantees audioService is not null here.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                            Audio44548.this, audioService.getClass()));
                } else if (playlist != null) {
                    // not playing: only move the selection back
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            Audio44548.this, audioService.getClass()));
                } else if (playlist != null) {
                    // not playing: only move the selection forward
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes. Repeat cycles OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, each step with its own toast.
                PlaylistMode mode = getShuffleMode();
                if (mode == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }

            }
        }
    }
    /**
     * Lower-cases the fixed category and appends a suffix: "Audio" becomes "audio_event".
     */
    private static String getEventName() {
        String eventCategory = "Audio";
        String lowerCategory = eventCategory.toLowerCase();
        return lowerCategory + "_event";
    }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission. On
     * return, the permission is checked again: if granted, the pending sound request continues
     * with the storage step; otherwise it is forgotten.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50 :
                boolean settingsOk = canWriteSettings();
                if (settingsOk) {
                    // Both values are needed to know which sound type to set and for which track.
                    // Cancel paths may already have reset them to -1.
                    if ((pendingRequestCode != -1) &&
                            (pendingPermissionAction != -1)) {
                        // settings granted so try setting the sound
                        requestStoragePermissionAndSet(pendingRequestCode,
                                pendingPermissionAction);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionAction = -1;
                }
                break;
        }
        // Passed to the superclass for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1 for a detached row, are
     * ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the item id carries the track position, which onContextItemSelected reads back. Nothing
     * is added for an invalid position.
     */
    @Override
    public final void onContextCreated(final ContextMenu menu, final int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the track exists; otherwise the header falls
                // back to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs a phone radio. isCellularPhone also counts a device with no
            // TelephonyManager.
            if (ringtoneAllowed && isCellularPhone()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id that onContextCreated or the adapter chose, using the item id as
     * track index. An item id of -1 and unknown groups go to the superclass. Handled groups return
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent shareIntent = null;
        Intent intent;
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
            case 2:
            case 3:
                // Refuses a sound type whose flag is off, breaking out with true and no action.
                // Otherwise the permission chain begins.
                if (!(
                    (groupId == 1) && !ringtoneAllowed ||
                    (groupId == 2) && !notificationAllowed ||
                    (groupId == 3) && !alarmAllowed
                )) {
                    // Writing system settings comes first. Without that right, the settings screen
                    // is requested and onActivityResult resumes with the storage permission.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(groupId, index);
                    } else {
                        requestWriteSettingsPermission(groupId, index);
                    }
                    return true;
                }
                break;
            case 4:
                // The share text falls back to "listening to" plus the activity title when the
                // track text is empty. A missing playlist or track gets an error toast instead of
                // a share.
                if (shareAllowed) {
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(index);
                        if (trackItem != null) {
                            String trackTitle = buildTrackTitle(trackItem);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this, activityIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(Audio44548.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio44548.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Remembers the track and opens the progress dialog. onPrepareDialog for dialog 3 then
            // starts the matching info task.
            case 6:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(index);
                    if (trackItem != null) {
                        trackItem.trackType.isLiveStream();
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a remote, non-live track and plays it when done. The play request is
            // wrapped in a PendingIntent that carries the track index, playlist id, manager prefix
            // and a PendingIntent for reloading the saved playlist. The cache service fires it
            // after the download.
            case 11:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(index);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.trackType.isLiveStream()) {
                        // PendingIntents that differ only in extras count as the same. A fresh
                        // request code from IdGenerator keeps this play request from being merged
                        // with an earlier one.
                        int requestCode = IdGenerator.next();
                        String trackTitle = trackItem.title;
                        Intent playIntent = new Intent(
                                "lex.mexicomusic.biz.audio.action.PLAY", null,
                                Audio44548.this, AudioService.class);
                        playIntent.putExtra("lex.mexicomusic.biz.extra.TRACK_INDEX",
                                index);
                        playIntent.putExtra("lex.mexicomusic.biz.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null) {
                            playIntent.putExtra(
                                    "lex.mexicomusic.biz.extra.PLAYLIST_ID",
                                    this.playlist.id);
                        }
                        playIntent.putExtra("lex.mexicomusic.biz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio44548_PlaylistManager.getBroadcastPrefix());
                        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                            playIntent.putExtra("lex.mexicomusic.biz.extra.TITLE", trackTitle);
                        }
                        // lets the audio service reload the playlist when it starts playing
                        Intent loadIntent = Audio44548_PlaylistManager.createLoadIntent(Audio44548.this,
                                "Audio44548_playlist.json");
                        playIntent.putExtra("lex.mexicomusic.biz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio44548.this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playButtonIntent = PendingIntent.getService(
                                Audio44548.this, requestCode,
                                playIntent, 0);
                        if (playButtonIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        trackItem.uri, false, true,
                                        playButtonIntent);
                            } else {
                                // Without a bound cache service, the same download-and-autoplay
                                // request is sent as a DOWNLOAD intent that starts the service.
                                Intent downloadIntent =
                                        new Intent("lex.mexicomusic.biz.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("lex.mexicomusic.biz.extra.FROM_URI",
                                        trackItem.uri);
                                downloadIntent.putExtra("lex.mexicomusic.biz.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("lex.mexicomusic.biz.extra.AUTOPLAY_INTENT",
                                        playButtonIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads a remote, non-live track without autoplay, directly or through a DOWNLOAD
            // intent when the cache service is not bound.
            case 12:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(index);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri);
                        } else {
                            Intent downloadIntent =
                                    new Intent("lex.mexicomusic.biz.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            downloadIntent.putExtra("lex.mexicomusic.biz.extra.FROM_URI",
                                    trackItem.uri);
                            downloadIntent.putExtra("lex.mexicomusic.biz.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the cache service's map to read the track's state.
                if ((this.playlist != null) && (audioCacheService != null)) {
                    AudioItem trackItem = this.playlist.getItem(index);
                    if (trackItem != null) {
                        String uri = trackItem.uri;
                        if ((audioCacheService.cacheMap != null) && (uri != null) && (uri.length() > 0)) {
                            CacheItem.CacheState cacheState = audioCacheService.cacheMap.getState(uri);
                            // Only queued or running downloads are cancelled. The FileDownloader
                            // gets the URI, a timestamp and the current cache file name.
                            if ((cacheState == CacheItem.CacheState.QUEUED) ||
                                    (cacheState == CacheItem.CacheState.DOWNLOADING)) {
                                Intent cancelIntent =
                                        new Intent("lex.mexicomusic.biz.FileDownloader.action.CANCEL",
                                                null,
                                                audioCacheService.getApplicationContext(),
                                                FileDownloader.class);
                                cancelIntent.putExtra("lex.mexicomusic.biz.extra.FROM_URI", uri);
                                cancelIntent.putExtra("lex.mexicomusic.biz.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("lex.mexicomusic.biz.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFilename);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case 14:
            case 15:
                // play or stream
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the chosen track is the service's current track of this
            // same playlist. Other rows are ignored.
            case 16:
                if (
                    (audioService != null) &&
                    (this.playlist != null) &&
                    (
                        (this.playlist.isSameAs(audioService.getPlaylist())) &&
                        (this.playlist.isCurrentIndex(index))
                    )
                )
                {
                    audioService.errorCount = 0;
                    audioService.setPlayWhenReady(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            Audio44548.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (
                    (audioService != null) &&
                    (this.playlist != null) &&
                    (
                        (this.playlist.isSameAs(audioService.getPlaylist())) &&
                        (this.playlist.isCurrentIndex(index))
                    )
                )
                {
                    audioService.errorCount = 0;
                    audioService.setPlayWhenReady(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            Audio44548.this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Restarts the chosen track. For the service's current track of this playlist, it
            // seeks to 0 and zeroes the download progress. For any other track, it only zeroes the
            // progress, and only when the cache service is bound.
            case 18:
                if (
                    (audioService != null) &&
                    (this.playlist != null)
                ) {
                    boolean refresh = false;
                    if (
                        (this.playlist.isSameAs(audioService.getPlaylist())) &&
                            (this.playlist.isCurrentIndex(index))
                    ) {
                        audioService.errorCount = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(this.playlist.getItemKey(index), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(this.playlist.getItemKey(index), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the track's cached copy, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(index);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(trackItem.uri);
                        } else {
                            Intent deleteIntent =
                                new Intent("lex.mexicomusic.biz.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                            deleteIntent.putExtra("lex.mexicomusic.biz.extra.FROM_URI",
                                    trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default :
                return super.onContextItemSelected(item);
        }
        return true;

    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * The order matters: the controls stub is inflated before the buttons are looked up, saved
     * state is restored before auto-play is decided, and the playlist is then either requested
     * from the manager or built from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // A null bundle means a fresh start rather than a recreation. Only fresh starts may
        // auto-play.
        boolean newInstance = (savedInstanceState == null);
        setToolbarTitle(R.string.Audio44548_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            // A stub that produced no view is hidden so it takes no space.
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton view = (ImageButton) findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton) findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }

        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Each array entry is a class name relative to the package. For an entry "X", the test is
        // getClass().getName() equals packageName + "." + "X". The first match's index is kept.
        if (activityIndex == -1) {
            Resources res = getResources();
            final String[] items =
                    res.getStringArray(R.array.activity_000_classes);
            int itemCount = items.length;
            final String name = getClass().getName();
            final String packageName = getPackageName();
            final String packagePrefix = packageName + ".";
            boolean found = false;
            for (int ndx = 0; ndx < itemCount; ++ndx) {
                String item = items[ndx];
                if (name.equals(packagePrefix + item)) {
                    found = true;
                    activityIndex = ndx;
                    break;
                }
            }
            if (!found) {
                activityIndex = -1;
            }
        }
        boolean restoringTrackInfo = false;
        // Restores the dialog text and state, the status line and the refresh flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track still waiting for info means the progress dialog was up, which counts as
            // restoring track info for the load below.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            // Applying the saved title right away keeps the text on screen before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A notification tap or a recreation must not restart playback. Only a fresh, normal
        // launch auto-plays, optionally at the intent's chosen track.
        boolean shouldCreateServiceAndPlayerForPlaylist = newInstance && (!fromNotification);
        shouldAutoPlay = shouldCreateServiceAndPlayerForPlaylist;
        if (shouldAutoPlay && (intent != null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // don't reload the playlist while it is loading or expanding
        if (! Audio44548_PlaylistManager.isLoading(this)) {
            // An expandable playlist is loaded from the manager's saved file, and its broadcast
            // later delivers it. The maximum age is 0 while track info is being shown or restored,
            // and 24*60*60*1000 = 86,400,000 ms (one day) otherwise.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                    needRefreshAction = true;
                    startPlaylistLoad(
                            (showingTrackInfo || restoringTrackInfo) ? 0 : 24 * 60 * 60 * 1000);
                }
                else {
                    // A fixed playlist is built straight from four resource arrays and shown at
                    // once. refreshPlaylistAdapter also handles auto-play if the service is
                    // already bound.
                    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                    playlistBuilder.name = "Audio44548/playlist_374008_271569_44548";
                    playlistBuilder.expandState =
                            Playlist.PlaylistBuilder.ExpandState.NOT_EXPANDABLE;
                    Resources res = getResources();
                    String[] files = res.getStringArray(
                            R.array.Audio44548_track_files);
                    String[] titles = res.getStringArray(
                            R.array.Audio44548_track_titles);
                    String[] descriptions = res.getStringArray(
                            R.array.Audio44548_track_descriptions);
                    String[] track_types = res.getStringArray(
                            R.array.Audio44548_track_types);
                    playlistBuilder.setTracks(files, titles, descriptions, track_types);
                    playlistBuilder.expandMode =
                            Playlist.ExpandMode.AUTOMATIC;
                    playlistBuilder.playlistMode = getShuffleMode();
                    playlistBuilder.repeatMode = getRepeatMode();
                    playlistBuilder.activityClassName = getClass().getName();
                    playlist = playlistBuilder.build();
                    refreshPlaylistAdapter();
            }
        } else {
            // loading or expanding
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh progress, or records it until the menu
            // exists.
            if (Audio44548_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(
                Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation =
                    display.getRotation();
        }

        // -1 tells applyThemeColors to take the colors from the toolbar theme.
        // onToolbarSwatchReady calls it again later with a real accent.
        int accentColor = -1;
        applyThemeColors(accentColor);
    }

    /**
     * Builds dialog 2, the track info, and dialog 3, the indeterminate progress shown while info
     * loads. Their contents are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int type) {
        Dialog dialog = null;
        switch (type) {
            case 2 : // show track info
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater li = LayoutInflater.from(this);
                View viewDialog = li.inflate(R.layout.audio_track_info, null);
                // Kept so onPrepareDialog can fill the fields and onSaveInstanceState can read the
                // scroll offset.
                this.trackInfoView = viewDialog;
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(viewDialog);
                builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            // OK and back both clear the flag, so a later recreation does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    }
                );
                builder.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }
                );
                dialog = builder.create();
            }
            break;
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running info task and removes the dialog, so the next
                // showDialog(3) builds it fresh. With no task, nothing happens.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (currentTask != null) {
                                    currentTask.cancel(true);
                                    currentTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                dialog = progressDialog;
            }
            break;
            default:
                dialog = super.onCreateDialog(type);
        }
        return dialog;
    }

    /**
     * Pins or removes the share action, and keeps the refresh item only when needRefreshAction is
     * set. A refresh progress requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // show 'refresh' only if the playlist can be refreshed
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Ads that load late are placed into the same content slot used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running info task is cancelled so its callback does not post dialogs to a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        // only clear the reference; the audio service keeps running
        audioService = null;
        super.onDestroy();

    }

    /**
     * The repeat items need a playlist to count as handled. The shuffle items change the mode but
     * leave result false, so the superclass also sees them. Refresh, go-to-current, stop and share
     * report handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off :
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
            break;
            case R.id.repeat_mode_single :
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
            break;
            case R.id.repeat_mode_all :
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
            break;
            case R.id.shuffle_mode_on :
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off :
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
            // The list position is saved before the expansion replaces the playlist.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                result = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio44548.this, audioService.getClass()));
                }
                result = true;
                break;
            }
            // Builds the share text. With a service track, it uses the now-playing text (unless it
            // is the "no track" string) and appends the track URI when it is shareable. Without
            // one, it uses the local current track's title. Failing both, it uses "listening to"
            // plus the activity title.
            case R.id.share:
            {
                String audioLabel = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String audioText = audioService.getNowPlayingText();
                    if ((audioText != null) && (audioText.length() > 0) &&
                            (!audioText.equals(getString(R.string.no_track)))) {
                        audioLabel = getString(
                                R.string.listening_to, audioText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) &&
                            (currentItem.hasShareableUrl())
                    ) {
                        if (audioLabel.length() > 0) {
                            audioLabel += " ";
                        }
                        audioLabel += currentItem.uri;
                    }
                } else if (
                    (playlist != null) &&
                    (playlist.getCurrentIndex() != -1)
                ) {
                    // The local current track is used only when an index is selected, since
                    // getCurrentIndex returns -1 otherwise.
                    audioLabel = buildTrackTitle(playlist.getCurrentItem());
                }

                if (audioLabel.length() == 0) {
                    audioLabel = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, activityIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, audioLabel);
                startActivity(shareIntent);
                result = true;
            }
            break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Saves the list position, player state and current index each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainedInstance = false;
    }

    /**
     * For dialog 2, each section (heading, divider line, text) is shown or hidden together
     * depending on whether its text is empty. For dialog 3, the info task suited to the pending
     * track is started.
     */
    @Override
    protected void onPrepareDialog(final int type, final Dialog dialog) {
        super.onPrepareDialog(type, dialog);
        switch (type) {
            case 2 :
                // Filled only while the info dialog is meant to be shown and its view exists.
                if (
                    (showingTrackInfo) &&
                    (trackInfoView != null)
                ) {
                    TextView textView = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        if ((title == null) ||
                            (title.length() == 0)
                        ) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }
                    View a_heading = trackInfoView.findViewById(R.id.artist_heading);
                    View a_line = trackInfoView.findViewById(R.id.artist_line);
                    TextView a_text = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);
                    if (
                        (trackInfoArtist == null) ||
                        (trackInfoArtist.length() == 0)
                    ) {
                        if (a_heading != null) {
                            a_heading.setVisibility(View.GONE);
                        }
                        if (a_line != null) {
                            a_line.setVisibility(View.GONE);
                        }
                        if (a_text != null) {
                            a_text.setVisibility(View.GONE);
                        }
                    } else {
                        if (a_heading != null) {
                            a_heading.setVisibility(View.VISIBLE);
                        }
                        if (a_line != null) {
                            a_line.setVisibility(View.VISIBLE);
                        }
                        if (a_text != null) {
                            a_text.setText(trackInfoArtist);
                            a_text.setVisibility(View.VISIBLE);
                        }
                    }
                    View g_heading = trackInfoView.findViewById(R.id.album_heading);
                    View g_line = trackInfoView.findViewById(R.id.album_line);
                    TextView g_text = (TextView)
                        trackInfoView.findViewById(R.id.album_text);
                    if (
                        (trackInfoAlbum == null) ||
                        (trackInfoAlbum.length() == 0)
                    ) {
                        if (g_heading != null) {
                            g_heading.setVisibility(View.GONE);
                        }
                        if (g_line != null) {
                            g_line.setVisibility(View.GONE);
                        }
                        if (g_text != null) {
                            g_text.setVisibility(View.GONE);
                        }
                    } else {
                        if (g_heading != null) {
                            g_heading.setVisibility(View.VISIBLE);
                        }
                        if (g_line != null) {
                            g_line.setVisibility(View.VISIBLE);
                        }
                        if (g_text != null) {
                            g_text.setText(trackInfoAlbum);
                            g_text.setVisibility(View.VISIBLE);
                        }
                    }
                    View y_heading = trackInfoView.findViewById(R.id.year_heading);
                    View y_line = trackInfoView.findViewById(R.id.year_line);
                    TextView y_text = (TextView)
                        trackInfoView.findViewById(R.id.year_text);
                    if (
                        (trackInfoYear == null) ||
                        (trackInfoYear.length() == 0)
                    ) {
                        if (y_heading != null) {
                            y_heading.setVisibility(View.GONE);
                        }
                        if (y_line != null) {
                            y_line.setVisibility(View.GONE);
                        }
                        if (y_text != null) {
                            y_text.setVisibility(View.GONE);
                        }
                    } else {
                        if (y_heading != null) {
                            y_heading.setVisibility(View.VISIBLE);
                        }
                        if (y_line != null) {
                            y_line.setVisibility(View.VISIBLE);
                        }
                        if (y_text != null) {
                            y_text.setText(trackInfoYear);
                            y_text.setVisibility(View.VISIBLE);
                        }
                    }
                    View s_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View s_line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView s_text = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (
                            (trackInfoShoutcast == null) ||
                                    (trackInfoShoutcast.length() == 0)
                    ) {
                        if (s_heading != null) {
                            s_heading.setVisibility(View.GONE);
                        }
                        if (s_line != null) {
                            s_line.setVisibility(View.GONE);
                        }
                        if (s_text != null) {
                            s_text.setVisibility(View.GONE);
                        }
                    } else {
                        if (s_heading != null) {
                            s_heading.setVisibility(View.VISIBLE);
                        }
                        if (s_line != null) {
                            s_line.setVisibility(View.VISIBLE);
                        }
                        if (s_text != null) {
                            s_text.setText(trackInfoShoutcast);
                            s_text.setVisibility(View.VISIBLE);
                        }
                    }
                    View c_heading = trackInfoView.findViewById(R.id.description_heading);
                    View c_line = trackInfoView.findViewById(R.id.description_line);
                    TextView c_text = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                    if (
                        (trackInfoDescription == null) ||
                        (trackInfoDescription.length() == 0)
                    ) {
                        if (c_heading != null) {
                            c_heading.setVisibility(View.GONE);
                        }
                        if (c_line != null) {
                            c_line.setVisibility(View.GONE);
                        }
                        if (c_text != null) {
                            c_text.setVisibility(View.GONE);
                        }
                    } else {
                        if (c_heading != null) {
                            c_heading.setVisibility(View.VISIBLE);
                        }
                        if (c_line != null) {
                            c_line.setVisibility(View.VISIBLE);
                        }
                        if (c_text != null) {
                            c_text.setText(trackInfoDescription);
                            c_text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout; before layout, the
                                // text has no height to scroll to.
                                scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo(
                                                0,
                                                trackInfoScrollY
                                            );
                                        }
                                    }
                                );
                            }
                        }
                    }
                }
            break;
            case 3 :
            {
                // pendingItem is written back before each task starts, so the bundle still holds
                // the track if the activity is recreated mid-fetch.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams use StreamInfoTask unless their URI equals lastBadHtml, in
                    // which case TrackInfo.none() is shown without fetching.
                    if (item.trackType.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(
                                    new TrackInfoTask.Listener() {
                                        @Override
                                        public void onTrackInfoReady(TrackInfo info) {
                                            showTrackInfo(item, info);
                                        }
                                    });
                            currentTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackInfo.none());
                        }
                        break;
                    }
                    pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReady(TrackInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    // Bundled assets are read through an AssetFileDescriptor. Any other track goes
                    // to FileInfoTask with its URI.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        currentTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // A restored dialog can come before the playlist has loaded again;
                            // the manager still holds the playlist it loaded last.
                            Playlist source = playlist != null ? playlist
                                    : Audio44548_PlaylistManager.getCurrentPlaylist();
                            String folder = source != null ? source.folder : null;
                            // The path is the playlist folder joined to the file name, so folder
                            // "music" and file "a.mp3" give "music/a.mp3". A null or empty folder
                            // leaves just "a.mp3".
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            // If the asset cannot be opened, the task state is dropped. Removing
                            // the dialog is posted so it runs after this prepare call has
                            // returned.
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    FileInfoTask fileTask = new FileInfoTask(listener);
                    currentTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                } else {
                    // nothing to show, so dismiss the progress dialog
                    if (mainHandler != null) {
                        // With no pending track, the progress dialog is removed once this prepare
                        // call has finished.
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * Marks the submenu item that matches each stored mode as checked before the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                PlaylistMode mode = getShuffleMode();
                int ndx = (mode == PlaylistMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(ndx);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the context groups passed by requestStoragePermissionAndSet, and
     * each maps to its RingtoneManager type. The track index comes from pendingPermissionAction.
     * The pending values are reset for every request code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults)
    {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                ) {
                    setItemAsSound(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                ) {
                    setItemAsSound(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                ) {
                    setItemAsSound(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingPermissionAction = -1;
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's stored status. EXPANDED triggers a new expansion, and SAVED triggers a load no
     * older than one day (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio44548_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * A color of -1 means the swatch gave no toolbar color. Otherwise the music controls get the
     * toolbar's background, and the controls are then tinted with the accent.
     */
    @Override
    protected void onToolbarSwatchReady(final int color,
        final int accent) {
        if (color != -1) {
            toolbarColor = color;
            // Apply the toolbar color to the music controls background
            LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }

        }
        applyThemeColors(accent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll offset is read only while that dialog is showing. Otherwise the key
     * is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (
                (showingTrackInfo) &&
                (trackInfoView != null)
        ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START action intent and the cache service, then registers the
     * three receivers. Each step is guarded, so a repeat onStart without an onStop adds nothing.
     * The final UI refresh shows the no-track state until the service connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting covers the gap between bindService and onServiceConnected. onStop clears
        // it, which allows a fresh bind on the next start.
        if (! serviceBound) {
            if (! serviceStarting) {
                serviceStarting = true;
                Intent start = new Intent(
                        "lex.mexicomusic.biz.audio.action.START", null, Audio44548.this,
                        AudioService.class
                );
                start.putExtra("lex.mexicomusic.biz.extra.PLAYER_TYPE", 0);
                bindService(start, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // If the bind fails, cacheBound stays false and the next onStart tries again.
        if (! cacheBound) {
            cacheBound = bindService(new Intent(Audio44548.this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("lex.mexicomusic.biz.broadcast.STATE_CHANGED");
            filter.addAction("lex.mexicomusic.biz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("lex.mexicomusic.biz.broadcast.POSITION_CHANGED");
            filter.addAction("lex.mexicomusic.biz.broadcast.TRACK_CHANGED");
            filter.addAction("lex.mexicomusic.biz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("lex.mexicomusic.biz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("lex.mexicomusic.biz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("lex.mexicomusic.biz.Audio44548.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("lex.mexicomusic.biz.Audio44548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("lex.mexicomusic.biz.Audio44548.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("lex.mexicomusic.biz.Audio44548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("lex.mexicomusic.biz.Audio44548.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels cache sync, releases both service connections and all receivers, and forgets cached
     * views so they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (! Audio44548_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceStarting is reset together with serviceBound so the next onStart binds again.
        if (serviceBound) {
            // Detach our existing connection.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }
    /**
     * Creates the adapter on first use and otherwise points it at the new playlist. It then
     * restores the saved list position and, once both playlist and service are present, applies
     * pending auto-play with the same idle rule as onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // restore the saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both the playlist and the service; whichever arrives last performs it.
        // Example: if the service is paused on another playlist, matched is false, so the
        // requested track plays. If the service is paused on this same playlist, nothing starts
        // and the request is just cleared.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean matched = playlist.isSameAs(audioService.getPlaylist());
                if (
                        (audioService.isStopped()) ||
                                ((audioService.isPaused() && (!matched)))
                ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (shouldAutoPlay) {
                boolean matched = playlist.isSameAs(audioService.getPlaylist());
                if (
                        (audioService.isStopped()) ||
                                ((audioService.isPaused() && (!matched)))
                ) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so the flags are left as they are.
                return;
            }
            shouldAutoPlay = false;
        }
    }
    /**
     * Shuffle and repeat modes live in this named preferences file, separate from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("lex.mexicomusic.biz.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF. valueOf throws for an unknown name and never returns null,
     * so the fallbacks below apply only when no preferences are returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    /**
     * Same lookup as getRepeatMode, defaulting to SEQUENTIAL.
     */
    private PlaylistMode getShuffleMode() {
        PlaylistMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = PlaylistMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            PlaylistMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.playlistMode;
            } else {
                if (audioService != null) {
                    result = audioService.getPlaylistMode();
                } else {
                    result = PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible and the layout
     * manager returns -1. With a playlist, it also stores the player state and current index.
     * commit writes synchronously before the activity may be stopped.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the local playlist, reshuffling it for SHUFFLE, and to the service's
     * playlist. It then updates the indicator, saves the mode and shows the message, if any.
     */
    private void setShuffleMode(PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                // reuse our shuffle order when it fits the service playlist
                boolean copied = false;
                // The service reuses the local shuffle order when the sizes match or it has no
                // items, so both step through the same order. Example: 10 local entries and 10
                // service items copy the order, while 12 service items make the service shuffle on
                // its own.
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and the local playlist, updates the indicator, persists the
     * mode and shows the message if one is given. The options menu passes null, so no toast
     * appears.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Selects the track locally, then starts it through the service. The item is looked up in the
     * adapter's playlist, so an index outside it does nothing. Without a service, only the
     * selection moves.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            if (adapter.playlist != null) {
                item = adapter.playlist.getItem(trackIndex);
            }
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setPlayWhenReady(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(), null,
                        Audio44548.this, audioService.getClass());
                intent.putExtra("lex.mexicomusic.biz.extra.TRACK_INDEX",
                        trackIndex);
                startService(intent);
                // Forgetting the title view makes setTrackTitle look it up again on its next call.
                this.trackTitleView = null;
                // If the connection was lost, the same play intent is used to rebind.
                // onServiceConnected then refreshes the UI; otherwise it is refreshed here.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }

            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whether it is playing,
     * paused or stopped.
     */
    private boolean isServicePlayingPlaylist() {
        return (
            (audioService != null) &&
            (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist()))
        );
    }

    /**
     * Rebuilds the seek bar, times, title and play/pause state from the service. When the service
     * does not hold this playlist, it shows a disabled no-track state instead.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (
                (audioService != null) &&
                (isServicePlayingPlaylist())
            ) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when the view still
                    // has to be looked up, or when no meaningful status is showing.
                    if (
                        (trackTitleView == null) ||
                        (statusText == null) ||
                        (statusText.equals(getString(R.string.no_track)))
                    ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String timeText = "0:00";
                    // A position of -1 from the service shows 0:00. Otherwise, for example 65000,
                    // it is set as progress and formatted by TimeFormatter.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeText);

                    currentPosition = audioService.getDuration();
                    timeText = "0:00";
                    if (currentPosition != -1) {
                        timeText = TimeFormatter.format(currentPosition);
                    }
                    setTotalTime(timeText);

                    // While playing, progressRunnable is scheduled to update the position one
                    // second later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service holds this playlist. The time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServicePlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // nothing of this playlist is loaded in the service
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Copies the service position into the seek bar and time label every 1000 ms. It reschedules
     * itself only while the service is playing, so pausing or stopping ends the chain.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * statusText is updated even when the view is missing, so the saved state and later checks see
     * the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The running flag keeps a second call from posting the task twice.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            BlinkTimer timer = blinkTask;
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.interval);
                timer.running = true;
            }
        }
    }

    /**
     * Acts only once the time label exists. It leaves the label visible whatever phase the blink
     * was in.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            BlinkTimer timer = blinkTask;
            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets a ringtone, notification or alarm sound once storage may be written. The request code
     * equals the context group (1, 2 or 3), so onRequestPermissionsResult can map the result back.
     * If permission is already granted, the sound is set at once and the pending values are
     * cleared.
     */
    private void requestStoragePermissionAndSet(final int requestCode,
                                                final int index)
    {
        pendingRequestCode = requestCode;
        pendingPermissionAction = index;
        // Storage permission is required to save the file
        boolean haveStoragePermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
        if (!haveStoragePermission) {
            // When the system says a reason should be shown, the request is made only after the
            // user confirms. Declining or cancelling forgets the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            ) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg,
                                                int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio44548.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionAction = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingPermissionAction = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        Audio44548.this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setItemAsSound(index,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(index,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(index,
                            RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionAction = -1;
        }
    }

    /**
     * Opens the system write-settings screen for this package with request code 50.
     * onActivityResult then resumes with the storage step. Declining or cancelling forgets the
     * request.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int index)
    {
        pendingRequestCode = requestCode;
        pendingPermissionAction = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg,
                                        int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE :
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:lex.mexicomusic.biz"));
                                startActivityForResult(intent, 50);
                                break;
                            default :
                                pendingRequestCode = -1;
                                pendingPermissionAction = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        pendingRequestCode = -1;
                        pendingPermissionAction = -1;
                    }
                });
    }

    /**
     * Before API 23 (M), writing settings needs no runtime grant, so this is true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (Settings.System.canWrite(this));
    }

    /**
     * Both buttons share one listener, which tells them apart by the button argument. Back or an
     * outside tap runs the cancel listener.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog dlg;
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        dlg = builder.create();
        dlg.show();
    }

    /**
     * Seeds the manager's current playlist with an empty builder that carries the name, modes and
     * activity class. It then asks the manager to expand the tracks from the four resource arrays,
     * given by id, and to save the result to the playlist file. Completion arrives as
     * PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent(
                "lex.mexicomusic.biz.Audio44548.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio44548_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio44548/playlist_374008_271569_44548";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.playlistMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        Audio44548_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        managerIntent.putExtra("lex.mexicomusic.biz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio44548_track_files);
        managerIntent.putExtra("lex.mexicomusic.biz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio44548_track_titles);
        managerIntent.putExtra("lex.mexicomusic.biz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio44548_track_descriptions);
        managerIntent.putExtra("lex.mexicomusic.biz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio44548_track_types);
        managerIntent.putExtra("lex.mexicomusic.biz.PlaylistManager.extra.FILENAME",
                "Audio44548_playlist.json");
        managerIntent.putExtra(
                "lex.mexicomusic.biz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        // Shows the refresh progress, or records it until the options menu exists.
        updateRefreshProgress();
    }

    /**
     * The manager saves whatever playlist sits in its static slot, so this screen's playlist is
     * put there before the service starts.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent(
                "lex.mexicomusic.biz.Audio44548.PlaylistManager.action.SAVE",
                null,
                this,
                Audio44548_PlaylistManager.class);
        managerIntent.putExtra("lex.mexicomusic.biz.PlaylistManager.extra.FILENAME",
                "Audio44548_playlist.json");
        Audio44548_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Asks the manager to load the saved playlist file, passing the caller's maximum age. The
     * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent managerIntent = new Intent(
                "lex.mexicomusic.biz.Audio44548.PlaylistManager.action.LOAD",
                null,
                this,
                Audio44548_PlaylistManager.class);
        managerIntent.putExtra("lex.mexicomusic.biz.PlaylistManager.extra.FILENAME",
                "Audio44548_playlist.json");
        managerIntent.putExtra(
                "lex.mexicomusic.biz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(managerIntent);
    }

    // Hands the playlist to the audio service, keeping the track it is on
    // when the service playlist differs from ours.
    private void updateServicePlaylistAndTrack(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refreshDefaults();
                Playlist current = playlist;
                boolean equal = true;
                // The same instance counts as equal. Otherwise ten fields are compared, including
                // items and shuffle order, and any difference means the new playlist's track must
                // be matched to the service's.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.areEqual(servicePlaylist.name, current.name)
                                || !ObjectUtils.areEqual(servicePlaylist.id, current.id)
                                || !ObjectUtils.areEqual(servicePlaylist.source, current.source)
                                || !ObjectUtils.areEqual(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.areEqual(servicePlaylist.playlistMode, current.playlistMode)
                                || !ObjectUtils.areEqual(servicePlaylist.expandMode, current.expandMode)
                                || !ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.areEqual(servicePlaylist.activityClassName, current.activityClassName)
                                || !ObjectUtils.areEqual(servicePlaylist.items, current.items)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            equal = false;
                        }
                    } else {
                        equal = false;
                    }
                }
                if (!equal) {
                    // A service playing an unrelated playlist is left alone: this returns before
                    // the playlist is handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item matches the service's current
                    // item. Otherwise the current item is searched for in the new list, first with
                    // equals and then by case-insensitive URI. Example: the service plays "X"
                    // while the new list holds "X" at index 2, so the new playlist's current index
                    // becomes 2.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    found: {
                        if (trackIndex == -1
                                || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                matchedItem: {
                                    if (newPlaylist.items != null && currentItem != null) {
                                        int size = newPlaylist.items.size();
                                        for (trackIndex = 0; trackIndex < size; trackIndex++) {
                                            if (currentItem.equals(newPlaylist.items.get(trackIndex))) {
                                                break matchedItem;
                                            }
                                        }
                                    }
                                    trackIndex = -1;
                                }
                                if (trackIndex == -1) {
                                    // fall back to matching the track uri
                                    String uri = currentItem.uri;
                                    if (newPlaylist.items != null && uri != null) {
                                        int size = newPlaylist.items.size();
                                        for (trackIndex = 0; trackIndex < size; trackIndex++) {
                                            if (uri.equalsIgnoreCase(newPlaylist.items.get(trackIndex).uri)) {
                                                break found;
                                            }
                                        }
                                        trackIndex = -1;
                                    } else {
                                        trackIndex = -1;
                                    }
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }
                    }
                    // If no match was found, the index stays -1 and the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's player state so the list can show whether the track is
                // playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Builds share text from the title with album, artist and year in brackets, and appends the
     * URI when it is shareable. Example: "Song", "LP", "Band", "1999" gives "Song (LP, Band,
     * 1999)". Without a title it uses the URI alone, and with neither it uses an empty string. The
     * result is always wrapped in the listening_to string.
     */
    private String buildTrackTitle(final AudioItem track) {
        String trackTitle = "";
        if (track != null) {
            String audioText = track.title;
            if ((audioText != null) && (audioText.length() > 0)) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String openBracket = " (";
                    String closeBracket = ")";
                    if (hasAlbum) {
                        audioText += openBracket + album;
                        if (hasArtist) {
                            audioText += ", " + artist;
                        }
                        if (hasYear) {
                            audioText += ", " + year;
                        }
                    } else if (hasArtist) {
                        audioText += openBracket + artist;
                        if (hasYear) {
                            audioText += ", " + year;
                        }
                    } else if (hasYear) {
                        audioText += openBracket + year;
                    } else {
                        audioText += openBracket;
                    }
                    audioText += closeBracket;
                }
                if (track.hasShareableUrl()) {
                    if (audioText.length() > 0) {
                        audioText += " ";
                    }
                    audioText += track.uri;
                }
                trackTitle = audioText;
            } else {
                String url = track.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackTitle = track.uri;
                }
            }
        }
        trackTitle = getString(R.string.listening_to, trackTitle);
        return trackTitle;
    }
    /**
     * SHUFFLE keeps the current drawable with the primary tint. SEQUENTIAL and any other mode show
     * the plain shuffle icon with the secondary tint.
     */
    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * ONE_TRACK uses the repeat-one icon, and the others use the plain repeat icon. ONE_TRACK and
     * ALL_TRACKS end with the primary tint, while OFF and unknown modes get the secondary tint.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for any non-null URI other than lastBadHtml.
     */
    private boolean hasNewHtml(String htmlString) {
        return ((htmlString != null) &&
                (! htmlString.equals(lastBadHtml)));
    }

    /**
     * False without a cache service or a file name. Otherwise it checks that the file at the cache
     * service's path exists.
     */
    boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the metadata of a finished metadata download for the item to its track info callback.
     */
    void showDownloadedMetadata(AudioItem item, DownloadResult result) {
        new Audio44548_TrackMetadataCallback(this, item).onMetadata(result.metadata);
    }

    /**
     * Forgets the running info task and the item it was for, as showTrackInfo does.
     */
    void clearTrackInfoTask() {
        currentTask = null;
        pendingItem = null;
    }

    /**
     * Starts the track info dialog at its top, as showTrackInfo does.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the task state at once, then on the main thread replaces the progress dialog with the
     * info dialog. Stream info becomes a status line, listener counts, peak, maximum and bitrate,
     * each separated by the system line separator. Otherwise only the item's title and description
     * are shown.
     */
    private void showTrackInfo(
            final AudioItem item, final TrackInfo info
    ) {
        currentTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String infoText;
                    if ((info != null) && (info != TrackInfo.none())) {
                        String infoSep = System.getProperty("line.separator");
                        // Example: item "Radio" with song "Tune" gives "Radio", two line
                        // separators, then "Tune". An empty song title leaves just "Radio".
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + infoSep + infoSep + info.getSongTitle()
                                : item.title;
                        // A non-zero status picks the online status string, and zero picks
                        // offline.
                        int resId = (info.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        String statusLine = getString(resId);
                        String listenersLine = getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners);
                        String peakLine = getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        String maxLine = getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        String bitrateLine = getString(R.string.metadata_bitrate,
                                info.bitrate);
                        infoText = statusLine + infoSep + listenersLine + infoSep +
                                peakLine + infoSep + maxLine + infoSep +
                                bitrateLine;
                    } else {
                        trackInfoTitle = item.title;
                        infoText = "";
                    }
                    // Stream details go in the shoutcast section. Artist, album and year are
                    // emptied so onPrepareDialog hides those sections.
                    trackInfoShoutcast = infoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * One Toast is reused, so quick mode changes replace its text rather than queuing several
     * messages.
     */
    private void showToast(String toastMessage) {
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Needs mounted, writable storage and a valid track. Live streams are refused with a toast,
     * and ringtones are refused on devices without a phone radio. Otherwise SetRingtoneService
     * gets the item, the playlist folder and the sound type.
     */
    private void setItemAsSound(final int index, final int soundType) {
        boolean hasExternalStorage = Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
        if (hasExternalStorage) {
            AudioItem item = null;
            if (this.playlist != null) {
                boolean found = (this.playlist.isValidIndex(index));
                if (found) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    boolean isStream = item.trackType.isLiveStream();
                    if (isStream) {
                        // a live stream cannot be saved as a sound
                        String errorMessage = getString(
                                R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(Audio44548.this, errorMessage,
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (isCellularPhone() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Audio44548.this, SetRingtoneService.class);
                            intent.putExtra("lex.mexicomusic.biz.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("lex.mexicomusic.biz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("lex.mexicomusic.biz.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(Audio44548.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }

                } else {
                    Toast.makeText(Audio44548.this, R.string.
                            error_could_not_get_selected_item, Toast.
                            LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio44548.this,
                        R.string.error_no_playlist, Toast.
                                LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A device without a TelephonyManager is treated as a phone.
     */
    private boolean isCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Throws for any type other than ringtone, notification or alarm. Callers here pass only those
     * three RingtoneManager constants.
     */
    private String getSoundTypeName(int soundType) {
        String typeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise
     * startProgressWhenReady stays true so onCreateOptionsMenu starts it later.
     */
    private void updateRefreshProgress() {
        boolean waiting = true;
        if (refreshMenuItem != null) {
            // waiting stays true only while the refresh item is not there yet
            waiting = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = waiting;
    }

    /**
     * Also clears any pending start, so a menu created later does not show progress.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * With accent -1, the primary color comes from the toolbar theme's primary text color, if the
     * theme defines one. The secondary color is derived from that theme's secondary text color.
     * The play, pause, previous and next buttons and the title and time texts get the primary
     * tint, and the shuffle and repeat indicators get the secondary one.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int resId = ThemeUtils.getResourceIdFromAttr(this,
                    R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.createThemedContext(this, resId));
                primaryColor = accentColor;
            }
        } else {
            primaryColor = accentColor;
        }
        // secondaryColor is for the shuffle and repeat indicators
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getResourceIdFromAttr(this,
                R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(this, toolbarThemeId), primaryColor);
        }
        ImageView indicatorShuffle;
        ImageView indicatorRepeat;
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textTrack = (TextView) findViewById(R.id.track_title);
        if (textTrack != null) {
            textTrack.setTextColor(primaryColor);
        }
        TextView textTime = (TextView) findViewById(R.id.time_current);
        if (textTime != null) {
            textTime.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView time = (TextView) findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
