package com.mivorio.dev137436.app214722;

/**
 * Shows the track info dialog for the captured item using only its name and description. Every
 * metadata field is blank.
 */
final class Radio86946$17 implements Runnable {

    /*data members*/
    final /* synthetic */ Radio86946 this$0;
    final /* synthetic */ AudioItem val$item;

        /*constructors*/
    Radio86946$17(Radio86946 radio0, AudioItem audioItem0) {
        this$0 = radio0;
        val$item = audioItem0;
    }

        /*interface methods*/
    public final void run() {

            // Stop showing old popup.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingItem = null;

            // Set items for pretty popup dialog.
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoYear = "";
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;

            // Display pretty popup dialog.
        this$0.showDialog(2);
        // This label differs from the metadata path, so event tracking can tell the two outcomes
        // apart.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
