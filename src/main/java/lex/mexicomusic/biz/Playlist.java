package lex.mexicomusic.biz;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its identity and settings plus the list of tracks, the current track and the
 * shuffle order. The same object is shared by the activity, the audio service and the playlist
 * manager.
 *
 * Playlists are made by a PlaylistBuilder from the track resource arrays, and saved and
 * loaded by a PlaylistLoader.
 */
public class Playlist {

    /**
     * Order in which next() and previous() move through the tracks.
     */
    public enum PlaylistMode {
        SEQUENTIAL,
        /**
         * In the order of shuffleOrder.
         */
        SHUFFLE
    }

    /**
     * What happens when a track ends.
     */
    public enum RepeatMode {
        /**
         * Go on to the next track and stop after the last one.
         */
        OFF,
        /**
         * Play the same track again.
         */
        ONE_TRACK,
        /**
         * Go on to the next track and start over after the last one.
         */
        ALL_TRACKS
    }

    /**
     * Why next() is called.
     */
    public enum AdvanceReason {
        /**
         * The user asked for the next track: always moves on, wrapping after the last one.
         */
        MANUAL,
        /**
         * The current track ended: follows the repeat mode.
         */
        COMPLETED
    }

    /**
     * How a playlist gets its tracks expanded.
     */
    public enum ExpandMode {
        /**
         * Expanded from the track resource arrays by the playlist manager.
         */
        AUTOMATIC
    }

    String id;
    String name;
    /**
     * Asset folder of the tracks. Asset tracks open as folder + "/" + uri.
     */
    String folder = "Audio44548";
    String source;
    String title;
    String description;
    String image;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    ExpandMode expandMode = ExpandMode.AUTOMATIC;
    String activityClassName;
    List<AudioItem> items = new ArrayList<>();
    /**
     * Track indices in shuffled play order; used in SHUFFLE mode.
     */
    List<Integer> shuffleOrder = new ArrayList<>();
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * Index of the current track, -1 for none.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Constructor
     *
     * Makes a playlist from the data read by a loader.
     *
     * @param loader - loader whose load() has completed
     * @param context - context the playlist is loaded in
     */
    public Playlist(PlaylistLoader loader, Context context) {
        Playlist loaded = loader.playlist;
        id = loaded.id;
        name = loaded.name;
        folder = loaded.folder;
        source = loaded.source;
        title = loaded.title;
        description = loaded.description;
        image = loaded.image;
        playlistMode = loaded.playlistMode;
        repeatMode = loaded.repeatMode;
        expandMode = loaded.expandMode;
        activityClassName = loaded.activityClassName;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
    }

    /**
     * Whether this app's playlist is expanded from the track resource arrays by the playlist
     * manager (and kept in a saved file), rather than built in place.
     *
     * @param context - context to read the resources with
     * @return the value of the bool resource Audio44548_playlist_expandable.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Audio44548_playlist_expandable);
    }

    /**
     * Would read again the settings that new playlists start with. In this app they are fixed
     * (the "Audio44548" folder, SEQUENTIAL, repeat OFF, AUTOMATIC expansion), so there is
     * nothing to read.
     */
    public static void refreshDefaults() {
    }

    /**
     * Whether the other playlist is this same playlist, possibly loaded or expanded again: it has
     * the same id. Tracks and settings are not compared.
     *
     * @param other - playlist to compare with, may be null
     * @return true when other is not null and has the same id.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.areEqual(id, other.id);
    }

    /**
     * @return number of tracks.
     */
    public int size() {
        return items.size();
    }

