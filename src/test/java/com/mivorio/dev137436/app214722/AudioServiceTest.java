/*
 * Tests AudioService by calling onStartCommand directly with audio.action intents and idling the
 * main looper after each call. The service plays against RadioHost's station, and the test records
 * the ERROR and NOW_PLAYING_TEXT_CHANGED local broadcasts. The shared playlist holds
 * RadioHost.STREAM at index 0 and RadioHost.ARCHIVE at index 1, and Radio118138 owns it. The tests
 * cover pausing and resuming around InterstitialHelperBase's static state, icy title updates and
 * the notification, repeat modes when a track ends, an unplayable URL, and a PLAY for a playlist
 * the service does not hold yet.
 */
package com.mivorio.dev137436.app214722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import station.ShoutcastStation;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev137436.app214722.";
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Application app;
    private AudioService service;
    private Playlist playlist;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // The station is running before any test asks the service to play from it.
        RadioHost.station();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(P + "broadcast.ERROR");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is only created here; every start goes through the start helper.
        service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("test/list", "Test");
        builder.ownerClassName = "com.mivorio.dev137436.app214722.Radio118138";
        // addTracks takes four parallel arrays with one entry per track, so both tracks need an
        // entry in each.
        playlist = builder.addTracks(new String[] {RadioHost.STREAM, RadioHost.ARCHIVE}, new String[] {"Live", "Show"},
                new String[] {"", ""}, new String[] {"stream", "url"}).build();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The service was never destroyed through its controller, so onDestroy is called directly.
        service.onDestroy();
    }

    private void start(String action, Intent extras) {
        // The action is built from the prefix, for example "...audio.action.PLAY", with
        // AudioService as the explicit target.
        Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The start id is always 1, because these tests never stop the service by start id.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        // The playlist is set before each PLAY so that the track index refers to it.
        service.setPlaylist(playlist);
        start("PLAY", new Intent().putExtra(P + "extra.TRACK_INDEX", index));
    }

    @Test
    public void interstitialPausesThePlayingTrackAndResumesIt() {
        play(0);
        assertTrue(service.isPlaying());
        // As AdMobInterstitial.show does around the ad:
        InterstitialHelperBase.broadcastManager = LocalBroadcastManager.getInstance(app);
        // InterstitialHelperBase keeps its state in static fields, which are set before the pause
        // receiver is registered.
        InterstitialHelperBase.pausingAudio = true;
        InterstitialHelperBase.registerPauseReceiver();
        start("PAUSE_IF_PLAYING", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPaused());
        AudioItem paused = (AudioItem) InterstitialHelperBase.pausedAudioItem;
        assertEquals(RadioHost.STREAM, paused.uri);
        InterstitialHelperBase.unregisterPauseReceiver();

        // Another track than the paused one is not resumed.
        start("PLAY_IF_PAUSED", new Intent().putExtra(InterstitialHelperBase.EXTRA_AUDIO_ITEM, playlist.getItem(1)));
        assertTrue(service.isPaused());
        start("PLAY_IF_PAUSED", new Intent().putExtra(InterstitialHelperBase.EXTRA_AUDIO_ITEM, paused));
        assertTrue(service.isPlaying());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
    }

    @Test
    public void pauseIfPlayingLeavesAStoppedPlayerAlone() {
        // The static paused item is reset because it can carry over from an earlier test.
        InterstitialHelperBase.pausedAudioItem = null;
        InterstitialHelperBase.broadcastManager = LocalBroadcastManager.getInstance(app);
        InterstitialHelperBase.pausingAudio = true;
        InterstitialHelperBase.registerPauseReceiver();
        start("PAUSE_IF_PLAYING", null);
        InterstitialHelperBase.unregisterPauseReceiver();
        assertEquals(null, InterstitialHelperBase.pausedAudioItem);
        assertTrue(service.isStopped());
    }

    @Test
    public void nowPlayingFollowsTheStationsIcyTitleAndTheNotificationOpensTheScreen() throws Exception {
        play(0);
        // Waits for at least two now-playing texts, since the station moves on to a different song
        // title.
        RadioHost.await(() -> nowPlayingTexts().size() >= 2);
        List<String> texts = nowPlayingTexts();
        assertTrue(Arrays.asList(ShoutcastStation.SONGS).containsAll(texts));
        assertTrue(!texts.get(0).equals(texts.get(1)));
        // The service's current text is the one in the most recent broadcast.
        assertEquals(texts.get(texts.size() - 1), service.getNowPlayingText());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The notification's content intent carries the owner activity and fromNotification set to
        // true.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.mivorio.dev137436.app214722.Radio118138", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        start("STOP", null);
        // STOP resets the text to no_track and takes the service out of the foreground.
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private List<String> nowPlayingTexts() {
        List<String> texts = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("NOW_PLAYING_TEXT_CHANGED")) {
                texts.add(intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
            }
        }
        return texts;
    }

    @Test
    public void aTracksEndFollowsTheRepeatMode() {
        play(1);
        // Advancing the looper 100 ms past the archive track's length ends it; with the default
        // repeat mode, the last track stops the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RadioHost.ARCHIVE_MS + 100));
        assertTrue("the last track ends the list", service.isStopped());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RadioHost.ARCHIVE_MS + 100));
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, the end of index 1 wraps to index 0, which is the stream.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RadioHost.ARCHIVE_MS + 100));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(RadioHost.STREAM, service.getCurrentItem().uri);

        // PREVIOUS from index 0 wraps to 1, and NEXT from index 1 wraps back to 0.
        start("PREVIOUS", null);
        assertEquals(1, playlist.getCurrentIndex());
        start("NEXT", null);
        assertEquals("a manual next wraps around", 0, playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotBePlayedStopsWithAnError() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("bad", "Bad");
        // A one-track list whose URL the test expects not to play.
        playlist = builder.addTracks(new String[] {RadioHost.BASE + "/gone"}, new String[] {"Gone"}, new String[] {""},
                new String[] {"stream"}).build();
        play(0);
        assertTrue(service.isStopped());
        // The newest broadcast is taken as the error, and its message is built from
        // error_playing_track with the track title "Gone".
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(app.getString(R.string.error_playing_track, "Gone"), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void playForAListItDoesNotHoldLoadsItFirst() {
        Intent load = new Intent(app, Radio118138_PlaylistManager.class);
        // The service does not hold test/list, so PLAY fires the load intent that starts
        // Radio118138_PlaylistManager and stays stopped.
        start("PLAY", new Intent().putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", "test/list")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        assertEquals(Radio118138_PlaylistManager.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(service.isStopped());
        // Delivering the loaded playlist resumes the pending PLAY at index 1, which is the archive
        // track.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(RadioHost.ARCHIVE, service.getCurrentItem().uri);
    }
}
