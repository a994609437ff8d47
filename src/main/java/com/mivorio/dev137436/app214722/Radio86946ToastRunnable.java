package com.mivorio.dev137436.app214722;

import android.widget.Toast;

final class Radio86946$18 implements Runnable {

    /*data members*/
    final /* synthetic */ Radio86946 this$0;

        /*constructors*/
    Radio86946$18(Radio86946 radio0) {
        this$0 = radio0;
    }

        /*interface methods*/
    public final void run() {

            // Stop showing.
        this$0.removeDialog(3);

        // Closes dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
