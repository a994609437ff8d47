/*
 * Closes dialog 3, then shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev137436.app214722;

import android.widget.Toast;

final class Radio21454ToastRunnable implements Runnable {

    final Radio21454 outer;

    Radio21454ToastRunnable(Radio21454 radio) {
        outer = radio;
    }

    public final void run() {

            // Stop showing.
        outer.removeDialog(3);

        // Closes dialog 3 first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
