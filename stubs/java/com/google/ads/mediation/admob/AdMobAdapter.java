// Stand-in for the Google Mobile Ads SDK, which is not served here: the class that keys AdMob's own request extras.
package com.google.ads.mediation.admob;

/**
 * Empty here; the SDK's class is a working mediation adapter.
 */
public final class AdMobAdapter {
}
