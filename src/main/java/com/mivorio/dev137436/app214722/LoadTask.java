package com.mivorio.dev137436.app214722;

import android.os.AsyncTask;

/** A background look-up for the "Track info" dialog, which the screen can cancel. */
public abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
