package com.mivorio.dev137436.app214722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import station.ShoutcastStation;

@RunWith(RobolectricTestRunner.class)
public class Radio86946Test {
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
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        serviceController.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Radio86946.class, intent).setup();
        screen = controller.get();
        RadioHost.runStartedServices(service);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        RadioHost.runStartedServices(service);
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

    private AudioItem row(int position) {
        return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    @Test
    public void opensFromTheDrawerWithItsStationsThenLoadsTheSavedListAndRefreshes() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
        Activity start = Robolectric.buildActivity(Radio118138.class, launch).setup().get();
        assertEquals(Radio118138.class.getName(), launcher);
        ((DrawerLayout) start.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        ListView drawer = (ListView) start.findViewById(R.id.drawer_list);
        int position = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(Radio86946.class.getName());
        assertEquals("Live radio", drawer.getItemAtPosition(position));
        drawer.performItemClick(null, position, position);
        open(shadowOf(start).getNextStartedActivity());

        RecyclerView list = list();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Mivorio Live (PLS)", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("the .pls entry is expanded to its stream", RadioHost.STREAM, row(1).uri);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), broadcasts);
        assertEquals(PlaylistStatus.SAVED, Radio86946_PlaylistManager.readStatus(app));

        controller.pause().stop().destroy();
        broadcasts.clear();
        open(new Intent(app, Radio86946.class));
        assertEquals("the saved list is loaded", Arrays.asList("PLAYLIST_LOADED"), broadcasts);
        AudioItem loaded = row(1);
        assertEquals(RadioHost.STREAM, loaded.uri);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        RadioHost.runStartedServices(service);
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED"), broadcasts);
        assertNotSame(loaded, row(1));
        assertEquals(3, list().getAdapter().getItemCount());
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

        list().getChildAt(2).performClick();
        RadioHost.runStartedServices(service);
        assertEquals(RadioHost.ARCHIVE, service.getCurrentItem().uri);
        assertEquals("Mivorio Live: last show", text(R.id.track_title));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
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
        RadioHost.runStartedServices(service);
        assertTrue(service.isStopped());
    }

    private String trackInfo(int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        RadioHost.await(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            shown.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        return shown.toString();
    }

    @Test
    public void trackInfoOnALiveStationShowsItsStatusPage() throws Exception {
        open(null);
        String live = trackInfo(0);
        assertTrue(live, live.matches("(?s)Mivorio Live\\s+.+\\|-\\|-\\|-\\|Station is online\\s+Listeners: \\d+ \\(\\d+ unique\\)\\s+"
                + "Peak listeners: \\d+\\s+Maximum listeners: 32\\s+Bitrate: 128 kbps\\|"));
    }

    @Test
    public void trackInfoOnAFileShowsItsTags() throws Exception {
        open(null);
        DataSource archive = DataSource.toDataSource(RadioHost.ARCHIVE);
        ShadowMediaMetadataRetriever.addMetadata(archive, MediaMetadataRetriever.METADATA_KEY_TITLE, ShoutcastStation.ARCHIVE_TITLE);
        ShadowMediaMetadataRetriever.addMetadata(archive, MediaMetadataRetriever.METADATA_KEY_ARTIST, ShoutcastStation.ARCHIVE_ARTIST);
        ShadowMediaMetadataRetriever.addMetadata(archive, MediaMetadataRetriever.METADATA_KEY_ALBUM, ShoutcastStation.ARCHIVE_ALBUM);
        ShadowMediaMetadataRetriever.addMetadata(archive, MediaMetadataRetriever.METADATA_KEY_YEAR, ShoutcastStation.ARCHIVE_YEAR);
        assertEquals("Last Show|Mivorio Radio|Recordings|2024|-|", trackInfo(2));
    }

    @Test
    public void withAnotherListPlayingNextOnlyMovesThisListsSelection() {
        open(null);
        Playlist other = new Playlist.PlaylistBuilder("another list", "Other")
                .addTracks(new String[] {RadioHost.STREAM}, new String[] {"Other"}, new String[] {""}, new String[] {"stream"}).build();
        service.setPlaylist(other);
        click(R.id.next);
        assertEquals(-1, other.getCurrentIndex());
        assertTrue(service.isStopped());
        assertTrue("the selection moved to the first row", list().getChildAt(0).isActivated());
    }

    @Test
    public void aSavedListOlderThanADayIsExpandedAgain() throws Exception {
        open(null);
        controller.pause().stop().destroy();
        RadioHost.runStartedServices(service);
        File saved = app.getFileStreamPath("Radio86946_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1").getBytes(StandardCharsets.UTF_8));
        broadcasts.clear();
        open(null);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), broadcasts);
        assertEquals(3, list().getAdapter().getItemCount());
    }
}
