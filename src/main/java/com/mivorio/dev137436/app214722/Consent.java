/*
 * Returns a constant, with no stored state and no prompt to the user.
 */
package com.mivorio.dev137436.app214722;

/** The user's ad consent. The app asks for none, so ads are never personalized. */
public final class Consent {
    private Consent() {
    }

    public static boolean canShowPersonalizedAds() {
        return false;
    }
}
