/*
 * Banner helper with nothing to show. Its height is 0, isAvailable is false, and showBanner and
 * attachBanner return false without acting, so any layout that asks it for a banner is left
 * unchanged.
 */
package com.mivorio.dev137436.app214722;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBannerThree extends BannerHelperBase {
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
