/*
 * Banner slot with no network behind it. It reports zero height and is never available, and both
 * showBanner and attachBanner return false without touching the activity or views, so callers
 * never get a banner from it.
 */
package com.mivorio.dev137436.app214722;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBannerFour extends BannerHelperBase {
    @Override // com.mivorio.dev137436.app214722.BannerHelperBase
    protected final int getBannerHeight() {
        return 0;
    }

    @Override // com.mivorio.dev137436.app214722.BannerHelperBase
    protected final boolean isAvailable() {
        return false;
    }

    @Override // com.mivorio.dev137436.app214722.BannerHelperBase
    protected final boolean showBanner(Activity activity, View view) {
        return false;
    }

    @Override // com.mivorio.dev137436.app214722.BannerHelperBase
    public final boolean attachBanner(Activity activity, ViewGroup viewGroup, ViewUtils2.ScrollDirection scrollDirection) {
        return false;
    }
}
