package lex.mexicomusic.biz;

/**
 * Runnable displaying the track information dialog without fetched data.
 */
final class Audio44548_PlaylistTrackInfo implements Runnable {

  /**
   * Audio player activity.
   */
  final Audio44548 outer;
  
  /**
   * audio item that was to be viewed.
   */
  final AudioItem item;
  
  /**
   * Constructor. save passed in arguments to member fields.
   * @param outer Audio player activity.
   * @param item audio item that was to be viewed.
   */
  Audio44548_PlaylistTrackInfo(final Audio44548 outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  /**
   * removes the busy dialog and displays the track information dialog
   * with only the title and description from the playlist track data.
   */
  @Override
  public final void run() {
    // not going to wait.
    outer.removeDialog(3);
    outer.clearTrackInfoTask();
    
    // initialize fields.
    outer.trackInfoTitle = item.title;
    // These fields are blanked so nothing from an earlier track shows up next to this title.
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    
    // description copied from playlist.
    outer.trackInfoDescription = item.description;

    outer.resetTrackInfoScroll();

    // now should show the dialog.
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
