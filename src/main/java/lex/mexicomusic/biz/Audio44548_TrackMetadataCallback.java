package lex.mexicomusic.biz;

/**
 * Callback receiving fetched track info for an audio item.
 */
final class Audio44548_TrackMetadataCallback implements MetadataCallback {

  /**
   * audio player activity.
   */
  final Audio44548 outer;
  
  /**
   * audio item to get metadata from.
   */
  final AudioItem item;
  
  /**
   * Constructor, save passed in arguments to the member variables.
   * @param outer activity.
   * @param item audio item to get metadata from.
   */
  Audio44548_TrackMetadataCallback(final Audio44548 outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  /**
   * remove the busy dialog, set the member track metadata items to the
   * gotten track data (cleared when it is null) and display the track
   * information dialog.
   * @param trackData fetched track data or null.
   */
  @Override
  public final void onMetadata(final TrackMetadata trackData) {
    // The busy dialog (id 3) is removed rather than dismissed, so its state is dropped and a later
    // showDialog(3) builds it again.
    outer.removeDialog(3);
    outer.clearTrackInfoTask();

    // initialize basic stuff.
    outer.trackInfoTitle = item.title;
    // A null result still shows the dialog. The other fields are set to empty strings so values
    // from an earlier track are not shown.
    if (trackData != null) {
      // fetched data.
      outer.trackInfoArtist = trackData.artist;
      outer.trackInfoAlbum = trackData.album;
      outer.trackInfoYear = trackData.year;
    }
    else {
      // no data, clear all but title.
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // shoutcast info isn't fetched here, clear it.
    outer.trackInfoShoutcast = "";
    
    // description copied from playlist.
    outer.trackInfoDescription = item.description;

    outer.resetTrackInfoScroll();

    // now should show the dialog.
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
