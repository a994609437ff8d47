package com.mivorio.dev137436.app214722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

import station.ShoutcastStation;

@RunWith(RobolectricTestRunner.class)
public class Radio86948Test {
    private Application app;
    private AudioService service;
    private ActivityController<Radio86948> controller;
    private Radio86948 screen;

    @Before
    public void setUp() throws Exception {
        RadioHost.station();
        app = RuntimeEnvironment.getApplication();
        service = RadioHost.bindAudioService();
        controller = Robolectric.buildActivity(Radio86948.class).setup();
        screen = controller.get();
        RadioHost.runStartedServices(service);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        service.onDestroy();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        RadioHost.runStartedServices(service);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private AudioItem row(int position) {
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    @Test
    public void showsTheStationListExpandedAndSavedThenLoadedOnTheNextVisit() {
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Mivorio Live (PLS)", row(1).title);
        assertEquals("the .pls entry is replaced by its stream", RadioHost.STREAM, row(1).uri);
        assertEquals(PlaylistStatus.SAVED, Radio86948_PlaylistManager.readStatus(app));

        screen.onTrackSelected(2);
        controller.pause().stop().destroy();
        RadioHost.runStartedServices(service);
        service.onDestroy();
        service = RadioHost.bindAudioService();
        controller = Robolectric.buildActivity(Radio86948.class).setup();
        screen = controller.get();
        RadioHost.runStartedServices(service);
        Playlist loaded = service.getPlaylist();
        assertEquals("the saved list comes back with its current track", 2, loaded.getCurrentIndex());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        RadioHost.runStartedServices(service);
        assertTrue("Refresh expands the arrays again", service.getPlaylist() != loaded);
        assertEquals(RadioHost.STREAM, row(1).uri);
        assertEquals(PlaylistStatus.SAVED, Radio86948_PlaylistManager.readStatus(app));
    }

    @Test
    public void theControlsPlayThroughTheServiceAndFollowIt() throws Exception {
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        RadioHost.await(() -> Arrays.asList(ShoutcastStation.SONGS).contains(text(R.id.track_title)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("the time shows steadily while playing", View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("the time blinks while paused", View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(2).performClick();
        RadioHost.runStartedServices(service);
        assertEquals(RadioHost.ARCHIVE, service.getCurrentItem().uri);
        assertEquals("Mivorio Live: the last show", text(R.id.track_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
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
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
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
        RadioHost.runStartedServices(service);
        assertTrue(service.isStopped());
    }

    /** Track info from the row's context menu (group 6), as the dialog shows it: title|artist|album|year|station|. */
    private String trackInfo(int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        RadioHost.await(() -> screen.AssetInfoTask == null && ShadowDialog.getLatestDialog().isShowing()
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
        String live = trackInfo(1);
        assertTrue(live, live.matches("(?s)Mivorio Live \\(PLS\\)\\s+.+\\|-\\|-\\|-\\|Station is online\\s+Listeners: \\d+ \\(\\d+ unique\\)\\s+"
                + "Peak listeners: \\d+\\s+Maximum listeners: 32\\s+Bitrate: 128 kbps\\|"));
    }

    @Test
    public void trackInfoOnAFileShowsItsTags() throws Exception {
        DataSource archive = DataSource.toDataSource(RadioHost.ARCHIVE);
        ShadowMediaMetadataRetriever.addMetadata(archive, MediaMetadataRetriever.METADATA_KEY_ARTIST, ShoutcastStation.ARCHIVE_ARTIST);
        ShadowMediaMetadataRetriever.addMetadata(archive, MediaMetadataRetriever.METADATA_KEY_ALBUM, ShoutcastStation.ARCHIVE_ALBUM);
        ShadowMediaMetadataRetriever.addMetadata(archive, MediaMetadataRetriever.METADATA_KEY_YEAR, ShoutcastStation.ARCHIVE_YEAR);
        assertEquals("Mivorio Live: the last show|Mivorio Radio|Recordings|2024|-|", trackInfo(2));
    }
}
