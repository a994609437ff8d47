/*
 * Drives Youtube132607 through touches, clicks and menu items, against YouTubeApiStandIn. Real
 * view animations and draw passes let swipe spinners and thumbnail fades behave as on a device.
 * open builds the screen and runs the first load; later loads are started by gestures or the menu
 * and run through runStartedServices. Each test then checks the started-service intent, the
 * adapter's count and the rows. drag feeds synthetic touch streams, and awaitThumbnail polls until
 * Glide has put a bitmap in a row.
 */
package com.mivorio.dev137436.app214722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.mivorio.dev137436.standin.YouTubeApiStandIn;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The YouTube screen as a person uses it, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class YouTubeScreenTest {
    @BeforeClass
    public static void startStandIn() throws Exception {
        // Runs once before any test of the class, so every load below has a server to answer it.
        YouTubeApiStandIn.ensureRunning();
    }

    /**
     * Frames drawn and view Animations run as on a device: SwipeRefreshLayout calls its listener
     * when its spinner's Animation ends, and a thumbnail cross-fades in over frames.
     */
    @Before
    public void realViews() {
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
    }

    /**
     * Robolectric empties the main thread's queue between tests, and with it the results of Glide
     * loads still under way; Glide's engine would hold a new load of the same thumbnail on those
     * forever. Each test gets a Glide of its own (through Glide's own test hook).
     */
    @Before
    public void freshGlide() {
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
    }

    /** Opens the screen as its drawer entry does, and runs the load it starts. */
    private static Youtube132607 open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Youtube132607.class);
        // setup takes the activity through create, start and resume, which starts the first feed
        // load; runStartedServices then carries that load out, so the returned screen already
        // lists the first page.
        Youtube132607 activity = Robolectric.buildActivity(Youtube132607.class, intent).setup().get();
        runStartedServices();
        return activity;
    }

    /** The YouTube screen starts no AudioService, so none needs to be bound for it. */
    private static void runStartedServices() {
        RadioHost.runStartedServices(null);
        // Idling delivers what the load posted back to the main thread, such as the adapter's new
        // rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView list(Youtube132607 activity) {
        return (RecyclerView) activity.findViewById(R.id.list);
    }

    private static String titleAt(RecyclerView list, int position) {
        // A holder exists only for rows the list has laid out, so callers scroll a row into view
        // before reading it.
        return ((ItemViewHolder) list.findViewHolderForAdapterPosition(position)).title.getText().toString();
    }

    @Test
    public void openingTheScreenShowsTheFeedsVideos() throws Exception {
        Youtube132607 activity = open();
        RecyclerView list = list(activity);
        assertEquals(8, list.getAdapter().getItemCount());
        ItemViewHolder first = (ItemViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("Getting started with Mivorio apps", first.title.getText().toString());
        assertTrue(first.description.getText().toString().startsWith("A short tour of the app"));
        Bitmap thumb = awaitThumbnail(first);
        // Samples the centre and a point two pixels in from the corner, so a bitmap that is white
        // everywhere, or nowhere, fails one of the two.
        assertTrue("the stand-in's play sign in the middle", isWhite(thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2)));
        assertFalse("the video's colour around it", isWhite(thumb.getPixel(2, 2)));
    }

    @Test
    public void pullingDownRefreshesTheFeed() throws Exception {
        Youtube132607 activity = open();
        // Taken after the first load, so the check below shows exactly one more playlist request.
        int requests = YouTubeApiStandIn.requestCount("/youtube/v3/playlistItems");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);

        // Pulls down from 30% to 90% of the layout's height.
        drag(swipe, 0.3f, 0.9f);
        // A second of looper time outlasts the spinner's Animation, so its listener has run before
        // the started service is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Peeking leaves the intent in the started-service queue.
        Intent load = shadowOf(activity).peekNextStartedService();
        assertNotNull("pulling down started a load", load);
        // With a default of true, a missing extra fails as well; only an explicit false passes.
        assertFalse(load.getBooleanExtra("NEXT_PAGE", true));
        assertTrue(swipe.isRefreshing());
        runStartedServices();
        assertEquals(requests + 1, YouTubeApiStandIn.requestCount("/youtube/v3/playlistItems"));
        assertFalse("the spinner stops when the load is done", swipe.isRefreshing());
        assertEquals(8, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void pullingUpAtTheBottomLoadsTheNextPage() throws Exception {
        Youtube132607 activity = open();
        RecyclerView list = list(activity);
        // Row 7 is the last of the first eight, so the list sits at its bottom when the drag
        // starts.
        list.scrollToPosition(7);
        shadowOf(Looper.getMainLooper()).idle();
        BottomSwipeRefreshLayout bottom = (BottomSwipeRefreshLayout) activity.findViewById(R.id.bottom_swipe_container);

        // Drags up from 80% to 20% of the layout's height.
        drag(bottom, 0.8f, 0.2f);

        assertTrue("the bottom spinner turns", bottom.isRefreshing());
        Intent load = shadowOf(activity).peekNextStartedService();
        assertNotNull("pulling up started a load", load);
        // Here the default is false, so only an explicit true passes.
        assertTrue(load.getBooleanExtra("NEXT_PAGE", false));
        runStartedServices();
        // The second page adds eight rows to the first eight.
        assertEquals(16, list.getAdapter().getItemCount());
        // 400 ms of looper time lets the bottom spinner's stop run its course.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse("the bottom spinner stops", bottom.isRefreshing());
        // Row 15, the last, has no holder until it is scrolled into view.
        list.scrollToPosition(15);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("How to tie five useful knots", titleAt(list, 15));
    }

    @Test
    public void aFailedLoadShowsTheLoadersMessageAndKeepsTheVideos() throws Exception {
        Youtube132607 activity = open();
        // Makes the next request fail, and that request is the one the menu's refresh sends.
        YouTubeApiStandIn.failNextRequests(1);

        shadowOf(activity).clickMenuItem(R.id.refresh);
        runStartedServices();

        assertEquals("The video server refused the feed: Backend Error", ShadowToast.getTextOfLatestToast());
        assertEquals(8, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void tappingAVideoOpensItInTheYouTubeAppWhenThereIsOne() {
        Youtube132607 activity = open();
        Intent youtubeApp = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("vnd.youtube:standin0020"));
        android.content.pm.ResolveInfo app = new android.content.pm.ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = "com.google.android.youtube";
        app.activityInfo.name = "WatchActivity";
        // Makes the package manager report an activity for the vnd.youtube intent, so the screen
        // finds an app for that link.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(youtubeApp, app);

        list(activity).findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("vnd.youtube:standin0020", opened.getDataString());
    }

    @Test
    public void tappingAVideoOpensTheWatchPageOtherwise() {
        Youtube132607 activity = open();

        // No app is registered for vnd.youtube links in this test, so the tap on row 1 opens the
        // web watch page of that row's video.
        list(activity).findViewHolderForAdapterPosition(1).itemView.performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.youtube.com/watch?v=standin0019", opened.getDataString());
    }

    @Test
    public void aLongPressSharesTheVideosLink() {
        Youtube132607 activity = open();

        // performLongClick returns true only when a listener handled the press.
        assertTrue(list(activity).findViewHolderForAdapterPosition(0).itemView.performLongClick());

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("http://www.youtube.com/watch?v=standin0020: ", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Drags a finger down the view (or up, when from is below to), as fractions of its height. */
    private static void drag(View view, float from, float to) {
        // One down time for the whole gesture ties every event to the same touch stream.
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y0 = view.getHeight() * from, y1 = view.getHeight() * to;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y0, 0));
        // Twenty moves, 16 ms apart, each a further twentieth of the way. For a 600-pixel view
        // dragged from 0.3 to 0.9, that runs from 180 to 540 in 18-pixel steps, and the up event
        // lands at 540.
        for (int i = 1; i <= 20; i++) {
            SystemClock.sleep(16);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 20, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y1, 0));
    }

    /** White, give or take what scaling blurs. */
    private static boolean isWhite(int pixel) {
        // The weakest channel must exceed 240: (250, 245, 241) counts as white, while (255, 255,
        // 200) does not.
        return Math.min(Color.red(pixel), Math.min(Color.green(pixel), Color.blue(pixel))) > 240;
    }

    /** Waits for Glide to put the thumbnail's bitmap in the row (through its cross-fade). */
    static Bitmap awaitThumbnail(ItemViewHolder holder) throws InterruptedException {
        // Real sleeps give Glide's background threads time to decode, and 16 ms of looper time per
        // pass delivers their results and the fade's frames; after a minute the assertion below
        // fails instead.
        long deadline = System.currentTimeMillis() + 60000;
        Bitmap bitmap;
        while (((bitmap = thumbnailBitmap(holder.thumb.getDrawable())) == null) && (System.currentTimeMillis() < deadline)) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        Object req = holder.thumb.getTag();
        assertNotNull("the thumbnail arrived, not just its placeholder: " + holder.thumb.getDrawable(), bitmap);
        return bitmap;
    }

    private static Bitmap thumbnailBitmap(Drawable drawable) {
        // In a cross-fade the last layer is the image being faded in. Any drawable that is not a
        // Glide bitmap drawable yields null, so the wait goes on.
        if (drawable instanceof TransitionDrawable) {
            TransitionDrawable fade = (TransitionDrawable) drawable;
            drawable = fade.getDrawable(fade.getNumberOfLayers() - 1);
        }
        return drawable instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) drawable).getBitmap() : null;
    }
}
