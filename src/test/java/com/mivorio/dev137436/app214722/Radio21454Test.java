/*
 * Tests the Radio21454 screen against an AudioService bound through RadioHost, without a
 * ServiceController, so tearDown calls onDestroy itself. Each test opens the screen through open
 * and may close and reopen it. editSavedPlaylist rewrites the saved JSON between runs to show
 * whether a reopen read the file or expanded the stations again. Together the tests cover loading,
 * refreshing and aging of the saved list, playback controls, track info, and how the screen
 * behaves while the service plays another list.
 */
package com.mivorio.dev137436.app214722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Radio21454Test {
    private Application app;
    private AudioService service;
    private ActivityController<Radio21454> controller;
    private Radio21454 screen;

    @Before
    public void setUp() throws Exception {
        RadioHost.station();
        app = RuntimeEnvironment.getApplication();
        service = RadioHost.bindAudioService();
    }

    @After
    public void tearDown() {
        close();
        // With no controller for the service, its onDestroy is called directly.
        service.onDestroy();
    }

    private void open(Intent intent) {
        controller = RadioHost.open(Radio21454.class, intent, service);
        screen = controller.get();
    }

    /**
     * Clearing controller after closing lets tearDown skip tests that already closed the screen or
     * never opened one.
     */
    private void close() {
        if (controller != null) {
            RadioHost.close(controller, service);
            controller = null;
        }
    }

    /** Rewrites the saved playlist file, as a later start would find it. */
    private void editSavedPlaylist(String from, String to) throws Exception {
        File saved = app.getFileStreamPath("Radio21454_playlist.json");
        // replaceAll treats from as a regular expression, which is how one caller matches any
        // timestamp.
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replaceAll(from, to).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingRowAndTheNotificationOpensThisScreen() {
        open(null);
        RadioHost.refreshWhilePlayingThenOpenFromTheNotification(screen, service);
    }

    @Test
    public void opensFromTheDrawerWithItsStationsThenLoadsTheSavedListAndRefreshes() throws Exception {
        // The first screen is built and its started services are run before its drawer row 1 is
        // clicked; the intent that click starts then opens this screen.
        Activity launcher = Robolectric.buildActivity(Radio118138.class).setup().get();
        RadioHost.runStartedServices(service);
        ((ListView) launcher.findViewById(R.id.drawer_list)).performItemClick(null, 1, 1);
        open(shadowOf(launcher).getNextStartedActivity());
        assertEquals("Radio Two", screen.getTitle().toString());
        // Three rows: the stream, the archive show, and a PLS station.
        assertEquals(3, RadioHost.list(screen).getAdapter().getItemCount());
        assertEquals(RadioHost.STREAM, RadioHost.row(screen, 0).uri);
        assertEquals("Radio Two: last show", RadioHost.rowTitle(screen, 1));
        assertEquals(PlaylistStatus.SAVED, Radio21454_PlaylistManager.getStatus(app));

        // The screen is closed before the file is edited, so the reopen has to read the edited
        // file; seeing the edited title proves the saved list was used.
        close();
        editSavedPlaylist("Radio Two: last show", "The saved show");
        open(null);
        assertEquals("the saved list is shown", "The saved show", RadioHost.rowTitle(screen, 1));
        // Refresh expands from the resources again, so the edit is replaced by the original title.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        RadioHost.runStartedServices(service);
        assertEquals("Refresh expands the stations again", "Radio Two: last show", RadioHost.rowTitle(screen, 1));
        assertEquals(3, RadioHost.list(screen).getAdapter().getItemCount());
    }

    @Test
    public void aSavedListOlderThanADayIsExpandedAgain() throws Exception {
        open(null);
        close();
        editSavedPlaylist("Radio Two: last show", "The saved show");
        // The timestamp becomes now minus 86400000 minus 60000, one day and one minute ago, so the
        // reopened screen treats the file as too old, expands again and drops the edit.
        editSavedPlaylist("\"timestamp\":\\d+", "\"timestamp\":" + (System.currentTimeMillis() - 86400000L - 60000L));
        open(null);
        assertEquals("Radio Two: last show", RadioHost.rowTitle(screen, 1));
    }

    @Test
    public void theControlsAndRowsPlayThroughTheServiceAndFollowIt() throws Exception {
        open(null);
        RadioHost.playPauseStepAndStop(screen, service);

        // Clicking row 1 plays the archive show.
        RadioHost.list(screen).getChildAt(1).performClick();
        RadioHost.archivePlaysWithItsTitleAndTime(screen, service, "Radio Two: last show");
    }

    @Test
    public void whileTheServicePlaysAnotherListPrevAndNextOnlyMoveTheSelection() {
        open(null);
        // Puts a different list on the service, as if another screen were playing it.
        Playlist other = new Playlist.PlaylistBuilder("another screen's list", "Other")
                .addTracks(new String[] {RadioHost.ARCHIVE}, new String[] {"Other"}, new String[] {""}, new String[] {"url"}).build();
        service.setPlaylist(other);
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        // Prev and next only move this screen's selection; no service intent is started and the
        // service keeps the other list.
        assertNull("nothing was sent to the service", shadowOf(app).getNextStartedService());
        assertSame(other, service.getPlaylist());
        RadioHost.click(screen, service, R.id.play);
        // Play then starts from the selected row, which is the archive file.
        assertEquals("play starts from the selected station", RadioHost.ARCHIVE, service.getCurrentItem().uri);
    }

    @Test
    public void playOnTheStationThatRadioPlaysShowsPauseAndThePlayingRow() {
        // Radio118138 first plays the stream, which is also row 0 here; the second play is
        // expected to show pause and mark row 0 as playing.
        ActivityController<Radio118138> radio = RadioHost.open(Radio118138.class, null, service);
        RadioHost.click(radio.get(), service, R.id.play);
        RadioHost.close(radio, service);
        open(null);
        RadioHost.click(screen, service, R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(screen.getString(R.string.row_state_playing), RadioHost.rowState(screen, 0));
    }

    @Test
    public void repeatShuffleShareAndStopFromTheMenuAndIndicators() {
        open(null);
        RadioHost.click(screen, service, R.id.play);
        Playlist playlist = service.getPlaylist();
        RadioHost.click(screen, service, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        RadioHost.click(screen, service, R.id.indicator_repeat);
        assertEquals("the indicator steps on", Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // Here the indicator steps from ALL_TRACKS back to OFF, and the menu then selects
        // ALL_TRACKS.
        RadioHost.click(screen, service, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        RadioHost.shuffleFromIndicatorAndMenu(screen, service, playlist);
        // The shuffle choice is saved under PLAYLIST_MODE in the preferences named after
        // AudioActivity.
        assertEquals("SHUFFLE", app.getSharedPreferences("com.mivorio.dev137436.app214722.AudioActivity", 0).getString("PLAYLIST_MODE", null));

        RadioHost.shareAndStopFromTheMenu(screen, service);
    }

    /**
     * Selects the row's track info and reads the dialog once it has loaded.
     */
    private String trackInfo(int position) throws Exception {
        RadioHost.selectTrackInfo(screen, position);
        return shownTrackInfo();
    }

    private String shownTrackInfo() throws Exception {
        String shown = RadioHost.shownTrackInfo(() -> screen.pendingTrack == null);
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on every show.
        screen.removeDialog(2);
        return shown;
    }

    @Test
    public void trackInfoShowsALiveStationsStatusPageAndAFilesTags() throws Exception {
        open(null);
        String live = trackInfo(0);
        RadioHost.assertStatusPage("Radio Two", live);

        RadioHost.addArchiveTags(false);
        // Passing false leaves out the title tag, so the row's own title fills the first field.
        assertEquals("a file without a title tag shows its row's", "Radio Two: last show|Mivorio Radio|Recordings|2024|-|", trackInfo(1));
    }

    @Test
    public void aDownloadOverAnUnreadableSavedListPlaysOnceTheScreenRebuildsIt() throws Exception {
        open(null);
        controller = RadioHost.downloadPlaysOverAnUnreadableSavedList(controller, service,
                Radio21454_PlaylistManager.getCurrentPlaylist().id, Radio21454_PlaylistManager.createLoadIntent(app, "Radio21454_playlist.json"));
    }

    @Test
    public void aStationWithoutAStatusPageIsNotAskedAgain() throws Exception {
        open(null);
        // The row is pointed at a port that refuses connections, so its info shows the row title
        // and "-" for every status field.
        RadioHost.row(screen, 2).uri = "http://127.0.0.1:1/stream";
        assertEquals("Radio Two (PLS)|-|-|-|-|", trackInfo(2));
        // lastBadHtml records the URL that gave no status page, and a second request for it starts
        // no task and shows the same info.
        assertEquals("http://127.0.0.1:1/stream", screen.lastBadHtml);
        RadioHost.selectTrackInfo(screen, 2);
        assertNull("no second look-up", screen.trackInfoTask);
        assertEquals("Radio Two (PLS)|-|-|-|-|", shownTrackInfo());
    }

    @Test
    public void openedToPlayARowItPlaysItOnceAndNotAgainWhenRecreated() {
        // No screen was opened before; the auto-play screen's controller is stored so tearDown
        // closes it.
        controller = RadioHost.open(Radio21454.class, RadioHost.autoPlayRow0(Radio21454.class), service);
        RadioHost.playsItsRowOnceAndNotAgainWhenRecreated(controller, service);
    }
}
