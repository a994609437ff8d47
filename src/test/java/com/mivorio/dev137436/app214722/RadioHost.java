package com.mivorio.dev137436.app214722;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

import station.ShoutcastStation;

/** The host's part for the Radio tests: the station on 127.0.0.1 and media info for its URLs. */
final class RadioHost {
    static final String BASE = "http://127.0.0.1:" + ShoutcastStation.PORT;
    static final String STREAM = BASE + "/stream";
    static final String ARCHIVE = BASE + "/archive.mp3";
    static final int ARCHIVE_MS = 10000;
    private static ShoutcastStation station;

    private RadioHost() {
    }

    /** Starts the station once per test run; its song changes every second. */
    static synchronized ShoutcastStation station() throws Exception {
        if (station == null) {
            station = ShoutcastStation.start(1);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ARCHIVE), new ShadowMediaPlayer.MediaInfo(ARCHIVE_MS, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + "/listen.pls"), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        return station;
    }

    /** Runs the main looper until the condition holds (background threads report through it). */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Binds a running AudioService for the screens, as Android would. */
    static AudioService bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        return service;
    }

    /** Runs the services that the app started: AudioService's commands, and each IntentService's intent. */
    static void runStartedServices(AudioService service) {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, i);
            } else {
                try {
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent).create().handleIntent().destroy();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
