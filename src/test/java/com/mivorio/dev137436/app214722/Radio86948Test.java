/*
 * Drives the Radio86948 screen under Robolectric against an AudioService and the local station
 * from RadioHost. It covers a three-row list whose playlist-file entry is expanded, controls whose
 * visibility and clock follow the service, repeat and shuffle, share, track info, and a saved list
 * that comes back with its current row. setUp binds a new service and opens the screen on it.
 * Tests that reopen the screen reassign the controller and screen fields, and sometimes the
 * service, and tearDown closes whichever are current. Most steps call into RadioHost, which runs
 * every started service after a click.
 */
package com.mivorio.dev137436.app214722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

import station.ShoutcastStation;

@RunWith(RobolectricTestRunner.class)
public class Radio86948Test {
    private Application app;
    /**
     * Kept as the bare service, without its controller, so tearDown and the reload test end it by
     * calling onDestroy directly.
     */
    private AudioService service;
    private ActivityController<Radio86948> controller;
    private Radio86948 screen;

    @Before
    public void setUp() throws Exception {
        // The station and its media info come first and the service is bound next, so the screen
        // opened afterwards connects to this service and can reach the station.
        RadioHost.station();
        app = RuntimeEnvironment.getApplication();
        service = RadioHost.bindAudioService();
        controller = RadioHost.open(Radio86948.class, null, service);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        service.onDestroy();
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingRowAndTheNotificationOpensThisScreen() {
        RadioHost.refreshWhilePlayingThenOpenFromTheNotification(screen, service);
    }

    @Test
    public void showsTheStationListExpandedAndSavedThenLoadedOnTheNextVisit() {
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Mivorio Live (PLS)", RadioHost.row(screen, 1).title);
        // Row 1 is the playlist-file entry; by now its URL has been replaced by the stream it
        // names.
        assertEquals("the .pls entry is replaced by its stream", RadioHost.STREAM, RadioHost.row(screen, 1).uri);
        assertEquals(PlaylistStatus.SAVED, Radio86948_PlaylistManager.readStatus(app));

        // Makes row 2 current so the saved list records it, which the reload below checks.
        screen.onTrackSelected(2);
        RadioHost.close(controller, service);
        // A new service means the list cannot come from the old service's memory; it has to be
        // loaded from the saved file.
        service.onDestroy();
        service = RadioHost.bindAudioService();
        controller = RadioHost.open(Radio86948.class, null, service);
        screen = controller.get();
        Playlist loaded = service.getPlaylist();
        assertEquals("the saved list comes back with its current track", 2, loaded.getCurrentIndex());
        // The assertTrue also checks that clickMenuItem reports the Refresh item as handled.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        RadioHost.runStartedServices(service);
        // Compares references: a different Playlist object shows that the arrays were expanded
        // anew instead of the loaded list being kept.
        assertTrue("Refresh expands the arrays again", service.getPlaylist() != loaded);
        assertEquals(RadioHost.STREAM, RadioHost.row(screen, 1).uri);
        assertEquals(PlaylistStatus.SAVED, Radio86948_PlaylistManager.readStatus(app));
    }

    @Test
    public void theControlsPlayThroughTheServiceAndFollowIt() throws Exception {
        RadioHost.click(screen, service, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Waits for a title from the station's song list, which arrives through background threads
        // that report to the main looper.
        RadioHost.await(() -> Arrays.asList(ShoutcastStation.SONGS).contains(RadioHost.text(screen, R.id.track_title)));
        // After 600 ms of clock time while playing, the time field is still visible; the same wait
        // after the pause below finds it hidden, which is how the blinking is detected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("the time shows steadily while playing", View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        RadioHost.click(screen, service, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("the time blinks while paused", View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        RadioHost.click(screen, service, R.id.next);
        // Next moves from row 0 to row 1 and Prev goes back to row 0, both on the service's list.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        RadioHost.click(screen, service, R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        RadioHost.click(screen, service, R.id.stop);
        assertTrue(service.isStopped());
        // Once stopped, the time no longer blinks and is left visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Row 2 is the archive; RadioHost runs what the click started.
        RadioHost.list(screen).getChildAt(2).performClick();
        RadioHost.archivePlaysWithItsTitleAndTime(screen, service, "Mivorio Live: the last show");
    }

    @Test
    public void repeatShuffleShareAndStopFromTheMenuAndIndicators() {
        RadioHost.click(screen, service, R.id.play);
        Playlist playlist = service.getPlaylist();
        RadioHost.click(screen, service, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        RadioHost.click(screen, service, R.id.indicator_repeat);
        assertEquals("the indicator steps on", Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // A third press goes from ALL_TRACKS back to OFF, so the indicator cycles through all
        // three modes.
        RadioHost.click(screen, service, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        // The menu sets a mode directly instead of stepping through them.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        RadioHost.shuffleFromIndicatorAndMenu(screen, service, playlist);

        RadioHost.shareAndStopFromTheMenu(screen, service);
    }

    /** Track info from the row's context menu (group 6), as the dialog shows it: title|artist|album|year|station|. */
    private String trackInfo(int position) throws Exception {
        return RadioHost.trackInfo(screen, position, () -> screen.pendingItem == null);
    }

    @Test
    public void trackInfoOnALiveStationShowsItsStatusPage() throws Exception {
        // Row 1 is the live station, so the dialog shows the station's status page instead of file
        // tags.
        String live = trackInfo(1);
        RadioHost.assertStatusPage("Mivorio Live (PLS)", live);
    }

    @Test
    public void aDownloadOverAnUnreadableSavedListPlaysOnceTheScreenRebuildsIt() throws Exception {
        controller = RadioHost.downloadPlaysOverAnUnreadableSavedList(controller, service,
                Radio86948_PlaylistManager.getLoadedPlaylist().id, Radio86948_PlaylistManager.buildLoadIntent(app, "Radio86948_playlist.json"));
    }

    @Test
    public void trackInfoOnAFileShowsItsTags() throws Exception {
        // Tags without a title, so the dialog's first field is the row's own title.
        RadioHost.addArchiveTags(false);
        assertEquals("Mivorio Live: the last show|Mivorio Radio|Recordings|2024|-|", trackInfo(2));
    }

    @Test
    public void openedToPlayARowItPlaysItOnceAndNotAgainWhenRecreated() {
        RadioHost.close(controller, service);
        // Reopens with the intent that asks for row 0 to be played on its own.
        controller = RadioHost.open(Radio86948.class, RadioHost.autoPlayRow0(Radio86948.class), service);
        RadioHost.playsItsRowOnceAndNotAgainWhenRecreated(controller, service);
    }
}
