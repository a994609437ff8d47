/*
 * onCreate wires the parts in a fixed order: views and grid, then the feed's channel id, then the
 * provider observer and broadcast receiver, then the first query, and last a load when one is
 * needed. The channel id ties everything together, since it selects the rows shown and tells the
 * service where to write. The loading flag follows the service's broadcasts, survives recreation
 * through the saved state, and is replayed to the subclass in onPostCreate. onDestroy undoes each
 * registration made in onCreate.
 */
package com.mivorio.dev137436.app214722;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.mivorio.dev137436.app214722.YouTubeFeedContract.Channels;
import com.mivorio.dev137436.app214722.YouTubeFeedContract.Entries;

/**
 * A screen that shows one YouTube feed as a grid. The feed's videos live in the YouTube feed
 * provider under the feed's channels row; {@link YouTubeService} loads them there, and the grid
 * follows the provider. The feed loads when the screen opens if it was not refreshed in the last
 * hour, on {@link #refreshFeed()} and, a page further, on {@link #loadFeed(boolean, boolean)
 * loadFeed(true, …)}. The service's FEED_STARTING and FEED_PROCESSED broadcasts for the feed call
 * {@link #onLoadStarted()} and {@link #onLoadFinished()}.
 * <p>
 * The layout (from the subclass's setContentView hook) must have a RecyclerView with the id list.
 * It is laid out as a grid (layout style 0; any other style is a single column) whose columns are
 * as many as items of the minimum span size (dp) fit across the screen, or, when that size is 0,
 * the layout's columns (at least its minimum spans); more when items would be wider than the
 * maximum span size (dp; 0 for none); at least one and at most the orientation's maximum spans.
 * Items stretch to fill their row when the natural span size is to be matched; otherwise they keep
 * the minimum span size and the grid is centred. Decoration type 1 puts the decoration size (dp)
 * between the items and around the grid; 0 puts nothing.
 */
public abstract class YouTubeActivityBase extends MivorioActivity {
    /**
     * Both actions carry the feed URL in the extra "URL", and the receiver's filter also requires
     * CATEGORY_DEFAULT.
     */
    static final String ACTION_FEED_STARTING = "com.mivorio.dev137436.app214722.intent.action.FEED_STARTING";
    static final String ACTION_FEED_PROCESSED = "com.mivorio.dev137436.app214722.intent.action.FEED_PROCESSED";
    /**
     * Preferences file that maps a channel id, as text, to the TimestampUtils stamp of that feed's
     * last refresh.
     */
    static final String REFRESH_DATES_PREFS = "com.mivorio.dev137436.app214722.YouTubeRefreshDates";
    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 ms.
     */
    static final long REFRESH_INTERVAL_MS = 60 * 60 * 1000;
    private static final String STATE_LOADING = "YouTubeActivityBase.loading";

    protected RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    /**
     * Stays -1 until onCreate finds or adds the channel row.
     */
    private long channelId = -1;
    /** Whether a load of the feed is under way (between FEED_STARTING and FEED_PROCESSED). */
    private boolean loading;

