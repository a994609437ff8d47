/*
 * Robolectric tests that drive the Custompage455456 screen through its WebView and the
 * WebViewClient it installs. They check four things: which asset page an intent extra selects, how
 * links leave the page as intents for other apps, how a failed load of the current page turns into
 * a retry dialog, and how refresh, back and a crashed renderer behave. Every activity is built
 * with setup(), so its WebView and client exist before the tests read them back through
 * Robolectric shadows.
 */
package com.mivorio.dev137436.app214722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Custompage455456Test {
    /**
     * The page the screen falls back to when the intent names no page, or names one it rejects.
     */
    private static final String PAGE = "file:///android_asset/Custompage455456/index.html";

    /**
     * Puts the extra on the intent only for a non-null page, so open(null) exercises the default
     * path; setup() runs create, start and resume before the activity is returned.
     */
    private static Custompage455456 open(String page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Custompage455456.class);
        if (page != null) {
            intent.putExtra("com.mivorio.dev137436.app214722.NAVIGATION_PAGE", page);
        }
        return Robolectric.buildActivity(Custompage455456.class, intent).setup().get();
    }

    /**
     * Reports the URL most recently passed to loadUrl on the shadow WebView; nothing is rendered.
     */
    private static String loaded(Custompage455456 activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    @Test
    public void loadsItsPageOrTheNamedAssetPage() {
        // The extra is treated as a path under the screen's asset folder: "/about.html" becomes
        // ".../Custompage455456/about.html", while a ".." segment with either slash or backslash
        // falls back to PAGE.
        assertEquals(PAGE, loaded(open(null)));
        assertEquals("file:///android_asset/Custompage455456/about.html", loaded(open("/about.html")));
        assertEquals(PAGE, loaded(open("/../secret.html")));
        assertEquals(PAGE, loaded(open("/x\\..\\secret.html")));
    }

    @Test
    public void linksOpenTheirApps() {
        Custompage455456 activity = open(null);
        WebView view = activity.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();

        // Spaces and dashes are dropped from a phone link before dialing: "tel:+1 555-0100" is
        // started as ACTION_DIAL with "tel:+15550100", and the client returns true so the WebView
        // does not load it.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:+1 555-0100"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());

        // These schemes are handed over unchanged as ACTION_VIEW intents, one started activity per
        // URL.
        for (String url : new String[] { "mailto:info@example.com", "geo:0,0?q=park", "market://details?id=x", "vnd.youtube:abc" }) {
            assertTrue(client.shouldOverrideUrlLoading(view, url));
            Intent viewer = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, viewer.getAction());
            assertEquals(url, viewer.getDataString());
        }

        // The scheme is lowercased before the browser intent is built, and that intent is started
        // from the application context, which is why the application's shadow is asked for it.
        assertTrue(client.shouldOverrideUrlLoading(view, "HTTPS://example.com/page"));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://example.com/page", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents
        // nothing resolves; the client still returns true and shows a toast that names the kind of
        // link that could not be opened.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "geo:1,2"));
        assertEquals(activity.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/"));
        assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedPageOffersRetryAndRefreshAndBackNavigate() {
        ActivityController<Custompage455456> controller = Robolectric.buildActivity(Custompage455456.class).setup();
        Custompage455456 activity = controller.get();
        WebView view = activity.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();

        // The error names a URL other than the page in progress, so it is ignored and no dialog
        // appears.
        client.onPageStarted(view, PAGE, null);
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://other.example/");
        assertEquals(null, ShadowDialog.getLatestDialog());
        // An error for the page in progress blanks the view with about:blank and shows the retry
        // dialog.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        assertEquals("about:blank", loaded(activity));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please check your connection and try again.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button reloads the failed page; idling the main looper runs the work the
        // click posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(PAGE, loaded(activity));

        // Refresh reloads the last page that started, not the blank page shown after it.
        client.onPageStarted(view, "file:///android_asset/Custompage455456/about.html", null);
        view.loadUrl("about:blank");
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertEquals("file:///android_asset/Custompage455456/about.html", loaded(activity));

        // With history available, back steps back inside the WebView instead of leaving the
        // screen.
        shadowOf(view).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
    }

    @Test
    public void backAfterThePageCrashedLeavesTheScreen() {
        Custompage455456 activity = open(null);
        WebView view = activity.webView;
        // Returning true tells the WebView the app handled the lost renderer; after that, back is
        // expected to finish the activity.
        assertTrue(shadowOf(view).getWebViewClient().onRenderProcessGone(view, null));

        // Both the down and the up event are dispatched, as a real key press would send them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
