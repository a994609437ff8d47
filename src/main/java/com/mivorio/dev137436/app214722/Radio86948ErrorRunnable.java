package com.mivorio.dev137436.app214722;

final class Radio86948ErrorRunnable implements Runnable {
  final Radio86948 radio ;
  final AudioItem item ;

  Radio86948ErrorRunnable(Radio86948 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.resetTrackInfo();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // Artist, album and year stay empty here. Only the title and description come from the item.
    radio.prepareTrackInfo();
    radio.showingTrackInfo = true;
    radio.refreshTrackInfoView();
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");

  }
}
