/*
 * Passes a resolved result to the outer activity's showTrackInfo and keeps the error text for some
 * error codes.
 */
package com.mivorio.dev137436.app214722;

final class Radio86946ResolveListener implements MetadataTask.Callback {

    final Radio86946 outer;
    final AudioItem item;

    Radio86946ResolveListener(Radio86946 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    public final void onMetadataLoaded(ResolveResult result) {
        // The captured item goes along with the result.
        outer.showTrackInfo(item, result);
    }

    /**
     * Only status codes -3 and -1 store the error text. Any other code leaves the previous text
     * unchanged.
     */
    public final void onError(String html, int statusCode) {
        if ((statusCode == -3) || (statusCode == -1)) {
            outer.lastBadHtml = html;
        }
    }
}
