/*
 * Tests AudioCacheService and FileDownloader against a local HTTP server bound to a free port. The
 * server offers three paths: a 5000-byte track, an HTML page named like an mp3, and a slow track
 * that pauses after 100 bytes until release is counted down. A local broadcast receiver records
 * each cache broadcast by the last word of its action, along with its file extra. The services are
 * driven by hand. start keeps one ServiceController per class, runUntil forwards every service the
 * app starts and idles the main looper, and idleWorker drains an IntentService worker. Each test
 * first binds and selects its own cache list file.
 */
package com.mivorio.dev137436.app214722;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the actions and extras the services use.
     */
    private static final String P = "com.mivorio.dev137436.app214722.";
    /**
     * setUp fills this with i cast to byte, so values repeat every 256 bytes and a shifted or
     * truncated copy fails assertArrayEquals.
     */
    private static final byte[] SONG = new byte[5000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so a second start reaches the same instance just as
     * repeated startService calls would; tearDown destroys each of them.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private final List<String> broadcasts = new ArrayList<>();
    private final List<String> errorFiles = new ArrayList<>();
    /**
     * Counted down once the slow handler has flushed its first 100 bytes; release holds back the
     * remaining 4900 bytes.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the text after the last dot, so "...AudioCache.broadcast.SAVED" is
            // recorded as "SAVED".
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            // Added for every broadcast, null when the extra is absent, so its entries line up
            // index by index with broadcasts.
            errorFiles.add(intent.getStringExtra(P + "extra.FILE"));
        }
    };
    private HttpServer server;
    /**
     * Incremented on each start so that every startCommand gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < SONG.length; i++)
            SONG[i] = (byte) i;
        // Port 0 lets the system choose a free port; url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a slow handler that is blocked on release from holding up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.createContext("/page.mp3", exchange -> {
            // The text/html type is what the HTML test expects to be refused; the declared length
            // of 6 matches "<html>".
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 6);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<html>".getBytes());
            }
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The full 5000-byte length is declared up front, so the client sees a 5000-byte body
            // that arrives in two parts.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, 100);
                out.flush();
                firstChunkSent.countDown();
                // The handler thread waits here until a test or tearDown counts release down.
                release.await();
                out.write(SONG, 100, SONG.length - 100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        // Broadcasts that carry CATEGORY_DEFAULT match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Releasing first lets a slow handler still waiting on the latch finish before the server
        // is stopped.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<?> controller : services.values())
            controller.destroy();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> T start(Class<T> cls, Intent intent) {
        // The map holds, under each class, only a controller built for that class, so the cast
        // matches.
        ServiceController<T> controller = (ServiceController<T>) services.get(cls);
        if (controller == null) {
            // The service is created only on the first start; later starts reuse the created
            // instance.
            controller = Robolectric.buildService(cls, intent).create();
            services.put(cls, controller);
        }
        // withIntent replaces the controller's intent, then startCommand delivers it with flags 0
        // and the next start id.
        return controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    /** Runs the services the app starts, and its main looper, until done. */
    private void runUntil(BooleanSupplier done) throws Exception {
        // A 10-second deadline; when it passes, assertTrue fails the test with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Drains every queued startService intent and starts the class named by its component,
            // as the system would.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
                start(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next);
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives the HTTP and worker threads time to make progress between loop
            // iterations.
            Thread.sleep(5);
        }
    }

    /** Waits for an IntentService's worker to finish its requests, then delivers their broadcasts. */
    private void idleWorker(Class<? extends Service> cls) {
        // Reads the IntentService's mServiceLooper by reflection; the service must already have
        // been started through start, otherwise services.get returns null.
        Looper worker = ReflectionHelpers.getField(services.get(cls).get(), "mServiceLooper");
        shadowOf(worker).idle();
        // The main looper is idled after the worker because local broadcasts are delivered on the
        // main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service as a screen gets it: bound, through the ServiceBinder, with its cache list selected. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bindAndSelect(String cacheFile) throws Exception {
        AudioCacheService service = start(AudioCacheService.class, new Intent(P + "AudioCache.action.START"));
        // The binder's serviceRef yields the service instance, just as a screen binding to it
        // receives it.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).serviceRef.get();
        bound.selectCache(cacheFile);
        // Selecting a list sends at least one broadcast; waiting for it and then clearing both
        // lists leaves each test only its own broadcasts.
        runUntil(() -> !broadcasts.isEmpty());
        broadcasts.clear();
        errorFiles.clear();
        return bound;
    }

    private Intent cacheAction(String action, String uri) {
        // Builds an AudioCache action such as DOWNLOAD or DELETE, with the track URL in the
        // FROM_URI extra.
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri);
    }

    private static byte[] read(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void downloadFetchesTrackIntoCacheAndSavesTheList() throws Exception {
        AudioCacheService cache = bindAndSelect("download_cache.dat");
        String song = url("/song.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        start(AudioCacheService.class, cacheAction("DOWNLOAD", song)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
        // Checked straight after the start, before any looper runs, so the downloading
        // notification has to be posted synchronously.
        assertEquals(app.getString(R.string.status_downloading), shadowOf(cache).getLastForegroundNotification()
                .extras.getString("android.title"));

        // SAVED comes after the download completes, so waiting for it covers both the file and the
        // written list.
        runUntil(() -> broadcasts.contains("SAVED"));

        // If either broadcast were missing, indexOf would return -1 and break the ordering this
        // assertion expects.
        assertTrue(broadcasts.indexOf("DOWNLOADING") < broadcasts.indexOf("DOWNLOADED"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(song).state);
        assertTrue(cache.isInCache(song));
        assertArrayEquals(SONG, read(new File(cache.getPath(song))));
        assertTrue(cache.getPath(song).startsWith(cache.getCacheDirPath()));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Reading the list back from disk shows that the path was saved, not just held in memory.
        AudioCacheMap saved = AudioCacheMap.readFrom(app.getFileStreamPath("download_cache.dat"));
        assertTrue(saved.isInCache(song));
        assertEquals(cache.getPath(song), saved.getPath(song));
    }

    @Test
    public void htmlPageIsRefusedWithAnError() throws Exception {
        AudioCacheService cache = bindAndSelect("html_cache.dat");
        String page = url("/page.mp3");
        start(AudioCacheService.class, cacheAction("DOWNLOAD", page));

        // Waits on the item state rather than on a broadcast, because a refused download ends in
        // ERROR.
        runUntil(() -> cache.getCacheItem(page).state == CacheItem.CacheState.ERROR);

        // The refusal reason arrives in the FILE extra of the ERROR broadcast.
        assertTrue(errorFiles.contains("Unacceptable content-type."));
        assertFalse(cache.isInCache(page));
        assertFalse(new File(cache.getPath(page)).exists());
        assertFalse(broadcasts.contains("DOWNLOADED"));
    }

    @Test
    public void runningDownloadShowsProgressAndStopsOnCancel() throws Exception {
        AudioCacheService cache = bindAndSelect("cancel_cache.dat");
        String slow = url("/slow.mp3");
        start(AudioCacheService.class, cacheAction("DOWNLOAD", slow));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A progress of 100 means the first 100 bytes were counted while the handler is still
        // blocked, and progressMax is the declared length of 5000.
        runUntil(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) != null
                && shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt("android.progress") == 100);
        assertEquals(SONG.length, shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt("android.progressMax"));
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getCacheItem(slow).state);

        cache.cancelDownload(slow);
        // Waits until the cancel's started services have all been handled before the server sends
        // the rest of the body.
        runUntil(() -> shadowOf(app).peekNextStartedService() == null);
        release.countDown();
        // Only after release can the download thread get past its read; the test then waits for
        // the partial file to be removed.
        runUntil(() -> !new File(cache.getPath(slow)).exists());
        // Drains the FileDownloader worker so that any final broadcast is delivered before the
        // asserts.
        idleWorker(FileDownloader.class);

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(slow).state);
        assertFalse(cache.isInCache(slow));
        assertFalse(broadcasts.contains("DOWNLOADED"));
        assertFalse(broadcasts.contains("ERROR"));
    }

    @Test
    public void downloadIntoAFolderIsNamedAfterTheSource() throws Exception {
        File folder = new File(app.getCacheDir(), "downloads");
        folder.mkdirs();
        // FileDownloader is started on its own; with a folder as TO_PATH, the file is named after
        // the last segment of the URL, song.mp3.
        start(FileDownloader.class, new Intent().putExtra(P + "extra.FROM_URI", url("/song.mp3"))
                .putExtra(P + "extra.TO_PATH", folder.getPath()));
        idleWorker(FileDownloader.class);

        assertArrayEquals(SONG, read(new File(folder, "song.mp3")));
    }

    /** A cache list file as AudioCacheSaver writes it, holding key downloaded to path. */
    private void writeList(String name, String key, String path) throws Exception {
        // Marks the key as downloaded to path, with its flag set and its state DOWNLOADED, so the
        // service treats it as cached.
        AudioCacheMap list = new AudioCacheMap(10, null);
        list.setPath(key, path);
        list.setItemFlag(key, true);
        list.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
        list.writeTo(app.getFileStreamPath(name));
    }

    private File track(String name) throws Exception {
        File track = new File(app.getCacheDir(), name);
        try (OutputStream out = new java.io.FileOutputStream(track)) {
            out.write(SONG);
        }
        return track;
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        File track = track("delete.mp3");
        // Nothing serves this URL; it is only a key, and the cached file is the local track.
        String key = url("/delete.mp3");
        writeList("delete_cache.dat", key, track.getPath());
        AudioCacheService cache = bindAndSelect("delete_cache.dat");
        assertTrue(cache.isInCache(key));
        assertEquals(track.getPath(), cache.getPath(key));

        start(AudioCacheService.class, cacheAction("DELETE", key));
        runUntil(() -> broadcasts.contains("DELETED"));

        assertFalse(track.exists());
        assertFalse(cache.isInCache(key));
        // A deleted track goes back to READY instead of disappearing from the list.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(key).state);
    }

    @Test
    public void saveCacheWritesTheListAndLoadCacheReadsItBack() throws Exception {
        AudioCacheService cache = bindAndSelect("saved_cache.dat");
        String key = url("/queued.mp3");
        // The QUEUED state exists only in memory until SAVE_CACHE writes it; LOAD_CACHE then reads
        // it back from the same file.
        cache.setItemStatus(key, CacheItem.CacheState.QUEUED);

        start(AudioCacheService.class, new Intent(P + "AudioCache.action.SAVE_CACHE"));
        runUntil(() -> broadcasts.contains("SAVED"));
        assertEquals(CacheItem.CacheState.QUEUED,
                AudioCacheMap.readFrom(app.getFileStreamPath("saved_cache.dat")).getState(key));

        start(AudioCacheService.class, new Intent(P + "AudioCache.action.LOAD_CACHE"));
        runUntil(() -> broadcasts.contains("LOADED"));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(key).state);
    }

    @Test
    public void mergeAndDeleteFoldsAnotherListInOnce() throws Exception {
        File track = track("merged.mp3");
        String merged = url("/merged.mp3");
        String current = url("/current.mp3");
        writeList("other_cache.dat", merged, track.getPath());
        AudioCacheService cache = bindAndSelect("merged_cache.dat");
        cache.setItemStatus(current, CacheItem.CacheState.QUEUED);

        cache.loadIfNeeded("other_cache.dat");
        // The merge is done once LOADED has arrived and the other list's file has been deleted.
        runUntil(() -> broadcasts.contains("LOADED") && !app.getFileStreamPath("other_cache.dat").exists());

        assertTrue(cache.isInCache(merged));
        // The entry already in the current list survives the merge.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(current).state);
        cache.loadIfNeeded("other_cache.dat");
        // The second call finds no other list file, so no service is started.
        assertEquals(null, shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadFinishingAfterAListSwitchIsMarkedInItsOwnList() throws Exception {
        AudioCacheService cache = bindAndSelect("first_cache.dat");
        String slow = url("/slow.mp3");
        start(AudioCacheService.class, cacheAction("DOWNLOAD", slow));
        // Both conditions make the list switch happen in the middle of the download, with 100
        // bytes received and the rest held back.
        runUntil(() -> firstChunkSent.getCount() == 0 && cache.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        cache.selectCache("second_cache.dat");

        release.countDown();
        runUntil(() -> broadcasts.contains("DOWNLOADED"));

        // The finished download is recorded in first_cache.dat on disk, not in the list that is
        // selected now, and it shows up again after switching back.
        assertFalse(cache.isAvailable(slow));
        AudioCacheMap first = AudioCacheMap.readFrom(app.getFileStreamPath("first_cache.dat"));
        assertTrue(first.isInCache(slow));
        assertArrayEquals(SONG, read(new File(first.getPath(slow))));
        cache.selectCache("first_cache.dat");
        assertTrue(cache.isInCache(slow));
    }

    @Test
    public void downloadOfACachedTrackAnswersAlreadyInCacheWithoutANotification() throws Exception {
        File track = track("cached.mp3");
        String key = url("/cached.mp3");
        writeList("cached_cache.dat", key, track.getPath());
        AudioCacheService cache = bindAndSelect("cached_cache.dat");

        start(AudioCacheService.class, cacheAction("DOWNLOAD", key));
        runUntil(() -> broadcasts.contains("ALREADY_IN_CACHE"));

        // A track that is already cached stays READY, posts no foreground notification and starts
        // no downloader.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(key).state);
        assertEquals(null, shadowOf(cache).getLastForegroundNotification());
        assertEquals(null, shadowOf(app).peekNextStartedService());
    }
}
