package com.mivorio.dev137436.app214722;

import android.widget.Toast;

final class Radio21454$18 implements Runnable {

    /*data members*/
    final /* synthetic */ Radio21454 this$0;

        /*constructors*/
    Radio21454$18(Radio21454 radio1) {
        this$0 = radio1;
    }

        /*interface methods*/
    public final void run() {

            // Stop showing.
        this$0.removeDialog(3);

        // Closes dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
