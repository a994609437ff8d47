/*
 * Runs playlist loading, expansion and saving as queued background work, and reports each outcome
 * through local broadcasts and a status stored in shared preferences. onHandleIntent handles load,
 * expand and save intents one at a time on the worker thread. A cancel intent is caught earlier in
 * onStartCommand on the main thread, where it flags the running loader or builder. A successful
 * load or expansion becomes the static current playlist, which later expand and save requests take
 * as input, so those need a prior load or setCurrentPlaylist. Static helpers read the stored
 * status so other components can check progress without a service instance.
 */
package com.mivorio.dev137436.app214722;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev137436.app214722.Playlist.PlaylistBuilder;
import com.mivorio.dev137436.app214722.Playlist.PlaylistLoader;
import com.mivorio.dev137436.app214722.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio21454_PlaylistManager extends IntentService {

    /**
     * Prefix for every extra key; actions and broadcasts use getActionPrefix instead, so the two
     * key families differ.
     */
    private static final String _EXTRA_PREFIX = "com.mivorio.dev137436.app214722.PlaylistManager";
    /**
     * Name of the preferences file that holds the status under the key "STATUS", shared by
     * saveStatus and getStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev137436.app214722.Radio21454.PlaylistManager";
    /**
     * getActionPrefix only returns a literal, so calling it during static initialisation is fine
     * whatever the field order.
     */
    private static final String ACTION_LOAD = (getActionPrefix() + "action.LOAD");
    private static final String ACTION_EXPAND = (getActionPrefix() + "action.EXPAND");
    private static final String ACTION_SAVE = (getActionPrefix() + "action.SAVE");
    private static final String ACTION_CANCEL = (getActionPrefix() + "action.CANCEL");
    private static final String EXTRA_FILENAME = (_EXTRA_PREFIX + ".extra.FILENAME");
    private static final String EXTRA_PLAYLIST_ID = (_EXTRA_PREFIX + ".extra.PLAYLIST_ID");
    private static final String EXTRA_FILES_RES_ID = (_EXTRA_PREFIX + ".extra.FILES_RES_ID");
    private static final String EXTRA_TITLES_RES_ID = (_EXTRA_PREFIX + ".extra.TITLES_RES_ID");
    private static final String EXTRA_DESCRIPTIONS_RES_ID = (_EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID");
    private static final String EXTRA_TRACK_TYPES_RES_ID = (_EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID");
    private static final String EXTRA_MAX_AGE_MILLISECS = (_EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS");
    private static final String EXTRA_SAVE_AFTER_EXPANDING = (_EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING");
    private static final String EXTRA_STATUS = (_EXTRA_PREFIX + ".extra.STATUS");
    /**
     * These broadcast actions go out through LocalBroadcastManager, so only receivers in this app
     * process can get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = (getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = (getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    private static final String BROADCAST_PLAYLIST_EXPANDED = (getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
    private static final String BROADCAST_PLAYLIST_SAVED = (getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    private static final String BROADCAST_ERROR = (getActionPrefix() + "broadcast.ERROR");

    /**
     * Set in onCreate, which runs before onStartCommand and onHandleIntent, so every broadcast
     * method can use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * volatile because the worker thread assigns it in loadPlaylist and savePlaylist, while
     * onStartCommand and onDestroy read it on the main thread to mark it cancelled.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    /**
     * Set only by a cancel intent in onStartCommand and checked by the load and expand branches.
     * Nothing in this class clears it.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives one service instance. Load and expand replace it on success,
     * expand reads it as its source, and save writes it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory mirror of the stored status. broadcastError and the not-loaded broadcast read this
     * field for their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio21454_PlaylistManager() {
        super("Radio21454_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist read the file however old it is. Without the extra,
     * onHandleIntent would apply a 86,400,000 ms (24 hour) limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio21454_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns null when the load is cancelled, fails, finds the file stale or missing, or hits an
     * IO error. The status records which case happened, except a cancel, which the caller records.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before open, so the age compares the loader's timestamp
                // against the moment loading began. Example: stamp 5000, timestamp 4500, maxAgeMs
                // 1000 gives an age of 500, so the file is read. A timestamp of 5500 gives -500,
                // which counts as stale.
                long stamp = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    if (maxAgeMs <= 0L) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        long ageMs = stamp - loader.timestamp;
                        if ((ageMs >= 0L) && (ageMs <= maxAgeMs)) {
                            playlist = loader.read(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
                // Runs after the age branch, so a loader failure replaces any status set above
                // with ERROR_LOADING.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A default status of UNKNOWN comes back when the key is absent. valueOf throws on a string
     * that names no constant; here only saveStatus writes this key, and it uses name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            // The key is checked with contains first, so the fallback argument to getString is
            // only used if the stored value is null.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev137436.app214722.Radio21454.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. So does a save
     * after expanding when the intent had no filename.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if ((pl == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before the loader is replaced, so onDestroy sees that status and
            // leaves this writing loader alone.
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(pl);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes to both the field and the preferences file, so the static getStatus
     * helpers see the same value as this instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * The status extra tells receivers which failure or cancel happened. The filename and playlist
     * id extras are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Read from preferences, so the result reflects the last status any instance wrote, even after
     * the service stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left running while saving so an in-progress write is not cut off. A pending or
     * running expansion is cancelled regardless.
     */
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if ((loader.isPending() || (loader.isRunning()))) {
                    loader.state = LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if ((expander.isPending() || (expander.isRunning()))) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An intent built by createLoadIntent always carries 0 here, so this limit applies
                // only to load intents built elsewhere.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((fileName != null) && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMs);
                    boolean expanderCancelled = ((expander != null) && (expander.isCancelled()));
                    boolean loaderCancelled = ((loader != null) && (loader.isCancelled()));
                    // A cancel can come from the service flag, a builder left from an earlier
                    // expand, or the loader itself. In every case CANCELLED_LOADING replaces
                    // whatever loadPlaylist stored.
                    if ((cancelled) || (expanderCancelled) || (loaderCancelled)) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    // A null result carries the status loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING. It is FRESH if read returned null.
                    if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion rebuilds the current playlist from four string-array resources whose
                // ids arrive as intent extras, defaulting to 0.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                Playlist playlist = null;
                String sourcePlaylistId = null;
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                String fileName = null;
                boolean saveAfterExpanding = false;
                if (source != null) {
                    sourcePlaylistId = source.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs both the flag and a filename other than "". A null
                    // filename passes this test but is then rejected by savePlaylist.
                    saveAfterExpanding = ((!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder takes the source's id and name, so the expanded playlist
                            // reuses the source id in its broadcast.
                            expander = new PlaylistBuilder(source.id, source.name);
                            if (expander != null) {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                // These fields are copied so the expanded playlist keeps the
                                // source's category, artwork, description and author.
                                expander.category = source.category;
                                expander.artwork = source.artwork;
                                expander.description = source.description;
                                expander.author = source.author;
                                expander.ownerClassName = source.ownerClassName;
                                // The four arrays are passed in the same order as the extras, and
                                // build produces the expanded playlist.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }

                // A cancel recorded on the builder wins over a built playlist, so the playlist is
                // dropped and not published.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is told before the broadcast, and the current playlist is
                    // replaced before receivers can query it.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // Runs after EXPANDED is stored and broadcast, so the stored status then
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is the current playlist. If none was loaded or set, savePlaylist
                // turns this SAVING into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader or
     * builder while onHandleIntent is still busy with earlier work.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels any pending or running
                // builder. The cancel intent is still passed to super and queued, and
                // onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
