package com.mivorio.dev137436.app214722;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ViewUtils2 {
    /**
     * Replaces oldView with a view inflated from newLayoutId at the same child index, so sibling
     * order is kept. Inflating against the parent without attaching gives the new view the
     * parent's layout params, and the explicit add then inserts it only once. Returns null and
     * leaves the tree unchanged when oldView, the inflater or the parent is null.
     */
    public static View replaceView(final View oldView, final int newLayoutId) {
        if (oldView == null) {
            return null;
        }
        // Obtain a LayoutInflater object that can analyze the given layout and inflate it into a view
        final LayoutInflater inflater = (LayoutInflater) oldView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If the inflater object is valid
        if (inflater != null) {
            // Obtain the view's parent ViewGroup
            final ViewGroup parent = (ViewGroup) oldView.getParent();
            // If the parent ViewGroup is valid
            if (parent != null) {
                // Obtain the index of the old view inside the parent ViewGroup
                int index = parent.indexOfChild(oldView);
                // Remove the old view from the parent ViewGroup
                parent.removeView(oldView);
                // Inflate the new layout
                final View newView = inflater.inflate(newLayoutId, parent, false);
                // Add the new view into the parent
                parent.addView(newView, index);
                return newView;
            }
        }
        return null;
    }

    public enum ScrollDirection {
        NONE,
        DOWN,
        UP
    }

    public static final class ScreenHelper {
        // true when the screen height is at most 500 pixels
        public static boolean isSmallScreen(Context context) {
            // An Activity reports its window's display metrics, and any other context falls back
            // to its resources' display metrics. A null context gives false. A display 480 pixels
            // tall gives true, and one 800 pixels tall gives false.
            DisplayMetrics metrics = new DisplayMetrics();
            if (context != null) {
                if (context instanceof Activity) {
                    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                } else {
                    Resources resources = context.getResources();
                    metrics = new DisplayMetrics();
                    if (resources != null) {
                        metrics = resources.getDisplayMetrics();
                    }
                }
            }
            return (context != null) && (metrics != null) && (metrics.heightPixels <= 500);
        }
    }
}
