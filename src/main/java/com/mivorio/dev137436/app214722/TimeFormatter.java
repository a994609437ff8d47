/*
 * Turns a millisecond count into a clock-style string for playback positions and lengths.
 */
package com.mivorio.dev137436.app214722;

import java.util.Locale;

/** Player times: m:ss, or h:mm:ss from an hour on. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int milliseconds) {
        // Negative input shows as 0:00, and sub-second remainders are dropped, so 59,999 ms prints
        // 0:59.
        int seconds = Math.max(milliseconds, 0) / 1000;
        if (seconds >= 3600) {
            // 3,723,000 ms is 3723 s and prints 1:02:03; minutes wrap at 60 only in this form.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
