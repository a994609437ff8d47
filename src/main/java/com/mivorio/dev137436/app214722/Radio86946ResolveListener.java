package com.mivorio.dev137436.app214722;

final class Radio86946$15 implements MetadataTask.Callback {

    /*data members*/
    final /* synthetic */ Radio86946 this$0;
    final /* synthetic */ AudioItem val$item;

        /*constructors*/
    Radio86946$15(Radio86946 radio0, AudioItem audioItem0) {
        this$0 = radio0;
        val$item = audioItem0;
    }

        /*interface methods*/
    public final void onMetadataLoaded(ResolveResult result) {
        this$0.showTrackInfo(val$item, result);
    }

    /**
     * Only status codes -3 and -1 store the error text. Any other code leaves the previous text
     * unchanged.
     */
    public final void onError(String html, int statusCode) {
        if ((statusCode == -3) || (statusCode == -1)) {
            this$0.lastBadHtml = html;
        }
    }
}
