/*
 * Drives the Radio118138_PlaylistManager IntentService one intent at a time and records which
 * local broadcasts it sends, trimmed to their last name. The manager keeps its playlist in static
 * state, which setPlaylist and getPlaylist reach and the tests set directly. The first test runs
 * the full cycle: a load with no saved file fails, an EXPAND fills a placeholder from resource
 * arrays and saves it, and a second load reads the file back as fresh. The other tests cover a
 * saved list older than the max age and a PLS entry kept by the builder.
 */
package com.mivorio.dev137436.app214722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Radio118138_PlaylistManagerTest {
    /**
     * Actions carry "Radio118138." in their prefix; the extras' prefix does not.
     */
    private static final String ACTION = "com.mivorio.dev137436.app214722.Radio118138.PlaylistManager.action.";
    private static final String EXTRA = "com.mivorio.dev137436.app214722.PlaylistManager.extra.";
    private final List<String> broadcasts = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only what follows "broadcast.", so the list reads like "[PLAYLIST_SAVED]".
            broadcasts.add(intent.getAction().replaceAll(".*broadcast\\.", ""));
        }
    };
    private Application app;

    @Before
    public void setUp() throws Exception {
        RadioHost.station();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // Broadcast actions share the action prefix with "action." swapped for "broadcast.".
            filter.addAction(ACTION.replace("action.", "broadcast.") + name);
        }
        // A filter matches only if it holds every category the intent carries, so this also
        // accepts broadcasts sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void handle(Intent intent) {
        // create, handleIntent and destroy run the service's work on the test thread; idling the
        // main looper then delivers the broadcasts it posted.
        Robolectric.buildIntentService(Radio118138_PlaylistManager.class, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The max age is in milliseconds: 86400000 is one day.
     */
    private Intent load(long maxAge) {
        return Radio118138_PlaylistManager.createLoadIntent(app, "Radio118138_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void expandFetchesTheStationsPlaylistsSavesAndLoadsTheList() {
        // No file has been saved yet, so the load fails with NOT_FOUND.
        handle(load(86400000L));
        assertEquals("[PLAYLIST_NOT_LOADED]", broadcasts.toString());
        assertEquals(PlaylistStatus.NOT_FOUND, Radio118138_PlaylistManager.getStatus(app));

        // The placeholder carries only an id and an owner; EXPAND fills in its tracks and keeps
        // the owner.
        Playlist.PlaylistBuilder placeholder = new Playlist.PlaylistBuilder(app);
        placeholder.id = "Radio118138/radio_playlist_2";
        placeholder.ownerClassName = "com.mivorio.dev137436.app214722.Radio118138";
        Radio118138_PlaylistManager.setPlaylist(placeholder.build());
        handle(new Intent(ACTION + "EXPAND", null, app, Radio118138_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio118138_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio118138_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio118138_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio118138_track_types)
                .putExtra(EXTRA + "FILENAME", "Radio118138_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // The failed load's broadcast from earlier stays in the list, followed by this intent's
        // two.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        Playlist expanded = Radio118138_PlaylistManager.getPlaylist();
        // The four resource entries give three station playlists that all resolve to the local
        // stream, with the PLS entry at index 1, and one plain URL at index 3.
        assertEquals(4, expanded.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(RadioHost.STREAM, expanded.getItem(i).uri);
            assertEquals(AudioItem.TrackType.STREAM, expanded.getItem(i).type);
        }
        assertEquals("Mivorio Radio (PLS)", expanded.getItem(1).title);
        assertEquals(AudioItem.TrackType.URL, expanded.getItem(3).type);
        assertEquals(placeholder.ownerClassName, expanded.ownerClassName);

        // Clears the in-memory list so the next load has to read the file.
        Radio118138_PlaylistManager.setPlaylist(null);
        handle(load(86400000L));
        // The file was saved moments ago, within the one-day max age, so the load reports FRESH
        // and its content matches the expanded list.
        assertEquals(PlaylistStatus.FRESH, Radio118138_PlaylistManager.getStatus(app));
        Playlist loaded = Radio118138_PlaylistManager.getPlaylist();
        assertTrue(loaded.matches(expanded));
        assertEquals(placeholder.ownerClassName, loaded.ownerClassName);
    }

    @Test
    public void aListOlderThanTheMaxAgeIsNotLoaded() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("old", "Old");
        Radio118138_PlaylistManager.setPlaylist(builder.addTracks(new String[] {RadioHost.STREAM}, new String[] {"Live"},
                new String[] {""}, new String[] {"stream"}).build());
        handle(new Intent(ACTION + "SAVE", null, app, Radio118138_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Radio118138_playlist.json"));
        assertEquals(PlaylistStatus.SAVED, Radio118138_PlaylistManager.getStatus(app));
        // Sleeps 5 ms so the saved file is older than the 1 ms max age below, which makes the load
        // report STALE and broadcast PLAYLIST_NOT_LOADED.
        Thread.sleep(5);
        handle(load(1));
        assertEquals(PlaylistStatus.STALE, Radio118138_PlaylistManager.getStatus(app));
        assertEquals("[PLAYLIST_SAVED, PLAYLIST_NOT_LOADED]", broadcasts.toString());
    }

    @Test
    public void aStationPlaylistThatCannotBeFetchedStaysInTheList() {
        // Building with a PLS file type fetches nothing: the single row keeps its unreachable URL
        // and its PLS type.
        Playlist list = new Playlist.PlaylistBuilder("x", "X").addTracks(new String[] {RadioHost.BASE + "/gone.pls"},
                new String[] {"Gone"}, new String[] {""}, new String[] {"pls"}).build();
        assertEquals(1, list.size());
        assertEquals(AudioItem.TrackType.PLS, list.getItem(0).type);
    }
}
