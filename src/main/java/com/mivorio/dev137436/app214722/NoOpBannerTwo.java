/*
 * Inert banner helper: zero height and never available. Both showBanner and attachBanner ignore
 * their arguments and return false, so a caller checking those results treats the slot as empty.
 */
package com.mivorio.dev137436.app214722;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBannerTwo extends BannerHelperBase {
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
