/*
 * Reads title, album, artist and year from a local file or an http(s) URL with
 * MediaMetadataRetriever in the background. doInBackground sets the data source, and report reads
 * the tags, releases the retriever and calls the callback on the background thread, unless the
 * task was cancelled.
 */
package com.mivorio.dev137436.app214722;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a file, on the device or on the web, for the "Track info" dialog. */
public class FileTrackInfoTask extends LoadTask<String, Void> {

    /** Called on the task's thread; a tag that cannot be read is null. */
    public interface Callback {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    private final Callback callback;

    public FileTrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // http and https locations go through the overload that takes request headers, here an
            // empty map; anything else is opened as a local path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
        } catch (RuntimeException e) {
            // A failed setDataSource is only logged; report still runs, so the callback gets null
            // tags rather than never being called.
            e.printStackTrace();
        }
        report(this, retriever, callback);
        return null;
    }

    /** Hands the retriever's tags (artist, else album artist) to the callback unless cancelled. */
    static void report(AsyncTask<?, ?, ?> task, MediaMetadataRetriever retriever, Callback callback) {
        String title = null;
        String album = null;
        String artist = null;
        String year = null;
        try {
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            // When there is no artist tag, the album artist is used instead.
            if (artist == null) {
                artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            }
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            // No data source: every tag stays null.
        }
        try {
            // Released before the callback, on every path, so the retriever is freed even when the
            // result is dropped.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A cancelled task never calls the callback, not even with nulls.
        if (!task.isCancelled()) {
            callback.onTrackInfoLoaded(title, album, artist, year);
        }
    }
}
