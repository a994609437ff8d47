/*
 * In the background, points a MediaMetadataRetriever at the first asset descriptor passed and
 * hands it, with the callback, to FileTrackInfoTask.report.
 */
package com.mivorio.dev137436.app214722;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an audio file in the APK assets for the "Track info" dialog. */
public class AssetTrackInfoTask extends LoadTask<AssetFileDescriptor, Void> {
    private final FileTrackInfoTask.Callback callback;

    public AssetTrackInfoTask(FileTrackInfoTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to the asset's own bytes within the descriptor's
            // file.
            retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(),
                    descriptors[0].getLength());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Reached even when setDataSource threw, with the retriever left without a source.
        FileTrackInfoTask.report(this, retriever, callback);
        return null;
    }
}
