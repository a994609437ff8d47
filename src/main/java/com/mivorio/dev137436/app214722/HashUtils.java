/*
 * Helpers for building hashCode values.
 */
package com.mivorio.dev137436.app214722;

/** Pieces of hashCode implementations. */
public final class HashUtils {
    private HashUtils() {
    }

    public static int hash(long value) {
        // Folds the high 32 bits into the low: for 2^32 + 1, the high half 1 cancels the low 1 and
        // gives 0.
        return (int) (value ^ (value >>> 32));
    }

    /** Folds one more field into a hash; null counts as 0. */
    public static int combine(int hash, Object value) {
        return 31 * hash + (value == null ? 0 : value.hashCode());
    }
}
