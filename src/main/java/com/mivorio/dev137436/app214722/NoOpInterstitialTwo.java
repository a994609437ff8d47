/*
 * Placeholder interstitial network that is permanently off. It never enables, never loads, and
 * returns false from both requestAd and show without using the activity. Nothing is stored, so
 * clearAd has no work to do. The close action it reports is HANDLED_BY_SUBCLASS.
 */
package com.mivorio.dev137436.app214722;

import android.app.Activity;

public final class NoOpInterstitialTwo extends InterstitialHelperBase {
    @Override // com.mivorio.dev137436.app214722.InterstitialHelperBase
    protected final void clearAd() {
    }

    @Override // com.mivorio.dev137436.app214722.InterstitialHelperBase
    protected final CloseAction getCloseAction() {
        return CloseAction.HANDLED_BY_SUBCLASS;
    }

    @Override // com.mivorio.dev137436.app214722.InterstitialHelperBase
    protected final boolean isEnabled() {
        return false;
    }

    @Override // com.mivorio.dev137436.app214722.InterstitialHelperBase
    protected final boolean isLoaded() {
        return false;
    }

    @Override // com.mivorio.dev137436.app214722.InterstitialHelperBase
    protected final boolean requestAd(Activity activity) {
        return false;
    }

    @Override // com.mivorio.dev137436.app214722.InterstitialHelperBase
    protected final boolean show(Activity activity) {
        return false;
    }
}
