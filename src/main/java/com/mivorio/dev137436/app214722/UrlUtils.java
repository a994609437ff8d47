/*
 * Small checks and formatters for URIs and message text: scheme tests, a host for display,
 * shortening for messages, and cleaning tel links.
 */
package com.mivorio.dev137436.app214722;

import android.net.Uri;

/** Tells what kind of link a page followed, and names it for messages. */
public final class UrlUtils {
    /** The scheme of links that open a screen of this app. */
    public static final String APP_SCHEME = "mivorio";
    private static final int MAX_MESSAGE_LENGTH = 60;

    private UrlUtils() {
    }

    public static boolean isAppScheme(Uri uri) {
        // The match ignores case, so MIVORIO:screen matches too; a URI without a scheme never
        // does.
        return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /** A link without a scheme, or a web link without a host, cannot be handed to another app. */
    public static boolean isInvalidUri(Uri uri) {
        String scheme = uri.getScheme();
        if ((scheme == null) || scheme.isEmpty()) {
            return true;
        }
        boolean web = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        // Only http and https need a host, so "mailto:a" passes and "http:foo" fails.
        return web && ((uri.getHost() == null) || uri.getHost().isEmpty());
    }

    /** The host of a link, or the link itself when it has none. */
    public static String getDisplayName(Uri uri) {
        String host = uri.getHost();
        return ((host != null) && !host.isEmpty()) ? host : uri.toString();
    }

    public static String formatForMessage(String text) {
        if ((text == null) || (text.length() <= MAX_MESSAGE_LENGTH)) {
            return text;
        }
        // Text longer than 60 characters keeps its first 59 plus an ellipsis, 60 in all. Text of
        // exactly 60 comes back unchanged, and null stays null.
        return text.substring(0, MAX_MESSAGE_LENGTH - 1) + "\u2026";
    }

    /** A tel link with only the number's dial characters kept. */
    public static Uri getPhoneNumber(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        // Every character except digits and + * # , ; is dropped, so "tel:+12 (34) 56" becomes
        // "tel:+123456".
        return Uri.parse("tel:" + ((number == null) ? "" : number.replaceAll("[^0-9+*#,;]", "")));
    }
}
