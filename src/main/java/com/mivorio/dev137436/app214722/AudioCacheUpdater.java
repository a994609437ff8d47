/*
 * Background intent service that records a finished download in a cache file. It updates the
 * published map, or else one read from the file, or else a new one, and then rewrites the whole
 * file.
 */
package com.mivorio.dev137436.app214722;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (and in its
 * map, if AudioCacheService holds it): SAVED or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends CacheFileService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action does nothing and sends no reply.
        if (!"com.mivorio.dev137436.app214722.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        showSavingNotification();
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        File file = getFileStreamPath(filename);
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
                map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setItemFlag(key, true);
            // Path and flag are set before the status, so a status listener on a published map
            // already finds the item in the cache.
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.writeTo(file);
            // The reply carries the request's own extras, key and path included.
            reply("SAVED", intent.getExtras());
        } catch (IOException e) {
            e.printStackTrace();
            reply("ERROR", intent.getExtras());
        }
    }
}
