package lex.mexicomusic.biz;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. The uri is either a path relative to the playlist folder in the
 * assets, an absolute file path ("/..." or "file:..."), or a remote http(s) address.
 *
 * Parcelable, so it can be kept in a Bundle and sent in an intent.
 */
public class AudioItem implements Parcelable {

    String title;
    String description;
    String uri;
    String album;
    String artist;
    String year;
    TrackType trackType;

    /**
     * Constructor
     *
     * @param uri - asset path, file path or remote address of the track
     * @param title - track title
     * @param description - track description
     * @param trackType - kind of track
     */
    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * An item that stands for no track. Its uri is empty, so it matches no track of a playlist.
     *
     * @return a new empty item.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /**
     * Normalizes a uri for comparing and for use as a cache key: surrounding spaces are removed
     * and a "file://" prefix is dropped, so "file:///sdcard/a.mp3" becomes "/sdcard/a.mp3". Other
     * uris come back trimmed but otherwise unchanged.
     *
     * @param uri - uri to normalize, may be null
     * @return normalized uri, or null for null.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String result = uri.trim();
        if (result.regionMatches(true, 0, "file://", 0, 7)) {
            result = result.substring(7);
        }
        return result;
    }

    /**
     * Whether two items are the same track: both null, or both with the same normalized uri
     * (ignoring case).
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        String uriA = normalizeUri(a.uri);
        String uriB = normalizeUri(b.uri);
        return uriA != null && uriA.equalsIgnoreCase(uriB);
    }

    /**
     * @return true when the uri is an http or https address.
     */
    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        String lower = uri.trim().toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * @return true when the uri is an absolute file path, "/..." or "file:...".
     */
    public boolean isFile() {
        if (uri == null) {
            return false;
        }
        String trimmed = uri.trim();
        return trimmed.startsWith("/") || trimmed.regionMatches(true, 0, "file:", 0, 5);
    }

    /**
     * @return true when the uri is neither remote nor a file path, so it names an asset under the
     * playlist folder.
     */
    public boolean isAsset() {
        return !isRemote() && !isFile();
    }

    /**
     * @return true when the uri is a web address others can open, so it can go into shared text.
     */
    public boolean hasShareableUrl() {
        return isRemote();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.areEqual(uri, other.uri)
                && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description)
                && ObjectUtils.areEqual(album, other.album)
                && ObjectUtils.areEqual(artist, other.artist)
                && ObjectUtils.areEqual(year, other.year)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, album, artist, year, trackType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(trackType == null ? null : trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            AudioItem item = new AudioItem(uri, title, description, null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.trackType = (type == null) ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
