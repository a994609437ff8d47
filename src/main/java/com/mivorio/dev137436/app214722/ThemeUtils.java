/*
 * Reads colours and resource ids from a context's current theme, each getter falling back to a
 * given value when the attribute is unset. contrastingColor is the only one that needs no theme;
 * it works from the colour's channels.
 */
package com.mivorio.dev137436.app214722;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours and styles read from the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute points at, or 0 when the theme does not set it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getTextColor(Context context) {
        // Fixed fallback colour, used when the theme does not set textColorPrimary.
        return getColor(context, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    public static int getToolbarColor(Context context, int fallbackColor) {
        return getColor(context, R.attr.colorPrimary, fallbackColor);
    }

    /** The colour that a theme attribute names, or 0 when the theme does not set it. */
    public static int resolveAttrColor(Context context, int attr) {
        // An attribute set to fully transparent black also yields 0, so the caller cannot tell it
        // apart from an unset one.
        return getColor(context, attr, 0);
    }

    /** Black or white, whichever reads better on the given colour. */
    public static int contrastingColor(Context context, int color) {
        // Weighted brightness from 0 to 1, ignoring alpha. Yellow (255, 255, 0) gives about 0.89
        // and black; pure blue (0, 0, 255) gives about 0.11 and white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    private static int getColor(Context context, int attr, int fallbackColor) {
        // A one-element array puts the wanted colour at index 0, and the TypedArray is recycled in
        // finally even when getColor throws.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallbackColor);
        } finally {
            a.recycle();
        }
    }
}
