/*
 * Null-safe equality: two nulls are equal, otherwise the first argument's equals decides.
 */
package com.mivorio.dev137436.app214722;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /** Equal when both are null or the first equals the second. */
    public static boolean equal(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
