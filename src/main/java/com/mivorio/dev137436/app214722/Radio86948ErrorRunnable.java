/*
 * Shows the track-info dialog with only the item's title and description, using the outer
 * activity's reset, prepare and refresh steps.
 */
package com.mivorio.dev137436.app214722;

final class Radio86948ErrorRunnable implements Runnable {
  final Radio86948 outer;
  final AudioItem item ;

  Radio86948ErrorRunnable(Radio86948 radio, AudioItem item) {
    this.outer = radio;
    this.item = item;
  }
  @Override
  public final void run() {
    outer.removeDialog(3);
    // resetTrackInfo runs before the fields are set, so prepareTrackInfo sees the values assigned
    // here.
    outer.resetTrackInfo();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // Artist, album and year stay empty here. Only the title and description come from the item.
    outer.prepareTrackInfo();
    outer.showingTrackInfo = true;
    // The view is refreshed after the flag is set and before dialog 2 opens.
    outer.refreshTrackInfoView();
    outer.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");

  }
}
