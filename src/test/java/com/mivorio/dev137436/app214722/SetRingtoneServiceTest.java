/*
 * Checks SetRingtoneService end to end through the replies it broadcasts locally. Each test starts
 * the service with an AudioItem and a ringtone type through setSound. setSound pumps the main
 * looper until the receiver registered in setUp has put a reply in replies. The test then reads
 * that first reply and the state the service left behind. The cached-download test also puts an
 * AudioCacheService, holding a prepared cache, behind bindService, and catches the bytes the
 * service writes to the media store.
 */
package com.mivorio.dev137436.app214722;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Shared start of the service's action and extra names; each full name is this plus a suffix
     * such as "ERROR".
     */
    private static final String P = "com.mivorio.dev137436.app214722.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> replies = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            replies.add(intent);
        }
    };
    private ServiceController<SetRingtoneService> controller;
    private ServiceController<AudioCacheService> cacheService;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An intent matches a filter only if every category it carries is listed in the filter, so
        // this lets replies that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Both tests go through setSound, which sets controller; cacheService is set only by the
        // cached-download test, hence the null check below.
        controller.destroy();
        if (cacheService != null)
            cacheService.destroy();
    }

    /** Starts the service as the Radio screens do, and waits for its answer. */
    private Intent setSound(AudioItem item, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item).putExtra(P + "AUDIO_FOLDER", "")
                .putExtra(P + "RINGTONE_TYPE", type);
        // startCommand(0, 1) hands over the intent with no flags and start id 1, as a first start
        // would.
        controller = Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // LocalBroadcastManager delivers through the main looper, so each pass idles it; a reply
        // that never comes fails the test after ten seconds of real time instead of hanging the
        // run.
        for (long end = System.currentTimeMillis() + 10000; replies.isEmpty(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return replies.get(0);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void cachedDownloadBecomesTheNotificationSound() throws Exception {
        File download = new File(app.getCacheDir(), "chime.mp3");
        byte[] sound = {1, 2, 3, 4, 5};
        try (FileOutputStream out = new FileOutputStream(download)) {
            out.write(sound);
        }
        String url = "http://127.0.0.1/chime.mp3";
        // The map ties the URL to the file just written, and the byte comparison below shows the
        // track was copied from that file.
        AudioCacheMap list = new AudioCacheMap(10, null);
        list.setPath(url, download.getPath());
        list.setItemFlag(url, true);
        // The map is registered under a cache name and the new service's binder selects that
        // cache. Robolectric then returns that binder to any bindService call for
        // AudioCacheService, so SetRingtoneService finds the prepared cache.
        AudioCacheService.putCache("ringtone_cache.dat", list);
        cacheService = Robolectric.buildService(AudioCacheService.class).create();
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) cacheService.get().onBind(new Intent());
        binder.serviceRef.get().selectCache("ringtone_cache.dat");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), binder);
        // Robolectric's content resolver stands in for the media provider: a first insert gets id 1.
        Uri stored = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Whatever is written to the new row's URI lands in copy, so it can be compared with the
        // file's five bytes.
        shadowOf(app.getContentResolver()).registerOutputStream(stored, copy);

        Intent reply = setSound(new AudioItem(url, "Chime", null, AudioItem.TrackType.URL), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(P + "RINGTONE_SET", reply.getAction());
        assertArrayEquals(sound, copy.toByteArray());
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // The display name is the item's title, "Chime", with the ".mp3" extension.
        assertEquals("Chime.mp3", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(stored, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void missingTrackIsAnsweredWithError() throws Exception {
        // Nothing is ever written to this path, so the item names a track that does not exist.
        String missing = new File(app.getCacheDir(), "gone.mp3").getPath();

        Intent reply = setSound(new AudioItem(missing, "Gone", null, AudioItem.TrackType.FILE), RingtoneManager.TYPE_RINGTONE);

        assertEquals(P + "ERROR", reply.getAction());
        assertTrue(reply.getStringExtra("com.mivorio.dev137436.app214722.extra.ERROR_MESSAGE").contains("gone.mp3"));
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
