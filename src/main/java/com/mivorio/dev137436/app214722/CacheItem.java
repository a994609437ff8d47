/*
 * A plain mutable record with public fields and defaults: state NONE, not downloaded, an empty
 * path and progress 0.
 */
package com.mivorio.dev137436.app214722;

/** One track of an AudioCacheMap: its state, and the file its download is kept in. */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    /** True once filePath holds the whole download. */
    public boolean downloaded;
    public String filePath = "";
    public int progress;

    /**
     * Returns a new instance on each call, so callers can change it without sharing state.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
