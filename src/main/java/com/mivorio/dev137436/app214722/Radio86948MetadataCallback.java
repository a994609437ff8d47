/*
 * Fills the outer activity's track-info fields from loaded metadata and shows dialog 2. Unlike the
 * other metadata callbacks, the title always stays the item's, and the year comes from the
 * metadata.
 */
package com.mivorio.dev137436.app214722;

final class Radio86948MetadataCallback implements MetadataLoadListener {
  final Radio86948 outer;
  final AudioItem item ;

  Radio86948MetadataCallback(Radio86948 radio, AudioItem item) {
    this.outer = radio;
    this.item = item;
  }
  @Override
  public final void onMetadataLoaded(MediaMetadata metadata) {
    // Dialog 3 is removed before dialog 2 is shown.
    outer.removeDialog(3);
    // The fields are reset first, so nothing from an earlier track survives except what is
    // assigned below.
    outer.resetTrackInfo();
    outer.trackInfoTitle = item.title;
    if (metadata != null) {
      outer.trackInfoArtist = metadata.artist;
      outer.trackInfoAlbum = metadata.album;
      outer.trackInfoYear = metadata.year;

    } else {
      // Without metadata, these fields are blanked rather than left unset.
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    } 
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // All fields are assigned before prepareTrackInfo and showDialog, so the dialog shows them.
    outer.prepareTrackInfo();
    outer.showingTrackInfo = true;
    // The view is refreshed after the flag is set, so it reflects the new fields before dialog 2
    // opens.
    outer.refreshTrackInfoView();
    outer.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");

  }
}
