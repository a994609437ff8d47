/*
 * Buffers tracked events as formatted strings in one static list and writes them to the Android
 * log with flush, which also runs by itself once the list reaches MAX_QUEUED.
 */
package com.mivorio.dev137436.app214722;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** The app's event log: events are queued and written to the log on flush, or when the queue fills. */
public final class Analytics {
    private static final String TAG = "Analytics";
    private static final int MAX_QUEUED = 20;
    private static final List<String> queue = new ArrayList<String>();

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
        queue("event", category, action, label);
    }

    /** An event with a detail that may be null. */
    public static void trackEventDetail(String category, String action, String detail) {
        queue("detail", category, action, detail);
    }

    public static void trackPoolEvent(String category, String action, String label) {
        queue("pool", category, action, label);
    }

    public static synchronized void flush() {
        for (String event : queue) {
            Log.i(TAG, event);
        }
        queue.clear();
    }

    private static synchronized void queue(String kind, String category, String action, String label) {
        // Example: ("event", "Menu", "Open", null) gives "event: Menu / Open"; a non-null label
        // adds " / " and the label.
        queue.add(kind + ": " + category + " / " + action + (label == null ? "" : " / " + label));
        // The 20th queued line triggers the write, so at most 19 ever wait; both methods hold the
        // reentrant class lock, so flush can be called from here.
        if (queue.size() >= MAX_QUEUED) {
            flush();
        }
    }
}
