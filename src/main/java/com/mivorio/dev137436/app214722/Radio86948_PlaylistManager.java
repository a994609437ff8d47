/*
 * Runs playlist loading, expanding and saving as queued background jobs and reports each outcome
 * by local broadcast. onHandleIntent handles load, expand and save intents one at a time on the
 * worker thread. Load reads a file through a PlaylistLoader and checks its age. Expand rebuilds
 * the current playlist with tracks from string array resources, and save writes the current
 * playlist to a file. The current playlist sits in a static field used by all three, and each step
 * records a status in a volatile field and in shared preferences, so the static helpers can query
 * it from outside. ACTION_CANCEL is caught in onStartCommand on the main thread and stops the
 * running loader or builder.
 */
package com.mivorio.dev137436.app214722;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio86948_PlaylistManager extends IntentService {
    /**
     * Action strings are built from getPrefix(). onStartCommand acts on ACTION_CANCEL before the
     * intent is queued, and onHandleIntent handles the other actions.
     */
    static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    /**
     * Set in onCreate; every result broadcast goes through it, so results reach only receivers in
     * this app's process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Builds an explicit intent to this service. A max age of 0 turns off the freshness check in
     * loadPlaylist, so a saved file is accepted however old it is.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio86948_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio86948_PlaylistManager() {
        super("Radio86948_PlaylistManager");
    }

    public static String getPrefix() {
        return "com.mivorio.dev137436.app214722.Radio86948.PlaylistManager.";
    }

    static final String PREFS_NAME = "com.mivorio.dev137436.app214722.Radio86948.PlaylistManager";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the job that
     * onHandleIntent is running on the worker thread. loader is replaced on each load or save, and
     * expander on each expand.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    static final String EXTRA_FILENAME = "com.mivorio.dev137436.app214722.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app214722.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app214722.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app214722.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app214722.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app214722.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app214722.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev137436.app214722.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app214722.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Set by ACTION_CANCEL in onStartCommand. The load path checks it after loading and reports
     * CANCELLED_LOADING; the expand path checks it before building and reports
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * The last status passed to setStatus, which mirrors it to shared preferences. Its name is put
     * on error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reads the status that setStatus stored, so other components can query it without binding to
     * the service. Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Static, so it outlives a service instance and is shared across the process. Load and expand
     * replace it; expand and save read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Reads the stored status, so it reflects the last step written even after the service has
     * stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Radio86948_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * A save in progress is left running, so the file write is not marked cancelled. A pending or
     * running load is marked cancelled, and a pending or running expansion is cancelled whatever
     * the status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order. The load,
     * expand and save branches first set LOADING, EXPANDING or SAVING so readStatus shows work in
     * progress. Each then ends with a result status and a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit is one day (86400000 ms). buildLoadIntent
                // always passes 0, which turns the limit off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist;

                // A null or empty name fails at once with ERROR_LOADING, and no loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after loadPlaylist returns. A cancel that arrives
                    // during the load overrides whatever status loadPlaylist set, even FRESH, and
                    // the loaded playlist is then not stored.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The status name tells receivers why nothing was loaded, such as
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        if (playlist == null) {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        } else {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so a receiver that calls
                                // getLoadedPlaylist on receipt gets this playlist.
                                setLoadedPlaylist(playlist);
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(loadedIntent);
                            }
                        }
                    }
                }
            } else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Expansion works on the playlist left by an earlier load or expand; if there
                    // is none, it fails with ERROR_EXPANDING.
                    Playlist playlist = getLoadedPlaylist();
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    } else {
                        String playlistId = playlist.id;
                        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                        final String filename = intent.getStringExtra(EXTRA_FILENAME);

                        // An empty filename turns saving off. A null filename still reads the
                        // flag, and if the flag is set, savePlaylist then reports ERROR_SAVING.
                        boolean save = false;
                        if (!"".equals(filename)) {
                            save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        }

                        Playlist expandedPlaylist = null;

                        // A cancel received before the build starts ends the job here, before any
                        // resources are read.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            return;
                        } else {
                            Resources res = getResources();
                            if (res != null) {
                                // The builder takes its id, name and metadata from the current
                                // playlist. It is kept in the field so a cancel can stop it while
                                // addTracks runs.
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.artwork = playlist.artwork;
                                    expander.ownerClassName = playlist.ownerClassName;
                                    expander.category = playlist.category;

                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }

                        // Cancellation is checked before the null result, so a cancelled build
                        // reports CANCELLED_EXPANDING and not ERROR_EXPANDING.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            // EXPANDED is set before the optional save, which then moves the
                            // status on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setLoadedPlaylist(expandedPlaylist);
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(expandedIntent);
                            }
                            if (save) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    }
                } else if (ACTION_SAVE.equals(action)) {
                    // Saves whatever getLoadedPlaylist holds; with nothing loaded, savePlaylist
                    // reports ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    Playlist playlist = getLoadedPlaylist();
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    savePlaylist(playlist, filename);
                } else if (ACTION_CANCEL.equals(action)) {
                    // Cancellation is handled in onStartCommand.
                }
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the job that
     * onHandleIntent is running now instead of waiting behind it. The cancel intent still goes to
     * super and is queued, and onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the built playlist only if the file loads and is fresh enough. Otherwise it returns
     * null, with status NOT_FOUND, STALE or ERROR_LOADING, or unchanged after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {

            // The time is taken before open, so the age is measured from the start of the call.
            long nowMillisecs = System.currentTimeMillis();
            loader.open(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // Example: with a limit of 86400000, a file stamped 3600000 ms ago loads as FRESH and
            // one stamped 90000000 ms ago is STALE. A timestamp in the future gives a negative
            // age, which counts as STALE unless the limit is 0 or less.
            long ageMillisecs = nowMillisecs - loader.timestamp;

            if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Checks its input, writes through a new loader that wraps the playlist, then reports either
     * SAVED with a saved broadcast or ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set here too, because the expand path arrives with EXPANDED. Without it,
            // onDestroy would not know a save is running and could mark the write cancelled.
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field so ACTION_CANCEL can also reach the loader doing the write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and the stored preference together. commit writes synchronously, so
     * readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        writeStatusPref("STATUS", status);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status name on the broadcast, so callers must set the status first. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }
}
