/*
 * Static helpers that work on packed ARGB ints one channel at a time.
 */
package com.mivorio.dev137436.app214722;

import android.graphics.Color;

/** Arithmetic on ARGB colours. */
public final class ColorUtils {
    /** The share of the first colour in {@link #blendColors}. */
    private static final float BLEND_RATIO = 0.75f;

    private ColorUtils() {
    }

    public static int ensureOpaque(int color) {
        // Forces alpha to 255 and keeps the RGB channels, so 0x80123456 becomes 0xFF123456.
        return color | 0xFF000000;
    }

    /** Three parts of the first colour to one of the second: the first colour, softened. */
    public static int blendColors(int first, int second) {
        return Color.argb(blend(Color.alpha(first), Color.alpha(second)), blend(Color.red(first), Color.red(second)),
                blend(Color.green(first), Color.green(second)), blend(Color.blue(first), Color.blue(second)));
    }

    private static int blend(int first, int second) {
        // Rounds to the nearest integer. For example, 200 and 100 give 150 + 25 = 175.
        return Math.round(first * BLEND_RATIO + second * (1 - BLEND_RATIO));
    }
}
