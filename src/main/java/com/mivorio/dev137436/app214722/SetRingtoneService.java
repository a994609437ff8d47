/*
 * Runs each request on the IntentService worker thread. open finds a stream for the track, store
 * writes it into MediaStore, and the URI that comes back becomes the default sound. Any
 * IOException or RuntimeException along the way turns the reply into the ERROR broadcast. For
 * downloaded tracks, getCachedPath briefly binds AudioCacheService and blocks until it answers.
 */
package com.mivorio.dev137436.app214722;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Makes the track AUDIO_ITEM (an asset under AUDIO_FOLDER, a download kept by AudioCacheService, or a
 * file) the default sound of RINGTONE_TYPE: copies it into the shared audio collection through
 * MediaStore and sets it with RingtoneManager. Answers with the local broadcast RINGTONE_SET, or ERROR
 * with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of every action and extra name this service reads or sends, for example P +
     * "AUDIO_ITEM".
     */
    private static final String P = "com.mivorio.dev137436.app214722.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        // Without RINGTONE_TYPE the track becomes the phone ringtone.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply = new Intent(P + "RINGTONE_SET");
        try {
            // The track is opened before anything is inserted, so a missing download fails without
            // leaving a MediaStore row. A null AUDIO_ITEM also fails here, as a
            // NullPointerException that is caught below.
            InputStream in = open(item, intent.getStringExtra(P + "AUDIO_FOLDER"));
            try {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, store(in, item, type));
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) { // a SecurityException without WRITE_SETTINGS
            e.printStackTrace();
            // The error extra has its own name outside P. Its message holds the exception's
            // message, so a FileNotFoundException from open carries the "not downloaded" text.
            reply = new Intent(P + "ERROR").putExtra("com.mivorio.dev137436.app214722.extra.ERROR_MESSAGE",
                    getString(R.string.unable_to_set_sound, e.getMessage()));
        }
        // A receiver's IntentFilter must include CATEGORY_DEFAULT to match this reply.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are read relative to AUDIO_FOLDER when one is given: folder "tones" with uri
        // "a.mp3" opens "tones/a.mp3", and a null or empty folder opens "a.mp3".
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        // An item that is neither an asset nor a URL has a uri that is taken as a file path.
        if (!item.isUrl())
            return new FileInputStream(item.uri);
        String path = getCachedPath(item.uri);
        // An empty path means the cache had no copy, did not answer in time, or could not be
        // bound.
        if (path.length() == 0)
            throw new FileNotFoundException(getString(R.string.track_not_downloaded));
        return new FileInputStream(path);
    }

    /** Asks the bound AudioCacheService where the download of key is kept; "" when it is not. */
    private String getCachedPath(final String key) {
        // A capacity of one carries the single answer from the main thread, where
        // onServiceConnected runs, to this worker thread.
        final BlockingQueue<String> answer = new ArrayBlockingQueue<String>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                AudioCacheService cache = binder instanceof ServiceBinder ? ((ServiceBinder<AudioCacheService>) binder).serviceRef.get() : null;
                // offer never blocks; a second connection callback after the answer is dropped
                // because the queue is already full.
                answer.offer(cache != null && cache.isInCache(key) ? cache.getPath(key) : "");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        try {
            // When binding fails no callback will come, so the method returns at once instead of
            // waiting.
            if (!bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE))
                return "";
            // Blocking here is possible only because onHandleIntent runs off the main thread.
            // After 10 seconds without an answer, the track counts as not downloaded.
            String path = answer.poll(10, TimeUnit.SECONDS);
            return path != null ? path : "";
        } catch (InterruptedException e) {
            return "";
        } finally {
            unbindService(connection);
        }
    }

    /** Copies the track into the shared Ringtones, Notifications or Alarms folder; returns its MediaStore URI. */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        // Notification and alarm types get their own folders; every other type, including
        // TYPE_RINGTONE, goes to Ringtones.
        String folder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The extension comes from the uri text, so "song.ogg" gives "ogg". Without one, the name
        // is the bare title and the MIME type falls back to audio/mpeg.
        String extension = MimeTypeMap.getFileExtensionFromUrl(item.uri);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        String name = item.title + (extension.length() > 0 ? "." + extension : "");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Only the flag that matches type is true, and IS_MUSIC false keeps the copy out of music
        // listings.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // From Android 10 on, the provider places the file by RELATIVE_PATH. Earlier versions need
        // the absolute DATA path, inside a public folder that is created if missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(folder);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null insert means no row was made, and the IOException carries the file name as its
        // message.
        if (uri == null)
            throw new IOException(name);
        OutputStream out = resolver.openOutputStream(uri);
        try {
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks; the caller closes in, and this method closes out.
            for (int count; (count = in.read(buffer)) != -1; )
                out.write(buffer, 0, count);
        } finally {
            out.close();
        }
        return uri;
    }
}
