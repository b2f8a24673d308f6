package lex.mexicomusic.biz;

import android.widget.Toast;

/**
 * Runnable that displays a toast when no track info is available.
 */
final class Audio44548_NoTrackInfoToast implements Runnable {

  /**
   * audio player activity class.
   */
  final Audio44548 outer;
  
  /**
   * Constructor, save passed in activity to member.
   * @param outer audio player activity.
   */
  Audio44548_NoTrackInfoToast(final Audio44548 outer) {
    this.outer = outer;
  }
  
  /**
   * function called as runnable, will remove busy info dialog getting track
   * info from the collection of dialogs, and display the error related to
   * unable to display info. 
   */
  @Override
  public final void run() {
    // not going to wait.
    outer.removeDialog(3);
    // Only the busy dialog is removed here. The track info dialog is not shown, and the trackInfo
    // fields keep their earlier values.
    Toast.makeText(outer, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
