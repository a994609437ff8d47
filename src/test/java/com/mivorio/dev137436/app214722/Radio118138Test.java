/*
 * Tests the Radio118138 screen against a bound AudioService and the local test station. setUp
 * binds the service through a ServiceController so tearDown can destroy it after the screen. Most
 * scenarios run through RadioHost helpers that the other radio screens' tests share, so this file
 * mainly supplies the screen's row positions and titles.
 */
package com.mivorio.dev137436.app214722;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class Radio118138Test {
    private Application app;
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ActivityController<Radio118138> controller;
    private Radio118138 screen;

    /** The host's part: bound AudioService, started services run as Android would run them. */
    @Before
    public void setUp() throws Exception {
        RadioHost.station();
        app = RuntimeEnvironment.getApplication();
        serviceController = RadioHost.bindAudioServiceController();
        service = serviceController.get();
        controller = RadioHost.open(Radio118138.class, null, service);
        screen = controller.get();
    }

    /**
     * The screen is taken down before the service it is bound to.
     */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        serviceController.destroy();
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingRowAndTheNotificationOpensThisScreen() {
        RadioHost.refreshWhilePlayingThenOpenFromTheNotification(screen, service);
    }

    @Test
    public void showsTheStationListExpandedFromTheStationsPlaylists() {
        // Four rows: three station playlists, each expanded to the same stream, and one archive
        // file; row 2 is the M3U entry.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Mivorio Radio (M3U)", RadioHost.rowTitle(screen, 2));
        assertEquals(RadioHost.STREAM, RadioHost.row(screen, 2).uri);
        // The first open expands the list and saves it.
        assertEquals(PlaylistStatus.SAVED, Radio118138_PlaylistManager.getStatus(app));
    }

    @Test
    public void theControlsPlayThroughTheServiceAndFollowIt() throws Exception {
        RadioHost.playPauseStepAndStop(screen, service);

        // Row 3 is the archive file.
        screen.onTrackSelected(3);
        RadioHost.archivePlaysWithItsTitleAndTime(screen, service, "Mivorio Radio: last show");
    }

    @Test
    public void repeatShuffleShareAndStopFromTheMenuAndIndicators() {
        RadioHost.click(screen, service, R.id.play);
        Playlist playlist = service.getPlaylist();
        // The indicator steps OFF, ONE_TRACK, ALL_TRACKS; the menu item sets a mode directly.
        RadioHost.click(screen, service, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        RadioHost.click(screen, service, R.id.indicator_repeat);
        assertEquals("the indicator steps on", Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        RadioHost.shuffleFromIndicatorAndMenu(screen, service, playlist);

        RadioHost.shareAndStopFromTheMenu(screen, service);
    }

    /**
     * Waits until pendingTrack is null, that is, until no track is still waiting for its info to
     * load.
     */
    private String trackInfo(int position) throws Exception {
        return RadioHost.trackInfo(screen, position, () -> screen.pendingTrack == null);
    }

    @Test
    public void trackInfoOnALiveStationShowsItsStatusPage() throws Exception {
        String live = trackInfo(0);
        RadioHost.assertStatusPage("Mivorio Radio", live);
    }

    @Test
    public void aDownloadOverAnUnreadableSavedListPlaysOnceTheScreenRebuildsIt() throws Exception {
        // The helper returns the controller of the rebuilt screen, and it is stored so tearDown
        // destroys the screen that is still alive.
        controller = RadioHost.downloadPlaysOverAnUnreadableSavedList(controller, service,
                Radio118138_PlaylistManager.getPlaylist().id, Radio118138_PlaylistManager.createLoadIntent(app, "Radio118138_playlist.json"));
    }

    @Test
    public void trackInfoOnAFileShowsItsTags() throws Exception {
        // Passing true adds a title tag, so the first field is the tag's title instead of the
        // row's.
        RadioHost.addArchiveTags(true);
        // The info fields are joined by "|", with "-" where a field has no value.
        assertEquals("Last Show|Mivorio Radio|Recordings|2024|-|", trackInfo(3));
    }

    @Test
    public void openedToPlayARowItPlaysItOnceAndNotAgainWhenRecreated() {
        // Closes the screen setUp opened, so only the auto-play screen is bound to the service.
        RadioHost.close(controller, service);
        controller = RadioHost.open(Radio118138.class, RadioHost.autoPlayRow0(Radio118138.class), service);
        RadioHost.playsItsRowOnceAndNotAgainWhenRecreated(controller, service);
    }
}
