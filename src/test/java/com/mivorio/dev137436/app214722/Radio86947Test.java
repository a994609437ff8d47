package com.mivorio.dev137436.app214722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import station.ShoutcastStation;

@RunWith(RobolectricTestRunner.class)
public class Radio86947Test {
    private Application app;
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ActivityController<Radio86947> controller;
    private Radio86947 screen;

    @Before
    public void setUp() throws Exception {
        RadioHost.station();
        app = RuntimeEnvironment.getApplication();
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        open();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        serviceController.destroy();
    }

    private void open() {
        controller = Robolectric.buildActivity(Radio86947.class).setup();
        screen = controller.get();
        runServices();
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

    private AudioItem row(int position) {
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    private View rowView(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    @Test
    public void showsItsStationsExpandedFromItsArraysAndRefreshesThem() {
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("the .pls entry is replaced by its stream", RadioHost.STREAM, row(0).uri);
        assertEquals(AudioItem.TrackType.STREAM, row(0).type);
        assertEquals("Mivorio Radio 4: last show", row(1).title);
        assertEquals(PlaylistStatus.SAVED, Radio86947_PlaylistManager.getStatus(app));

        row(1).title = "changed";
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runServices();
        assertEquals("Mivorio Radio 4: last show", row(1).title);
        assertEquals(PlaylistStatus.SAVED, Radio86947_PlaylistManager.getStatus(app));
    }

    @Test
    public void theControlsPlayThroughTheServiceAndFollowIt() throws Exception {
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

        rowView(1).performClick();
        runServices();
        assertEquals(RadioHost.ARCHIVE, service.getCurrentItem().uri);
        assertEquals("Mivorio Radio 4: last show", text(R.id.track_title));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void repeatShuffleShareAndStopFromTheMenuAndIndicators() {
        click(R.id.play);
        Playlist playlist = service.getPlaylist();
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        click(R.id.indicator_repeat);
        assertEquals("the indicator steps on", Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals("the indicator turns shuffle off again", Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, service.getNowPlayingText()) + " " + RadioHost.STREAM,
                share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.stop);
        runServices();
        assertTrue(service.isStopped());
    }

    private String trackInfo(int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        RadioHost.await(() -> screen.pendingItem == null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            shown.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        return shown.toString();
    }

    @Test
    public void trackInfoShowsALiveStationsStatusPageAndAFilesTags() throws Exception {
        String live = trackInfo(0);
        assertTrue(live, live.matches("(?s)Mivorio Radio 4\\s+.+\\|-\\|-\\|-\\|Station is online\\s+Listeners: \\d+ \\(\\d+ unique\\)\\s+"
                + "Peak listeners: \\d+\\s+Maximum listeners: 32\\s+Bitrate: 128 kbps\\|"));

        // Robolectric prepares a dialog only when showDialog creates it; Android prepares it on every show.
        screen.removeDialog(2);
        DataSource archive = DataSource.toDataSource(RadioHost.ARCHIVE);
        ShadowMediaMetadataRetriever.addMetadata(archive, MediaMetadataRetriever.METADATA_KEY_ARTIST, ShoutcastStation.ARCHIVE_ARTIST);
        ShadowMediaMetadataRetriever.addMetadata(archive, MediaMetadataRetriever.METADATA_KEY_ALBUM, ShoutcastStation.ARCHIVE_ALBUM);
        ShadowMediaMetadataRetriever.addMetadata(archive, MediaMetadataRetriever.METADATA_KEY_YEAR, ShoutcastStation.ARCHIVE_YEAR);
        assertEquals("Mivorio Radio 4: last show|Mivorio Radio|Recordings|2024|-|", trackInfo(1));
    }

    /** The saved list is shown again for a day (with what was saved in it), then rebuilt from the arrays. */
    @Test
    public void aSavedListIsLoadedForADayThenRebuilt() throws Exception {
        row(1).title = "saved";
        controller.pause().stop().destroy();
        runServices();
        open();
        assertEquals("saved", row(1).title);

        controller.pause().stop().destroy();
        runServices();
        File saved = app.getFileStreamPath("Radio86947_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        open();
        assertEquals("Mivorio Radio 4: last show", row(1).title);
    }

    /** While the service plays another screen's list, prev and next only move this list. */
    @Test
    public void anotherListPlayingIsLeftAlone() {
        Playlist other = new Playlist.PlaylistBuilder("other", "other")
                .addTracks(new String[] {RadioHost.STREAM}, new String[] {"Other"}, new String[] {""}, new String[] {"stream"}).build();
        service.setPlaylist(other);
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class), 0, 1);
        runServices();
        assertTrue(service.isPlaying());
        click(R.id.next);
        click(R.id.next);
        assertTrue(service.isPlaying());
        assertEquals(0, other.getCurrentIndex());
        assertTrue("this list's own current row moved", rowView(1).isActivated());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }
}
