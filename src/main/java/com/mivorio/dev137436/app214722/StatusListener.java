/*
 * Callback that receives a cache key together with that item's new CacheState.
 */
package com.mivorio.dev137436.app214722;

/** Told each time a cache item changes state. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
