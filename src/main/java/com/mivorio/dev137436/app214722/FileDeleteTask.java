/*
 * An AsyncTask that deletes the file at the first path off the main thread and hands the result of
 * File.delete to a listener.
 */
package com.mivorio.dev137436.app214722;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file in the background and tells the listener whether it is gone. */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteResultListener {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; false when the file was missing or could not be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread, and AsyncTask skips it for a cancelled task.
        listener.onDeleteResult(deleted);
    }
}
