package lex.mexicomusic.biz;

/**
 * Listener for the download of an audio item's extended metadata.
 */
final class Audio44548_MetadataDownloadListener implements Downloader.AudioLoadListener {

  /**
   * audio player activity class.
   */
  final Audio44548 outer;
  
  /**
   * audio item to extract metadata from.
   */
  final AudioItem item;
  
  /**
   * Constructor, save passed in audio item to member.
   * @param outer activity class.
   * @param item audio item to extract metadata from.
   */
  Audio44548_MetadataDownloadListener(final Audio44548 outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  /**
   * called with a result code; for codes -3 and -1 the content is saved.
   * @param content message content.
   * @param resultCode result code.
   */
  @Override
  public final void onResult(final String content, final int resultCode) {
    // Only codes -3 and -1 store the content. Any other code leaves the previous lastBadHtml in
    // place.
    if (resultCode == -3 || resultCode == -1) {
      outer.lastBadHtml = content;
    }
  }
  
  /**
   * download of audio item extended metadata succeeded. hand the metadata to
   * showDownloadedMetadata. 
   * @param dataToProcess metadata to parse.
   */
  @Override
  public final void onDownloaded(final DownloadResult dataToProcess) {
    // Parsing is handed to the activity together with the item this listener was created for.
    outer.showDownloadedMetadata(item, dataToProcess);
  }
}
