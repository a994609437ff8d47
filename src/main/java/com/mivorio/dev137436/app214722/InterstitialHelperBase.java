/*
 * The abstract base for one interstitial ad network. Subclasses report a failed load or a closed
 * ad through handleAdFailed and handleAdClosed, which pass control to AdManager. The audio-pause
 * state is static and shared by every network: while pausingAudio is set, pauseReceiver stores the
 * item named by a PAUSED_ACTION broadcast. broadcastManager must be set before
 * registerPauseReceiver runs.
 */
package com.mivorio.dev137436.app214722;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

/**
 * One interstitial ad network. AdManager asks each network in turn for an ad and shows the first
 * one that has loaded; audio that plays while the ad shows is paused and resumed afterwards.
 */
public abstract class InterstitialHelperBase {
    /** Sent by AudioService when PAUSE_IF_PLAYING paused a track; AUDIO_ITEM names the track. */
    public static final String PAUSED_ACTION = "com.mivorio.dev137436.app214722.audio.broadcast.PAUSED";
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev137436.app214722.extra.AUDIO_ITEM";

    public enum CloseAction { HANDLED_BY_SUBCLASS, RUN_ON_CLOSED }

    /**
     * Static, so all networks share one manager, one pausing flag and one paused item.
     */
    static LocalBroadcastManager broadcastManager;
    static Context serviceContext;
    static boolean audioServiceExists;
    static boolean pausingAudio;
    static Parcelable pausedAudioItem;

    /**
     * A single static receiver, so every register and unregister call acts on the same object.
     */
    private static final BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (pausingAudio) {
                // Broadcasts that arrive while pausingAudio is false are ignored, leaving the
                // stored item as it was.
                pausedAudioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            }
        }
    };

    static void registerPauseReceiver() {
        broadcastManager.registerReceiver(pauseReceiver, new IntentFilter(PAUSED_ACTION));
    }

    static void unregisterPauseReceiver() {
        // Without a manager there is nothing to unregister, and the call does nothing.
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(pauseReceiver);
        }
    }

    protected abstract boolean isEnabled();

    protected abstract boolean isLoaded();

    protected abstract void clearAd();

    protected abstract boolean requestAd(Activity activity);

    protected abstract boolean show(Activity activity);

    protected abstract CloseAction getCloseAction();

    public String getNetworkName() {
        // Defaults to the subclass's simple class name.
        return getClass().getSimpleName();
    }

    /** The ad could not be loaded: the next network is asked. */
    protected void handleAdFailed() {
        // Passes itself so that AdManager knows which network failed.
        AdManager.onInterstitialFailed(this);
    }

    /** The ad was closed: the action that waited for it runs. */
    protected void handleAdClosed() {
        AdManager.onInterstitialClosed();
    }
}
