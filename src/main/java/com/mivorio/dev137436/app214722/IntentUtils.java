/*
 * Creates and starts intents that send a page's link to another app, to this app, or to a browser.
 */
package com.mivorio.dev137436.app214722;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Builds and starts the intents that hand a link from a page to another app. */
public final class IntentUtils {
    private IntentUtils() {
    }

    /** sms and smsto links open a message to send; any other link is viewed. */
    public static Intent buildIntent(Uri uri, String scheme) {
        // scheme is passed separately and compared case-sensitively; sms and smsto get
        // ACTION_SENDTO, everything else ACTION_VIEW.
        boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /** Opens a link of the app's own scheme in this app; false when nothing in it handles the link. */
    public static boolean tryOpenWithApp(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Limiting the intent to this package means only this app's activities can match; with
        // none, startActivity throws and the result is false.
        intent.setPackage(activity.getPackageName());
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Throws ActivityNotFoundException when no browser is installed. */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The browsable category restricts matching to activities that accept links from a
        // browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Needed because context may not be an activity, and starting an activity from such a
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
