/*
 * Declares what one banner ad network must provide: its availability, its banner height, a way to
 * show a banner in a view, and a way to attach that banner to a container for a given scroll
 * direction.
 */
package com.mivorio.dev137436.app214722;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** One banner ad network; AdManager attaches the first one that is available. */
public abstract class BannerHelperBase {
    protected abstract int getBannerHeight();

    protected abstract boolean isAvailable();

    protected abstract boolean showBanner(Activity activity, View view);

    public abstract boolean attachBanner(Activity activity, ViewGroup viewGroup, ViewUtils2.ScrollDirection scrollDirection);
}
