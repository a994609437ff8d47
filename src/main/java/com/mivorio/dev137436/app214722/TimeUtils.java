/*
 * Parses API date strings into a Date by rewriting them into the single form that
 * SimpleDateFormat's Z pattern accepts.
 */
package com.mivorio.dev137436.app214722;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Dates as feeds write them. */
public final class TimeUtils {
    private TimeUtils() {
    }

    /**
     * Parses an RFC 3339 date, as the YouTube Data API writes publishedAt ("2024-03-01T10:15:30Z",
     * with or without fractions of a second, with Z or an offset). Returns null for anything else.
     */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        // Fractions are removed before parsing, so a time ending :30.123+02:00 becomes :30+02:00.
        String s = text.trim().replaceFirst("\\.\\d+", "");
        if (s.endsWith("Z")) {
            s = s.substring(0, s.length() - 1) + "+0000";
        } else {
            // The colon is then taken out of the offset, turning +02:00 into +0200, which the Z
            // pattern reads; a trailing Z already became +0000 above.
            s = s.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        format.setLenient(false);
        try {
            return format.parse(s);
        } catch (ParseException e) {
            return null;
        }
    }
}
