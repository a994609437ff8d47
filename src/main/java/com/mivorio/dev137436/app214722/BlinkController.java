/*
 * Repeats a caller's Runnable on the main looper. start() schedules the first tick one period
 * later, each tick reposts itself, and stop() removes the pending post.
 */
package com.mivorio.dev137436.app214722;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second from start() until stop(). */
public class BlinkController {
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable repeat;
    private boolean running;

    public BlinkController(final Runnable tick) {
        repeat = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, PERIOD_MS);
            }
        };
    }

    public void start() {
        // The flag keeps a second start() from posting a second chain, which would make it tick
        // twice as often.
        if (!running) {
            running = true;
            handler.postDelayed(repeat, PERIOD_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(repeat);
    }
}
