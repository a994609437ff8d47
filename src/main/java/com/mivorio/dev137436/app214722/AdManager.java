/*
 * Routes every ad request through fixed, ordered lists of helpers. A banner goes to the first
 * available helper that attaches it. An interstitial request walks the enabled helpers until one
 * accepts it, and each failure report resumes the walk after the helper that failed. The
 * requesting activity is held weakly, so a walk stops once that screen is gone. showInterstitial
 * shows the first loaded helper and either runs the caller's action at once or parks it until
 * onInterstitialClosed.
 */
package com.mivorio.dev137436.app214722;

import android.app.Activity;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

/**
 * The screens' one way to ads: attaches banners and shows interstitials, asking the networks in
 * order until one of them has an ad.
 */
public final class AdManager {
    /** The AdMob interstitial unit: AdMob's own sample unit, which only ever serves test ads. */
    static final String ADMOB_INTERSTITIAL_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

    /**
     * Banner helpers in the order they are tried; the list is fixed-size and never changes.
     */
    private static final List<BannerHelperBase> banners = Arrays.<BannerHelperBase>asList(
            new NoOpBannerOne(), new NoOpBannerTwo(), new NoOpBannerThree(), new NoOpBannerFour());
    /**
     * Built on first use by getInterstitials; its order is the fallback order, and
     * onInterstitialFailed relies on each helper's position in it.
     */
    private static List<InterstitialHelperBase> interstitials;
    /**
     * Starts empty, so a failure report before any request finds no activity and asks nobody.
     */
    private static WeakReference<Activity> requestingActivity = new WeakReference<Activity>(null);
    /**
     * The action of the interstitial now on screen; onInterstitialClosed runs it and clears it.
     */
    private static Runnable pendingAction;

    private AdManager() {
    }

    public static boolean attachBanner(Activity activity, ViewGroup adLayout, ViewUtils2.ScrollDirection scrollDirection) {
        if ((activity == null) || (adLayout == null)) {
            return false;
        }
        for (BannerHelperBase banner : banners) {
            // isAvailable is checked first, so attachBanner is never called on an unavailable
            // helper; false from attachBanner falls through to the next helper.
            if (banner.isAvailable() && banner.attachBanner(activity, adLayout, scrollDirection)) {
                return true;
            }
        }
        return false;
    }

    /** Drops the loaded interstitials, so the next request fetches fresh ones. */
    public static void restart() {
        for (InterstitialHelperBase helper : getInterstitials()) {
            helper.clearAd();
        }
    }

    /** Asks the first enabled network for an interstitial. */
    public static void requestInterstitial(Activity activity) {
        requestingActivity = new WeakReference<Activity>(activity);
        requestFrom(0);
    }

    /**
     * Shows a loaded interstitial and runs the action when it closes; without one the action runs
     * at once.
     */
    public static void showInterstitial(Activity activity, Runnable action) {
        for (InterstitialHelperBase helper : getInterstitials()) {
            if (helper.isEnabled() && helper.isLoaded() && helper.show(activity)) {
                // With RUN_ON_CLOSED the action waits for onInterstitialClosed; any other close
                // action breaks out of the loop and runs the action right away.
                if (helper.getCloseAction() == InterstitialHelperBase.CloseAction.RUN_ON_CLOSED) {
                    pendingAction = action;
                    return;
                }
                break;
            }
        }
        action.run();
    }

    static void onInterstitialFailed(InterstitialHelperBase helper) {
        // indexOf gives -1 for a helper not in the list, so the walk starts over at 0; for the
        // second helper (index 1) it resumes at 2.
        requestFrom(getInterstitials().indexOf(helper) + 1);
    }

    static void onInterstitialClosed() {
        Runnable action = pendingAction;
        pendingAction = null;
        if (action != null) {
            action.run();
        }
    }

    private static void requestFrom(int index) {
        Activity activity = requestingActivity.get();
        List<InterstitialHelperBase> helpers = getInterstitials();
        // A collected activity ends the walk before any helper is asked; reaching the end of the
        // list ends it with nothing requested.
        for (int i = index; (activity != null) && (i < helpers.size()); i++) {
            if (helpers.get(i).isEnabled() && helpers.get(i).requestAd(activity)) {
                return;
            }
        }
    }

    /**
     * Synchronized so two first calls on different threads build only one list.
     */
    private static synchronized List<InterstitialHelperBase> getInterstitials() {
        if (interstitials == null) {
            interstitials = Arrays.<InterstitialHelperBase>asList(new AdMobInterstitial(ADMOB_INTERSTITIAL_UNIT_ID), new AppBrainInterstitialHelper(),
                    new NoOpInterstitialHelper(), new NoOpInterstitialOne(), new NoOpInterstitialTwo(), new NoOpInterstitialThree());
        }
        return interstitials;
    }
}
