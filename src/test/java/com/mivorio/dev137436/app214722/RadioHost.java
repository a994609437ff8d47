/*
 * Shared steps for the Radio screen tests: starting the local station, registering shadow media
 * info for its URLs, binding an AudioService, and driving screens. Nearly every action ends in
 * runStartedServices, which drains the main looper and executes each service start the app queued.
 * It sends AudioService commands to the given instance and runs IntentServices through
 * Robolectric, so callers assert on a settled screen and service. The scenario methods assert
 * inside themselves and take the screen as a plain Activity, reaching views by resource id, so
 * either screen class can use them. The station is shared across tests and started only once.
 */
package com.mivorio.dev137436.app214722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import station.ShoutcastStation;

/** The host's part for the Radio tests: the station on 127.0.0.1 and media info for its URLs. */
final class RadioHost {
    /**
     * All URLs point at the local station's port; the same strings key the shadow media info, and
     * tests compare row URIs against them.
     */
    static final String BASE = "http://127.0.0.1:" + ShoutcastStation.PORT;
    static final String STREAM = BASE + "/stream";
    static final String ARCHIVE = BASE + "/archive.mp3";
    /**
     * Archive length in ms; it is still playing after the 2,100 ms advance in
     * archivePlaysWithItsTitleAndTime.
     */
    static final int ARCHIVE_MS = 10000;
    /**
     * Package prefix for the intent extra names built below.
     */
    private static final String P = "com.mivorio.dev137436.app214722.";
    private static ShoutcastStation station;

    private RadioHost() {
    }

    /** Starts the station once per test run; its song changes every second. */
    static synchronized ShoutcastStation station() throws Exception {
        // Starts the server only on the first call of the run.
        if (station == null) {
            station = ShoutcastStation.start(1);
        }
        // Media info is added on every call, not only when the station starts, so each test's
        // shadow players know these URLs; the stream and the playlist file get 3,600,000 ms, an
        // hour, so they never end during a test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ARCHIVE), new ShadowMediaPlayer.MediaInfo(ARCHIVE_MS, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + "/listen.pls"), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        return station;
    }

