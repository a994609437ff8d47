/*
 * Background intent service that shows the saving notification, saves the map AudioCacheService
 * holds under a name, and replies with a status and that name.
 */
package com.mivorio.dev137436.app214722;

import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

/** Writes the map AudioCacheService has published under FILENAME to the file of that name: SAVED or ERROR. */
public class AudioCacheSaver extends CacheFileService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showSavingNotification();
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        Bundle extras = new Bundle();
        extras.putString(EXTRA + "FILENAME", filename);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        try {
            // A name with no published map becomes an IOException, so it is reported as ERROR,
            // like a failed write.
            if (map == null)
                throw new IOException("No cache named " + filename);
            map.writeTo(getFileStreamPath(filename));
            reply("SAVED", extras);
        } catch (IOException e) {
            e.printStackTrace();
            reply("ERROR", extras);
        }
    }
}