    /**
     * The Handler is created along with the activity on the main thread, so onChange runs there
     * and can touch the adapter.
     */
    private final ContentObserver entriesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            showEntries();
        }
    };

    private final BroadcastReceiver feedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other feeds are ignored. getFeedUrl must not return null, because
            // equals is called on it.
            if (!getFeedUrl().equals(intent.getStringExtra("URL"))) {
                return;
            }
            // Any action other than FEED_STARTING ends loading; the filter admits only the two
            // actions.
            loading = ACTION_FEED_STARTING.equals(intent.getAction());
            if (loading) {
                onLoadStarted();
            } else {
                // Requeries before onLoadFinished, so the subclass finishes with the new rows
                // already in the adapter.
                showEntries();
                onLoadFinished();
            }
        }
    };

    /** The feed's YouTube Data API URL; its last path segment is channels, playlistItems or search. */
    protected abstract String getFeedUrl();

    public abstract ItemBinding getItemBindingUtils();

    protected abstract void onLoadStarted();

    protected abstract void onLoadFinished();

    protected abstract RecyclerView.Adapter createAdapter();

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    protected abstract int getLayoutColumns();

    protected abstract int getLayoutStyle();

    protected abstract float getLayoutMinSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMinSpans();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate must already have set the layout, or the list is not found.
        recyclerView = (RecyclerView) findViewById(R.id.list);
        adapter = createAdapter();
        if (adapter instanceof CursorAdapterBase) {
            ((CursorAdapterBase) adapter).setImageLoader(getItemBindingUtils());
        }
        // The layout manager is set before the adapter.
        layOutGrid();
        recyclerView.setAdapter(adapter);

        // Must run before the observer, the receiver and the first query, because they all select
        // by channelId.
        channelId = findOrAddChannel(getFeedUrl());
        getContentResolver().registerContentObserver(Entries.entriesListUri, false, entriesObserver);
        IntentFilter filter = new IntentFilter(ACTION_FEED_STARTING);
        filter.addAction(ACTION_FEED_PROCESSED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // From API 33 on, a receiver must state whether it is exported; as a non-exported
        // receiver, it gets no broadcasts from other apps.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(feedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(feedReceiver, filter);
        }
        // Shows rows already stored before any load starts, so a cached feed appears at once.
        showEntries();

        // A recreated screen takes back its loading flag and starts no load of its own; a new
        // screen loads only if the feed is stale.
        if (savedInstanceState != null) {
            loading = savedInstanceState.getBoolean(STATE_LOADING);
        } else if (isFeedStale()) {
            loadFeed(false, true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass has found its views by now.
        if (loading) {
            // loadFeed in onCreate does not call this; the FEED_STARTING broadcast does, once the
            // service starts.
            onLoadStarted();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a screen recreated in the middle of a load keeps showing progress.
        outState.putBoolean(STATE_LOADING, loading);
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(entriesObserver);
        unregisterReceiver(feedReceiver);
        // Handing the adapter no cursor makes it drop the one that showEntries gave it.
        if (adapter instanceof CursorAdapterBase) {
            ((CursorAdapterBase) adapter).swapCursor(null);
        }
        super.onDestroy();
    }

    /** Loads the feed's first page anew, dropping the videos that left it. */
    protected void refreshFeed() {
        loadFeed(false, true);
    }

    /**
     * Starts {@link YouTubeService} on the feed.
     *
     * @param nextPage load the page after the last one loaded, instead of the first
     * @param removeItemsNotInFeed after a first page, drop the videos that it no longer has
     */
    protected void loadFeed(boolean nextPage, boolean removeItemsNotInFeed) {
        Intent intent = new Intent(this, YouTubeService.class);
        // These extras tell the service which feed to load and which channel row to write into.
        intent.putExtra("URL", getFeedUrl());
        intent.putExtra("CHANNEL_ID", channelId);
        intent.putExtra("NEXT_PAGE", nextPage);
        intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", removeItemsNotInFeed);
        startService(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh menu item maps to refreshFeed, and other items go to the superclass.
        if (item.getItemId() == R.id.refresh) {
            refreshFeed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Shows the feed's entries from the provider. */
    private void showEntries() {
        // Adapters not built on CursorAdapterBase receive nothing from the provider here.
        if (!(adapter instanceof CursorAdapterBase)) {
            return;
        }
        // Requeries on every call; entrieslist sorts newest first when no sort order is given.
        Cursor cursor = getContentResolver().query(Entries.entriesListUri, null, Entries.CHANNEL_ID + "=?", new String[] { String.valueOf(channelId) }, null);
        ((CursorAdapterBase) adapter).swapCursor(cursor);
    }

    /** The _id of the feed's channels row, added when the feed is new. */
    private long findOrAddChannel(String url) {
        ContentResolver resolver = getContentResolver();
        // URL is UNIQUE in the channels table, so at most one row matches.
        Cursor cursor = resolver.query(Channels.channelsUri, new String[] { Channels._ID }, Channels.URL + "=?", new String[] { url }, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        // With no row, or a null cursor, one is inserted. The id comes from the returned URI, so
        // channels/5 gives 5.
        ContentValues values = new ContentValues();
        values.put(Channels.URL, url);
        return ContentUris.parseId(resolver.insert(Channels.channelsUri, values));
    }

    /** Whether the feed was never refreshed, or not in the last {@link #REFRESH_INTERVAL_MS}. */
    private boolean isFeedStale() {
        String refreshed = getSharedPreferences(REFRESH_DATES_PREFS, MODE_PRIVATE).getString(String.valueOf(channelId), null);
        // Stamps are compared as text. At 10:15:30.000 UTC the threshold is 09:15:30.000, so a
        // stamp of 09:00:00.000 on the same day is stale and one of 09:30:00.000 is not.
        return (refreshed == null) || (refreshed.compareTo(TimestampUtils.getTimestamp(System.currentTimeMillis() - REFRESH_INTERVAL_MS)) < 0);
    }

    private void layOutGrid() {
        // Styles other than the grid get a single column.
        int columns = (getLayoutStyle() == 0) ? getColumnCount() : 1;
        recyclerView.setLayoutManager(new GridLayoutManager(this, columns));

        // Half the decoration size in pixels, rounded down: 9 dp at density 2 is 18 px, so half is
        // 9.
        int half = (getDecorationType() == 1) ? ViewUtils.dpToPixels(this, getDecorationSize()) / 2 : 0;
        int side = half;
        if ((getLayoutStyle() == 0) && !getLayoutMatchNaturalSpanSize() && (getLayoutMinSpanSize() > 0)) {
            // Cells keep the minimum width, and the grid is centred.
            int spare = getResources().getConfiguration().screenWidthDp - Math.round(columns * getLayoutMinSpanSize());
            side += ViewUtils.dpToPixels(this, Math.max(0, spare) / 2f);
        }
        // Each item is offset by half on every side, so neighbours sit a full decoration size
        // apart. The outer edge gets half from this padding plus half from the item.
        recyclerView.setPadding(side, half, side, half);
        // Items scroll through the padding instead of being cut off at it.
        recyclerView.setClipToPadding(false);
        if (half > 0) {
            // Runs once, because only onCreate calls layOutGrid, so decorations do not pile up.
            recyclerView.addItemDecoration(new SpacingDecoration(half));
        }
    }

    /** How many items a row of the grid holds on this screen. */
    int getColumnCount() {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int most = Math.max(1, landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait());
        int width = getResources().getConfiguration().screenWidthDp;
        int columns;
        if (getLayoutMinSpanSize() > 0) {
            // With a screen 411 dp wide and a minimum of 160 dp, floor(2.57) gives 2. A maximum of
            // 180 dp lifts that to ceil(2.28) = 3, and a portrait maximum of 2 then brings it back
            // to 2.
            columns = (int) Math.floor(width / getLayoutMinSpanSize());
        } else {
            // When the minimum span size is 0, layout columns of 2 with minimum spans of 3 give 3.
            columns = Math.max(getLayoutColumns(), getLayoutMinSpans());
        }
        if (getLayoutMaxSpanSize() > 0) {
            columns = Math.max(columns, (int) Math.ceil(width / getLayoutMaxSpanSize()));
        }
        // Caps the count at the orientation's maximum and never goes below one.
        return Math.max(1, Math.min(most, columns));
    }

    /** Half the gap on each side of an item; the list's padding gives the outer half. */
    private static final class SpacingDecoration extends RecyclerView.ItemDecoration {
        private final int half;

        SpacingDecoration(int half) {
            this.half = half;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(half, half, half, half);
        }
    }
}
