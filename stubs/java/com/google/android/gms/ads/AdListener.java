// Stand-in for the Google Mobile Ads SDK, which is not served here: the ad events a listener gets.
package com.google.android.gms.ads;

/**
 * Lacks the SDK's onAdClicked and onAdLeftApplication callbacks.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
