/*
 * Background intent service that loads one cache file into a map, hands it to AudioCacheService,
 * and answers through reply with a status word plus the request's file name and merge flag.
 */
package com.mivorio.dev137436.app214722;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and publishes its map with AudioCacheService.putCache: LOADED,
 * FILE_NOT_FOUND or ERROR, each echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheFileService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        Bundle extras = new Bundle();
        extras.putString(EXTRA + "FILENAME", filename);
        // A missing MERGE_AND_DELETE extra is echoed as false.
        extras.putBoolean(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        // getFileStreamPath resolves the name inside the app's private files folder.
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            reply("FILE_NOT_FOUND", extras);
            return;
        }
        try {
            AudioCacheService.putCache(filename, AudioCacheMap.readFrom(file));
            reply("LOADED", extras);
        } catch (IOException e) {
            e.printStackTrace();
            reply("ERROR", extras);
        }
    }
}
