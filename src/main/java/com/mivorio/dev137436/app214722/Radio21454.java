/*
 * Runs a radio playlist screen: it shows one playlist in a RecyclerView, sends play, pause, stop,
 * next and previous requests to AudioService as intents, and reads playback back through the bound
 * service and local broadcasts. The playlist is built straight from string-array resources, or
 * comes through Radio21454_PlaylistManager. That manager loads, expands and saves it as a JSON
 * file, and hands it over through a static setter and getter followed by a broadcast. onStart
 * binds the service and registers the receivers, and onStop releases both. Context-menu actions
 * set ringtones through SetRingtoneService after permission steps, drive AudioCacheService
 * downloads, and open a track-info dialog that background tasks fill.
 */
package com.mivorio.dev137436.app214722;

import android.Manifest;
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
import android.media.RingtoneManager;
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
import android.text.format.DateUtils;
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

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener for the transport buttons and the two PlaylistAdapter
 * interfaces, so list rows report taps and context-menu requests back to this activity.
 * refreshList passes the activity to the adapter for those roles.
 */
public class Radio21454 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ListItemOwner {
    /**
     * String resource id used as the app name in fallback share text. It is -1 until onCreate
     * fills it from AppTitles.getDefaultId, and it is resolved only once per instance.
     */
    int defaultNameRes;
    /**
     * Set once in the static initializer and consulted by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentResolver;
    private static boolean enabled;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) of a ringtone request that is waiting on a
     * permission step, or -1 when none is pending. It is kept in a field so that onActivityResult
     * and onRequestPermissionsResult can finish the request after the user answers.
     */
    private int pendingSoundType;
    /**
     * List position paired with pendingSoundType. The two are set together and reset to -1
     * together.
     */
    private int pendingItemIndex;
    /**
     * Starts as STREAM and is refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * Background color taken from the toolbar swatch and applied to the music controls.
     */
    private int toolbarColor;
    /**
     * Single Toast reused by showToast; created on first use.
     */
    private Toast toast;
    private int textColor;
    private int accentColor;
    /**
     * Mirror of the text shown in the title view. It is saved across recreation and compared with
     * the no_track string when playback stops.
     */
    private String statusText;
    /**
     * True between onServiceConnected and onStop or onServiceDisconnected. playTrack binds again
     * only when it is false.
     */
    private boolean serviceBound;
    /**
     * True from a bindService call until onStop. It keeps onStart from issuing a second bind while
     * an earlier one is still pending.
     */
    private boolean serviceBinding;
    private boolean cacheBound;
    /**
     * These four flags decide which context-menu entries are added and whether a chosen entry is
     * acted on. Only shareEnabled starts true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Set when the activity hands over state for a configuration change, and cleared in onPause.
     */
    private boolean retainingConfig;
    private boolean shareMenuVisible;
    /**
     * Asks onCreateOptionsMenu to start the refresh animation once the refresh item exists. This
     * covers refresh requests made before the menu was inflated. The flag is saved across
     * recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh action in the options menu. It is true when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * Flips on each blinker tick to hide and then show the elapsed time.
     */
    private boolean blinkState;
    /**
     * Whether the resource playlist needs expanding through the manager. It decides between
     * loading or expanding through the manager and building directly from resources, and whether
     * onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once the service and the list are both ready. It is cleared after
     * use, and onCreate starts it at false.
     */
    private boolean autoPlayOnConnect;
    /**
     * Set when the service connects and cleared in onDestroy. It is not cleared on unbind, so
     * handlers check isPlayingPlaylist or null before relying on it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The three receivers are non-null only while registered, from onStart to onStop. onStart
     * creates them only when null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * App-local broadcast manager for all three receivers. onCreate obtains it before onStart
     * registers them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. Task
     * callbacks use it to remove and show dialogs on that thread.
     */
    private final Handler handler;
    /**
     * Scroll offset of the track-info dialog. It is saved in onSaveInstanceState and reapplied
     * after the dialog's text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track-info dialog. onPrepareDialog shows each section only when its string
     * is non-empty, and all of them are kept across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched while progress dialog 3 shows, and null otherwise. It is
     * saved as a Parcelable, so a recreated activity can start the fetch again.
     */
    AudioItem pendingTrack;
    /**
     * Running info fetch. It is cancelled when dialog 3 is cancelled and in onDestroy, and cleared
     * when a result arrives.
     */
    LoadTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata lookup returned null or the empty result.
     * isNewTrackInfoHtml uses it to skip a fetch for that stream. It is volatile so a write from
     * the task callback is seen by later reads.
     */
    volatile String lastBadHtml;

