/*
 * Resolves a screen's title resource, using the app name for any id that is 0 or negative.
 */
package com.mivorio.dev137436.app214722;

import android.content.Context;

/** The title a screen shares when it has nothing better to name. */
public final class AppTitles {
    private AppTitles() {
    }

    /** The app's own title. */
    public static int getDefaultId(Context context) {
        // The context is not used.
        return R.string.app_name;
    }

    public static String getTitle(Context context, int titleId) {
        return context.getString(titleId > 0 ? titleId : getDefaultId(context));
    }
}
