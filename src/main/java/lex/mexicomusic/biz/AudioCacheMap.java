package lex.mexicomusic.biz;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache entries of one cache file, keyed by the track's uri. Its methods are
 * synchronized, because the activity's CacheSyncTask and the cache helper services use a map from
 * their worker threads while the cache service uses it on the main thread.
 *
 * A cache file holds an int count, then for each entry the uri, the cached flag, the file name
 * and the state name.
 */
public class AudioCacheMap {

    /**
     * Told when a file of an entry was deleted, or could not be deleted.
     */
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * Stands for "no map" where null is not wanted.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Folder of the downloaded files, set once by AudioCacheService through setDirectory.
     */
    private static String directory;

    DeleteListener deleteListener;
    AudioCacheApi.StatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Uses the folder "audio_cache" in the app's files directory for downloaded files.
     */
    static void setDirectory(Context context) {
        directory = new File(context.getFilesDir(), "audio_cache").getPath();
    }

    /**
     * Reads the named cache file from the app's files directory.
     *
     * @throws java.io.FileNotFoundException when there is no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            map.read(in);
        } finally {
            in.close();
        }
        return map;
    }

    /**
     * Writes this map to the named cache file in the app's files directory.
     */
    final void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            write(out);
        } finally {
            out.close();
        }
    }

    final synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.cached);
            out.writeUTF(item.fileName);
            out.writeUTF(item.state.name());
        }
    }

    final synchronized void read(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; ++i) {
            String fromUri = in.readUTF();
            CacheItem item = new CacheItem();
            item.cached = in.readBoolean();
            item.fileName = in.readUTF();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            items.put(fromUri, item);
        }
    }

    final synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * The entry for the uri, made when missing. Callers hold the lock.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Every call is passed to the status listener, outside the lock: the listener is how the
     * cache service learns that the map needs saving.
     */
    final void setStatus(String fromUri, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(fromUri).state = state;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }

    final synchronized void setDownloaded(String fromUri, boolean cached) {
        obtain(fromUri).cached = cached;
    }

    /**
     * Only entries the map already holds keep a progress value.
     */
    final synchronized void setProgress(String fromUri, int progress) {
        CacheItem item = items.get(fromUri);
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * Records the file for the uri. Only the file's name is kept; the folder is getDirectory().
     */
    final synchronized void setPath(String fromUri, String path) {
        obtain(fromUri).fileName = new File(path).getName();
    }

    /**
     * True when the uri's file was downloaded completely. Whether it still exists is up to the
     * caller to check.
     */
    final synchronized boolean hasFile(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.cached && item.fileName.length() > 0;
    }

    /**
     * The full path of the uri's file, or "" when the entry has no file. A name that is not a uri
     * of this map is taken as a file name in the cache folder, so a CacheItem's fileName resolves
     * as well.
     */
    final synchronized String getFilePath(String fromUriOrFileName) {
        CacheItem item = items.get(fromUriOrFileName);
        if (item == null) {
            return new File(getDirectory(), fromUriOrFileName).getPath();
        }
        if (item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    final String getDirectory() {
        return directory;
    }

    /**
     * A path in the cache folder named after the uri's last path segment, with the uri's hash
     * before the extension so different uris with the same name get different files. Example:
     * "http://host/music/song.mp3?x=1" gives ".../audio_cache/song_1b2c3d4e.mp3".
     */
    final String createFilePath(String fromUri) {
        String name = fromUri;
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        end = name.indexOf('#');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.length() == 0) {
            name = "audio";
        }
        String hash = "_" + Integer.toHexString(fromUri.hashCode());
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot) + hash + name.substring(dot);
        } else {
            name = name + hash;
        }
        return new File(getDirectory(), name).getPath();
    }

    /**
     * A copy of the uri's entry, or CacheItem.empty() when the map has none.
     */
    final synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    final synchronized CacheItem.CacheState getState(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Takes in the entries of the map that was in use. Its states win. Its file wins when it has
     * one; a downloaded file of this map that it replaces is deleted, and the delete listener is
     * told.
     */
    final synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                final String fromUri = entry.getKey();
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(fromUri);
                if (mine == null) {
                    items.put(fromUri, theirs.copy());
                    continue;
                }
                mine.state = theirs.state;
                if (theirs.fileName.length() > 0) {
                    if (mine.cached && !mine.fileName.equals(theirs.fileName)) {
                        deleteReplacedFile(fromUri, new File(getDirectory(), mine.fileName).getPath());
                    }
                    mine.fileName = theirs.fileName;
                    mine.cached = theirs.cached;
                }
            }
        }
    }

    private void deleteReplacedFile(final String fromUri, final String toPath) {
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onComplete(boolean success) {
                if (deleteListener != null) {
                    deleteListener.onDeleted(fromUri, toPath, success);
                }
            }
        }).execute(toPath);
    }
}
