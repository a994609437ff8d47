/*
 * Names the states of the load, expand and save cycle, each with a success outcome, a failure
 * outcome and, for load and expand, a cancel outcome.
 */
package com.mivorio.dev137436.app214722;

/** Where a playlist manager is with its list; the managers keep it in their preferences. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