    /**
     * @param index - track index
     * @return the track at index, or null when the index is out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * @return index of the current track, -1 for none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * @param index - new current track index, -1 for none
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * @return the current track, or null when there is none.
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return true when index names a track of this playlist.
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * @return true when index is the current track's index (never for -1).
     */
    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * The key of a track in the audio cache: its normalized uri.
     *
     * @param index - track index
     * @return the key, or null when the index is out of range.
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return (item == null) ? null : AudioItem.normalizeUri(item.uri);
    }

    /**
     * Fills shuffleOrder with a new random order of all track indices.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        int count = size();
        for (int i = 0; i < count; i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the track before the current one in play order (sequential or shuffled),
     * wrapping from the first to the last. With no current track it moves to the last one.
     *
     * @return the new current track, or null when the playlist is empty.
     */
    public AudioItem previous() {
        int count = size();
        if (count == 0) {
            return null;
        }
        int position = getPlayPosition(currentIndex);
        int previousPosition = (position <= 0) ? count - 1 : position - 1;
        currentIndex = getIndexAtPlayPosition(previousPosition);
        return getItem(currentIndex);
    }

    /**
     * Moves to the track after the current one in play order (sequential or shuffled). With no
     * current track it moves to the first one.
     *
     * MANUAL always moves on and wraps after the last track. COMPLETED follows the repeat mode:
     * ONE_TRACK stays on the current track, ALL_TRACKS wraps after the last track, and OFF
     * returns null after the last track and leaves the current index as it is.
     *
     * @param reason - why the playlist advances
     * @return the new current track, or null when there is none to play.
     */
    public AudioItem next(AdvanceReason reason) {
        int count = size();
        if (count == 0) {
            return null;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return getItem(currentIndex);
        }
        int nextPosition = getPlayPosition(currentIndex) + 1;
        if (nextPosition >= count) {
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return null;
            }
            nextPosition = 0;
        }
        currentIndex = getIndexAtPlayPosition(nextPosition);
        return getItem(currentIndex);
    }

    /**
     * In SHUFFLE mode, makes sure shuffleOrder covers the current tracks, shuffling anew when
     * its size does not match.
     *
     * @return true when the play order is the shuffle order.
     */
    private boolean useShuffleOrder() {
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return false;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    /**
     * @return position of the track index in play order, -1 when it is not a track.
     */
    private int getPlayPosition(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return useShuffleOrder() ? shuffleOrder.indexOf(index) : index;
    }

    /**
     * @return track index at the position in play order.
     */
    private int getIndexAtPlayPosition(int position) {
        return useShuffleOrder() ? shuffleOrder.get(position) : position;
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types.
     *
     * build() runs on the playlist manager's worker thread while cancel() may be called from the
     * main thread.
     */
    public static class PlaylistBuilder {

        /**
         * Where a builder, or the playlist it is for, stands with expansion.
         */
        public enum ExpandState {
            /**
             * Nothing to expand: the tracks are fixed, or the build has finished.
             */
            NOT_EXPANDABLE,
            /**
             * Expansion still to come.
             */
            PENDING,
            /**
             * build() is running.
             */
            RUNNING
        }

        String id;
        String name;
        String source;
        String title;
        String description;
        String image;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String activityClassName;
        /**
         * Whether the playlist being built is to be expanded from the resource arrays later.
         */
        ExpandState expandState = ExpandState.PENDING;
        /**
         * Progress of this builder: PENDING until build() starts, RUNNING during it,
         * NOT_EXPANDABLE after it.
         */
        volatile ExpandState state = ExpandState.PENDING;
        private volatile boolean cancelled;
        private final List<AudioItem> tracks = new ArrayList<>();

        /**
         * Constructor
         *
         * For the app's own playlist; the caller sets name and the settings. The id is the name.
         *
         * @param context - context to read the expandable setting with
         */
        public PlaylistBuilder(Context context) {
            expandState = isExpandable(context) ? ExpandState.PENDING : ExpandState.NOT_EXPANDABLE;
        }

        /**
         * Constructor
         *
         * For expanding an existing playlist, which keeps its id and name.
         *
         * @param id - playlist id
         * @param name - playlist name
         */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Replaces the tracks with the ones given.
         *
         * @param files - track uris
         * @param titles - track titles, parallel to files
         * @param descriptions - track descriptions, parallel to files
         * @param types - track type words, parallel to files
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            addTracks(files, titles, descriptions, types);
        }

        /**
         * Adds the tracks given after any already added.
         *
         * @param urls - track uris
         * @param titles - track titles, parallel to urls
         * @param descriptions - track descriptions, parallel to urls
         * @param trackTypes - track type words, parallel to urls
         * @return this builder.
         */
        public PlaylistBuilder addTracks(String[] urls, String[] titles, String[] descriptions, String[] trackTypes) {
            for (int i = 0; i < urls.length && !cancelled; i++) {
                tracks.add(new AudioItem(urls[i], titles[i], descriptions[i],
                        TrackType.parse(trackTypes[i])));
            }
            return this;
        }

        /**
         * Builds the playlist. A SHUFFLE playlist gets a shuffle order.
         *
         * @return the playlist, or null when the builder was cancelled.
         */
        public Playlist build() {
            state = ExpandState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = (id != null) ? id : name;
            playlist.name = name;
            playlist.source = source;
            playlist.title = title;
            playlist.description = description;
            playlist.image = image;
            playlist.expandMode = expandMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.items.addAll(tracks);
            if (playlist.playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            state = ExpandState.NOT_EXPANDABLE;
            return cancelled ? null : playlist;
        }

        /**
         * Stops a build; may be called from any thread.
         */
        public void cancel() {
            cancelled = true;
        }

        /**
         * @return true once cancel() has been called.
         */
        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a file in the app's files directory. The file
     * holds the playlist as JSON text together with the time it was saved.
     *
     * The state may be set to CANCELLED from another thread while a load runs.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            LOADING,
            SAVING,
            /**
             * The playlist matches the file: it was saved to it or loaded from it.
             */
            SAVED,
            FAILED,
            CANCELLED
        }

        volatile LoadState state;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        long savedAt;
        /**
         * Playlist to save, or the playlist loaded.
         */
        private Playlist playlist;

        /**
         * Constructor
         *
         * For loading a playlist with load().
         */
        public PlaylistLoader() {
        }

        /**
         * Constructor
         *
         * For saving the given playlist with write().
         *
         * @param playlist - playlist to save
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @return true once the state is CANCELLED.
         */
        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Loads the named playlist file and its saved time. Afterwards the state is SAVED, or
         * FAILED when an exception is thrown; a load cancelled meanwhile keeps nothing and the
         * state CANCELLED.
         *
         * @param context - context whose files directory holds the file
         * @param filename - name of the file
         * @throws java.io.FileNotFoundException when there is no such file.
         * @throws IOException when the file cannot be read or is not a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            InputStream in = null;
            try {
                in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist loaded = fromJson(json);
                if (isCancelled()) {
                    return;
                }
                savedAt = json.getLong("savedAt");
                playlist = loaded;
                state = LoadState.SAVED;
            }
            catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from an unknown enum name.
                state = LoadState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
            catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        /**
         * Writes the playlist as JSON text, with the current time as its saved time.
         *
         * @param out - stream to write to; the caller closes it
         * @throws IOException when writing fails.
         */
        public void write(DataOutputStream out) throws IOException {
            savedAt = System.currentTimeMillis();
            try {
                JSONObject json = toJson(playlist);
                json.put("savedAt", savedAt);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e) {
                throw new IOException("Unable to write playlist", e);
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("source", playlist.source);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("image", playlist.image);
            json.put("playlistMode", playlist.playlistMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("expandMode", playlist.expandMode.name());
            json.put("activityClassName", playlist.activityClassName);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("uri", item.uri);
                jsonItem.put("title", item.title);
                jsonItem.put("description", item.description);
                jsonItem.put("album", item.album);
                jsonItem.put("artist", item.artist);
                jsonItem.put("year", item.year);
                jsonItem.put("trackType", item.trackType.name());
                items.put(jsonItem);
            }
            json.put("items", items);
            json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            return json;
        }

        /**
         * @return the playlist in the JSON.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist loaded = new Playlist();
            loaded.id = getString(json, "id");
            loaded.name = getString(json, "name");
            loaded.folder = getString(json, "folder");
            loaded.source = getString(json, "source");
            loaded.title = getString(json, "title");
            loaded.description = getString(json, "description");
            loaded.image = getString(json, "image");
            loaded.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            loaded.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            loaded.activityClassName = getString(json, "activityClassName");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject jsonItem = items.getJSONObject(i);
                AudioItem item = new AudioItem(getString(jsonItem, "uri"),
                        getString(jsonItem, "title"), getString(jsonItem, "description"),
                        TrackType.valueOf(jsonItem.getString("trackType")));
                item.album = getString(jsonItem, "album");
                item.artist = getString(jsonItem, "artist");
                item.year = getString(jsonItem, "year");
                loaded.items.add(item);
            }
            JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) {
                loaded.shuffleOrder.add(order.getInt(i));
            }
            return loaded;
        }

        /**
         * @return the string value, or null when the key is missing (null values are not stored).
         */
        private static String getString(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
