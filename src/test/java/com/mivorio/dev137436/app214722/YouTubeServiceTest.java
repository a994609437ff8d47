/*
 * Runs YouTubeService as a started intent would, each load synchronous on the test thread, against
 * YouTubeApiStandIn. It checks what lands in the feed provider, the refresh-date preferences and
 * the toasts. Each test first inserts a channel row whose URL is the feed, then passes its id with
 * the URL to load. It reads the stored entries back through videoIds or a cursor. The search URL
 * asks for five results per page and the playlist URL for twenty, which sets the counts expected
 * below.
 */
package com.mivorio.dev137436.app214722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.mivorio.dev137436.app214722.YouTubeFeedContract.Channels;
import com.mivorio.dev137436.app214722.YouTubeFeedContract.Entries;
import com.mivorio.dev137436.standin.YouTubeApiStandIn;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** YouTubeService with FeedLoader and the provider, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeServiceTest {
    /**
     * Every feed URL points at the loopback address on the port YouTubeApiStandIn listens on.
     */
    private static final String API = "http://127.0.0.1:" + YouTubeApiStandIn.PORT + "/youtube/v3/";
    private static final String SEARCH = API + "search?part=snippet&channelId=UCmivorioStandIn01&type=video&order=date&maxResults=5&key=test";
    private static final String PLAYLIST = API + "playlistItems?part=snippet&playlistId=UUmivorioStandIn01&maxResults=20&key=test";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @BeforeClass
    public static void startStandIn() throws Exception {
        YouTubeApiStandIn.ensureRunning();
    }

    /** ACCESS_NETWORK_STATE is a normal permission: a device grants it when the app is installed. */
    @Before
    public void grantNetworkState() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // The flag is static and survives from test to test; clearing it keeps a value set by an
        // earlier test from carrying into this one.
        NetworkChecker.permissionChecked = false;
    }

    private long addChannel(String url) {
        ContentValues values = new ContentValues();
        values.put(Channels.URL, url);
        // The provider returns the new row's URI; its id is the channel id used for every load and
        // query.
        return ContentUris.parseId(resolver.insert(Channels.channelsUri, values));
    }

    private void load(String url, long channelId, boolean nextPage) {
        Intent intent = new Intent(context, YouTubeService.class);
        intent.putExtra("URL", url);
        intent.putExtra("CHANNEL_ID", channelId);
        intent.putExtra("NEXT_PAGE", nextPage);
        // Every load asks for rows missing from the fetched feed to be removed, which the refresh
        // test relies on.
        intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
        // handleIntent runs the intent on the test thread, so the load has finished when the call
        // returns; idling then shows any toast the service posted to the main looper.
        Robolectric.buildIntentService(YouTubeService.class, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> videoIds(long channelId) {
        List<String> ids = new ArrayList<String>();
        // With no sort order given, the rows come in the provider's default order, which the
        // assertions take to be newest first.
        try (Cursor cursor = resolver.query(Entries.entriesListUri, new String[] { Entries.VIDEO_ID }, Entries.CHANNEL_ID + "=?",
                new String[] { String.valueOf(channelId) }, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        return ids;
    }

    private String refreshDate(long channelId) {
        // Refresh dates are kept under the channel id as a string; null means none was saved.
        return context.getSharedPreferences(YouTubeActivityBase.REFRESH_DATES_PREFS, Context.MODE_PRIVATE).getString(String.valueOf(channelId), null);
    }

    @Test
    public void aSearchFeedLoadsAPageAtATimeUntilTheLast() {
        long channel = addChannel(SEARCH);
        // The first load, with NEXT_PAGE false, stores the newest five and records a refresh date.
        load(SEARCH, channel, false);
        assertEquals(List.of("standin0020", "standin0019", "standin0018", "standin0017", "standin0016"), videoIds(channel));
        assertNotNull(refreshDate(channel));

        // Pages two to five each add five older videos: 5 + 4 × 5 = 20, ending with standin0001.
        for (int page = 2; page <= 5; page++) {
            load(SEARCH, channel, true);
        }
        assertEquals(20, videoIds(channel).size());
        assertEquals("standin0001", videoIds(channel).get(19));
        // No toast means no load reported an error.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlaylistFeedStoresEachVideosColumns() {
        long channel = addChannel(PLAYLIST);
        load(PLAYLIST, channel, false);
        try (Cursor cursor = resolver.query(Entries.entriesListUri, null, Entries.CHANNEL_ID + "=?", new String[] { String.valueOf(channel) }, null)) {
            assertEquals(20, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("standin0020", cursor.getString(cursor.getColumnIndexOrThrow(Entries.VIDEO_ID)));
            assertEquals("Getting started with Mivorio apps", cursor.getString(cursor.getColumnIndexOrThrow(Entries.TITLE)));
            assertEquals("2024-06-28T09:00:00Z", cursor.getString(cursor.getColumnIndexOrThrow(Entries.PUBDATE)));
            assertEquals("http://127.0.0.1:" + YouTubeApiStandIn.PORT + "/vi/standin0020/mqdefault.png", cursor.getString(cursor.getColumnIndexOrThrow(Entries.THUMB)));
        }
    }

    @Test
    public void aRefreshUpdatesVideosInPlaceAndDropsThoseThatLeftTheFeed() {
        long channel = addChannel(SEARCH);
        load(SEARCH, channel, false);
        long firstId = firstEntryId(channel);
        ContentValues gone = new ContentValues();
        gone.put(Entries.CHANNEL_ID, channel);
        gone.put(Entries.VIDEO_ID, "removedVid1");
        // An entry with an old update time for this channel, and below the same video id under
        // another channel; neither entry is in the fetched feed.
        gone.put(Entries.LAST_UPDATE, "2000-01-01 00:00:00.000");
        resolver.insert(Entries.entriesUri, gone);
        long other = addChannel(PLAYLIST);
        gone.put(Entries.CHANNEL_ID, other);
        resolver.insert(Entries.entriesUri, gone);

        load(SEARCH, channel, false);

        assertEquals(5, videoIds(channel).size());
        // The refresh updated the existing row instead of deleting and reinserting it, so the
        // first row keeps its id.
        assertEquals("the same row, updated", firstId, firstEntryId(channel));
        // Removal stays within the loaded channel, so the other channel's row survives.
        assertEquals("another feed keeps its videos", List.of("removedVid1"), videoIds(other));
    }

    private long firstEntryId(long channel) {
        try (Cursor cursor = resolver.query(Entries.entriesListUri, new String[] { Entries._ID }, Entries.CHANNEL_ID + "=?",
                new String[] { String.valueOf(channel) }, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    @Test
    public void aFailedRefreshShowsWhyAndKeepsTheVideos() throws Exception {
        long channel = addChannel(SEARCH);
        load(SEARCH, channel, false);
        // Only the next request fails, so the refresh below is the one refused.
        YouTubeApiStandIn.failNextRequests(1);

        load(SEARCH, channel, false);

        assertEquals("The video server refused the feed: Backend Error", ShadowToast.getTextOfLatestToast());
        // The five rows from the first load stay in place.
        assertEquals(5, videoIds(channel).size());
    }

    @Test
    public void aChannelThatIsNotThereIsReported() {
        String url = API + "channels?part=contentDetails&id=UCnobodyHere&key=test";
        load(url, addChannel(url), false);
        assertEquals("The feed's channel was not found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFeedOfAnotherKindIsReported() {
        String url = API + "videos?part=snippet&key=test";
        load(url, addChannel(url), false);
        assertEquals("This feed is not a YouTube channels, playlistItems or search request.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutANetworkTheServiceSaysSo() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The unreachable-server test below uses the same URL and gets a different message, so the
        // message here comes from the network check and not from a failed request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Nothing listens on port 9 of this machine.
        String url = "http://127.0.0.1:9/youtube/v3/search?part=snippet&key=test";
        load(url, addChannel(url), false);
        assertEquals("No data connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreachableServerIsReported() {
        String url = "http://127.0.0.1:9/youtube/v3/search?part=snippet&key=test";
        load(url, addChannel(url), false);
        String toast = ShadowToast.getTextOfLatestToast();
        // The message is a fixed prefix followed by further detail on the failed connection.
        assertTrue(toast, toast.startsWith("Could not reach the video server: "));
    }
}