    /**
     * True while dialog 2 is meant to be visible. The dialog's OK button and cancel clear it, and
     * onCreate restores it.
     */
    boolean showingTrackInfo;
    private int displayRotation;
    /**
     * List index from the AutoPlayTrack intent extra, or -1 for none. refreshList and
     * onServiceConnected consume it and reset it to -1.
     */
    private int autoPlayTrack; // passed in by caller
    /**
     * Looked up lazily by the Stopped state handler and cleared in onStop. Progress updates skip
     * it while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set in onCreate. refreshList creates its adapter on the first call and afterwards only swaps
     * the adapter's playlist.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu holds the refresh item. startRefreshAnimation and
     * stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * The list shown on screen. It can be a different object from the service's list, so identity
     * is compared with isSameList and modes are written to both.
     */
    private Playlist playlist;
    private BlinkController blinker;
    /**
     * Dropped when the cache connection goes away.
     */
    private AudioCacheApi loadTask;
    /**
     * Used by onStart and playTrack to bind, and by onStop to unbind.
     */
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    /**
     * Content view inflated for dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;

    /**
     * Example: title "Song", album "A", year "1999", no artist gives "Song (A, 1999)", followed by
     * a space and the uri when it is shareable. With no title only the uri is used, and a null
     * item, or one with neither, gives an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Build a "Now Playing" string that contains the title, album, artist and year
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist or year is
                // present. A title with none of them stays bare before the uri is appended.
                if (hasAlbum || hasArtist || hasYear) {
                    String combined = title;
                    combined += " (";
                    if (hasAlbum) {
                        combined += album;
                        if (hasArtist) {
                            combined += ", " + artist;
                        }
                        if (hasYear) {
                            combined += ", " + year;
                        }
                    } else if (hasArtist) {
                        combined += artist;
                        if (hasYear) {
                            combined += ", " + year;
                        }
                    } else if (hasYear) {
                        combined += year;
                    }
                    combined += ")";
                    title = combined;
                }
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // listening_to wraps any non-empty text. An empty result stays empty so that callers can
        // substitute the app title.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Sets -1 as the "none" marker for the name resource, the pending request, the rotation and
     * the autoplay index. It also builds the two service connections and the blinker before any
     * lifecycle call can use them.
     */
    public Radio21454() {
        defaultNameRes = -1;
        this.pendingSoundType = -1;
        this.pendingItemIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both colors start at one fixed value, which applyToolbarTheme later replaces from the
        // theme or from the toolbar swatch.
        this.textColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.cacheBound = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareMenuVisible = true;
        this.blinkState = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder exposes its service through serviceRef. The cast relies on
                // AudioService being the service bound with this connection.
                final ServiceBinder binder = (ServiceBinder)service;
                audioService = (AudioService)binder.serviceRef.get();
                serviceBound = true;
                // Draws the title, time and buttons first. The blinker then starts only if the
                // service holds this screen's list and it is paused.
                refreshPlaybackUi();
                if (Radio21454.this.audioService != null && Radio21454.this.isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                // Reconciles the lists. When the service already holds a non-empty list with the
                // same identity, the activity adopts the service's instance so that both share
                // index and state. When the service holds nothing, it receives this activity's
                // list. A different non-empty list in the service is left alone.
                if (playlist != null && audioService != null) {
                    final Playlist playlist = audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        if (Radio21454.this.playlist.isSameList(playlist)) {
                            Radio21454.this.playlist = playlist;
                            // As in playTrack, handing the list over also sets playerType to 3 and
                            // turns auto-resume off.
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                // The adapter is pointed at the adopted instance so its rows
                                // follow the service's current index.
                                adapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(Radio21454.this.playlist);
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                    }
                    // Autoplay runs after the playlist sync so playTrack sees the service holding
                    // this list. An explicit track wins over autoPlayOnConnect. Both are cleared
                    // so a later reconnect does not play again. As in refreshList, the track starts
                    // only when the service is stopped, or paused on another list.
                    if (Radio21454.this.autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist())) {
                            Radio21454.this.playTrack(Radio21454.this.autoPlayTrack);
                        }
                        Radio21454.this.autoPlayTrack = -1;
                        autoPlayOnConnect = false;
                    } else if (autoPlayOnConnect) {
                        Radio21454.this.playTrack(0);
                        autoPlayOnConnect = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                final ServiceBinder binder = (ServiceBinder)service;
                // Stores the bound cache service; cacheBound records the binding.
                audioCacheService = (AudioCacheService)binder.serviceRef.get();
                cacheBound = true;
                // selectCache runs before loadIfNeeded, and the load is given this screen's own
                // cache file name.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadIfNeeded("Radio21454_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // loadTask is dropped together with the connection.
                loadTask = null;
            }
        };
        // Makes the elapsed time blink while playback is paused
        this.blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkState) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    // With blinkState false the time is hidden and the flag turns true, so the
                    // next tick shows it again. Repeated ticks alternate between the two states.
                    blinkState = !blinkState;
                }
            }
        });
    }

    /**
     * Stores the request first so that a permission dialog or the system prompt can finish it
     * later. If storage write permission is already granted, the sound is applied at once and the
     * pending pair is cleared. Otherwise the code either explains first, when Android asks for a
     * rationale, or requests directly, using the menu group as the request code.
     */
    private void applySoundType(final int type, final int position) {
        pendingSoundType = type;
        pendingItemIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Menu groups 1, 2, 3 become the three RingtoneManager types.
            switch (type) {
                case 1: {
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            // Clearing the pair here means a later permission result cannot repeat the change.
            pendingSoundType = -1;
            pendingItemIndex = -1;
            return;
        }
        // True when the user denied before without choosing not to be asked again. The rationale
        // dialog then lets the user decide whether to request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    // Anything but positive drops the pending request.
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingSoundType = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            // The request code is the menu group (1, 2 or 3), not the ringtone
                            // type, because onRequestPermissionsResult switches on these same
                            // three values and maps group 3 to TYPE_ALARM itself.
                            ActivityCompat.requestPermissions(Radio21454.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingSoundType);
                            break;
                        }
                        default: {
                            pendingSoundType = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    pendingSoundType = -1;
                    pendingItemIndex = -1;
                }
            });
            return;
        }
        // First request: the menu group goes through unchanged as the request code, and
        // onRequestPermissionsResult maps it to a ringtone type.
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
    }

    /**
     * Asks the manager service to load this screen's saved JSON playlist, passing maxAgeMs in the
     * MAX_AGE_MILLISECS extra. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. On
     * NOT_LOADED the receiver expands from resources instead. onCreate passes DAY_IN_MILLIS
     * (86,400,000) or 0, and onRestart passes DAY_IN_MILLIS.
     */
    private void loadPlaylist(final long maxAgeMs) {
        final Intent intent = new Intent("com.mivorio.dev137436.app214722.Radio21454.PlaylistManager.action.LOAD", null, this, Radio21454_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILENAME", "Radio21454_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        this.startService(intent);
    }

    /**
     * Result handler for a live-stream metadata fetch. It clears the task and the pending item at
     * once, then posts the dialog swap to the handler, which removes progress dialog 3 and shows
     * dialog 2. Artist, album and year are blanked so those sections hide. The description always
     * comes from the item itself.
     */
    void showTrackInfo(final AudioItem item, final ResolveResult result) {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastStr = "";
                    // The result is compared by identity with ResolveResult.empty(), and only a
                    // real result adds the stream title and the listener statistics. Example: item
                    // title "Jazz" and stream title "Song" give "Jazz", two line separators, then
                    // "Song".
                    if (result != null && result != ResolveResult.empty()) {
                        final String lineSep = System.getProperty("line.separator");
                        shoutcastStr = item.title;
                        if (result.getTitle().length() > 0) {
                            shoutcastStr += lineSep + lineSep + result.getTitle();
                        }
                        trackInfoTitle = shoutcastStr;
                        // A non-zero status selects the online text. The five lines are joined
                        // with the platform line separator and shown in the trackInfoShoutcast
                        // section.
                        shoutcastStr = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                       getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep +
                                       getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep +
                                       getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep +
                                       getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastStr;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio21454.this.showDialog(2);
                    // Logs whether this uri still counts as new. After a failed fetch the callback
                    // has already stored the uri in lastBadHtml, so the label then reads
                    // "Invalid".
                    Analytics.trackEventDetail("Radio", "Show Track Info", isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }

            });
        }
    }

    /**
     * Writes the mode to this screen's list and, separately, to the service's list, because they
     * can be different objects. The mode name is committed under PLAYLIST_MODE in the shared
     * preferences file. A toast shows only for a non-empty message, so the options-menu items,
     * which pass null, change the mode silently.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Follows the same pattern as setShuffleMode. The difference is that the service is told
     * through setRepeatMode rather than through a field on its list. The mode name is stored under
     * REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Example: with lastBadHtml holding stream A, stream A gives false and stream B gives true. A
     * null uri gives false.
     */
    private boolean isNewTrackInfoHtml(final String newHtml) {
        return newHtml != null && !newHtml.equals(this.lastBadHtml);
    }

    /**
     * Needs the bound cache service to map the stored path through getPath. A missing service, or
     * a null or empty path, gives false rather than an error.
     */
    private boolean isCachedFileAvailable(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getPath(path)).exists();
    }

    /**
     * One listener serves both buttons, so callers switch on the button id. Back or a touch
     * outside the dialog goes to the cancel listener instead.
     */
    private void showPermissionRationale(final String msg, final DialogInterface.OnClickListener l, final DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, l).setNegativeButton(android.R.string.cancel, l).setOnCancelListener(cancel).create().show();
    }

    /**
     * The pause button shows only while playing and while the service holds this screen's list;
     * every other case shows the play button. Both views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean active = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (active) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (active) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the request and asks whether to open the system screen for modifying settings for
     * this package. That screen is started with request code 50, which onActivityResult matches to
     * rerun applySoundType. A negative answer or a cancel drops the request.
     */
    private void requestWriteSettings(final int type, final int position) {
        this.pendingSoundType = type;
        this.pendingItemIndex = position;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app214722"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * One Toast is reused so quick messages replace its text instead of queuing.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A foreColor of -1 means there is no swatch color. The text color then comes from the toolbar
     * theme attribute, or keeps its previous value if that attribute is missing. accentColor
     * starts equal to the text color and is replaced by ThemeUtils.getToolbarColor when the theme
     * exists. The text color then tints play, pause and stop and colors the title and time text.
     */
    private void applyToolbarTheme(final int foreColor) {
        if (foreColor == -1) {
            final int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.textColor = foreColor;
        }
        this.accentColor = this.textColor;
        final int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.accentColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.textColor);
        }
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        imageView = (ImageView)this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * telephony for ringtones only. The result comes back as RINGTONE_SET or ERROR from
     * SetRingtoneService.
     */
    private void setRingtoneFromItem(final int position, final int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                // isValidIndex guards getItem, so an out-of-range position ends in an error toast
                // rather than reaching the service.
                final AudioItem audioItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The service receives the item, the playlist's audio folder and the ringtone
                    // type. Its outcome arrives as a RINGTONE_SET or ERROR broadcast.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev137436.app214722.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev137436.app214722.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                    intent.putExtra("com.mivorio.dev137436.app214722.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view once and caches it. It does nothing if the layout has no such view.
     */
    private void setTimeText(final String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }
    }

    /**
     * Selects the index on the activity's list first, so the list handed to the service already
     * points at the track. The item is taken from the adapter. With no adapter item or no service
     * nothing starts, although the index has already moved. The play intent carries the index in
     * TRACK_INDEX.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null) ? ((AudioItem)adapter.getItem(trackIndex)) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app214722.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi fetch the now-playing text
            // again, because it sets the title only while this view is null.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // The same play intent is used to bind.
                // serviceBinding stops onStart from binding a second time while this one is
                // pending.
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // When already bound, the controls are refreshed now instead of waiting for
                // onServiceConnected.
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText mirrors the shown title so it can be saved in instance state and compared with
     * no_track by the broadcast receiver.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Accepts the three RingtoneManager types only; menu group 3 must be mapped to TYPE_ALARM
     * before this is called.
     */
    private String getSoundTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The manager gets a bare playlist with id and modes plus the resource arrays to expand. Its
     * answer, PLAYLIST_EXPANDED or ERROR, stops the refresh indicator started here.
     */
    private void refreshPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev137436.app214722.Radio21454.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio21454_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Radio21454/radio_playlist_1";
        playlistBuilder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = this.getClass().getName();
        // The manager reads the bare list through this static setter, so the list is set before
        // startService is called.
        Radio21454_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILES_RES_ID", R.array.Radio21454_track_files);
        intent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio21454_track_titles);
        intent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio21454_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio21454_track_types);
        intent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILENAME", "Radio21454_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the file itself. Unlike the LOADED
        // handler, the EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Starts the animation, or defers it until the menu exists. The EXPANDED or
        // ERROR_EXPANDING broadcast stops it.
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved row. Pending autoplay runs here when the service is already bound. Example:
     * with autoPlayTrack 2, a service stopped, or paused on another list, plays track 2. A service
     * paused on this list plays nothing. In both cases the request is cleared.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio21454));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSameList(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayOnConnect = false;
            } else if (this.autoPlayOnConnect) {
                final boolean samePlaylist = this.playlist.isSameList(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
                this.autoPlayOnConnect = false;
            }
        }
    }

    /**
     * Fixed shared file holding the shuffle and repeat modes. The list position uses
     * getPreferences instead, which keeps a separate per-activity file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev137436.app214722.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Precedence: this screen's list first, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode;
        if (this.playlist != null) {
            playlistMode = this.playlist.shuffleMode;
        } else if (this.audioService != null) {
            playlistMode = this.audioService.getShuffleMode();
        } else {
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Reads the row written by saveListPosition, or 0 when nothing was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (the -1 case). It also
     * saves the list's player state name and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            final int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            final int fullyVisiblePosition = (index != -1) ? index : 0;
            final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", fullyVisiblePosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Identity is checked with isSameList, so a reloaded copy of the same list still counts as
     * playing.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameList(this.audioService.getPlaylist());
    }

    /**
     * canWrite exists from Android M onward. Earlier versions count as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony() {
        boolean result = true;
        final TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing manager counts as having telephony.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports a different state and is treated as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the menu item does not exist yet, the request is remembered in progressWhenReady and
     * replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred start, so a menu inflated later does not animate.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Acts only when the service holds this screen's list. With a track, it sets the title if the
     * title view is not cached yet and shows the position, or 0:00 when the service reports -1.
     * While playing, it also schedules progressRunnable one second later. Without a track it shows
     * 0:00. The buttons follow the service's playing state.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlayingPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int seekPosition = this.audioService.getPosition();
                final String elapsedTime = (seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00";
                this.setTimeText(elapsedTime);
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands the current list over through the static setter before asking the manager to save it
     * under the screen's JSON file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev137436.app214722.Radio21454.PlaylistManager.action.SAVE", null, this, Radio21454_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILENAME", "Radio21454_playlist.json");
        Radio21454_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands a newly loaded playlist to the audio service, keeping the track it is playing selected.
    private void updateServicePlaylist(final Playlist newPlaylist) {
        // Does nothing until the service is bound and a list is given. If the service holds no
        // list yet, the new one is simply set.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist prevPlaylist = this.audioService.getPlaylist();
            if (prevPlaylist != null) {
                Playlist.validate();
                // When the service's list neither matches the screen's list nor shares identity
                // with the new one, the method returns early and the service keeps its own list.
                // When they match, the index search is skipped and only the state is copied.
                if (!prevPlaylist.matches(this.playlist)) {
                    if (!prevPlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    // Example: the service plays item X, recorded at index 4 of its old list. If
                    // index 4 of that list still holds X, index 4 is kept. Otherwise X is looked
                    // up in the new list, first by item and then by uri.
                    int trackIndex = prevPlaylist.getCurrentIndex();
                    // Try the current track index first.
                    if (trackIndex == -1 || !AudioItem.areSame(prevPlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        // Not at the correct track index in the old playlist, so look
                        // for the current item in the new playlist.
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        // Found item in new playlist, so make sure it's selected.
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's player state before the swap, so
                // saveListPosition later stores that state.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Unless the early return ran, the service ends up holding the new list here.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    @Override
    public final void onTrackSelected(final int position) {
        // Negative positions do not belong to a row and are ignored; otherwise the track plays and
        // a Play event is logged.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Radio21454.getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio21454");
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        // Action groups: 6 info, 1 ringtone, 2 notification sound, 3 alarm, 4 share. The ringtone
        // entry also needs telephony when the menu is built. A null item still gets a menu with a
        // generic header, but without the info entry.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio21454_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio21454.parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request 50 comes back from the settings screen opened by requestWriteSettings. The grant
        // is checked with canWriteSettings rather than resultCode. If it is granted and a request
        // is pending, applySoundType continues with the storage permission step; otherwise the
        // request is dropped.
        switch (requestCode) {
            case 50: {
                if (this.canWriteSettings()) {
                    if (this.pendingSoundType != -1 && this.pendingItemIndex != -1) {
                        this.applySoundType(this.pendingSoundType, this.pendingItemIndex);
                    }
                } else {
                    this.pendingSoundType = -1;
                    this.pendingItemIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                final int trackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev137436.app214722.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev137436.app214722.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                Radio21454.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio21454");
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds another list, previous and next only move this screen's
            // selection and redraw the rows, leaving playback alone.
            if (this.isPlayingPlaylist()) {
                final Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingPlaylist()) {
                final Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode through
            // getShuffleMode and showing a toast for the new one.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist it starts
            // from OFF, so the first tap asks for ONE_TRACK.
            switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();
        // Item ids carry the list position and group ids carry the action, as set by
        // onCreateTrackContextMenu. An id of -1 is not a track row.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        final int type = item.getGroupId();
        switch (type) {
            // Groups 1 to 3 need permission to write system settings first; without it,
            // requestWriteSettings stores the request and onActivityResult resumes it. When the
            // matching flag is off, the pick is ignored but still reported as handled.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.applySoundType(1, position);
                    } else {
                        this.requestWriteSettings(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.applySoundType(2, position);
                    } else {
                        this.requestWriteSettings(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.applySoundType(3, position);
                    } else {
                        this.requestWriteSettings(3, position);
                    }
                }
                break;
            }
            // Share text comes from buildNowPlayingText. When that is empty, the listening_to text
            // names the app instead.
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String text = this.buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppTitles.getTitle(this, this.defaultNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // The item is parked in pendingTrack and progress dialog 3 is shown. onPrepareDialog
            // for dialog 3 then starts the fetch with that item.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrack = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Download without autoplay. Without a bound cache service the request goes to
            // AudioCacheService as a DOWNLOAD intent. Live streams and non-cacheable items are
            // skipped.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            final Intent intent = new Intent("com.mivorio.dev137436.app214722.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app214722.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev137436.app214722.extra.AUTOPLAY", false);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; it has no intent path.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Download, then play. The play intent names this playlist and the manager's action
            // prefix, and it carries a PendingIntent that loads the JSON list. The play
            // PendingIntent itself travels with the download request, which is marked AUTOPLAY.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Request code for the play PendingIntent.
                        final int notificationId = NotificationIds.nextId();
                        final Playlist currentPlaylist = this.playlist;

                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.mivorio.dev137436.app214722.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev137436.app214722.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev137436.app214722.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev137436.app214722.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev137436.app214722.extra.PLAYLIST_MANAGER_PREFIX", Radio21454_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev137436.app214722.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio21454_PlaylistManager.createLoadIntent(this, "Radio21454_playlist.json");
                        // Each PendingIntent gets its own NotificationIds.nextId() request code.
                        // With flags 0, an existing PendingIntent whose Intent matches in
                        // everything but extras would be handed back with its old extras, so a
                        // shared code could replay an earlier track index or playlist.
                        playIntent.putExtra("com.mivorio.dev137436.app214722.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                        // A null PendingIntent means nothing could be started, so an error toast
                        // replaces the download and the analytics event.
                        if (pendingIntent != null) {
                            if (this.audioCacheService == null) {
                                final Intent downloadIntent = new Intent("com.mivorio.dev137436.app214722.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app214722.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev137436.app214722.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev137436.app214722.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            } else {
                                this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            Radio21454.getEventName();
                            this.getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio21454");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Resets progress. If the service holds this list and this row is its current track,
            // playback stops first. The saved progress for the track's uri is set to 0 when the
            // cache service is bound, and the rows are redrawn.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    final boolean current = this.playlist.isSameList(this.audioService.getPlaylist());
                    boolean refreshNeeded = false;
                    if (current && this.playlist.isCurrentIndex(position)) {
                        refreshNeeded = true;
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getTrackUri(position), 0);
                        }
                    } else if (this.audioCacheService != null) {
                        refreshNeeded = true;
                        this.audioCacheService.setProgress(this.playlist.getTrackUri(position), 0);
                    }
                    if (refreshNeeded) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                break;
            }
            // Deletes the cached file, either through the bound cache service or, when it is not
            // bound, with a DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            final Intent deleteIntent = new Intent("com.mivorio.dev137436.app214722.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev137436.app214722.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Both groups play the row the same way a tap does.
            case 14:
            case 15: {
                this.playTrack(position);
                Radio21454.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio21454");
                break;
            }
            // Pause and stop act only when the row is the service's current track on this list;
            // other rows are ignored.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoResume(false);
                    final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                    break;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoResume(false);
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                    break;
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every handled group ends here, so the menu counts the pick as consumed.
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Setup runs in this order: controls stub, buttons, list view, restored state, intent
        // extras, then the playlist source, so refreshList and setTrackTitle find their views.
        // With restored state, the saved track-info and refresh flags are kept instead of computed
        // afresh.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio21454_activity_title);
        // The controls layout is inflated into a ViewStub, and a failed inflate hides the stub.
        final ViewStub musicControls = (ViewStub)this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip a relayout of itself when only its contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultNameRes == -1) {
            this.defaultNameRes = AppTitles.getDefaultId(this);
        }
        if (savedInstanceState != null) {
            // These keys match those written in onSaveInstanceState.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // Read on every creation, including recreation with the same intent; the state check in
            // refreshList and on connect keeps that from restarting a track that is already playing.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayOnConnect = false;
        // While the manager is still loading or expanding, no new request is made, and its
        // broadcast delivers the list. On a fresh start the expandable and refresh flags are
        // computed; on recreation the saved ones are kept. The animation resumes if an expand is
        // in progress.
        if (Radio21454_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio21454_track_types, R.array.Radio21454_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Radio21454_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio21454_track_types, R.array.Radio21454_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // The age limit is a day, or 0 when restored state shows
                // a track-info dialog or a pending fetch.
                this.loadPlaylist(!this.showingTrackInfo && pendingTrack == null ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built directly from the four resource arrays and shown
                // at once, without a manager round trip.
                final Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
                b.id = "Radio21454/radio_playlist_1";
                final Playlist.PlaylistBuilder builder = b.addTracks(this, R.array.Radio21454_track_files, R.array.Radio21454_track_titles, R.array.Radio21454_track_descriptions, R.array.Radio21454_track_types);
                builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        }
        // The volume keys adjust media volume while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Attaches the banner; onDelayedAdLoad repeats this when ads load later.
        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), ViewUtils2.ScrollDirection.NONE);
        final Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The starting rotation is stored in displayRotation.
            this.displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarTheme to take colors from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        this.applyToolbarTheme(-1);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        // Dialog 2 shows track info, and dialog 3 is the indeterminate progress dialog shown while
        // that info is fetched. Both are managed dialogs, so onPrepareDialog refreshes them each
        // time they are shown and removeDialog discards them.
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // Both closing paths clear the flag, so onPrepareDialog stops filling the
                        // view and the saved state no longer marks the dialog as showing.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and forgets the item,
                        // so a later info request starts fresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is forced into the action bar when shareMenuVisible is true, and removed
        // otherwise.
        if (this.shareMenuVisible) {
            final MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when a manager refresh is possible. A start deferred by
        // startRefreshAnimation is replayed now that the item exists.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attachBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), ViewUtils2.ScrollDirection.NONE);
    }

    @Override
    public void onDestroy() {
        // Cancels any info fetch and drops the item and service references before the activity
        // goes away.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Saves the scroll position first, because refreshList restores it when the
                // expanded list arrives.
                this.saveListPosition();
                this.refreshPlaylist();
                Radio21454.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio21454");
                Analytics.trackEventDetail("Radio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                // The text comes from the service's now-playing text plus a web uri when the
                // service has a track. Otherwise it comes from the selected playlist item, and as
                // a last resort from the app title. The no_track placeholder is not shared as a
                // title.
                String text = "";
                AudioItem audioItem = null;
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackName = this.audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackName);
                    }
                    audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    audioItem = this.playlist.getCurrentItem();
                    text = this.buildNowPlayingText(audioItem);
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppTitles.getTitle(this, this.defaultNameRes));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_single: {
                // Repeat items count as handled only when a playlist exists.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on each pause so restoreListPosition has a recent row.
        this.saveListPosition();
        this.retainingConfig = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // For dialog 2, each section (artist, album, year, stream info, description) shows its
        // heading, line and text views only when its string is non-empty. For dialog 3, the fetch
        // for pendingTrack starts.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Content is filled only when the dialog is marked as showing and its view has been
            // inflated.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title falls back to track_has_no_title.
                    textView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View viewArtistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewArtistItem = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textViewArtist = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewArtistHeading != null) {
                        viewArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewArtistItem != null) {
                        viewArtistItem.setVisibility(View.VISIBLE);
                    }
                    if (textViewArtist != null) {
                        textViewArtist.setText(this.trackInfoArtist);
                        textViewArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewArtistHeading != null) {
                        viewArtistHeading.setVisibility(View.GONE);
                    }
                    if (viewArtistItem != null) {
                        viewArtistItem.setVisibility(View.GONE);
                    }
                    if (textViewArtist != null) {
                        textViewArtist.setVisibility(View.GONE);
                    }
                }
                final View viewAlbumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewAlbumItem = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textViewAlbum = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewAlbumHeading != null) {
                        viewAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewAlbumItem != null) {
                        viewAlbumItem.setVisibility(View.VISIBLE);
                    }
                    if (textViewAlbum != null) {
                        textViewAlbum.setText(this.trackInfoAlbum);
                        textViewAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewAlbumHeading != null) {
                        viewAlbumHeading.setVisibility(View.GONE);
                    }
                    if (viewAlbumItem != null) {
                        viewAlbumItem.setVisibility(View.GONE);
                    }
                    if (textViewAlbum != null) {
                        textViewAlbum.setVisibility(View.GONE);
                    }
                }
                final View viewYearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewYearItem = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textViewYear = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewYearHeading != null) {
                        viewYearHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewYearItem != null) {
                        viewYearItem.setVisibility(View.VISIBLE);
                    }
                    if (textViewYear != null) {
                        textViewYear.setText(this.trackInfoYear);
                        textViewYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewYearHeading != null) {
                        viewYearHeading.setVisibility(View.GONE);
                    }
                    if (viewYearItem != null) {
                        viewYearItem.setVisibility(View.GONE);
                    }
                    if (textViewYear != null) {
                        textViewYear.setVisibility(View.GONE);
                    }
                }
                final View viewInfoHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewInfoItem = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textViewInfo = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewInfoHeading != null) {
                        viewInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewInfoItem != null) {
                        viewInfoItem.setVisibility(View.VISIBLE);
                    }
                    if (textViewInfo != null) {
                        textViewInfo.setText(this.trackInfoShoutcast);
                        textViewInfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewInfoHeading != null) {
                        viewInfoHeading.setVisibility(View.GONE);
                    }
                    if (viewInfoItem != null) {
                        viewInfoItem.setVisibility(View.GONE);
                    }
                    if (textViewInfo != null) {
                        textViewInfo.setVisibility(View.GONE);
                    }
                }
                final View viewDescriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewDescriptionItem = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textViewDescription = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewDescriptionHeading != null) {
                        viewDescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewDescriptionItem != null) {
                        viewDescriptionItem.setVisibility(View.VISIBLE);
                    }
                    if (textViewDescription != null) {
                        textViewDescription.setText(this.trackInfoDescription);
                        textViewDescription.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would clamp to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (viewDescriptionHeading != null) {
                        viewDescriptionHeading.setVisibility(View.GONE);
                    }
                    if (viewDescriptionItem != null) {
                        viewDescriptionItem.setVisibility(View.GONE);
                    }
                    if (textViewDescription != null) {
                        textViewDescription.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Chooses a fetch by item kind. Live streams use MetadataTask unless this uri failed
            // before. Assets are read through an AssetFileDescriptor, and every other item goes to
            // FileTrackInfoTask with its uri.
            final AudioItem item = this.pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewTrackInfoHtml(item.uri)) {
                        this.pendingTrack = item;
                        final MetadataTask.Callback listener = new MetadataTask.Callback() {
                            @Override
                            public void onMetadataLoaded(final ResolveResult result) {
                                // A null or empty result marks the uri as bad before the dialog
                                // swap, so reopening info for this stream skips the fetch.
                                if (result == null || result == ResolveResult.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        };
                        final MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    // For a known-bad stream, the dialog is built from the item alone by passing
                    // the empty result.
                    this.showTrackInfo(item, ResolveResult.empty());
                    return;
                }
                this.pendingTrack = item;
                final FileTrackInfoTask.Callback listener = new FileTrackInfoTask.Callback() {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                        // The tags arrive on the task's thread, so the dialogs are swapped on the
                        // handler's. The description always comes from the selected item.
                        handler.post(new Runnable() { @Override public void run() {
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        }});
                    }
                };
                if (item.isAsset()) {
                    final AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String filename = item.uri;
                        final String folder = this.playlist != null ? this.playlist.audioFolder : null;
                        // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3". A null or
                        // empty folder opens the uri as it is.
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(filename) });
                    } catch (IOException e) {
                        // Error opening the asset file
                        e.printStackTrace();
                        // On failure to open, the fetch is abandoned and dialog 3 is removed on
                        // the handler's thread, so no info dialog appears.
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                    return;
                }
                final FileTrackInfoTask task = new FileTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[] { item.uri });
                return;
            }
            // With no pending item, the progress dialog is removed and an error event is logged.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
            Analytics.trackEventDetail("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            // Request codes here are the menu groups passed by applySoundType, mapped to ringtone
            // types as there. grantResults can be empty when the request is
            // interrupted, so the length is checked before indexing.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared for every result, granted or not, including request codes
        // passed to super.
        this.pendingSoundType = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Applies only to expandable lists. An EXPANDED status expands again, and a SAVED status
        // reloads the file with a one-day age. Other statuses leave the list as it is.
        if (this.playlistExpandable) {
            AdManager.restart();
            final PlaylistStatus status = Radio21454_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being retained across a configuration change; onPause clears the
        // mark.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each key written here is read back in onCreate. The dialog's scroll offset is captured
        // only while the dialog shows; otherwise no offset is written and onCreate falls back to
        // 0.
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds with the START action unless a bind already exists or is pending. It then
        // registers the three local receivers, each created only when null, so a repeated onStart
        // does not register twice. The UI is refreshed last, from whatever service reference is
        // held.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev137436.app214722.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app214722.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev137436.app214722.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev137436.app214722.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev137436.app214722.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev137436.app214722.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev137436.app214722.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (null != this.audioServiceReceiver) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev137436.app214722.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev137436.app214722.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != this.setRingtoneReceiver) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter loadPlaylistFilter = new IntentFilter("com.mivorio.dev137436.app214722.Radio21454.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadPlaylistFilter.addAction("com.mivorio.dev137436.app214722.Radio21454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            loadPlaylistFilter.addAction("com.mivorio.dev137436.app214722.Radio21454.PlaylistManager.broadcast.PLAYLIST_SAVED");
            loadPlaylistFilter.addAction("com.mivorio.dev137436.app214722.Radio21454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            loadPlaylistFilter.addAction("com.mivorio.dev137436.app214722.Radio21454.PlaylistManager.broadcast.ERROR");
            loadPlaylistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != this.playlistManagerReceiver) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, loadPlaylistFilter);
            }
        }
        this.refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Teardown mirrors onStart. The list is saved unless the manager is already saving or
        // expanding, and the cache sync is cancelled. A completed or pending bind is released, and
        // the receivers are unregistered and nulled so onStart can register them again.
        if (this.playlistExpandable && !Radio21454_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (null != this.audioServiceReceiver) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (null != this.setRingtoneReceiver) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (null != this.playlistManagerReceiver) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped. Because trackTitleView is now null, the refreshPlaybackUi call
        // in onStart reads the title again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int backColor, final int textColor) {
        // A backColor of -1 keeps the controls' background. textColor is passed on to
        // applyToolbarTheme, where -1 again means theme colors.
        if (backColor != -1) {
            this.toolbarColor = backColor;
            final LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    static {
        // Runs once when the class is loaded; all instances share the helper.
        Radio21454.parentResolver = new MivorioActivity.ActivityHelper();
        Radio21454.enabled = true;
    }

    // Updates the seek bar and elapsed time every second while playing
    private final Runnable progressRunnable = new Runnable() {
        // Reschedules itself every 1000 ms while the service reports playing, posting on the seek
        // bar when it exists and on the time view otherwise. The chain ends once the service stops
        // playing. A -1 position shows 0:00.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Receives the manager's results. LOADED and EXPANDED adopt the list from the manager's static
     * getter and keep this screen's repeat and shuffle modes. NOT_LOADED falls back to expanding
     * from resources, and ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app214722.Radio21454.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service is playing the playlist that gets replaced.
                boolean updatePlaybackPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                // The modes are captured before the field is replaced, so the user's choices carry
                // over to the loaded list.
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loaded = Radio21454_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order: reconcile with the service, redraw the list, then save, so the file
                    // holds the list with the carried-over modes.
                    updateServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // When the service held no list, or the one that was just replaced, it now
                    // gets the loaded one.
                    if (updatePlaybackPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Restarts blinking when the service holds the reloaded list and it is paused.
                    if (audioService != null && Radio21454.this.isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev137436.app214722.Radio21454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is expanded from resources, which also starts
                // the refresh animation.
                refreshPlaylist();
                return;
            }
            if ("com.mivorio.dev137436.app214722.Radio21454.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlaybackPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist extended = Radio21454_PlaylistManager.getCurrentPlaylist();
                if (extended != null) {
                    playlist = extended;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    if (updatePlaybackPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the animation even when the manager returned no list.
                stopRefreshAnimation();
                return;
            }
            if ("com.mivorio.dev137436.app214722.Radio21454.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev137436.app214722.Radio21454.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name outside PlaylistStatus.
                    // Error statuses other than ERROR_EXPANDING cause no change here.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's outcome; both outcomes are accepted with no further
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app214722.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.mivorio.dev137436.app214722.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Copies AudioService broadcasts onto the controls, and drops each broadcast while the service
     * holds a list other than this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio21454.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev137436.app214722.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app214722.extra.PLAYER_TYPE", 0);
                // The STATE extra is expected to hold a PlayerState name.
                final AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    // Stopped resets the seek bar and time, shows play, stops blinking with the
                    // time visible, and blanks the title unless it is the no_track text.
                    case Stopped: {
                        if (Radio21454.this.seekBar == null) {
                            Radio21454.this.seekBar = (SeekBar)Radio21454.this.findViewById(R.id.seekbar);
                        }
                        if (Radio21454.this.seekBar != null) {
                            Radio21454.this.seekBar.setProgress(0);
                        }
                        Radio21454.this.setTimeText("0:00");
                        Radio21454.this.updatePlayPauseButtons(false);
                        if (Radio21454.this.blinker != null && Radio21454.this.currentTimeView != null) {
                            Radio21454.this.blinker.stop();
                            Radio21454.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio21454.this.statusText != null && !Radio21454.this.statusText.equals(Radio21454.this.getString(R.string.no_track))) {
                            Radio21454.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the new title and the pause button before sound starts, and
                    // resets the position display.
                    case Preparing: {
                        if (Radio21454.this.audioService != null) {
                            Radio21454.this.setTrackTitle(Radio21454.this.audioService.getNowPlayingText());
                        }
                        Radio21454.this.updatePlayPauseButtons(true);
                        if (Radio21454.this.blinker != null && Radio21454.this.currentTimeView != null) {
                            Radio21454.this.blinker.stop();
                            Radio21454.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio21454.this.seekBar != null) {
                            Radio21454.this.seekBar.setProgress(0);
                        }
                        Radio21454.this.setTimeText("0:00");
                        break;
                    }
                    // Playing lets refreshPlaybackUi restart the one-second progress timer.
                    case Playing: {
                        Radio21454.this.refreshPlaybackUi();
                        Radio21454.this.updatePlayPauseButtons(true);
                        if (Radio21454.this.blinker != null && Radio21454.this.currentTimeView != null) {
                            Radio21454.this.blinker.stop();
                            Radio21454.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows play and blinks the elapsed time.
                    case Paused: {
                        Radio21454.this.updatePlayPauseButtons(false);
                        if (Radio21454.this.blinker != null) {
                            Radio21454.this.blinker.start();
                            break;
                        }
                        break;
                    }
                }
                // The rows are redrawn after each state change.
                final RecyclerView.Adapter adapter = Radio21454.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app214722.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio21454.this.seekBar != null) {
                    // SEEK_POSITION defaults to 0 when it is missing.
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app214722.extra.SEEK_POSITION", 0);
                    Radio21454.this.seekBar.setProgress(seekPosition);
                    Radio21454.this.setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app214722.extra.SEEK_POSITION", 0);
                    Radio21454.this.setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev137436.app214722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows no_track. A real text that arrives while the
                // service is stopped and the title is not no_track is shown blank instead.
                if (text == null || text.length() == 0) {
                    text = Radio21454.this.getString(R.string.no_track);
                } else if (Radio21454.this.audioService != null && Radio21454.this.audioService.getState() == AudioService.PlayerState.Stopped && Radio21454.this.statusText != null && !Radio21454.this.statusText.equals(Radio21454.this.getString(R.string.no_track))) {
                    text = "";
                }
                Radio21454.this.setTrackTitle(text);
            }
            else if ("com.mivorio.dev137436.app214722.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.mivorio.dev137436.app214722.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves the title unchanged.
                final String error = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.ERROR_MESSAGE");
                if (error != null) {
                    Radio21454.this.setTrackTitle(error);
                }
            }
        }
    }

    /**
     * In the background, reconciles AudioCacheService records for each track of the list with the
     * files on disk and with the service's playback. It redraws the rows afterwards if anything
     * changed. The loop checks isCancelled on each track, so a cancel in onStop ends it between
     * tracks.
     */
    private final class CacheSyncTask extends AsyncTask
    {
        Radio21454 radio;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean updated = false;
            if (this.radio.playlist == null || this.radio.audioCacheService == null) {
                if (this.radio.playlist != null) {
                    final AudioCacheService cacheService = this.radio.audioCacheService;
                }
            } else {
                // The cache-enabled and auto-download settings are read once per run.
                final boolean cacheEnabled = CachePrefs.isEnabled();
                final boolean autoDownload = CachePrefs.isAutoDownload();
                if (this.radio.audioService != null) {
                    final boolean currentlyPlaying = this.radio.playlist.isSameList(this.radio.audioService.getPlaylist());
                    // When the service holds another list, currentlyPlaying is false and
                    // isCurrentItem no longer matters. Each available PLAYING or STREAMING track
                    // is then reset to STOPPED, and no track is marked as playing.
                    final AudioItem currentItem = currentlyPlaying ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = this.radio.playlist.size();
                    int index = 0;
                    while (index < trackCount && !this.isCancelled()) {
                        final AudioItem trackItem = this.radio.playlist.getItem(index);
                        if (trackItem != null) {
                            final String trackUri = trackItem.uri;
                            final boolean isCurrentItem = trackItem.isSameTrack(currentItem);
                            if (this.radio.audioCacheService.isAvailable(trackUri)) {
                                final CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(trackUri);
                                // A downloaded flag is cleared when its file is gone or caching is
                                // off.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.radio.isCachedFileAvailable(cacheItem.filePath))) {
                                        this.radio.audioCacheService.setItemFlag(trackUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.radio.isCachedFileAvailable(cacheItem.filePath)) {
                                        this.radio.audioCacheService.setItemFlag(trackUri, true);
                                    } else {
                                        this.radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks start downloading only when auto-download is on,
                                // and only for cacheable items that are not live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        this.radio.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!currentlyPlaying || !isCurrentItem)) {
                                    this.radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track of this list gets STREAMING or PLAYING while sound
                            // plays, and PAUSED while paused. A stopped service leaves the track
                            // as the steps above set it.
                            if (currentlyPlaying && isCurrentItem) {
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        this.radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (this.radio.audioService.isPaused()) {
                                    this.radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                        ++index;
                    }
                } else {
                    final int trackCount = this.radio.playlist.size();
                    int index = 0;
                    while (index < trackCount && !this.isCancelled()) {
                        final AudioItem trackItem = this.radio.playlist.getItem(index);
                        if (trackItem != null) {
                            final String trackUri = trackItem.uri;
                            if (this.radio.audioCacheService.isAvailable(trackUri)) {
                                final CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(trackUri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.radio.isCachedFileAvailable(cacheItem.filePath))) {
                                        this.radio.audioCacheService.setItemFlag(trackUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.radio.isCachedFileAvailable(cacheItem.filePath)) {
                                        this.radio.audioCacheService.setItemFlag(trackUri, true);
                                    } else {
                                        this.radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                        ++index;
                    }
                }
            }
            // True when any record changed, which decides whether onPostExecute redraws the rows.
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object changedTracks) {
            // The row refresh is skipped after cancellation and when nothing changed.
            final Boolean tracksChanged = (Boolean)changedTracks;
            if (!this.isCancelled()) {
                if (tracksChanged && this.radio.recyclerView != null) {
                    final RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
