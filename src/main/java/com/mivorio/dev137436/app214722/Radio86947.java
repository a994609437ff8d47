/*
 * Shows a radio station list above a play, pause and stop bar, and keeps that bar in step with a
 * bound AudioService that it drives with startService intents and hears from through local
 * broadcasts. The list comes straight from track resource arrays or, when those arrays mark it
 * expandable, from Radio86947_PlaylistManager, whose load, expand, save and error replies reach
 * PlaylistManagerReceiver and replace currentPlaylist. onStart binds the service and registers the
 * receivers that onStop removes, and onServiceConnected reconciles playlists before any pending
 * autoplay runs. Row menus set ringtones after permission checks, share text, open a metadata
 * dialog fed by background tasks, and manage cache downloads.
 */
package com.mivorio.dev137436.app214722;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev137436.app214722.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

public class Radio86947 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ListItemOwner {

    private static boolean enabled = true;
    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached with the "material" key.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog (id 2) should be open. Its OK button and its cancel both
     * clear it, onPrepareDialog fills the dialog only when it is set, and it survives recreation
     * under the ShowingTrackInfo key.
     */
    boolean showingTrackInfo;
    /**
     * The six info strings hold the text that fillTrackInfo prepared for dialog 2.
     * onSaveInstanceState stores them so a recreated dialog shows the same sections, and an empty
     * or null string hides its section.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is read in onSaveInstanceState while the
     * dialog shows and reapplied after the description is laid out; showTrackInfo resets it to 0
     * for each new dialog.
     */
    int infoScrollY;
    private View infoView;
    /**
     * Track whose info is being fetched behind progress dialog 3. onPrepareDialog reads it to
     * choose a loader, and showTrackInfo and a cancel clear it. A non-null value is parcelled on
     * save, so onCreate knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The metadata task in flight, which is any of the three loader types started in
     * onPrepareDialog. It is kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    AsyncTask loadTask;
    /**
     * URI of the last live stream whose lookup returned no result. The metadata callback writes it
     * and isNewTrackInfo reads it, so asking again for that same stream skips the network task and
     * shows the plain item info.
     */
    volatile String lastBadHtml;
    /**
     * Context-menu action (1 ringtone, 2 notification, 3 alarm) and row waiting for a permission
     * answer, or -1 for none. The result handlers read both and then reset them; a dialog cancel
     * or a negative button also resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * -1 until onCreate takes AppTitles.getDefaultId; it names the app in the fallback share text.
     */
    int appTitleId = -1;
    /**
     * Playlist shown in the list. The manager's playlist replaces it on load or expand. When the
     * service holds the same list, onServiceConnected replaces it with the service's own instance,
     * after which cursor and state changes are shared with playback.
     */
    private Playlist currentPlaylist;
    private StatusListener cacheListener;
    /**
     * Request to start track 0 once a playlist and the service are both present. Whichever of
     * refreshPlaylistView or onServiceConnected sees it with both ready clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework retains a non-configuration instance, and cleared in onPause.
     */
    private boolean retainedForConfig;
    private Toast toast = null;
    /**
     * Whether the track resource arrays describe a playlist that the manager must expand. In
     * onCreate it picks between asking the manager and building from resources, and it gates the
     * manager calls in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can show it once refreshItem is found. It is saved across recreation.
     */
    private boolean startProgressOnReady;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean refreshNeeded;
    /**
     * Refresh menu item whose action view is expanded to show progress and collapsed when
     * expansion ends. It is null before the menu is built, or when refresh was removed.
     */
    private MenuItem refreshItem;
    /**
     * serviceBinding is set when bindService is called, and serviceBound once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu. Each one adds its menu item and is checked again when
     * that item is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Row index from the launch intent's AutoPlayTrack extra, or -1 for none. It is played once
     * the list and the service are both ready, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Phase of the paused-time blink. Each blinker run shows the time when this is true and hides
     * it when false, then flips the flag.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the main thread. It is used to leave
     * the metadata callbacks and the prepare-dialog code before dialogs are touched.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation as read in onCreate.
     */
    private int displayRotation = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager on which the three receivers are registered and unregistered.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The setters look up the control bar views lazily. onStop and playTrack null some of these
     * fields, so the next use looks the views up again.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text given to setStatusText, kept even when the title view is missing. It is compared
     * with the no_track string to decide whether a stop blanks the title, and it is saved across
     * recreation.
     */
    private String statusText;
    /**
     * Cache reconciliation task. onStop cancels it, and the task's loop checks isCancelled between
     * tracks.
     */
    private Radio86947.CacheSyncTask syncTask;
    /**
     * Player preference, read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Bound playback service, taken from the binder in onServiceConnected and nulled in onDestroy.
     * Control paths return early or fall back when it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * Cache service from cacheConnection. Download and delete actions send AudioCacheService
     * intents instead when it is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCache;

    /**
     * Tint for the control icons and text; applyToolbarColors overwrites it from the theme or from
     * the swatch color.
     */
    private int baseColor = ~0x20000000;
    /**
     * Toolbar color that ThemeUtils derives from baseColor in applyToolbarColors.
     */
    private int accentColor = ~0x20000000;
    /**
     * Background color that onToolbarSwatchReady last gave to the control bar.
     */
    private int toolbarSwatch;

