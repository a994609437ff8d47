/*
 * Fills the outer activity's track-info fields from loaded metadata and shows dialog 2. The title
 * starts as the item's and is replaced by the metadata title when metadata exists.
 */
package com.mivorio.dev137436.app214722;

/**
 * Shows the track info dialog for the captured item once metadata arrives. A null result still
 * shows it, with the item's title and artist, album and year blank.
 */
final class Radio86946MetadataCallback implements MetadataLoadListener {

    final Radio86946 outer;
    final AudioItem item;

    Radio86946MetadataCallback(Radio86946 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    public final void onMetadataLoaded(MediaMetadata metaData) {

            // Stop showing popup now that we now discovered our Metadata.
        outer.removeDialog(3);
        // Dialog 3 is removed before the fields are refilled and dialog 2 is shown.
        outer.trackInfoTask = null;

            // Set items for pretty popup dialog.
        outer.trackInfoTitle = item.title;
        if (metaData != null) {
            // When metadata is present, the year is never assigned here, so it keeps whatever
            // value the field held before.
            outer.trackInfoTitle = metaData.title;
            outer.trackInfoArtist = metaData.artist;
            outer.trackInfoAlbum = metaData.album;
        } else {
            outer.trackInfoYear = "";
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
        }
        // The station details are always blank, even when metadata is present.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // The flag is set only after every field above has been filled.
        outer.showingTrackInfo = true;

            // Display pretty popup dialog.
        outer.pendingItem = null;
        outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
