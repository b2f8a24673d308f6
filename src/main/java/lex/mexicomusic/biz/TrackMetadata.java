package lex.mexicomusic.biz;

/**
 * Artist, album and year of a track, as shown in the track info dialog.
 */
class TrackMetadata {

    final String artist;
    final String album;
    final String year;

    TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
