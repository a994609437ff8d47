package com.mivorio.dev137436.app214722;

/**
 * Shows the track info dialog for the captured item once metadata arrives. A null result still
 * shows it, with the item's title and artist, album and year blank.
 */
final class Radio86946$16 implements MetadataLoadListener {

    /*data members*/
    final /* synthetic */ Radio86946 this$0;
    final /* synthetic */ AudioItem val$item;

        /*constructors*/
    Radio86946$16(Radio86946 radio0, AudioItem audioItem0) {
        this$0 = radio0;
        val$item = audioItem0;
    }

        /*interface methods*/
    public final void onMetadataLoaded(MediaMetadata metaData) {

            // Stop showing popup now that we now discovered our Metadata.
        this$0.removeDialog(3);
        // Dialog 3 is removed before the fields are refilled and dialog 2 is shown.
        this$0.trackInfoTask = null;

            // Set items for pretty popup dialog.
        this$0.trackInfoTitle = val$item.title;
        if (metaData != null) {
            this$0.trackInfoTitle = metaData.title;
            this$0.trackInfoArtist = metaData.artist;
            this$0.trackInfoAlbum = metaData.album;
        } else {
            this$0.trackInfoYear = "";
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
        }
        // Genre is always blank, even when metadata is present.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // The flag is set only after every field above has been filled.
        this$0.showingTrackInfo = true;

            // Display pretty popup dialog.
        this$0.pendingItem = null;
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
