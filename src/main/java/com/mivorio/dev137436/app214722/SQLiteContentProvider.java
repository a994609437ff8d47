package com.mivorio.dev137436.app214722;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Kept per thread, so one thread's batch mode does not affect others.
     */
    final private ThreadLocal<Boolean> batchMode = new ThreadLocal<Boolean>();
}
