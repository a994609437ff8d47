package com.mivorio.dev137436.app214722;

final class Radio86948MetadataCallback implements MetadataLoadListener {
  final Radio86948 radio ;
  final AudioItem item ;

  Radio86948MetadataCallback(Radio86948 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  @Override
  public final void onMetadataLoaded(MediaMetadata metadata) {
    // Dialog 3 is removed before dialog 2 is shown.
    radio.removeDialog(3);
    radio.resetTrackInfo();
    radio.trackInfoTitle = item.title;
    if (metadata != null) {
      radio.trackInfoArtist = metadata.artist;
      radio.trackInfoAlbum = metadata.album;
      radio.trackInfoYear = metadata.year;

    } else {
      // Without metadata, these fields are blanked rather than left unset.
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    } 
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // All fields are assigned before prepareTrackInfo and showDialog, so the dialog shows them.
    radio.prepareTrackInfo();
    radio.showingTrackInfo = true;
    radio.refreshTrackInfoView();
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");

  }
}
