/*
 * Resolves a context's theme resource: an activity's own manifest theme when it declares one,
 * otherwise the application's theme, which also covers contexts that are not activities.
 */
package com.mivorio.dev137436.app214722;

import android.app.Activity;
import android.content.Context;

/** The theme a screen runs with. */
public final class ThemeHelper {
    private ThemeHelper() {
    }

    public static int getThemeId(Context context) {
        if (context instanceof Activity) {
            try {
                int theme = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                // A theme resource of 0 means the activity declares none, so control falls through
                // to the application theme.
                if (theme != 0) {
                    return theme;
                }
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                // The application's theme applies.
            }
        }
        return context.getApplicationInfo().theme;
    }
}
