/*
 * Dismisses dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev137436.app214722;

import android.widget.Toast;

final class Radio86947ToastRunnable
		implements Runnable
{
	final Radio86947 outer;

	Radio86947ToastRunnable(Radio86947 radio)
	{
		this.outer = radio;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
