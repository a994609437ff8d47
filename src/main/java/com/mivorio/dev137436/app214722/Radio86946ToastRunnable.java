/*
 * Closes dialog 3, then shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev137436.app214722;

import android.widget.Toast;

final class Radio86946ToastRunnable implements Runnable {

    final Radio86946 outer;

    Radio86946ToastRunnable(Radio86946 radio) {
        outer = radio;
    }

    public final void run() {

            // Stop showing.
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
