/*
 * Runnable that removes the outer screen's dialog with id 3 and then shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev137436.app214722;

import android.widget.Toast;

final class Radio86948ToastRunnable implements Runnable {
  final Radio86948 outer;

  Radio86948ToastRunnable(Radio86948 radio) {
    this.outer = radio;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
