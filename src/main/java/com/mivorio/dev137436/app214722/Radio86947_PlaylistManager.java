/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It reports each
 * outcome through local broadcasts and stores its progress as a PlaylistStatus in shared
 * preferences, so other components can query it through the static helpers without binding.
 * onHandleIntent dispatches on the action: LOAD goes through loadPlaylist; EXPAND builds a new
 * playlist from string-array resources on top of the current one and may then save it; SAVE writes
 * the current playlist. The static currentPlaylist is the shared hand-off: a successful load or
 * expand replaces it, and expand and save read it. CANCEL is acted on in onStartCommand, which
 * sets flags and cancels the active loader or builder; the worker checks these after each step.
 */
package com.mivorio.dev137436.app214722;

import static com.mivorio.dev137436.app214722.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev137436.app214722.Playlist.PlaylistBuilder;
import com.mivorio.dev137436.app214722.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService it runs onHandleIntent for one queued intent at a time on a single worker
 * thread, so a LOAD sent during an EXPAND waits until the expand returns.
 */
public class Radio86947_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the last status written by setStatus. It is read by broadcastError and by
     * onDestroy, which runs on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so every later job in the same
     * service instance sees it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load or save and touched from the main thread by onStartCommand and
     * onDestroy while the worker may be using it.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistBuilder playlistBuilder;
    /**
     * Static, so it outlives a single service instance and is visible to the static accessors used
     * by other classes.
     */
    private static Playlist currentPlaylist;
    /**
     * Every action and broadcast name, and the preferences file name, is built from this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev137436.app214722.Radio86947.PlaylistManager.";
    }

    /**
     * Reads the persisted value rather than the field, so it works without a service instance and
     * returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = UNKNOWN;
        // The preferences file is the action prefix without its trailing dot. valueOf throws if
        // the stored text names no PlaylistStatus constant.
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Keeps the field and the stored value in step, so the static status helpers agree with what
     * broadcasts report.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns and before any broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn the kind of failure from the STATUS extra. FILENAME and PLAYLIST_ID are
     * added only when known, so receivers must handle their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after PlaylistLoader.write returned without an IOException.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Each of these helpers reads the stored status afresh through getStatus on every call.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == SAVING) || (status == EXPANDING));
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == LOADING) || (status == EXPANDING));
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a saved playlist of any age. Without this
     * extra, onHandleIntent defaults to 86400000 ms, which is 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio86947_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Radio86947_PlaylistManager() {
        super("Radio86947_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind the running job. The intent still goes to super, which queues it, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state directly. The builder is
                    // cancelled through its cancel method.
                    playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        Intent broadcastIntent;
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Set before any work so that isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename ends the load with ERROR_LOADING and an error broadcast
                // that carries no playlist id.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loadPlaylist returns. A cancel overrides whatever status it set,
                // so even a FRESH result is dropped and currentPlaylist is left unchanged.
                if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so a receiver that calls getCurrentPlaylist
                    // sees the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(EXPANDING);
                Playlist srcPlaylist = currentPlaylist;
                String srcPlaylistId = null;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean save;
                Resources res;
                // Expansion needs a current playlist to copy its id and metadata from. Without one
                // the job fails before any extras are read.
                if (srcPlaylist != null) {
                    srcPlaylistId = srcPlaylist.id;
                    // Missing resource ids default to 0.
                    filesResId = intent.getIntExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILENAME");
                    // A null filename still lets save be true here, because !"".equals(null) is
                    // true. savePlaylist then rejects it and sets ERROR_SAVING after the expand
                    // has succeeded.
                    save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // This check only sees cancels that arrived before this point. A cancel during the
                // build is caught by the builder check below.
                if (!cancelled) {
                    if (srcPlaylist != null) {
                        res = getResources();
                        if (res != null) {
                            // The new playlist keeps the source id and name, so receivers can
                            // match it to the playlist it expanded.
                            playlistBuilder = new PlaylistBuilder(srcPlaylist.id, srcPlaylist.name);
                            if (playlistBuilder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistBuilder.description = srcPlaylist.description;
                                playlistBuilder.artwork = srcPlaylist.artwork;
                                playlistBuilder.author = srcPlaylist.author;
                                playlistBuilder.ownerClassName = srcPlaylist.ownerClassName;
                                // The four arrays are passed to addTracks side by side, one entry
                                // of each per track.
                                playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylistId);
                    return;
                }
                // A cancel that arrived while addTracks or build ran discards the result, even
                // when build returned a playlist.
                if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylistId);
                    return;
                }
                if (playlist != null) {
                    // AudioService is told before the broadcast is sent and before currentPlaylist
                    // is replaced.
                    setStatus(EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the expanded broadcast, so the final stored status becomes
                    // SAVED or ERROR_SAVING rather than EXPANDED.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, srcPlaylistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILENAME");
                // Writes whatever is current. If no playlist has been loaded or expanded,
                // savePlaylist sets ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when cancelled, failed, stale, not found or on an I/O error. Cancel leaves the
     * status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before open so that the age is measured from the start of the load.
                long startTimeMillis = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // For example, a timestamp 1000 ms before the start gives an age of 1000,
                    // which is accepted under the one-day default. A timestamp after the start
                    // gives a negative age, which is STALE unless the maximum age is 0 or less.
                    long ageMillis = startTimeMillis - playlistLoader.timestamp;
                    // A non-positive maximum age accepts any saved playlist
                    if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                        result = playlistLoader.read(this);
                        setStatus(FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(STALE);
                    }
                }
                // Checked after the age test, so a failure reported by open sets ERROR_LOADING
                // whatever the age branch did.
                if (playlistLoader.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Assigns the writer to the shared playlistLoader field, so onStartCommand and onDestroy can
     * reach it. The SAVING status stops onDestroy from marking it cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(SAVING);
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, filename);
                    setStatus(SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onDestroy() {
        // A loader in use while the status is SAVING is left alone, so a write in progress is not
        // marked cancelled. A pending or running build is always cancelled.
        if (status != SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistBuilder != null &&
                (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }
}
