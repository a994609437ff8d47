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

import java.util.Arrays;

import station.ShoutcastStation;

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
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        controller = Robolectric.buildActivity(Radio118138.class).setup();
        screen = controller.get();
        runServices();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        serviceController.destroy();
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

    @Test
    public void showsTheStationListExpandedFromTheStationsPlaylists() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals("Mivorio Radio (M3U)", ((TextView) list.getChildAt(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals(RadioHost.STREAM, ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(2)).uri);
        assertEquals(PlaylistStatus.SAVED, Radio118138_PlaylistManager.getStatus(app));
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

        screen.onTrackSelected(3);
        runServices();
        assertEquals(RadioHost.ARCHIVE, service.getCurrentItem().uri);
        assertEquals("Mivorio Radio: last show", text(R.id.track_title));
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
        RadioHost.await(() -> screen.pendingTrack == null && ShadowDialog.getLatestDialog().isShowing()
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
    public void trackInfoOnALiveStationShowsItsStatusPage() throws Exception {
        String live = trackInfo(0);
        assertTrue(live, live.matches("(?s)Mivorio Radio\\s+.+\\|-\\|-\\|-\\|Station is online\\s+Listeners: \\d+ \\(\\d+ unique\\)\\s+"
                + "Peak listeners: \\d+\\s+Maximum listeners: 32\\s+Bitrate: 128 kbps\\|"));
    }

    @Test
    public void trackInfoOnAFileShowsItsTags() throws Exception {

        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RadioHost.ARCHIVE), MediaMetadataRetriever.METADATA_KEY_TITLE, ShoutcastStation.ARCHIVE_TITLE);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RadioHost.ARCHIVE), MediaMetadataRetriever.METADATA_KEY_ARTIST, ShoutcastStation.ARCHIVE_ARTIST);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RadioHost.ARCHIVE), MediaMetadataRetriever.METADATA_KEY_ALBUM, ShoutcastStation.ARCHIVE_ALBUM);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RadioHost.ARCHIVE), MediaMetadataRetriever.METADATA_KEY_YEAR, ShoutcastStation.ARCHIVE_YEAR);
        assertEquals("Last Show|Mivorio Radio|Recordings|2024|-|", trackInfo(3));
    }
}
