/*
 * Checks that MetadataLoaderTask reads the tags of one section of a file, given as an
 * AssetFileDescriptor, and hands a MediaMetadata to its callback. The task works off the main
 * thread, so the test pumps the main looper until the callback has run or five seconds pass.
 */
package com.mivorio.dev137436.app214722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MetadataLoaderTaskTest {
    @Test
    public void readsTheTagsOfAnAudioAsset() throws Exception {
        // The track as the Radio screens hand it over: an AssetFileDescriptor of part of a file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tagged.mp3");
        // 300 zero bytes are enough: the shadow retriever never parses the file, it answers with
        // the tags registered below.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[300]);
        }
        // Offset 100 and length 200 must match the DataSource key used below, or the shadow finds
        // no tags for the task's data source.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 100, 200);
        // Robolectric's MediaMetadataRetriever answers with the tags registered for the data source.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 100, 200);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Night Drive");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Roads");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // A one-element array lets the lambda store its result, since a lambda can only capture
        // effectively final locals.
        MediaMetadata[] loaded = new MediaMetadata[1];

        new MetadataLoaderTask(metadata -> loaded[0] = metadata).execute(asset);
        // Polls every 5 ms, idling the main looper so a posted result is delivered, and fails once
        // the 5000 ms deadline passes.
        for (long end = System.currentTimeMillis() + 5000; loaded[0] == null; Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("Night Drive", loaded[0].title);
        assertEquals("The Band", loaded[0].artist); // no artist tag: the album artist stands in
        assertEquals("Roads", loaded[0].album);
        assertEquals("1999", loaded[0].year);
    }
}
