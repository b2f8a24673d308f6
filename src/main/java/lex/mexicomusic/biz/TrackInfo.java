package lex.mexicomusic.biz;

/**
 * What the track info dialog shows of a track: for a live stream the figures of its SHOUTCAST
 * status page, for an asset or file the title of the media itself.
 * none() stands for no info and is compared by identity.
 */
class TrackInfo {

    private static final TrackInfo NONE = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    /**
     * Stream status: non-zero when the source is connected to the server.
     */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /**
     * Stream bitrate in kbit/s.
     */
    final int bitrate;
    /**
     * Playing song of a stream, or the title of an asset or file; never null.
     */
    private final String songTitle;

    /**
     * Info of a live stream, from its status page; the arguments are in the page's order.
     */
    TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners,
              int uniqueListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Info of an asset or file, from its metadata title.
     */
    TrackInfo(String title) {
        this.status = 0;
        this.currentListeners = 0;
        this.uniqueListeners = 0;
        this.peakListeners = 0;
        this.maxListeners = 0;
        this.bitrate = 0;
        this.songTitle = title;
    }

    /**
     * The one instance meaning "no info".
     */
    static TrackInfo none() {
        return NONE;
    }

    /**
     * Never null; empty when there is no title.
     */
    String getSongTitle() {
        return songTitle;
    }
}
