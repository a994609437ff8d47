/*
 * Gives its IntentService subclasses two shared steps: posting a foreground notification, and
 * replying with a local broadcast whose action names the subclass and the result.
 */
package com.mivorio.dev137436.app214722;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/** Base of the services that read and write cache files for AudioCacheService, one request at a time. */
abstract class CacheFileService extends IntentService {
    /**
     * A common prefix for intent extra keys.
     */
    static final String EXTRA = "com.mivorio.dev137436.app214722.extra.";

    CacheFileService(String name) {
        super(name);
    }

    /** Keeps a service started with startForegroundService running, on AudioCacheService's channel. */
    final void showSavingNotification() {
        // setOnlyAlertOnce keeps repeated calls from alerting again while the notification is
        // already showing.
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .build();
        // One fixed id, so repeated calls update the same notification instead of adding more.
        startForeground(R.id.audio_cache_save_notification, notification);
    }

    /** Sends the local broadcast getClass().getName() + ".broadcast." + result, with the given extras. */
    final void reply(String result, Bundle extras) {
        // The action contains the runtime subclass name, so receivers must register for that
        // subclass's actions, not CacheFileService's.
        Intent intent = new Intent(getClass().getName() + ".broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        // Local broadcasts are delivered only within this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
