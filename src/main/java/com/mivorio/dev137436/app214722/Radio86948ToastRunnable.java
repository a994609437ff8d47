package com.mivorio.dev137436.app214722;

import android.widget.Toast;

final class Radio86948ToastRunnable implements Runnable {
  final Radio86948 radio ;

  Radio86948ToastRunnable(Radio86948 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
