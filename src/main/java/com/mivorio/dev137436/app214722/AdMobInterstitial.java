/*
 * Wraps one AdMob interstitial ad unit as a network behind InterstitialHelperBase. requestAd
 * builds a request with test devices and, when personalization is not allowed, a non-personalized
 * flag, then creates a fresh InterstitialAd and starts loading it. show displays a loaded ad only
 * after asking AudioService to pause playback and registering the base class's pause receiver. The
 * listener's onAdClosed undoes that: it resumes any paused item and clears the shared static
 * state. The interstitialAd field holds the single ad in flight and is set to null on load
 * failure, on close and by clearAd, so the next requestAd creates a new one.
 */
package com.mivorio.dev137436.app214722;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase {
    /**
     * Fixed at construction; each listener callback compares it with the pool id to decide which
     * analytics labels to send.
     */
    String adUnitId;
    /**
     * Null until requestAd runs, and null again after a failed load, a close or clearAd; isLoaded
     * and show treat null as not ready.
     */
    InterstitialAd interstitialAd;

    public AdMobInterstitial(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override // com.mivorio.dev137436.app214722.InterstitialHelperBase
    protected final boolean isEnabled() {
        // A missing "admob" entry counts as enabled, so only an explicit false turns this network
        // off.
        Boolean enabled = AdSettings.getInstance().networkEnabled.get("admob");
        return enabled == null || enabled.booleanValue();
    }

    @Override // com.mivorio.dev137436.app214722.InterstitialHelperBase
    protected final boolean isLoaded() {
        return this.interstitialAd != null && this.interstitialAd.isLoaded();
    }

    @Override // com.mivorio.dev137436.app214722.InterstitialHelperBase
    public final String getNetworkName() {
        return "admob";
    }

    @Override // com.mivorio.dev137436.app214722.InterstitialHelperBase
    protected final void clearAd() {
        // Only drops the reference; the ad object itself is not destroyed here.
        if (this.interstitialAd != null) {
            this.interstitialAd = null;
        }
    }

    /**
     * Returns the same builder so callers can reassign it. A null builder is returned unchanged,
     * and an empty list adds nothing. The list itself must not be null, because isEmpty is called
     * on it.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> list) {
        if (builder != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                builder.addTestDevice(list.get(i));
            }
        }
        return builder;
    }

    @Override // com.mivorio.dev137436.app214722.InterstitialHelperBase
    protected final boolean requestAd(Activity activity) {
        // With a null activity or the network disabled, nothing is requested, yet the method still
        // returns true below.
        if (activity != null && isEnabled()) {
            // A load already in progress is left alone. An ad that has finished loading but was
            // never shown is not loading, so it gets replaced by a new request.
            if (this.interstitialAd == null || !this.interstitialAd.isLoading()) {
                AdRequest.Builder builder = new AdRequest.Builder();
                builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
                builder = addTestDevices(builder, Arrays.asList("C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541", "39AC1E0681DF6192A1296E1C7D59C841", "EE6ADD045A3DB3B101625D6445959A80", "62D023E4E59CB4BA182D1FE9D285D0E5", "227AC149C3E11155016989EEA03C7765", "40D0E80D3564CD8BAB1502DD480FCC84", "E478379C828DDE4B9ED70FA2DF3EA108", "C51A0605F37ACDBBE2B50644DF698F1B"));
                // Additional test devices, given as a comma-separated list
                if (!"BB92ADBAAC395FBDEC5DDE6746B66D50,155C3BA00F81C0446BD29031F6AFF019".isEmpty()) {
                    // The split trims whitespace around each comma, so for example "A , B" yields
                    // ["A", "B"].
                    List<String> extraTestDevices = "BB92ADBAAC395FBDEC5DDE6746B66D50,155C3BA00F81C0446BD29031F6AFF019".isEmpty() ? new ArrayList<String>() : Arrays.asList("BB92ADBAAC395FBDEC5DDE6746B66D50,155C3BA00F81C0446BD29031F6AFF019".split("\\s*,\\s*"));
                    builder = addTestDevices(builder, extraTestDevices);
                }
                // Without consent, request non-personalized ads
                if (!Consent.canShowPersonalizedAds()) {
                    Bundle bundle = new Bundle();
                    // The "npa" = "1" extra is passed to the AdMob adapter to ask for
                    // non-personalized ads.
                    bundle.putString("npa", "1");
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
                }
                AdRequest adRequest = builder.build();
                // A new ad object is built on the application context for every request; it is
                // never reused.
                this.interstitialAd = new InterstitialAd(activity.getApplicationContext());
                this.interstitialAd.setAdUnitId(this.adUnitId);
                this.interstitialAd.setAdListener(new AdListener() {
                    @Override // com.google.android.gms.ads.AdListener
                    public final void onAdLoaded() {
                        // A match with the pool id records only a pool event. Any other unit
                        // records a user-pool event plus a plain event, then flushes. The same
                        // split is repeated in onAdFailedToLoad and onAdOpened.
                        if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(AdMobInterstitial.this.adUnitId)) {
                            Analytics.trackPoolEvent("AdMob Interstitial (Mivorio Pool)", "Received", null);
                        } else {
                            Analytics.trackPoolEvent("AdMob Interstitial (User Pool)", "Received", null);
                            Analytics.trackEvent("AdMob Interstitial", "Received", null);
                            Analytics.flush();
                        }
                    }

                    @Override // com.google.android.gms.ads.AdListener
                    public final void onAdFailedToLoad(int errorCode) {
                        if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(AdMobInterstitial.this.adUnitId)) {
                            Analytics.trackPoolEvent("AdMob Interstitial (Mivorio Pool)", "Failed", null);
                        } else {
                            Analytics.trackPoolEvent("AdMob Interstitial (User Pool)", "Failed", null);
                            Analytics.trackEvent("AdMob Interstitial", "Failed", null);
                            Analytics.flush();
                        }
                        // Cleared before handleAdFailed so the base class already sees isLoaded()
                        // as false, and the next requestAd builds a new ad.
                        AdMobInterstitial.this.interstitialAd = null;
                        AdMobInterstitial.this.handleAdFailed();
                    }

                    @Override // com.google.android.gms.ads.AdListener
                    public final void onAdOpened() {
                        if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(AdMobInterstitial.this.adUnitId)) {
                            Analytics.trackPoolEvent("AdMob Interstitial (Mivorio Pool)", "Shown", null);
                        } else {
                            Analytics.trackPoolEvent("AdMob Interstitial (User Pool)", "Shown", null);
                            Analytics.trackEvent("AdMob Interstitial", "Shown", null);
                            Analytics.flush();
                        }
                    }

                    @Override // com.google.android.gms.ads.AdListener
                    public final void onAdClosed() {
                        // The ad is single use, so it is dropped as soon as it closes.
                        AdMobInterstitial.this.interstitialAd = null;
                        // serviceContext is non-null only if show set up the audio pause and did
                        // not undo it because the service was missing.
                        if (InterstitialHelperBase.serviceContext != null) {
                            if (InterstitialHelperBase.audioServiceExists) {
                                InterstitialHelperBase.unregisterPauseReceiver();
                                // If an item was recorded as paused, AudioService is asked to play
                                // it again and the record is cleared. Otherwise nothing was
                                // paused, and only the pausingAudio flag is reset.
                                if (InterstitialHelperBase.pausedAudioItem != null) {
                                    Intent intent = new Intent("com.mivorio.dev137436.app214722.audio.action.PLAY_IF_PAUSED", null, InterstitialHelperBase.serviceContext, AudioService.class);
                                    intent.putExtra("com.mivorio.dev137436.app214722.extra.AUDIO_ITEM", InterstitialHelperBase.pausedAudioItem);
                                    InterstitialHelperBase.serviceContext.startService(intent);
                                    InterstitialHelperBase.pausedAudioItem = null;
                                } else {
                                    InterstitialHelperBase.pausingAudio = false;
                                }
                            }
                            // Cleared so a later close cannot try to resume audio a second time.
                            InterstitialHelperBase.serviceContext = null;
                        }
                        // Runs after the audio state is restored.
                        handleAdClosed();
                    }
                });
                this.interstitialAd.loadAd(adRequest);
            }
        }
        return true;
    }

    @Override // com.mivorio.dev137436.app214722.InterstitialHelperBase
    protected final CloseAction getCloseAction() {
        // This network reports closing through its listener, whose onAdClosed calls
        // handleAdClosed.
        return CloseAction.RUN_ON_CLOSED;
    }

    @Override // com.mivorio.dev137436.app214722.InterstitialHelperBase
    protected final boolean show(Activity activity) {
        if (isEnabled()) {
            if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
                broadcastManager = LocalBroadcastManager.getInstance(activity);
                serviceContext = activity;
                // The receiver is registered before the pause request is sent, so a PAUSED reply
                // cannot arrive before anything is listening.
                registerPauseReceiver();
                pausingAudio = true;
                // startService returns null when the service cannot be found, which is how a
                // missing AudioService is detected.
                audioServiceExists = activity.startService(new Intent("com.mivorio.dev137436.app214722.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null;
                // Without the service there is nothing to pause, so all the audio state set just
                // above is rolled back.
                if (!audioServiceExists) {
                    Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                    serviceContext = null;
                    pausingAudio = false;
                    unregisterPauseReceiver();
                }
                // The ad is shown whether or not audio could be paused.
                this.interstitialAd.show();
                return true;
            }
        }
        // Returned when the network is disabled or no ad has finished loading.
        return false;
    }
}
