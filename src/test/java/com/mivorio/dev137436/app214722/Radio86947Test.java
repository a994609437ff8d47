/*
 * Drives the Radio86947 screen under Robolectric against a live AudioService and the local station
 * that RadioHost starts. It checks the two-row list, the playback controls, the menus, track info,
 * the reload of the saved list and the recovery after a broken save. Each test begins from setUp's
 * freshly opened screen, bound to a newly created service. Most steps go through RadioHost, which
 * clicks a control and then runs whatever services that click started, so the asserts see a
 * settled state. Tests may replace the shared screen fields by closing and reopening, and tearDown
 * takes down whichever controller is current.
 */
package com.mivorio.dev137436.app214722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Radio86947Test {
    private Application app;
    /**
     * Kept as a controller rather than just the service, so tearDown can destroy the service
     * through Robolectric's lifecycle.
     */
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ActivityController<Radio86947> controller;
    private Radio86947 screen;

    @Before
    public void setUp() throws Exception {
        // The station and its media info come first and the service is bound next, so the screen
        // that open() creates connects to this service and can reach the station.
        RadioHost.station();
        app = RuntimeEnvironment.getApplication();
        serviceController = RadioHost.bindAudioServiceController();
        service = serviceController.get();
        open();
    }

    @After
    public void tearDown() {
        // Uses whatever controller the field holds now; tests that reopen the screen have already
        // closed the old one.
        controller.pause().stop().destroy();
        serviceController.destroy();
    }

    /**
     * Reassigns both fields, so after every reopen in a test, tearDown and the assertions use the
     * new screen.
     */
    private void open() {
        controller = RadioHost.open(Radio86947.class, null, service);
        screen = controller.get();
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingRowAndTheNotificationOpensThisScreen() {
        RadioHost.refreshWhilePlayingThenOpenFromTheNotification(screen, service);
    }

    @Test
    public void showsItsStationsExpandedFromItsArraysAndRefreshesThem() {
        // Two rows come from the screen's arrays; by now setUp has run the started services, so
        // row 0's playlist-file entry has been expanded to the stream URL.
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("the .pls entry is replaced by its stream", RadioHost.STREAM, RadioHost.row(screen, 0).uri);
        assertEquals(AudioItem.TrackType.STREAM, RadioHost.row(screen, 0).type);
        assertEquals("Mivorio Radio 4: last show", RadioHost.row(screen, 1).title);
        assertEquals(PlaylistStatus.SAVED, Radio86947_PlaylistManager.getStatus(app));

        // row() hands back the adapter's AudioItem, so this edit changes the shown list; Refresh
        // must rebuild it from the arrays, which restores the title checked below.
        RadioHost.row(screen, 1).title = "changed";
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refresh only starts the playlist manager; running the started services carries out the
        // expansion and the save that the status check then sees.
        RadioHost.runStartedServices(service);
        assertEquals("Mivorio Radio 4: last show", RadioHost.row(screen, 1).title);
        assertEquals(PlaylistStatus.SAVED, Radio86947_PlaylistManager.getStatus(app));
    }

    @Test
    public void theControlsPlayThroughTheServiceAndFollowIt() throws Exception {
        RadioHost.playPauseStepAndStop(screen, service);

        RadioHost.list(screen).getChildAt(1).performClick();
        RadioHost.archivePlaysWithItsTitleAndTime(screen, service, "Mivorio Radio 4: last show");
    }

    @Test
    public void repeatShuffleShareAndStopFromTheMenuAndIndicators() {
        RadioHost.click(screen, service, R.id.play);
        Playlist playlist = service.getPlaylist();
        RadioHost.click(screen, service, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        RadioHost.click(screen, service, R.id.indicator_repeat);
        assertEquals("the indicator steps on", Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        RadioHost.shuffleFromIndicatorAndMenu(screen, service, playlist);

        RadioHost.shareAndStopFromTheMenu(screen, service);
    }

    private String trackInfo(int position) throws Exception {
        // The look-up counts as done once the screen clears pendingItem; RadioHost waits for that
        // before it reads the dialog.
        return RadioHost.trackInfo(screen, position, () -> screen.pendingItem == null);
    }

    @Test
    public void trackInfoShowsALiveStationsStatusPageAndAFilesTags() throws Exception {
        String live = trackInfo(0);
        RadioHost.assertStatusPage("Mivorio Radio 4", live);

        // Robolectric prepares a dialog only when showDialog creates it; Android prepares it on every show.
        screen.removeDialog(2);
        // No title tag is added, so the first field below is the row's own title.
        RadioHost.addArchiveTags(false);
        assertEquals("Mivorio Radio 4: last show|Mivorio Radio|Recordings|2024|-|", trackInfo(1));
    }

    /** The saved list is shown again for a day (with what was saved in it), then rebuilt from the arrays. */
    @Test
    public void aSavedListIsLoadedForADayThenRebuilt() throws Exception {
        // Closing saves the list with the edited row, and reopening within the day loads that file
        // instead of rebuilding, so the edit survives.
        RadioHost.row(screen, 1).title = "saved";
        RadioHost.close(controller, service);
        open();
        assertEquals("saved", RadioHost.row(screen, 1).title);

        RadioHost.close(controller, service);
        File saved = app.getFileStreamPath("Radio86947_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Backdates the save by 25 hours: 25 × 60 × 60 × 1000 = 90,000,000 ms, more than the
        // 86,400,000 ms in a day, so the next open rebuilds from the arrays and the edited title
        // is gone.
        json.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        open();
        assertEquals("Mivorio Radio 4: last show", RadioHost.row(screen, 1).title);
    }

    @Test
    public void aDownloadOverAnUnreadableSavedListPlaysOnceTheScreenRebuildsIt() throws Exception {
        // Passes this screen's own playlist id and load intent, so the play command refers to the
        // list the screen keeps in Radio86947_playlist.json.
        controller = RadioHost.downloadPlaysOverAnUnreadableSavedList(controller, service,
                Radio86947_PlaylistManager.getCurrentPlaylist().id, Radio86947_PlaylistManager.createLoadIntent(app, "Radio86947_playlist.json"));
    }

    /** A cancel that reaches the manager ahead of Refresh's expand is reported once, as cancelled. */
    @Test
    public void aCancelAheadOfAnExpandIsReportedAsCancelled() {
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Takes the expand intent that Refresh queued instead of letting runStartedServices run
        // it, so the cancel can reach the manager first.
        Intent expand = shadowOf(app).getNextStartedService();
        IntentServiceController<Radio86947_PlaylistManager> manager = Robolectric.buildIntentService(Radio86947_PlaylistManager.class, expand).create();
        // The cancel goes straight to onStartCommand before handleIntent processes the expand, so
        // the manager receives it ahead of the expansion.
        manager.get().onStartCommand(new Intent(Radio86947_PlaylistManager.getActionPrefix() + "action.CANCEL", null, app, Radio86947_PlaylistManager.class), 0, 1);
        // Only now is the expand handled, with the cancel already recorded.
        manager.handleIntent().destroy();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio86947_PlaylistManager.getStatus(app));
    }

    /** While the service plays another screen's list, prev and next only move this list. */
    @Test
    public void anotherListPlayingIsLeftAlone() {
        // A one-track list that no screen owns; it is set on the service and played so the service
        // is busy with a list other than this screen's.
        Playlist other = new Playlist.PlaylistBuilder("other", "other")
                .addTracks(new String[] {RadioHost.STREAM}, new String[] {"Other"}, new String[] {""}, new String[] {"stream"}).build();
        service.setPlaylist(other);
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class), 0, 1);
        RadioHost.runStartedServices(service);
        assertTrue(service.isPlaying());
        RadioHost.click(screen, service, R.id.next);
        RadioHost.click(screen, service, R.id.next);
        assertTrue(service.isPlaying());
        // The other list's index stays at 0, so the Next clicks never reached the list that is
        // playing.
        assertEquals(0, other.getCurrentIndex());
        assertTrue("this list's own current row moved", RadioHost.list(screen).getChildAt(1).isActivated());
        // Play stays visible because this screen's list is not the one playing.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void openedToPlayARowItPlaysItOnceAndNotAgainWhenRecreated() {
        RadioHost.close(controller, service);
        // Reopens with the intent that asks for row 0 to be played on its own.
        controller = RadioHost.open(Radio86947.class, RadioHost.autoPlayRow0(Radio86947.class), service);
        RadioHost.playsItsRowOnceAndNotAgainWhenRecreated(controller, service);
    }
}
