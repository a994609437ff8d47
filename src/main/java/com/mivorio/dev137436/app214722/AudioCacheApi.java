/*
 * Declares the cache operations the screens call, all keyed by a track string: per-item progress,
 * state and downloaded flag, starting and cancelling downloads, deleting a cached file, and
 * lookups of items, paths, file names and the cache folder.
 */
package com.mivorio.dev137436.app214722;

import android.app.PendingIntent;

/** What the screens ask of the audio cache: the state of each track, and its download. */
public interface AudioCacheApi {
    void setProgress(String key, int percent);

    void selectCache(String filename);

    void updateItem(String key, int percent, CacheItem.CacheState status);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemFlag(String key, boolean downloaded);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String key);

    CacheItem getCacheItem(String key);

    boolean isAvailable(String key);

    boolean isInCache(String key);

    String getPath(String key);

    String getFileName(String key);

    String getCacheDirPath();
}
