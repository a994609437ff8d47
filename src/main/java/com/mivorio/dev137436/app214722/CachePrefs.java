package com.mivorio.dev137436.app214722;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;

/** The audio cache settings: whether downloads are kept, and the folder they are kept in. */
final class CachePrefs {
    static final String KEY_ENABLED = "audio_cache_enabled";
    private static boolean enabled = true;
    private static String cacheDir = "";

    private CachePrefs() {
    }

    static void load(Context context) {
        enabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ENABLED, true);
        cacheDir = new File(context.getCacheDir(), "audio").getAbsolutePath();
    }

    static boolean isEnabled() {
        return enabled;
    }

    static String getCacheDir() {
        return cacheDir;
    }
}
