/*
 * Runs when metadata cannot be read: it closes dialog 3, clears the pending item and task, fills
 * the outer activity's track-info fields and shows dialog 2.
 */
package com.mivorio.dev137436.app214722;

/**
 * Shows the track info dialog for the captured item using only its name and description. Every
 * metadata field is blank.
 */
final class Radio86946ErrorRunnable implements Runnable {

    /**
     * The activity whose dialogs and track-info fields run changes.
     */
    final Radio86946 outer;
    final AudioItem item;

    Radio86946ErrorRunnable(Radio86946 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    public final void run() {

            // Stop showing old popup.
        outer.removeDialog(3);
        // Both are cleared before the dialog opens, so nothing still refers to the request that
        // failed.
        outer.trackInfoTask = null;
        outer.pendingItem = null;

            // Set items for pretty popup dialog.
        outer.trackInfoTitle = item.title;
        outer.trackInfoYear = "";
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Each new track opens with the scroll position at the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;

            // Display pretty popup dialog.
        outer.showDialog(2);
        // This label differs from the metadata path, so event tracking can tell the two outcomes
        // apart.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
