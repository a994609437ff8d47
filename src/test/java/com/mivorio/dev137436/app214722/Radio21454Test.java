package com.mivorio.dev137436.app214722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import station.ShoutcastStation;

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
        service.onDestroy();
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Radio21454.class, intent).setup();
        screen = controller.get();
        runServices();
    }

    private void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
            runServices();
        }
    }

    private void runServices() {
        RadioHost.runStartedServices(service);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runServices();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String rowTitle(int row) {
        return ((TextView) list().getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    /** Rewrites the saved playlist file, as a later start would find it. */
    private void editSavedPlaylist(String from, String to) throws Exception {
        File saved = app.getFileStreamPath("Radio21454_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replaceAll(from, to).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void opensFromTheDrawerWithItsStationsThenLoadsTheSavedListAndRefreshes() throws Exception {
        Activity launcher = Robolectric.buildActivity(Radio118138.class).setup().get();
        runServices();
        ((ListView) launcher.findViewById(R.id.drawer_list)).performItemClick(null, 1, 1);
        open(shadowOf(launcher).getNextStartedActivity());
        assertEquals("Radio Two", screen.getTitle().toString());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals(RadioHost.STREAM, ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(0)).uri);
        assertEquals("Radio Two: last show", rowTitle(1));
        assertEquals(PlaylistStatus.SAVED, Radio21454_PlaylistManager.getStatus(app));

        close();
        editSavedPlaylist("Radio Two: last show", "The saved show");
        open(null);
        assertEquals("the saved list is shown", "The saved show", rowTitle(1));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runServices();
        assertEquals("Refresh expands the stations again", "Radio Two: last show", rowTitle(1));
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void aSavedListOlderThanADayIsExpandedAgain() throws Exception {
        open(null);
        close();
        editSavedPlaylist("Radio Two: last show", "The saved show");
        editSavedPlaylist("\"timestamp\":\\d+", "\"timestamp\":" + (System.currentTimeMillis() - 86400000L - 60000L));
        open(null);
        assertEquals("Radio Two: last show", rowTitle(1));
    }

    @Test
    public void theControlsAndRowsPlayThroughTheServiceAndFollowIt() throws Exception {
        open(null);
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        RadioHost.await(() -> Arrays.asList(ShoutcastStation.SONGS).contains(text(R.id.track_title)));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));

        list().getChildAt(1).performClick();
        runServices();
        assertEquals(RadioHost.ARCHIVE, service.getCurrentItem().uri);
        assertEquals("Radio Two: last show", text(R.id.track_title));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void whileTheServicePlaysAnotherListPrevAndNextOnlyMoveTheSelection() {
        open(null);
        Playlist other = new Playlist.PlaylistBuilder("another screen's list", "Other")
                .addTracks(new String[] {RadioHost.ARCHIVE}, new String[] {"Other"}, new String[] {""}, new String[] {"url"}).build();
        service.setPlaylist(other);
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        assertNull("nothing was sent to the service", shadowOf(app).getNextStartedService());
        assertSame(other, service.getPlaylist());
        click(R.id.play);
        assertEquals("play starts from the selected station", RadioHost.ARCHIVE, service.getCurrentItem().uri);
    }

    @Test
    public void repeatShuffleShareAndStopFromTheMenuAndIndicators() {
        open(null);
        click(R.id.play);
        Playlist playlist = service.getPlaylist();
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        click(R.id.indicator_repeat);
        assertEquals("the indicator steps on", Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals("the indicator turns shuffle off again", Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals("SHUFFLE", app.getSharedPreferences("com.mivorio.dev137436.app214722.AudioActivity", 0).getString("PLAYLIST_MODE", null));

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, service.getNowPlayingText()) + " " + RadioHost.STREAM,
                share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.stop);
        runServices();
        assertTrue(service.isStopped());
    }

    private void selectTrackInfo(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
    }

    private String trackInfo(int position) throws Exception {
        selectTrackInfo(position);
        return shownTrackInfo();
    }

    private String shownTrackInfo() throws Exception {
        RadioHost.await(() -> screen.pendingTrack == null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            shown.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on every show.
        screen.removeDialog(2);
        return shown.toString();
    }

    @Test
    public void trackInfoShowsALiveStationsStatusPageAndAFilesTags() throws Exception {
        open(null);
        String live = trackInfo(0);
        assertTrue(live, live.matches("(?s)Radio Two\\s+.+\\|-\\|-\\|-\\|Station is online\\s+Listeners: \\d+ \\(\\d+ unique\\)\\s+"
                + "Peak listeners: \\d+\\s+Maximum listeners: 32\\s+Bitrate: 128 kbps\\|"));

        DataSource archive = DataSource.toDataSource(RadioHost.ARCHIVE);
        ShadowMediaMetadataRetriever.addMetadata(archive, MediaMetadataRetriever.METADATA_KEY_TITLE, ShoutcastStation.ARCHIVE_TITLE);
        ShadowMediaMetadataRetriever.addMetadata(archive, MediaMetadataRetriever.METADATA_KEY_ARTIST, ShoutcastStation.ARCHIVE_ARTIST);
        ShadowMediaMetadataRetriever.addMetadata(archive, MediaMetadataRetriever.METADATA_KEY_ALBUM, ShoutcastStation.ARCHIVE_ALBUM);
        ShadowMediaMetadataRetriever.addMetadata(archive, MediaMetadataRetriever.METADATA_KEY_YEAR, ShoutcastStation.ARCHIVE_YEAR);
        assertEquals("Last Show|Mivorio Radio|Recordings|2024|-|", trackInfo(1));
    }

    @Test
    public void aStationWithoutAStatusPageIsNotAskedAgain() throws Exception {
        open(null);
        ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(2)).uri = "http://127.0.0.1:1/stream";
        assertEquals("Radio Two (PLS)|-|-|-|-|", trackInfo(2));
        assertEquals("http://127.0.0.1:1/stream", screen.lastBadHtml);
        selectTrackInfo(2);
        assertNull("no second look-up", screen.trackInfoTask);
        assertEquals("Radio Two (PLS)|-|-|-|-|", shownTrackInfo());
    }
}
