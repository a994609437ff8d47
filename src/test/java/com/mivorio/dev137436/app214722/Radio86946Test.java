/*
 * Tests the Radio86946 screen with a ServiceController-bound AudioService and a receiver that
 * records the playlist manager's loaded, not-loaded and expanded broadcasts. They open the screen
 * from the launcher's drawer and follow the saved list through loading, refresh and expiry. They
 * also cover the controls, repeat and shuffle, track info, and the screen's response while the
 * service holds another list. tearDown destroys the controller, so every test must open a screen.
 */
package com.mivorio.dev137436.app214722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Radio86946Test {
    /**
     * This screen's manager sends actions under this prefix; the receiver strips it and keeps only
     * the event name.
     */
    private static final String BROADCAST = "com.mivorio.dev137436.app214722.Radio86946.PlaylistManager.broadcast.";
    private final List<String> broadcasts = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction().replace(BROADCAST, ""));
        }
    };
    private Application app;
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ActivityController<Radio86946> controller;
    private Radio86946 screen;

    @Before
    public void setUp() throws Exception {
        RadioHost.station();
        app = RuntimeEnvironment.getApplication();
        serviceController = RadioHost.bindAudioServiceController();
        service = serviceController.get();
        IntentFilter filter = new IntentFilter();
        // Only these three events are recorded; a saved-list broadcast, if sent, is not counted.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The screen is destroyed before the service, and the receiver is unregistered last.
        controller.pause().stop().destroy();
        serviceController.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void open(Intent intent) {
        controller = RadioHost.open(Radio86946.class, intent, service);
        screen = controller.get();
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingRowAndTheNotificationOpensThisScreen() {
        open(null);
        RadioHost.refreshWhilePlayingThenOpenFromTheNotification(screen, service);
    }

    @Test
    public void opensFromTheDrawerWithItsStationsThenLoadsTheSavedListAndRefreshes() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher resolves to Radio118138, and its drawer is used to reach this screen.
        String launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
        Activity start = Robolectric.buildActivity(Radio118138.class, launch).setup().get();
        assertEquals(Radio118138.class.getName(), launcher);
        ((DrawerLayout) start.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        ListView drawer = (ListView) start.findViewById(R.id.drawer_list);
        // The row position is looked up from the screen list rather than fixed, then checked
        // against its label.
        int position = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(Radio86946.class.getName());
        assertEquals("Live radio", drawer.getItemAtPosition(position));
        drawer.performItemClick(null, position, position);
        open(shadowOf(start).getNextStartedActivity());

        // On first open, row 1's PLS entry has been expanded to the stream, after a failed load
        // and an expansion, and the list is saved.
        assertEquals(3, RadioHost.list(screen).getAdapter().getItemCount());
        assertEquals("Mivorio Live (PLS)", RadioHost.rowTitle(screen, 1));
        assertEquals("the .pls entry is expanded to its stream", RadioHost.STREAM, RadioHost.row(screen, 1).uri);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), broadcasts);
        assertEquals(PlaylistStatus.SAVED, Radio86946_PlaylistManager.readStatus(app));

        // Destroying the screen and clearing the record means the reopen's broadcasts alone are
        // checked: the saved list loads without expanding.
        controller.pause().stop().destroy();
        broadcasts.clear();
        open(new Intent(app, Radio86946.class));
        assertEquals("the saved list is loaded", Arrays.asList("PLAYLIST_LOADED"), broadcasts);
        AudioItem loaded = RadioHost.row(screen, 1);
        assertEquals(RadioHost.STREAM, loaded.uri);

        // Refresh expands again, which replaces the row with a new AudioItem that has the same
        // content.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        RadioHost.runStartedServices(service);
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED"), broadcasts);
        assertNotSame(loaded, RadioHost.row(screen, 1));
        assertEquals(3, RadioHost.list(screen).getAdapter().getItemCount());
    }

    @Test
    public void theControlsAndRowsPlayThroughTheServiceAndFollowIt() throws Exception {
        open(null);
        RadioHost.playPauseStepAndStop(screen, service);

        // Row 2 is the archive show.
        RadioHost.list(screen).getChildAt(2).performClick();
        RadioHost.archivePlaysWithItsTitleAndTime(screen, service, "Mivorio Live: last show");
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
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        RadioHost.shuffleFromIndicatorAndMenu(screen, service, playlist);

        RadioHost.shareAndStopFromTheMenu(screen, service);
    }

    private String trackInfo(int position) throws Exception {
        RadioHost.selectTrackInfo(screen, position);
        // Waits for the screen to show its info dialog, then reads the fields from the dialog's
        // views.
        RadioHost.await(() -> screen.showingTrackInfo);
        return RadioHost.trackInfoFields(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void trackInfoOnALiveStationShowsItsStatusPage() throws Exception {
        open(null);
        String live = trackInfo(0);
        RadioHost.assertStatusPage("Mivorio Live", live);
    }

    @Test
    public void trackInfoOnAFileShowsItsTags() throws Exception {
        open(null);
        RadioHost.addArchiveTags(true);
        assertEquals("Last Show|Mivorio Radio|Recordings|2024|-|", trackInfo(2));
    }

    @Test
    public void withAnotherListPlayingNextOnlyMovesThisListsSelection() {
        open(null);
        // The other list is put on the service directly, so this screen is not the one playing.
        Playlist other = new Playlist.PlaylistBuilder("another list", "Other")
                .addTracks(new String[] {RadioHost.STREAM}, new String[] {"Other"}, new String[] {""}, new String[] {"stream"}).build();
        service.setPlaylist(other);
        RadioHost.click(screen, service, R.id.next);
        // Next on this screen leaves the other list without a current track and the service
        // stopped, and only activates this screen's first row.
        assertEquals(-1, other.getCurrentIndex());
        assertTrue(service.isStopped());
        assertTrue("the selection moved to the first row", RadioHost.list(screen).getChildAt(0).isActivated());
    }

    @Test
    public void aDownloadOverAnUnreadableSavedListPlaysOnceTheScreenRebuildsIt() throws Exception {
        open(null);
        controller = RadioHost.downloadPlaysOverAnUnreadableSavedList(controller, service,
                Radio86946_PlaylistManager.getCurrentPlaylist().id, Radio86946_PlaylistManager.createLoadIntent(app, "Radio86946_playlist.json"));
    }

    @Test
    public void aSavedListOlderThanADayIsExpandedAgain() throws Exception {
        open(null);
        RadioHost.close(controller, service);
        File saved = app.getFileStreamPath("Radio86946_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // The first timestamp is set to 1, one millisecond after the epoch and far beyond a day
        // old, so the reopen reports not loaded and expands the list again.
        Files.write(saved.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1").getBytes(StandardCharsets.UTF_8));
        broadcasts.clear();
        open(null);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), broadcasts);
        assertEquals(3, RadioHost.list(screen).getAdapter().getItemCount());
    }

    @Test
    public void openedToPlayARowItPlaysItOnceAndNotAgainWhenRecreated() {
        // No screen was opened before; the controller is stored so tearDown can destroy the
        // auto-play screen.
        controller = RadioHost.open(Radio86946.class, RadioHost.autoPlayRow0(Radio86946.class), service);
        RadioHost.playsItsRowOnceAndNotAgainWhenRecreated(controller, service);
    }
}
