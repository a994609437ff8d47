/*
 * Formats instants as zero-padded UTC strings with the most significant field first, so comparing
 * two stamps as text orders them by time.
 */
package com.mivorio.dev137436.app214722;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Time stamps that compare as strings in the order of time. */
public final class TimestampUtils {
    private TimestampUtils() {
    }

    /** Now, in UTC, fixed width down to the millisecond: "2024-03-01 10:15:30.123". */
    public static String getTimestamp() {
        return getTimestamp(System.currentTimeMillis());
    }

    /** The time stamp of a time in milliseconds since the epoch. */
    public static String getTimestamp(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        // UTC keeps stamps comparable when they were made under different zones or daylight
        // saving. Creating a new formatter on each call avoids sharing a SimpleDateFormat across
        // threads.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
