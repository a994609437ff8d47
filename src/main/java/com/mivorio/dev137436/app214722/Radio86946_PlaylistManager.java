/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through in-process LocalBroadcastManager broadcasts. A load reads a
 * playlist file, rejects it when it is older than the intent's max age, and stores the result in
 * the static currentPlaylist. An expand rebuilds that playlist with tracks from four string-array
 * resources and may then save it, while a save writes currentPlaylist to a named file. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * isLoading, isExpanding and isSavingOrExpanding checks work from any Context without a service
 * instance. A cancel intent is caught on the main thread in onStartCommand, which flags the
 * current loader and builder and stops the service.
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

public class Radio86946_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.mivorio.dev137436.app214722.";
    private static final String MODULE_PREFIX = "Radio86946";
    private static final String PLAYLIST_MANAGER_PREFIX = MODULE_PREFIX + ".PlaylistManager";
    /**
     * Preference file shared by putStatus and readStatus, so a status written by one service
     * instance is visible to static readers and to later instances.
     */
    private static final String PREFS_NAME = PACKAGE_NAME + PLAYLIST_MANAGER_PREFIX;
    private static final String EXTRA_PREFIX = PACKAGE_NAME + "PlaylistManager.extra.";

    private static final String ACTION_PREFIX = PACKAGE_NAME + PLAYLIST_MANAGER_PREFIX + ".";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String BROADCAST_BASE = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The single preference key under which setStatus stores the status name.
     */
    private static final String STATUS = "STATUS";

    /**
     * Static so it outlives a service instance: a load or expand sets it, and a later expand or
     * save reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by a cancel intent and read on the worker thread; nothing resets it,
     * so every intent this instance still handles takes the cancelled path.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy flag the loader and builder from the main
     * thread while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Mirrors the last value written to preferences; broadcasts report its name, and onDestroy
     * checks it so that a save is not interrupted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcast;

    public Radio86946_PlaylistManager() {
        super("Radio86946_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is, whereas an intent
     * without this extra gets the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio86946_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Opens the file, checks its age, then reads it, so AudioService learns of the playlist before
     * the caller does. It returns null for a stale, missing or unreadable file and for a cancelled
     * loader, which leaves the status unchanged. The loader is kept in the field so that a cancel
     * can flag it during the load.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        PlaylistStatus loadStatus;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the age is measured from when the load started.
                long currentTimeMillis = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the one-day default of 86400000 ms, a file stamped 90000000 ms
                    // ago has an age above maxAge and is STALE; a timestamp in the future gives a
                    // negative age and is STALE too.
                    long age = currentTimeMillis - loader.timestamp;
                    // a max age of zero or less means any age is accepted
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
                // Covers a failed open, which skipped the block above, and replaces FRESH if the
                // loader is marked failed after the read.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // If the loader was cancelled, this returns null without changing the status.
                return result;
            } catch (FileNotFoundException e) {
                loadStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(loadStatus);
        }
        return result;
    }

    /**
     * Returns UNKNOWN if putStatus has never written the key. The stored value must be a
     * PlaylistStatus name, which putStatus always writes.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains(STATUS)) {
            result = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other classes supply the playlist that a later expand or save intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * SAVED and a PLAYLIST_SAVED broadcast follow only a write that throws no IOException. A null
     * playlist, a null or empty name, or a failed write all end in ERROR_SAVING and an error
     * broadcast carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        if ((playlist != null)
            && (fileName != null)
            && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field, but while the status is SAVING onDestroy leaves it
            // unflagged.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, fileName);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the field and the preference together, so readStatus from elsewhere agrees with what
     * this instance broadcasts.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcast.sendBroadcast(broadCastIntent);
    }

    /**
     * Stores the enum name, which readStatus turns back into a status with valueOf; commit writes
     * synchronously on the worker thread.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Each error broadcast carries the current status name, which tells which step failed; the
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(BROADCAST_ERROR);
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadCastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcast.sendBroadcast(broadCastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored status, so the result reflects the last setStatus from any instance,
     * including one that has since been destroyed.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, but SAVING does not.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so every broadcast method can rely on this
        // being set.
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone so that its write can finish; a loading loader
        // that is still pending or running is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty name fails at once with ERROR_LOADING, before any loader is
                // created.
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation takes precedence over the load result: a cancel intent, a
                    // flagged loader or a cancelled builder left in the field all report
                    // CANCELLED_LOADING, even when a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        final Intent broadCastIntent = new Intent();
                        broadCastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadCastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadCastIntent.putExtra(EXTRA_FILENAME, fileName);
                        localBroadcast.sendBroadcast(broadCastIntent);
                        // The status is left as loadPlaylist set it: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        return;
                    } else {
                        final Intent broadCastIntent = new Intent();
                        broadCastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces currentPlaylist; failed or cancelled
                        // loads keep the previous one.
                        currentPlaylist = playlist;
                        broadCastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcast.sendBroadcast(broadCastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on whatever a load or setCurrentPlaylist stored last; without one, the
                // expand ends in ERROR_EXPANDING with no id.
                final Playlist unExpandedPlaylist = currentPlaylist;
                if (unExpandedPlaylist != null) {
                    Playlist playlist = null;
                    final String unExpandedPlaylistId = unExpandedPlaylist.id;
                    // The four ids default to 0, which names no resource, so the caller must
                    // supply each array.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is set and the name is not empty;
                    // savePlaylist still turns a null name into ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this intent was handled stops it before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unExpandedPlaylist.id);
                        return;
                    } else if (unExpandedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The rebuilt playlist keeps the original id and name and copies its
                            // description, category, author, artwork and owner class; only the
                            // tracks come from the resource arrays.
                            builder = new Playlist.PlaylistBuilder(unExpandedPlaylist.id, unExpandedPlaylist.name);
                            if (builder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                builder.description = unExpandedPlaylist.description;
                                builder.category = unExpandedPlaylist.category;
                                builder.author = unExpandedPlaylist.author;
                                builder.artwork = unExpandedPlaylist.artwork;
                                builder.ownerClassName = unExpandedPlaylist.ownerClassName;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during building reports CANCELLED_EXPANDING even when build
                    // returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unExpandedPlaylistId);
                    } else if (playlist != null) {
                        // AudioService is told before the broadcast, and currentPlaylist is
                        // replaced before receivers get the new id.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadCastIntent = new Intent();
                            broadCastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcast.sendBroadcast(broadCastIntent);
                        }
                        // The save runs in the same worker call, so the status moves from EXPANDED
                        // through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unExpandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING
                // inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // cancelling is handled here, since the worker thread may be busy with another intent
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // onDestroy follows the stop and flags any loader or builder that is still active.
                stopSelf();
            }
        }
        // The cancel intent is still handed to super, which queues it for onHandleIntent, where no
        // branch matches it.
        return super.onStartCommand(intent, flags, startId);
    }

}
