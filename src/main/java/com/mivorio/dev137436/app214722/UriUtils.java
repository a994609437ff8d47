/*
 * Normalizes a URI by reparsing its trimmed text and lower-casing the scheme; the overload that
 * takes flags delegates without reading them.
 */
package com.mivorio.dev137436.app214722;

import android.net.Uri;

/** Turns a link that a page followed into the URI of the intent that opens it. */
public final class UriUtils {
    private UriUtils() {
    }

    /** The flags name the kind of link the caller hands on; each kind is normalized alike. */
    public static Uri toIntentUri(Uri uri, int flags) {
        return toIntentUri(uri);
    }

    /** The link without surrounding blanks and with its scheme in lower case. */
    public static Uri toIntentUri(Uri uri) {
        return Uri.parse(uri.toString().trim()).normalizeScheme();
    }
}