    /** Runs the main looper until the condition holds (background threads report through it). */
    static void await(Callable<Boolean> condition) throws Exception {
        // A 15-second deadline; each round idles the main looper first so that results posted by
        // background threads are delivered before the condition is read, then sleeps 20 ms so
        // those threads can run.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Binds a running AudioService for the screens, as Android would. */
    static AudioService bindAudioService() {
        // Drops the controller, so the caller has to end the service with onDestroy itself.
        return bindAudioServiceController().get();
    }

    /** Binds a running AudioService for the screens, as Android would; its controller destroys it. */
    static ServiceController<AudioService> bindAudioServiceController() {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs onCreate only; the service is created and bound, never started here.
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        // Registers the service's binder, so any bindService from a screen to AudioService
        // connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), controller.get().onBind(null));
        return controller;
    }

    /** Runs the services that the app started: AudioService's commands, and each IntentService's intent. */
    static void runStartedServices(AudioService service) {
        Application app = RuntimeEnvironment.getApplication();
        // At most 20 rounds, so services that keep starting others cannot loop forever; anything
        // still queued after the twentieth round is left unrun.
        for (int i = 0; i < 20; i++) {
            // Idling before each take lets work posted by the previous service run, which may
            // start further services, happen first.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // AudioService commands go to the shared instance the screens are bound to, with
                // the round number as start id, instead of to a new instance.
                service.onStartCommand(intent, 0, i);
            } else {
                try {
                    // Any other started component is treated as an IntentService: built fresh with
                    // its intent, run once and destroyed.
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent).create().handleIntent().destroy();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Sets up the screen (intent may be null) and runs the services it started. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent, AudioService service) {
        // setup() takes the screen through create, start and resume; the services started on the
        // way are run afterwards.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        runStartedServices(service);
        return controller;
    }

    /** Destroys the screen and runs the services it started on the way out. */
    static void close(ActivityController<?> controller, AudioService service) {
        // Pause, stop and destroy run in Android's order, so all of the screen's exit callbacks
        // run before their services are executed.
        controller.pause().stop().destroy();
        runStartedServices(service);
    }

    /** Clicks a control and runs the services it started. */
    static void click(Activity screen, AudioService service, int id) {
        screen.findViewById(id).performClick();
        runStartedServices(service);
    }

    /** Play, Pause, Next, Prev and Stop act on the service, and the screen follows it. */
    static void playPauseStepAndStop(Activity screen, AudioService service) throws Exception {
        click(screen, service, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The first song title comes from the station over the network, so it has to be awaited
        // rather than read at once.
        await(() -> Arrays.asList(ShoutcastStation.SONGS).contains(text(screen, R.id.track_title)));

        click(screen, service, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, service, R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(screen, service, R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        click(screen, service, R.id.stop);
        assertTrue(service.isStopped());
        // After Stop the title field is cleared to an empty string.
        assertEquals("", text(screen, R.id.track_title));
    }

    /** Runs what picking the archive's row started: the archive plays, its title shows and its time runs. */
    static void archivePlaysWithItsTitleAndTime(Activity screen, AudioService service, String title) {
        // Runs the play command that the row click queued before anything is checked.
        runStartedServices(service);
        assertEquals(ARCHIVE, service.getCurrentItem().uri);
        assertEquals(title, text(screen, R.id.track_title));
        // Advances the main looper's clock by 2,100 ms; the time field shows whole seconds, so 2.1
        // s reads 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The screen's station list, measured and laid out so that its rows are there. */
    static RecyclerView list(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // RecyclerView creates row views only during layout, so the list is measured and laid out
        // at a fixed 480 by 800 pixels; getChildAt then indexes rows from the top, which matches
        // adapter positions while the list is unscrolled.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    static String rowTitle(Activity screen, int row) {
        return ((TextView) list(screen).getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    /**
     * Reads the adapter's item rather than a view, so it needs no layout; tests edit the returned
     * AudioItem's fields to change the list.
     */
    static AudioItem row(Activity screen, int position) {
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    static String rowState(Activity screen, int row) {
        return ((TextView) list(screen).getChildAt(row).findViewById(R.id.row_state)).getText().toString();
    }

    /** Plays row 0; Refresh keeps it marked Playing, Next goes on to row 1, and the notification opens the screen. */
    static void refreshWhilePlayingThenOpenFromTheNotification(Activity screen, AudioService service) {
        // Clicking row 0 starts playback, which the following run of services carries out.
        list(screen).getChildAt(0).performClick();
        runStartedServices(service);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runStartedServices(service);
        // After Refresh has replaced the list, row 0 must still show the playing state.
        assertEquals(screen.getString(R.string.row_state_playing), rowState(screen, 0));
        click(screen, service, R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // Reads the intent behind the foreground notification's content PendingIntent, which must
        // name the screen class under test.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(screen.getClass().getName(), open.getComponent().getClassName());
    }

    /**
     * A download-then-play of row 1 ends while the screen is closed and another list plays, and the saved list is one
     * the loader can't read (its write was cut short): the screen, opened again, rebuilds its list from its arrays and
     * the service plays row 1 of it. Returns the screen's new controller.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> downloadPlaysOverAnUnreadableSavedList(ActivityController<T> controller,
            AudioService service, String id, Intent load) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Closes the screen first, so the download-then-play finishes while no screen is open.
        close(controller, service);
        // With another list playing, the service cannot simply play row 1 of the list it already
        // holds.
        service.setPlaylist(new Playlist.PlaylistBuilder("other", "other")
                .addTracks(new String[] {STREAM}, new String[] {"Other"}, new String[] {""}, new String[] {"stream"}).build());
        // Writes to the very file that the load intent names, so the load triggered below reads
        // this file.
        try (FileOutputStream out = app.openFileOutput(load.getStringExtra(P + "PlaylistManager.extra.FILENAME"), 0)) {
            // JSON cut off in the middle of a key, which a parser cannot read.
            out.write("{\"timestamp\": 1, \"tra".getBytes(StandardCharsets.UTF_8));
        }
        // Play command for row 1 of the list with this id; the load intent rides along as an
        // immutable PendingIntent for fetching that list.
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        runStartedServices(service);
        // Reopens the same screen class; the unchecked cast holds because the class comes from the
        // controller's own activity.
        controller = open((Class<T>) controller.get().getClass(), null, service);
        assertEquals(id, service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // The rebuilt screen shows as many rows as the service plays, so both hold the same list.
        assertEquals(service.getPlaylist().size(), list(controller.get()).getAdapter().getItemCount());
        return controller;
    }

    /** Picks Track info from the row's context menu (group 6). */
    static void selectTrackInfo(Activity screen, int position) {
        // The item's id is set to the row position.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
    }

    /** Picks Track info for the row and reads the dialog once the screen's look-up is done. */
    static String trackInfo(Activity screen, int position, Callable<Boolean> lookedUp) throws Exception {
        selectTrackInfo(screen, position);
        return shownTrackInfo(lookedUp);
    }

    /** Waits for the look-up and the dialog's fields, then reads them from the dialog's scroll view. */
    static String shownTrackInfo(Callable<Boolean> lookedUp) throws Exception {
        // All three conditions must hold: the screen's look-up is done, the latest dialog is
        // showing, and its title field has been inflated.
        await(() -> lookedUp.call() && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return trackInfoFields(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview));
    }

    /** Track info as the dialog shows it: title|artist|album|year|station|, "-" for a hidden field. */
    static String trackInfoFields(View dialog) {
        StringBuilder shown = new StringBuilder();
        // This fixed order of fields gives the title|artist|album|year|station| layout that the
        // expected strings use.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            // Any field that is not VISIBLE, whether GONE or INVISIBLE, counts as -; every field,
            // the last one included, is followed by |.
            shown.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        return shown.toString();
    }

    /** Track info of a live station shows its name and the station's status page. */
    static void assertStatusPage(String station, String shown) {
        // (?s) lets .+ run across line breaks in the status page, and Pattern.quote keeps
        // characters such as a station name's parentheses literal; listener counts may be any
        // digits, while the maximum and the bitrate must match exactly.
        assertTrue(shown, shown.matches("(?s)" + Pattern.quote(station) + "\\s+.+\\|-\\|-\\|-\\|Station is online\\s+Listeners: \\d+ \\(\\d+ unique\\)\\s+"
                + "Peak listeners: \\d+\\s+Maximum listeners: 32\\s+Bitrate: 128 kbps\\|"));
    }

    /** Gives the archive file the station's tags (the title only if asked; without it a screen shows the row's). */
    static void addArchiveTags(boolean withTitle) {
        DataSource archive = DataSource.toDataSource(ARCHIVE);
        if (withTitle) {
            ShadowMediaMetadataRetriever.addMetadata(archive, MediaMetadataRetriever.METADATA_KEY_TITLE, ShoutcastStation.ARCHIVE_TITLE);
        }
        ShadowMediaMetadataRetriever.addMetadata(archive, MediaMetadataRetriever.METADATA_KEY_ARTIST, ShoutcastStation.ARCHIVE_ARTIST);
        ShadowMediaMetadataRetriever.addMetadata(archive, MediaMetadataRetriever.METADATA_KEY_ALBUM, ShoutcastStation.ARCHIVE_ALBUM);
        ShadowMediaMetadataRetriever.addMetadata(archive, MediaMetadataRetriever.METADATA_KEY_YEAR, ShoutcastStation.ARCHIVE_YEAR);
    }

    /** The shuffle indicator turns shuffle on, the refreshed list keeps it, the indicator turns it off again and the menu on. */
    static void shuffleFromIndicatorAndMenu(Activity screen, AudioService service, Playlist playlist) {
        click(screen, service, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runStartedServices(service);
        // Refresh replaces the Playlist object, so the local reference moves to the new one before
        // the further checks.
        assertNotSame(playlist, service.getPlaylist());
        playlist = service.getPlaylist();
        assertEquals("the refreshed list keeps shuffle", Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        click(screen, service, R.id.indicator_shuffle);
        assertEquals("the indicator turns shuffle off again", Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        // The menu item turns shuffle on directly instead of toggling it.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
    }

    /** Share sends what the station plays with its stream; Stop stops the service. */
    static void shareAndStopFromTheMenu(Activity screen, AudioService service) {
        shadowOf(screen).clickMenuItem(R.id.share);
        // Share starts an activity, not a service, so its intent is taken from the
        // started-activity queue.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is listening_to formatted with the service's now-playing text, then a
        // space, then the stream URL.
        assertEquals(screen.getString(R.string.listening_to, service.getNowPlayingText()) + " " + STREAM,
                share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.stop);
        runStartedServices(service);
        assertTrue(service.isStopped());
    }

    /** The intent that opens a screen to play its row 0. */
    static Intent autoPlayRow0(Class<? extends Activity> screen) {
        // AutoPlayTrack carries the row to play; here it is 0.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("AutoPlayTrack", 0);
    }

    /**
     * Opened to play row 0, the screen plays it; the user picks the archive, and the screen is recreated (a rotation)
     * with its saved list loaded before the service connects: the archive plays on.
     */
    static void playsItsRowOnceAndNotAgainWhenRecreated(ActivityController<?> controller, AudioService service) {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue("the screen plays the row it was opened for", service.isPlaying());
        // Finds the first row whose URL is the archive; the loop has no bound, so the list has to
        // contain it.
        int archive = 0;
        while (!ARCHIVE.equals(row(controller.get(), archive).uri)) {
            archive++;
        }
        list(controller.get()).getChildAt(archive).performClick();
        runStartedServices(service);
        ComponentName audio = new ComponentName(app, AudioService.class);
        // Binding to AudioService no longer connects on its own, so the recreated screen loads its
        // saved list while it still has no service.
        shadowOf(app).declareComponentUnbindable(audio);
        controller.recreate();
        // Runs what the recreated screen started, including its list load, before the connection
        // below.
        runStartedServices(service);
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        // Connects the newest binding by hand, which is the recreated screen's, now that its list
        // is in place.
        bound.get(bound.size() - 1).onServiceConnected(audio, service.onBind(null));
        runStartedServices(service);
        // The archive is still current, so the recreated screen did not act on its AutoPlayTrack
        // intent a second time.
        assertEquals("the recreated screen does not play its row again", ARCHIVE, service.getCurrentItem().uri);
    }
}
