/*
 * Caches the settings in static fields, which load() fills from the default shared preferences.
 * Until load() runs, the getters return the defaults, and the cache folder is an empty string.
 */
package com.mivorio.dev137436.app214722;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

/** The audio cache settings: whether downloads are kept, and the folder they are kept in. */
final class CachePrefs {
    static final String KEY_ENABLED = "audio_cache_enabled";
    static final String KEY_AUTO_DOWNLOAD = "audio_cache_auto_download";
    private static boolean enabled = true;
    private static boolean autoDownload;
    private static String cacheDir = "";

    private CachePrefs() {
    }

    static void load(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        enabled = prefs.getBoolean(KEY_ENABLED, true);
        autoDownload = prefs.getBoolean(KEY_AUTO_DOWNLOAD, false);
        // The folder is an audio subfolder of the app's cache directory. It is recomputed on every
        // load and is not created here.
        cacheDir = new File(context.getCacheDir(), "audio").getAbsolutePath();
    }

    static boolean isEnabled() {
        return enabled;
    }

    /** Queued tracks are downloaded without being asked for. */
    static boolean isAutoDownload() {
        return autoDownload;
    }

    static String getCacheDir() {
        return cacheDir;
    }
}
