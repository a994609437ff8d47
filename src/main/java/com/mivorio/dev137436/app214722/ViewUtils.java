/*
 * Converts density-independent pixels to whole device pixels.
 */
package com.mivorio.dev137436.app214722;

import android.content.Context;
import android.util.TypedValue;

/** Size conversions for views. */
public final class ViewUtils {
    private ViewUtils() {
    }

    public static int dpToPixels(Context context, float dp) {
        // The result is rounded, not truncated: 1 dp at density 0.75 is 0.75 px and gives 1, and
        // 16 dp at density 2 gives 32.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