    /**
     * Once-a-second progress updater. It reads the service position, writes it to the seek bar and
     * the time label, and reposts itself only while the service reports playing. A pause or a stop
     * therefore ends the chain, and refreshPlaybackState must start it again.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position to report, so the label
                    // shows 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposted on the seek bar's queue; without a seek bar, the same chain
                        // runs on the time label below.
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                    return;
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the lowercase key "radio_event" from the fixed word Radio.
     */
    private static String getEventKey() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Shuffle and repeat modes are stored in this named file.
     */
    private SharedPreferences getPrefs() {
        // Separate from getPreferences(MODE_PRIVATE), which holds this activity's list position,
        // player state and current track.
        return getSharedPreferences("com.mivorio.dev137436.app214722.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the shuffle mode by precedence: the shown playlist's mode first, then the service's
     * playlist, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode ret;
        if (currentPlaylist != null) {
            ret = currentPlaylist.shuffleMode;
        } else if (audioService != null) {
            ret = audioService.getShuffleMode();
        } else {
            ret = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return ret;
    }

    /**
     * Writes the mode to the shown playlist and to the service's playlist, which is a different
     * object when another list is playing. It then stores the enum name under PLAYLIST_MODE with a
     * synchronous commit and toasts showMessage when that is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String showMessage) {
        Playlist playlist = null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }

        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    /**
     * One Toast is reused, so quick toggles replace the text on screen instead of queueing one
     * toast per tap. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager to expand the track resource arrays. An empty template carrying
     * this list's id and modes goes into the manager's static holder, and the intent carries the
     * four array ids, the JSON file name and SAVE_AFTER_EXPANDING. The spinner stays up until
     * PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev137436.app214722.Radio86947.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio86947_PlaylistManager.class);
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(this);
        // Same id as the resource-built playlist in onCreate.
        template.id = "Radio86947/radio_playlist_4";
        template.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        // Shuffle carries over from the current list. Repeat starts OFF here, but
        // PlaylistManagerReceiver reapplies the previous repeat mode when the expanded list
        // arrives.
        template.shuffleMode = getPlaylistMode();
        template.repeatMode = Playlist.RepeatMode.OFF;
        template.ownerClassName = getClass().getName();
        Radio86947_PlaylistManager.setCurrentPlaylist(template.build());
        expandIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86947_track_files);
        expandIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86947_track_titles);
        expandIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86947_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86947_track_types);
        expandIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILENAME", "Radio86947_playlist.json");
        expandIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Asks the manager to read the saved JSON file, passing maxAge in milliseconds. onCreate and
     * onRestart pass one day, 24 * 60 * 60 * 1000 = 86,400,000; onCreate passes 0 while track info
     * is pending. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev137436.app214722.Radio86947.PlaylistManager.action.LOAD", null, this, Radio86947_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILENAME", "Radio86947_playlist.json");
        loadIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Points the adapter at currentPlaylist, creating the adapter on the first call, and restores
     * the saved scroll row. Then, only when a playlist and the service both exist, it consumes a
     * pending autoplay. A request starts playback when the service is stopped, or paused on
     * another list. If the service is paused on this same list, nothing restarts and the user's
     * paused track stays, but the request is still cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio86947));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListPosition();

        if (currentPlaylist != null && audioService != null) {
            boolean sameAsCurrent;
            boolean stopped;
            if (autoPlayTrack >= 0) {
                sameAsCurrent = currentPlaylist.isSameList(audioService.getPlaylist());
                stopped = audioService.isStopped();
                if (stopped || (audioService.isPaused() && !sameAsCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                sameAsCurrent = currentPlaylist.isSameList(audioService.getPlaylist());
                stopped = audioService.isStopped();
                if (stopped || (audioService.isPaused() && !sameAsCurrent)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Moves the shown playlist's cursor to index, hands the playlist to the service with player
     * type 3 and auto-resume off, and sends the play action with TRACK_INDEX. It returns quietly
     * when the adapter has no item at index or no service is bound, though the cursor has already
     * moved by then. recyclerView must be set.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
        } else {
            return;
        }

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev137436.app214722.extra.TRACK_INDEX", index);
        startService(intent);
        // refreshPlaybackState writes the service's now-playing text only while titleView is null.
        // Clearing it here makes the next refresh rewrite the title for the new track.
        titleView = null;

        // Binds with the same play intent, and onServiceConnected then refreshes the state; with
        // an existing binding the state is refreshed right away.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackState();
        }
    }

    /**
     * Scrolls to the row saved under listIndex, or to 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * With no row fully visible, 0 is stored instead. The player state and current
     * track are saved with the position.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        edit.putString("playerState", currentPlaylist.playerState.name());
                        edit.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Brings the control bar up to date from the service, but only when the service holds this
     * same list. With a track loaded, it writes the time (0:00 when the position is -1) and, while
     * playing, starts the one-second ticker on the time label. Without a track it shows 0:00. The
     * play and pause buttons follow isPlaying.
     */
    private void refreshPlaybackState() {
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
            // The title text is replaced only while titleView is null: after playTrack or onStop
            // cleared it, or before its first lookup.
            if (titleView == null) {
                setStatusText(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            if (position != -1) {
                setTimeText(TimeFormatter.format(position));
            } else {
                setTimeText("0:00");
            }

            if (audioService.isPlaying() && timeView != null) {
                timeView.postDelayed(progressTicker, 1000L);
            }
        } else {
            setTimeText("0:00");
        }

        refreshPlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Has the manager write currentPlaylist to the JSON file. The playlist goes through the
     * manager's static holder, and the intent carries only the action and the file name. It runs
     * after each load, and from onStop when no save or expansion is under way.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev137436.app214722.Radio86947.PlaylistManager.action.SAVE", null, this, Radio86947_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILENAME", "Radio86947_playlist.json");
        Radio86947_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    /**
     * Stops the paused blink and forces the time visible, because the blink can stop while the
     * label is in its hidden phase.
     */
    private void stopBlinking() {
        if (timeBlinker != null && timeView != null) {
            timeBlinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and shows 0:00. The bar is looked up first, because onStop may have
     * cleared the field.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * Finds the time label on first use and writes to it. Nothing happens when the layout has no
     * such view.
     */
    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }

        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    /**
     * Records the text before touching the view, so onSaveInstanceState and the stop handling see
     * it even when the title view is absent.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * When both buttons exist, exactly one of play and pause is visible. Pause shows only when
     * forcePause is true and the service holds this list. For example, refreshPlaybackState passes
     * isPlaying(), so a paused service gives false and the play button shows.
     */
    private void refreshPlayPauseButtons(boolean forcePause) {
        boolean showPause = forcePause && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Before Android M the write-settings permission comes with the app, so this returns true.
     * From M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean ret = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = Settings.System.canWrite(this);
        }

        return ret;
    }

    /**
     * Stores the pending action and row, then explains why write-settings access is needed. OK
     * opens the system write-settings screen for this package with request code 50, and its return
     * reaches onActivityResult, which retries the action. Cancel, a dismissal or any other button
     * clears the pending values.
     */
    private void requestWriteSettings(int ringtoneType, int index) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app214722"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * A second gate after write settings, for WRITE_EXTERNAL_STORAGE. Without that permission, the
     * method shows a rationale dialog or asks directly, using the menu type (1 to 3) as the
     * request code. It then returns with the pending values still set, so
     * onRequestPermissionsResult can find the row. With the permission granted, it maps the menu
     * type to a ringtone type, sets it and clears the pending values.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored menu type, which the
                                        // cases in onRequestPermissionsResult match.
                                        ActivityCompat.requestPermissions(Radio86947.this, new String[]{
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }

            return;
        }

        // Menu types 1 and 2 pass through unchanged, and menu type 3 becomes 4, which
        // getRingtoneTypeName names as the alarm sound. Any other type sets nothing.
        switch (ringtoneType) {
            default:
                break;
            case 1:
                setRingtoneForTrack(index, 1);
                break;
            case 2:
                setRingtoneForTrack(index, 2);
                break;
            case 3:
                setRingtoneForTrack(index, 4);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or a
     * touch outside the dialog reaches cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Hands playlist to the service while keeping what is playing. If the service's playlist does
     * not match currentPlaylist but is the same list as playlist, its playing position is carried
     * over. That is the service's index when the item there is still the current item; otherwise
     * it is the current item's index in playlist, found by item, then by URI. The service's player
     * state is then copied and the playlist given to the service. A service holding a different
     * list is left untouched.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }

        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null) {
            Playlist.validate();
            if (!audioPlaylist.matches(currentPlaylist)) {
                if (!audioPlaylist.isSameList(playlist)) {
                    return;
                }
                int playingIndex = audioPlaylist.getCurrentIndex();
                // Example: the service is at index 5, but item 5 is no longer its current item, as
                // after a reorder. The current item is then searched for in playlist, and if it is
                // found at 2, index 2 is set. If neither search finds it, -1 stays, and the index
                // is set only when isValidIndex accepts it.
                if ((playingIndex == -1) || !AudioItem.areSame(audioPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    playingIndex = -1;
                    if (currentItem != null) {
                        playingIndex = playlist.indexOf(currentItem);
                        if (playingIndex == -1) {
                            playingIndex = playlist.indexOfUri(currentItem.uri);
                        }
                    }
                }

                if (playlist.isValidIndex(playingIndex)) {
                    playlist.setCurrentIndex(playingIndex);
                }
            }

            playlist.playerState = audioService.getState();
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
    }

    /**
     * Picks the tint for the control bar. A color of -1 means take the text color of the toolbar
     * theme; if that theme attribute is missing, the previous baseColor stays. accentColor is then
     * derived from the theme's toolbar color, and play, pause, stop, title and time are tinted
     * with baseColor. SRC_IN replaces each icon's color but keeps its shape.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int colorTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (colorTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorTheme));
                baseColor = color;
            }
        } else {
            baseColor = color;
        }

        accentColor = baseColor;

        int colorTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (colorTheme != 0) {
            accentColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, colorTheme), baseColor);
        }

        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(baseColor);
        }
        TextView timeText = (TextView) this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(baseColor);
        }
        ImageView stopButton = (ImageView) this.findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarSwatch);
            }
        }

        applyToolbarColors(color);
    }

    /**
     * True only when the service exists, a playlist is shown, and the service's playlist is the
     * same list. The receivers and the button refreshes check it before touching the bar.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && currentPlaylist != null) && currentPlaylist.isSameList(audioService.getPlaylist());
    }

    /**
     * Display name for a ringtone type: 1 ringtone, 2 notification sound, 4 alarm sound. Any other
     * value throws, so callers must pass the mapped type, not menu type 3.
     */
    private String getRingtoneTypeName(int mode) {
        String typeString;

        switch (mode) {
            case 4:
                typeString = getString(R.string.alarm_sound);
                break;
            case 2:
                typeString = getString(R.string.notification_sound);
                break;
            case 1:
                typeString = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(mode));
        }

        return typeString;
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid row, a track that is not
     * a live stream, and, for type 1 only, a phone radio. Each failure shows a long toast and
     * stops. Otherwise it starts SetRingtoneService with the item, the playlist's audio folder and
     * the type; the service's replies arrive as SetRingtoneService broadcasts.
     */
    private void setRingtoneForTrack(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist != null) {
            AudioItem audioItem;

            audioItem = currentPlaylist.isValidIndex(index) ? currentPlaylist.getItem(index) : null;
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (audioItem.type.isLiveStream()) {
                String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }

            if (!isPhoneAvailable() && ringtoneType == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent i = new Intent(this, SetRingtoneService.class);
            i.putExtra("com.mivorio.dev137436.app214722.SetRingtoneService.AUDIO_ITEM", audioItem);
            i.putExtra("com.mivorio.dev137436.app214722.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.audioFolder);
            i.putExtra("com.mivorio.dev137436.app214722.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(i);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as available. Only a reported PHONE_TYPE_NONE, meaning a
     * device without a phone radio, turns off ringtone setting.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True when the cache service is bound and the path it maps the cached file name to exists on
     * disk. False for a null or empty path, or without the service.
     */
    private boolean isCachedFile(String path) {
        boolean retVal = false;

        if (audioCache != null && path != null && path.length() > 0) {
            File f = new File(audioCache.getPath(path));
            if (f.exists()) {
                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * Handles row taps from the adapter. Negative indexes, such as RecyclerView.NO_POSITION, are
     * dropped before playTrack.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio86947");
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists, it sets
     * startProgressOnReady instead, so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }

    /**
     * Collapses the spinner and drops any deferred request, so a later menu build does not show it
     * again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressOnReady = false;
    }

    /**
     * Sets repeat on the service and on the shown playlist, stores its name under REPEAT_MODE, and
     * toasts a non-empty message. onClick cycles through the modes with messages; the options menu
     * sets them silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts onto the control bar, and ignores all of them while the service
     * holds another list. STATE_CHANGED drives the buttons, blink and progress, then redraws the
     * rows. POSITION_CHANGED moves the bar and the time, NOW_PLAYING_TEXT_CHANGED sets the title,
     * and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev137436.app214722.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app214722.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws when the STATE extra is missing or names no PlayerState.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    default:
                        break;
                    // Paused keeps the last time on screen and starts blinking it.
                    case Paused:
                        Radio86947.this.refreshPlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    case Playing:
                        refreshPlaybackState();
                        Radio86947.this.refreshPlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Stopped clears progress and blanks the title, unless the title already reads
                    // no_track.
                    case Stopped:
                        Radio86947.this.resetProgress();
                        Radio86947.this.refreshPlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    // Preparing shows the incoming track's text and the pause button before
                    // playback begins, with progress back at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        Radio86947.this.refreshPlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                }

                // Redraws the rows so each row's play state follows the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            } else if ("com.mivorio.dev137436.app214722.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev137436.app214722.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev137436.app214722.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev137436.app214722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped blanks the title instead, unless the title already reads no_track, in
                // which case the new text is shown.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlayerState state = audioService.getState();
                    if (state == AudioService.PlayerState.Stopped &&
                            (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setStatusText(nowPlayingText);
            } else if ("com.mivorio.dev137436.app214722.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev137436.app214722.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (("com.mivorio.dev137436.app214722.SetRingtoneService.RINGTONE_SET").equals(action)) {
            } else if (("com.mivorio.dev137436.app214722.SetRingtoneService.ERROR").equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's replies. A load or an expansion adopts the manager's playlist as
     * currentPlaylist while keeping the old repeat and shuffle modes, reconciles it with the
     * service, and redraws; a load also saves and restarts the paused blink. PLAYLIST_NOT_LOADED
     * falls back to expanding, and an ERROR with status ERROR_EXPANDING ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status;
            String action = intent.getAction();
            if (("com.mivorio.dev137436.app214722.Radio86947.PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
                Playlist playlist = null;
                boolean syncPlaylist = false;

                // Decided before currentPlaylist is replaced. The service gets the new list
                // afterwards if it had no list or was holding the old one.
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameList(currentPlaylist)) {
                        syncPlaylist = true;
                    }
                }

                //Repeat mode
                Playlist.RepeatMode newRepeatMode;
                // Repeat comes from the outgoing playlist, or OFF when there was none. Shuffle is
                // read the same way, through getPlaylistMode before the swap.
                newRepeatMode = currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;

                //Shuffle mode
                Playlist.ShuffleMode shuffleMode;
                shuffleMode = getPlaylistMode();

                playlist = Radio86947_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;

                    // Custom settings
                    currentPlaylist.repeatMode = newRepeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncPlaylist(currentPlaylist);
                    refreshPlaylistView();
                    // Writes the list, with the reapplied modes, back to the JSON file at once.
                    savePlaylist();
                    if (syncPlaylist) {
                        // The flag is set only when the service is present, so audioService is
                        // non-null here.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackState();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if (("com.mivorio.dev137436.app214722.Radio86947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if (("com.mivorio.dev137436.app214722.Radio86947.PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
                Playlist playlist = null;
                boolean syncPlaylist = false;

                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameList(currentPlaylist)) {
                        syncPlaylist = true;
                    }
                }

                //Repeat mode
                Playlist.RepeatMode newRepeatMode;
                newRepeatMode = currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;

                //Shuffle mode
                Playlist.ShuffleMode shuffleMode;
                shuffleMode = getPlaylistMode();

                playlist = Radio86947_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;

                    // Custom settings
                    currentPlaylist.repeatMode = newRepeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncPlaylist(currentPlaylist);
                    refreshPlaylistView();
                    if (syncPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner ends here whether or not a playlist was available.
                hideRefreshAction();
            } else if (("com.mivorio.dev137436.app214722.Radio86947.PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)) {
            } else if (("com.mivorio.dev137436.app214722.Radio86947.PlaylistManager.broadcast.ERROR").equals(action)) {
                status = intent.getStringExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.STATUS");
                PlaylistStatus playlistStatus;

                if (status != null) {
                    // valueOf throws for a status string that names no PlaylistStatus; statuses
                    // other than ERROR_EXPANDING are ignored.
                    playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                        }
                    }
                }
            }
        }
    }

    /**
     * On connect, takes the service from the binder's serviceRef, refreshes the bar, and restarts
     * the blink when this list is paused. It then reconciles playlists. A service with no list or
     * an empty one receives currentPlaylist. A service holding the same list makes the activity
     * adopt the service's instance and points the adapter at it. A different list is left alone.
     * Pending autoplay runs last.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = ((AudioService) binder.serviceRef.get());
            serviceBound = true;
            refreshPlaybackState();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    AudioService.PlayerState state = audioService.getState();
                    if (state == AudioService.PlayerState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (currentPlaylist.isSameList(serviceList)) {
                    // With one shared instance, both sides see cursor and player state updates
                    // without copying.
                    currentPlaylist = serviceList;

                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Pending autoplay runs here with the stopped/paused check used in
                // refreshPlaylistView. Whichever of the two runs first consumes the request.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSameList(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // A pending request for track 0 plays without the stopped-or-paused check that
                    // applies to autoPlayTrack above.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, selects the cache file audio_cache.dat and has the service load
     * Radio86947_cache.dat through loadIfNeeded.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder sb = (ServiceBinder) service;
            audioCache = ((AudioCacheService) sb.serviceRef.get());
            cacheBound = true;
            audioCache.selectCache("audio_cache.dat");
            audioCache.loadIfNeeded("Radio86947_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Disconnection drops the flag and the cache listener, but audioCache itself is kept.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Background pass that brings cache records in line with the playlist and the player, and
     * returns whether any record changed. For each track with a cache record, a downloaded flag is
     * cleared when caching is off or the file is gone. A DOWNLOADED state without the flag becomes
     * NONE or gains the flag. With a service, it also downloads QUEUED cacheable non-live tracks
     * when auto-download is on, and rewrites playing states. The activity field must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio86947 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.currentPlaylist != null && activity.audioCache != null) {
                boolean cacheEnabled = CachePrefs.isEnabled();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownload();
                AudioItem currentAudio;
                if (activity.audioService != null) {
                    // Reads activity fields from the worker thread. Whether the service holds this
                    // list is decided once, before the loop.
                    boolean playingAudioList = activity.currentPlaylist.isSameList(activity.audioService.getPlaylist());
                    // When another list plays, tracks are compared with AudioItem.empty(), and the
                    // playingAudioList checks below keep them from being marked as current.
                    currentAudio = playingAudioList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int totalTracks = activity.currentPlaylist.size();
                    for (int i = 0; i < totalTracks; i++) {
                        // Lets the cancel from onStop end the pass between tracks.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameAsCurrent = item.isSameTrack(currentAudio);
                            if (activity.audioCache.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCache.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!cacheEnabled || !activity.isCachedFile(cacheItem.filePath)) {
                                        activity.audioCache.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (!cacheEnabled || !activity.isCachedFile(cacheItem.filePath)) {
                                        activity.audioCache.setItemStatus(uri, CacheState.NONE);
                                    } else {
                                        activity.audioCache.setItemFlag(uri, true);
                                    }
                                    changed = true;
                                }
                                CacheState state = cacheItem.state;
                                if (autoDownloadEnabled && state == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCache.downloadFile(item.uri);
                                    }
                                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    if (!playingAudioList || !sameAsCurrent) {
                                        activity.audioCache.setItemStatus(uri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // record as it is.
                            if (sameAsCurrent) {
                                if (playingAudioList) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCache.setItemStatus(uri, CacheState.STREAMING);
                                        } else {
                                            activity.audioCache.setItemStatus(uri, CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCache.setItemStatus(uri, CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int totalTracks = activity.currentPlaylist.size();
                    for (int i = 0; i < totalTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCache.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCache.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!cacheEnabled || !activity.isCachedFile(cacheItem.filePath)) {
                                        activity.audioCache.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (!cacheEnabled || !activity.isCachedFile(cacheItem.filePath)) {
                                        activity.audioCache.setItemStatus(uri, CacheState.NONE);
                                    } else {
                                        activity.audioCache.setItemFlag(uri, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Redraws the rows only when the pass was not cancelled and changed something.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
            }
        }
    }

    /**
     * Blink for the time label while paused. Each run flips the label's visibility, and
     * stopBlinking stops it with the label left visible.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Builds the row menu with the action as group id and the row position as item id, which
     * onContextItemSelected decodes. The groups are 6 track info, 1 ringtone (this one also needs
     * a phone radio), 2 notification sound, 3 alarm sound and 4 share. An invalid row yields an
     * empty menu. A null item gets the generic title and no info entry, but the other entries are
     * still added.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem;

        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(position)) {
                audioItem = currentPlaylist.getItem(position);
            } else {
                return;
            }
        } else {
            return;
        }

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && isPhoneAvailable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio86947_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen that requestWriteSettings opened. The result
     * code is not used; access is checked again instead. When granted, the pending action is
     * retried through setRingtoneWithPermission, which may still need the storage permission. When
     * refused, the pending values are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles control bar and indicator taps. Play hands the shown playlist to the service and
     * plays its current index, or 0 with no playlist. Previous and next go to the service when it
     * holds this list; otherwise they only move the shown list's cursor and redraw, without
     * starting playback. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            switch (v.getId()) {
                // PLAYER CONTROL BUTTONS
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev137436.app214722.extra.TRACK_INDEX", (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev137436.app214722.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventKey();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio86947");
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // With no playlist the mode reads as OFF, so a tap asks for ONE_TRACK.
                    switch (currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                default:
            }
        }
    }

    /**
     * The item id carries the row position given in onCreateTrackContextMenu, and the group id
     * selects the action. An id of -1 is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position;
        AudioItem audioItem;

        position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 need write-settings access first. When it is missing,
            // requestWriteSettings asks for it, and the action is retried after the settings
            // screen returns.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            // The share text is the row's formatted title, or a listening_to line naming the app
            // when formatNowPlaying gives an empty string.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        AudioItem iAudioItem = currentPlaylist.getItem(position);
                        if (iAudioItem != null) {
                            String shareTitle = formatNowPlaying(iAudioItem);
                            if (shareTitle.length() == 0) {
                                shareTitle = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Track info keeps the row in pendingItem and shows progress dialog 3; onPrepareDialog
            // for that dialog starts the metadata fetch.
            case 6:
                if (currentPlaylist != null) {
                    AudioItem iAudioItem = currentPlaylist.getItem(position);
                    if (iAudioItem != null) {
                        pendingItem = iAudioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download and play. A PendingIntent for the play action goes to the cache download
            // together with the autoplay request. It carries the row, the player type, the
            // playlist id, the manager prefix, the title, and a PendingIntent that reloads the
            // JSON playlist.
            case 11:
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Two separate ids from NotificationIds.nextId() keep the playback and
                        // playlist-load PendingIntents from replacing each other.
                        final int requestCode = NotificationIds.nextId();
                        Playlist audPlaylist = currentPlaylist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev137436.app214722.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev137436.app214722.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev137436.app214722.extra.PLAYER_TYPE", 3);

                        if (audPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev137436.app214722.extra.PLAYLIST_ID", audPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev137436.app214722.extra.PLAYLIST_MANAGER_PREFIX", Radio86947_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev137436.app214722.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Radio86947_PlaylistManager.createLoadIntent(this, "Radio86947_playlist.json");
                        playIntent.putExtra("com.mivorio.dev137436.app214722.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadPlaylistIntent, 0));

                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // Without a bound cache service, the same request goes out as a DOWNLOAD
                        // intent with AUTOPLAY true.
                        if (pendingPlay != null) {
                            if (audioCache != null) {
                                audioCache.download(audioItem.uri, false, true, pendingPlay);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app214722.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app214722.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app214722.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev137436.app214722.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio86947");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, for cacheable rows that are not live streams. It goes through the
            // bound cache, or a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.type.isLiveStream()) {
                            Intent download;
                            if (audioCache == null) {
                                download = new Intent("com.mivorio.dev137436.app214722.AudioCache.action.DOWNLOAD", null, getApplicationContext()
                                        , AudioCacheService.class);
                                download.putExtra("com.mivorio.dev137436.app214722.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.mivorio.dev137436.app214722.extra.AUTOPLAY", false);
                                startService(download);
                            } else {
                                audioCache.downloadFile(audioItem.uri);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the request is ignored.
            case 13:
                if (currentPlaylist != null && audioCache != null) {
                    audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        audioCache.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio86947");
                break;
            // Pause (16) and stop (17) act only when the row is the service's current track in
            // this same list, so another row's menu cannot pause unrelated playback.
            case 16:
                if (audioService != null && currentPlaylist != null) {
                    Playlist audPlaylist = audioService.getPlaylist();
                    if (currentPlaylist.isSameList(audPlaylist) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && currentPlaylist != null) {
                    Playlist audPlaylist = audioService.getPlaylist();
                    if (currentPlaylist.isSameList(audPlaylist) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Reset progress. On the row now playing from this list, playback stops and the saved
            // progress goes to 0. On other rows, only the saved progress is cleared, which needs
            // the cache service. The rows are redrawn when something changed.
            case 18:
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    if (currentPlaylist.isSameList(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.stopPlayback();
                        if (audioCache != null) {
                            audioCache.setProgress(currentPlaylist.getTrackUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCache != null) {
                        audioCache.setProgress(currentPlaylist.getTrackUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, through the bound cache or a DELETE intent.
            case 19:
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        if (audioCache == null) {
                            Intent delete = new Intent("com.mivorio.dev137436.app214722.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.mivorio.dev137436.app214722.extra.FROM_URI", audioItem.uri);
                            startService(delete);
                        } else {
                            audioCache.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass; handled groups return true.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen and then chooses where the playlist comes from. Saved state restores the
     * dialog texts, the status and the refresh flags, and the launch intent supplies
     * AutoPlayTrack. If the manager is already loading or expanding, no new request is made, and
     * the spinner shows for an expansion. Otherwise an expandable list is loaded from the JSON
     * file, and a fixed list is built from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean gettingTrackInfo;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio86947_activity_title);
        // The control bar layout is inflated into the music_controls stub, and the stub is hidden
        // if inflation yields nothing.
        ViewStub panelStub = (ViewStub) findViewById(R.id.music_controls);
        if (panelStub != null) {
            panelStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            panelStub.setInflatedId(View.NO_ID);
            View controlPanel = panelStub.inflate();
            if (controlPanel == null) {
                panelStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) { this.playButton = (ImageButton) findViewById(R.id.play); }
        if (this.playButton != null) { this.playButton.setOnClickListener(this); }
        if (this.pauseButton == null) { this.pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (this.pauseButton != null) { this.pauseButton.setOnClickListener(this); }
        if (this.stopButton == null) { this.stopButton = (ImageButton) findViewById(R.id.stop); }
        if (this.stopButton != null) { this.stopButton.setOnClickListener(this); }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // audio_main must provide the recycler view, which is used without a null check here and
        // in playTrack.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.appTitleId == -1) {
            appTitleId = AppTitles.getDefaultId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // gettingTrackInfo is true when the info dialog was showing or a fetch was pending.
            // Either case makes the playlist load below use a max age of 0.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent startupIntent = getIntent();
        if (startupIntent != null) {
            autoPlayTrack = startupIntent.getIntExtra("AutoPlayTrack", -1);
            startupIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (Radio86947_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is recomputed only on a fresh start; after recreation the saved flag
            // is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio86947_track_types, R.array.Radio86947_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio86947_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio86947_track_types, R.array.Radio86947_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a fresh start with no info dialog passes 24L * 60 * 60 * 1000 =
                // 86,400,000 ms, which is one day. A recreated screen whose info dialog is open
                // passes 0.
                loadPlaylist(gettingTrackInfo || showingTrackInfo ? 0 : 24L * 60 * 60 * 1000);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio86947/radio_playlist_4";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio86947_track_files, R.array.Radio86947_track_titles, R.array.Radio86947_track_descriptions, R.array.Radio86947_track_types);
                resourceBuilder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                currentPlaylist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils2.ScrollDirection.NONE);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme-derived colors apply until onToolbarSwatchReady supplies a swatch color.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs. Id 2 is the track info dialog, whose OK and cancel both clear
     * showingTrackInfo. Id 3 is an indeterminate progress dialog shown while metadata loads.
     * Cancelling dialog 3 cancels the task, drops the pending item and removes the dialog, so the
     * next showDialog(3) builds it again and reruns onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, a cancel only dismisses the dialog and leaves
                        // pendingItem as it is.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
        }

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share is pinned to the action bar with its icon, or removed. Refresh stays only while
     * refreshNeeded is set, and is remembered in refreshItem; a spinner requested before the menu
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Attaches the banner again once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils2.ScrollDirection.NONE);
    }

    /**
     * Cancels any metadata fetch and drops the pending item and the service reference. Unbinding
     * is left to onStop.
     */
    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * goto_current_track only shows no_current_track. Refresh saves the scroll row and then
     * expands the list again. The repeat items need a playlist. The shuffle items leave ret false,
     * so the superclass sees them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio86947");
                Analytics.trackEventDetail("Radio", "Refresh", null);
                ret = true;
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;
            // With a service track, the text is listening_to with the now-playing text (unless
            // that is empty or no_track), plus the item URI for web items. For example, "Jazz" on
            // a web stream gives the listening_to line for "Jazz", a space and the stream URI.
            // Without a service track, formatNowPlaying of the shown list's current item is used.
            // Empty text falls back to the app title.
            case R.id.share:
                String shareTitle = "";

                if (audioService != null && audioService.hasTrack()) {
                    String statusTitle = audioService.getNowPlayingText();
                    if (statusTitle != null && statusTitle.length() > 0 && !statusTitle.equals(getString(R.string.no_track))) {
                        shareTitle = getString(R.string.listening_to, statusTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (shareTitle.length() > 0) {
                            shareTitle += " ";
                        }
                        shareTitle += currentItem.uri;
                    }
                } else if (currentPlaylist != null) {
                    if (currentPlaylist.getCurrentIndex() != -1) {
                        shareTitle = formatNowPlaying(currentPlaylist.getCurrentItem());
                    }
                }
                if (shareTitle.length() == 0) {
                    shareTitle = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(intent);
                ret = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                ret = true;
                break;
        }
        if (!ret) {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Saves the scroll row, the player state and the current track each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainedForConfig = false;
    }

    /**
     * Fills dialog 2 from the stored strings, or starts the fetch behind dialog 3. This also runs
     * when the framework restores a managed dialog after recreation, which is how a saved
     * pendingItem resumes its fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo) {

                    // Each optional section (artist, album, year, stream status, description)
                    // shows its heading, ruler and text only when its string is non-empty, and
                    // hides all three otherwise. The title falls back to track_has_no_title.
                    if (infoView != null) {
                        TextView tv = (TextView) infoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            tv.setText((infoTitle != null && infoTitle.length() > 0)
                                    ? infoTitle
                                    : getString(R.string.track_has_no_title));
                        }

                        View heading = infoView.findViewById(R.id.artist_heading);
                        View ruler = infoView.findViewById(R.id.artist_line);
                        tv = (TextView) infoView.findViewById(R.id.artist_text);
                        if (infoArtist != null && infoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (ruler != null) {
                                ruler.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(infoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (ruler != null) {
                                ruler.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = infoView.findViewById(R.id.album_heading);
                        ruler = infoView.findViewById(R.id.album_line);
                        tv = (TextView) infoView.findViewById(R.id.album_text);
                        if (infoAlbum != null && infoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (ruler != null) {
                                ruler.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(infoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (ruler != null) {
                                ruler.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = infoView.findViewById(R.id.year_heading);
                        ruler = infoView.findViewById(R.id.year_line);
                        tv = (TextView) infoView.findViewById(R.id.year_text);
                        if (infoYear != null && infoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (ruler != null) {
                                ruler.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(infoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (ruler != null) {
                                ruler.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = infoView.findViewById(R.id.shoutcast_heading);
                        ruler = infoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView) infoView.findViewById(R.id.shoutcast_text);
                        if (infoShoutcast != null && infoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (ruler != null) {
                                ruler.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(infoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (ruler != null) {
                                ruler.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = infoView.findViewById(R.id.description_heading);
                        ruler = infoView.findViewById(R.id.description_line);
                        tv = (TextView) infoView.findViewById(R.id.description_text);
                        if (infoDescription != null && infoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (ruler != null) {
                                ruler.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(infoDescription);
                                tv.setVisibility(View.VISIBLE);

                                final ScrollView scroller = (ScrollView) infoView.findViewById(R.id.scrollview);
                                if (scroller != null) {
                                    // Posted so the saved scroll applies after the description
                                    // text is laid out.
                                    scroller.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroller.scrollTo(0, infoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (ruler != null) {
                                ruler.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // For live streams, a MetadataTask looks the stream up by URI, unless that URI
                    // is the last one that failed; in that case the plain item info shows at once.
                    // An empty or null result records the URI in lastBadHtml.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfo(item.uri)) {
                            pendingItem = item;
                            MetadataTask.Callback listener = new MetadataTask.Callback() {
                                @Override
                                public void onMetadataLoaded(ResolveResult result) {
                                    if (result == null || result == ResolveResult.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, result);
                                }
                            };
                            MetadataTask task = new MetadataTask(listener);
                            loadTask = task;
                            String uri = item.uri;
                            task.execute(new String[]{uri});
                        } else {
                            showTrackInfo(item, ResolveResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        // The tags of an asset or a file reach the dialog through the metadata callback.
                        Radio86947MetadataCallback listener = new Radio86947MetadataCallback(this, item);
                        // Assets are opened by path under the playlist's audio folder: folder
                        // "audio" and uri "a.mp3" give "audio/a.mp3". A null or empty folder uses
                        // the uri alone.
                        if (item.isAsset()) {
                            MetadataLoaderTask task = new MetadataLoaderTask(listener);
                            loadTask = task;

                            try {
                                String uri = item.uri;
                                String folder = currentPlaylist != null ? currentPlaylist.audioFolder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);

                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                loadTask = null;
                                pendingItem = null;

                                Handler h = uiHandler;
                                if (h != null) {
                                    h.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ResolveResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Anything that is neither a live stream nor an asset is read by URI
                            // in FileTrackInfoTask.
                            FileTrackInfoTask task = new FileTrackInfoTask(listener);
                            loadTask = task;
                            String uri = item.uri;
                            task.execute(new String[]{uri});
                        }
                    }
                } else {
                    // With no pending item, dialog 3 is removed on a later main-thread turn rather
                    // than during its own prepare call, and the case is logged.
                    Handler h = uiHandler;
                    if (h != null) {
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEventDetail("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    // A track's metadata is fetched again unless its URI was the last one that failed.
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Finishes a fetch. It clears the task and the pending item at once, then, on the main thread,
     * replaces dialog 3 with a freshly filled info dialog scrolled to the top. The analytics label
     * reads Invalid when the URI has just been recorded as failing.
     */
    void showTrackInfo(final AudioItem item, final ResolveResult result) {
        loadTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackEventDetail("Radio", "Show Track Info", isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Builds the dialog strings. Without a result, the title is the item title and the stream
     * section is empty. With one, a non-empty stream title is added after a blank line, and the
     * stream section lists online or offline (from a nonzero status), current and unique
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
     * cleared, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, ResolveResult resolved) {
        String lineSeparator;

        if (resolved == null || resolved == ResolveResult.empty()) {
            infoTitle = item.title;
            infoShoutcast = "";
        } else {
            lineSeparator = System.getProperty("line.separator");
            infoTitle = (resolved.getTitle().length() > 0) ?
                    item.title + lineSeparator + lineSeparator + resolved.getTitle() : item.title;

            infoShoutcast = (
                    getString(resolved.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + lineSeparator +
                            getString(R.string.metadata_current_listeners, resolved.currentListeners, resolved.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, resolved.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, resolved.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, resolved.bitrate)
            );
        }
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";

        infoDescription = item.description;
    }

    /**
     * With title "Song", album "A" and year "1999", the text is "Song (A, 1999)", and a web link
     * appends " " plus its URI. Without a title, the URI is used instead. Non-empty text is
     * wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String statusTitle = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumFound = (album != null && album.length() > 0);
                boolean artistFound = (artist != null && artist.length() > 0);
                boolean yearFound = (year != null && year.length() > 0);
                // The parts inside the parentheses come in the order album, artist, year, joined
                // by ", ". For example, artist "B" and year "1999" without an album give "Song (B,
                // 1999)".
                if (albumFound || artistFound || yearFound) {
                    String text = title + " (";
                    if (albumFound) {
                        text += album;
                        if (artistFound) {
                            text += ", " + artist;
                        }
                        if (yearFound) {
                            text += ", " + year;
                        }
                    } else {
                        if (artistFound) {
                            text += artist;
                            if (yearFound) {
                                text += ", " + year;
                            }
                        } else {
                            if (yearFound) {
                                text += year;
                            }
                        }
                    }
                    title = text + ")";
                }
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                statusTitle = title;
            } else {
                // With no title, the URI is used as it is. If the URI is empty too, "" is
                // returned, and callers replace it with the app title line.
                String fileTitle = item.uri;
                if (fileTitle != null && fileTitle.length() > 0) {
                    statusTitle = item.uri;
                }
            }
        }

        return statusTitle.length() > 0 ? getString(R.string.listening_to, statusTitle) : statusTitle;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the menu types 1 to 3 from setRingtoneWithPermission, mapped to
     * ringtone types 1, 2 and 4 for the pending row. A denial or an empty result sets nothing. The
     * pending values are cleared for every request code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only an expandable list is refreshed on return. An EXPANDED status expands again from the
     * resources, a SAVED status reloads the file with a one-day max age, and other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.restart();

            PlaylistStatus status = Radio86947_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Flags that the instance is being kept for a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog, status and refresh state under the keys that onCreate reads back. The
     * info dialog's scroll is captured only while the dialog shows. pendingItem is stored only
     * when non-null, and its presence tells onCreate a fetch was under way.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scroller = infoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                infoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player preference and binds the audio service with a START intent of player type
     * 3, unless a binding exists or is in progress. It then registers the service, ringtone and
     * playlist receivers on the local broadcast manager. The closing refresh returns early while
     * no service has connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent service = new Intent("com.mivorio.dev137436.app214722.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev137436.app214722.extra.PLAYER_TYPE", 3);
            bindService(service, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev137436.app214722.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev137436.app214722.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev137436.app214722.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev137436.app214722.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev137436.app214722.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentfilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app214722.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev137436.app214722.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app214722.Radio86947.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app214722.Radio86947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app214722.Radio86947.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app214722.Radio86947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev137436.app214722.Radio86947.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackState();
    }

    /**
     * Saves an expandable list unless the manager is saving or expanding, cancels the cache pass,
     * unbinds and unregisters the receivers. It drops the stored title and seek bar views so later
     * lookups find them again, and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio86947_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
