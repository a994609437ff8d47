/*
 * Hands out ids from a thread-safe counter that starts at 1000, apart from the fixed PLAYER id;
 * the first call gives 1000, the next 1001.
 */
package com.mivorio.dev137436.app214722;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes and notification ids that no other caller uses. */
public final class NotificationIds {
    /** The notification AudioService keeps while it plays. */
    public static final int PLAYER = 1;

    private static final AtomicInteger next = new AtomicInteger(1000);

    private NotificationIds() {
    }

    /** A new code on each call, so PendingIntents that differ only in their extras stay apart. */
    public static int nextId() {
        return next.getAndIncrement();
    }
}
