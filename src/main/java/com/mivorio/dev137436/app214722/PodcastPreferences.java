/*
 * Answers player-type queries with a constant, so every caller gets STREAM whatever context it
 * passes.
 */
package com.mivorio.dev137436.app214722;

import android.content.Context;

/** The user's player settings. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** Streaming is the only player type the app has. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
