/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * redrawing title, time, seek bar and play/pause buttons from the service's local broadcasts. The
 * playlist is either built straight from resource arrays or loaded and expanded by
 * Radio86946_PlaylistManager, whose broadcasts replace the playlist field and re-point the
 * adapter. The playlist field is shared with the service: on connect, on load and on play the
 * activity either adopts the service's instance of the same list or hands its own over. onStart
 * binds the service and registers the receivers, and onStop saves the playlist, unbinds and
 * unregisters them. Long-press menus on rows set ringtones through runtime permission flows, share
 * text, start cache downloads and open a track info dialog filled in the background.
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
import android.support.v4.content.ContextCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's callbacks, so row taps reach onTrackSelected and long presses build
 * menus in onCreateTrackContextMenu; the transport buttons also report to this activity through
 * onClick.
 */
public class Radio86946 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ListItemOwner {
	private static boolean enabled = true;
	/**
	 * One helper shared by all instances of this activity; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioReceiver;
	/**
	 * -1 means no title id has been resolved yet; onCreate replaces it with the default id, and
	 * the share actions use it to name the app when no track text is available.
	 */
	int appTitleId = -1;
	/**
	 * Set only when the audio connection reports in, and cleared on disconnect or in onStop;
	 * bindingRequested separately records that bindService was called, so onStart does not bind
	 * twice while a connection is still pending.
	 */
	private boolean serviceBound;
	/**
	 * Null until the service connects and again after onDestroy; each use in this class checks it
	 * first, and callbacks can arrive while it is null.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is kept in the saved state, and the Stopped handling
	 * compares it with the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * A ringtone request parked while a permission dialog or the write-settings screen is open; -1
	 * in either field means nothing is pending. The permission and cancel callbacks reset both
	 * fields to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from the player preferences on each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	LoadTask trackInfoTask;
	/**
	 * URI of the last live stream whose status lookup returned no metadata, so the track info
	 * dialog skips another lookup for it. Being volatile, a write made from the lookup callback is
	 * visible to other threads. It is kept across recreation under its saved key.
	 */
	volatile String lastBadHtml;
	/**
	 * When true, track 0 starts once the service and the playlist are both ready. onCreate sets it
	 * false and the auto-play paths clear it after use.
	 */
	private boolean autoPlayPending;
	private int themeColor = -536870913;
	private int themeAccentColor = -536870913;
	private boolean shareVisible = true;
	/**
	 * True when the track arrays must be expanded by the playlist manager. It selects the loading
	 * path in onCreate, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	private CacheSyncTask cacheSyncTask;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	private MenuItem refreshItem;
	/**
	 * Records a refresh spinner asked for before the options menu existed; onCreateOptionsMenu
	 * starts it once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; only expandable playlists set it.
	 */
	private boolean needRefreshAction;
	private boolean cacheBound;
	/**
	 * The contents of track info dialog 2. setTrackInfo or the tag callback fills these fields,
	 * onPrepareDialog reads them, and they survive recreation through the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private AudioCacheApi trackInfoCache;
	private View trackInfoView;
	private Toast toast = null;
	private Playlist playlist;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Track whose info is being fetched. The context menu sets it before showing progress dialog
	 * 3, and it is saved so that onCreate treats a recreated screen as restoring track info.
	 */
	AudioItem pendingItem;

	// track info dialog
	boolean showingTrackInfo;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Flipped on each blinker tick to alternate the time text between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * A Handler built with no Looper binds to the thread constructing the activity, so runnables
	 * posted from the lookup callbacks run on the UI thread, where dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	/**
	 * Captured in onCreate from the default display.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
	 * once, either on service connect or in refreshAdapter.
	 */
	private int autoPlayTrackIndex = -1;
	private boolean bindingRequested = false;

	/**
	 * On connect, the activity either adopts the service's instance of the same list or gives the
	 * service its own playlist, then applies any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service comes out of the binder's serviceRef; the null checks below cover a null
			// result.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			hasTimeDisplay();
			updateNowPlaying();

			// this might be for a playlist that was already running
			if (audioService != null && isActivePlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				// A paused track on this list makes the time text blink, as the Paused broadcast
				// would.
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();

				if (p != null && p.size() != 0) {
					// For the same list, the service's instance replaces the local one, so the
					// current index and player state match what is actually playing, and the
					// adapter is pointed at it.
					if (playlist.isSameList(p)) {
						playlist = p;
						audioService.playerType = 3;
						audioService.setAutoResume(isCachingActive());
						isCachingActive();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					// the service has no playlist yet
					audioService.setPlaylist(playlist);
					// playerType is set to 3 next to each setPlaylist call in this class.
					audioService.playerType = 3;
					// isCachingActive returns false, so auto-resume is switched off here.
					audioService.setAutoResume(isCachingActive());
				}

				isCachingActive();

				// see if we need to automatically start playing a track
				if (autoPlayTrackIndex >= 0) {
					// A track index from the launching intent takes priority over autoPlayPending.
					// Both are cleared so a later reconnect doesn't start playback again. It starts only
					// when the player is stopped, or paused on a different list.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameList(audioService.getPlaylist()))) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					// Returning here keeps autoPlayPending from also starting track 0.
					return;
				}

				// Without an intent index, autoPlayPending plays the first track unconditionally,
				// and only once.
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service: once connected, it selects the cache and loads this
	 * screen's cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The cache is selected before loadIfNeeded runs, so the load reads into the chosen
			// cache.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadIfNeeded("Radio86946_cache.dat");
			isCachingActive();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The track info cache is dropped together with the binding.
			trackInfoCache = null;
			isCachingActive();
		}
	};

	/**
	 * Each tick shows or hides the time text and flips blinkVisible, so while BlinkController runs
	 * the time flashes; stopBlinking restores VISIBLE.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Pulls the position from the service, writes it to the seek bar and time text, and reposts
	 * itself after 1000 ms only while the service reports playing, so pausing or stopping ends the
	 * loop.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();

					// -1 means the service has no position; the seek bar still receives it, while
					// the text shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// The loop is posted on the seek bar when one exists, otherwise on the
						// time view below.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}

				hasTimeDisplay();
				int pos = audioService.getPosition();

				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// setTimeText just above looked up timeCurrentView, so it is set here when the
					// layout has a time view.
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	protected String getActivityTypeForAnalytics() {
		// Category string used for analytics on this screen.
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio86946_activity_title);
	}

	/**
	 * Helper to get the tap/click event name for analytics.
	 *
	 * @return An analytics friendly string.
	 */
	private static String getEventName() {
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Fixed flags for this screen: no cache sync, a time display, now-playing text, and caching
	 * treated as off, so every setAutoResume(isCachingActive()) call passes false.
	 */
	private static boolean shouldSyncCache() {
		return false;
	}

	private static boolean hasTimeDisplay() {
		return true;
	}

	private static boolean hasNowPlayingText() {
		return true;
	}

	private static boolean isCachingActive() {
		return false;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Without a playlist, repeat is reported as OFF.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * Maps RingtoneManager types to labels: 1 to ringtone, 2 to notification sound, 4 to alarm
	 * sound. Any other value throws IllegalArgumentException; for example, 4 (TYPE_ALARM) yields
	 * the alarm_sound string.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;

		if (type != 4) {
			switch (type) {
				case 1:
					resId = R.string.ringtone;
					break;
				case 2:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		} else {
			resId = R.string.alarm_sound;
		}

		return getString(resId);
	}

	/**
	 * Builds share text from an item's tags. For example, title "Song", artist "A" and year "1999"
	 * give "Song (A, 1999)". Non-empty text is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Parts that are present are joined by commas inside parentheses; for example,
				// title "Song" with only album "B" gives "Song (B)", and with no tags the text is
				// just "Song".
				if (hasArtist || hasAlbum || hasYear) {
					text = title + " (";

					if (hasArtist) {
						text += artist;

						if (hasAlbum) {
							text += ", " + album;
						}

						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;

						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}

					text += ")";
				} else {
					text = title;
				}

				// For URL items the URI is appended after a space, so listeners can open the
				// stream.
				if (item.isUrl()) {
					if (text.length() > 0) {
						text += " ";
					}

					text += item.uri;
				}
			} else {
				// With no title yet the URI stands in; with neither title nor URI the text stays
				// empty.
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					// title not available yet
					text = item.uri;
				}
			}
		}

		// Empty text stays empty rather than being wrapped, so callers can fall back to the app
		// title.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * Here ringtoneType is the menu group, 1 to 3, and it doubles as the permission request code,
	 * so onRequestPermissionsResult can tell which sound type was asked for.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
		// for Marshmallow+, we have to ask for permission
		pendingRequestType = ringtoneType;
		pendingTrackIndex = trackIndex;

		// Storage write permission is checked first; without it nothing is set now, and the
		// request continues in the permission callbacks.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, the confirm dialog explains the request before
			// the system prompt is shown.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// give user a chance to grant permission
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the parked ringtone type, matching the cases
								// in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Radio86946.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// cancelled
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// permission not granted yet - request it
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else {
			// With permission held, menu types are translated to RingtoneManager constants: 1 to
			// TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM.
			switch (ringtoneType) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// The direct path finished, so the parked request is cleared.
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks, in order, external storage, the playlist, the item at the index and whether it is a
	 * live stream; each failure shows a toast and stops. Otherwise it starts SetRingtoneService
	 * with the item, the audio folder and the RingtoneManager type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// Type 1 is TYPE_RINGTONE, refused on devices without a phone radio; notification and
		// alarm sounds pass this check.
		if (!hasPhone() && ringtoneType == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent service = new Intent(this, SetRingtoneService.class);
		service.putExtra("com.mivorio.dev137436.app214722.SetRingtoneService.AUDIO_ITEM", item);
		service.putExtra("com.mivorio.dev137436.app214722.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
		service.putExtra("com.mivorio.dev137436.app214722.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(service);
	}

	/**
	 * Creates the adapter with the radio row layout on first use and later just re-points it,
	 * restores the saved scroll position, then runs the one-time auto-play once a service is
	 * connected.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio86946);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			// see if we need to start playing
			if (autoPlayTrackIndex >= 0) {
				boolean sameList = playlist.isSameList(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrackIndex);
				}

				// this is one time only
				autoPlayTrackIndex = -1;
			} else {
				// With nothing pending, autoPlayPending is left as it is.
				if (!autoPlayPending) {
					return; // nothing more to do
				}

				boolean sameList = playlist.isSameList(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}

			// Cleared after either branch, even when the player's state meant nothing was started.
			autoPlayPending = false;
		}
	}

	/**
	 * Shuffle mode comes from the local playlist first, then from the service, and defaults to
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode;
		if (playlist != null) {
			mode = playlist.shuffleMode;
		} else if (audioService != null) {
			mode = audioService.getShuffleMode();
		} else {
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Asks the playlist manager to load the saved JSON file, passing age as the maximum age in
	 * milliseconds; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 * For example, 86400000 ms is 24 hours.
	 */
	private void loadPlaylist(long age) {
		Intent service = new Intent("com.mivorio.dev137436.app214722.Radio86946.PlaylistManager.action.LOAD", null, this, Radio86946_PlaylistManager.class);
		service.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILENAME", "Radio86946_playlist.json");
		service.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
		startService(service);
	}

	/**
	 * Called from the metadata callback; the dialog work is posted to the handler so it runs on
	 * the UI thread, where progress dialog 3 is removed and info dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem item, final ResolveResult metadata) {
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The analytics detail depends on whether the URI matches the last failed
					// lookup.
					Analytics.trackEventDetail("Radio", "Show Track Info", isNotKnownBadUrl(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * With real metadata, the stream title is added under the item title and the server status
	 * becomes the shoutcast section; artist, album and year are blanked so onPrepareDialog hides
	 * those sections.
	 */
	private void setTrackInfo(AudioItem item, ResolveResult metadata) {
		String shoutcast;

		if (metadata != null && metadata != ResolveResult.empty()) {
			String separator = System.getProperty("line.separator");
			// For example, item title "Radio X" with metadata title "Song" gives "Radio X", a
			// blank line, then "Song".
			trackInfoTitle = metadata.getTitle().length() > 0
					? item.title + separator + separator + metadata.getTitle() : item.title;
			// A nonzero status shows the online text, zero the offline text.
			shoutcast = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Writes the shuffle mode to both the local and the service's playlist, so a running list
	 * changes at once, and persists it under PLAYLIST_MODE; a toast is shown only for non-empty
	 * text.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null) p.shuffleMode = mode;

		SharedPreferences prefs = getPlayModePreferences();

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously before returning.
				edit.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private SharedPreferences getPlayModePreferences() {
		// A preferences file shared by name, so these play modes are read and written under one
		// key set.
		return getSharedPreferences("com.mivorio.dev137436.app214722.AudioActivity", Context.MODE_PRIVATE);
	}

	private void restoreListPosition() {
		// getPreferences is private to this activity; listIndex defaults to 0, the top row.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, and with a playlist also
	 * its player state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}

		int first = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (first == RecyclerView.NO_POSITION) {
			first = 0;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putInt("listIndex", first);

				if (playlist != null) {
					edit.putString("playerState", playlist.playerState.name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}

				edit.commit();
			}
		}
	}

	/**
	 * Visibility is restored after stopping, so a stop mid-blink does not leave the time hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Also looks up the seek bar if it is not cached yet, then shows position 0 and 0:00.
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
	 * True only when the service's playlist is this same list; broadcasts, the play/pause buttons
	 * and now-playing updates are gated on it.
	 */
	private boolean isActivePlaylist() {
		return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
	}

	private boolean isNotKnownBadUrl(String url) {
		// A null URL counts as known bad, so no lookup is started for it.
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean isCachedFileAvailable(String path) {
		// A cached file counts as available only if the cache service is bound, the path is
		// non-empty and the resolved file exists on disk.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
	}

	private boolean hasPhone() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports false.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Hands the manager a template playlist and the resource array ids, and starts the EXPAND
	 * action; PLAYLIST_EXPANDED later brings the built list back, and the receiver hides the
	 * refresh spinner started here.
	 */
	private void expandPlaylist() {
		Intent service = new Intent("com.mivorio.dev137436.app214722.Radio86946.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio86946_PlaylistManager.class);

		// set app specific info in the playlist manager
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio86946/radio_playlist_3";
		builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		// The template is handed over through the static setter before the EXPAND intent goes out.
		Radio86946_PlaylistManager.setCurrentPlaylist(builder.build());

		service.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86946_track_files);
		service.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86946_track_titles);
		service.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86946_track_descriptions);
		service.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86946_track_types);
		service.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILENAME", "Radio86946_playlist.json");
		service.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(service);

		showRefreshAction(); // hidden in receiver
	}

	/**
	 * The playlist to save is passed through the manager's static setter, and the manager is told
	 * which file name to write.
	 */
	private void savePlaylist() {
		// save playlist asynchronously
		Intent service = new Intent("com.mivorio.dev137436.app214722.Radio86946.PlaylistManager.action.SAVE", null, this, Radio86946_PlaylistManager.class);
		service.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILENAME", "Radio86946_playlist.json");
		Radio86946_PlaylistManager.setCurrentPlaylist(playlist);
		startService(service);
	}

	/**
	 * Prepares a newly loaded playlist for a running service by carrying the current track over
	 * and copying the player state, then gives it to the service.
	 */
	private void applyPlaylistState(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();

			if (current != null) {
				Playlist.validate();

				// The receiver sets the playlist field to newPlaylist before calling, so this
				// compares the service's list with the new one; a different list returns early and
				// skips setPlaylist below.
				if (!current.matches(playlist)) {
					if (!current.isSameList(newPlaylist)) {
						return;
					}

					// carry the current track over to the new playlist
					int index = current.getCurrentIndex();

					// When the service's list has no current index, or its current item differs
					// from the one playing, the playing item is looked up in the new list by item
					// and then by URI.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							index = newPlaylist.indexOf(item);

							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or one out of range leaves the new list's own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list reports the service's state, so pause or play indicators carry
				// over.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means no swatch: the toolbar theme's text color is used, and themeColor keeps
	 * its previous value if the theme attribute is missing. The play, pause and stop buttons and
	 * the title and time are tinted with it.
	 */
	void applyToolbarColors(int color) {
		if (color == -1) {
			// without a swatch color, use the toolbar theme's color
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (theme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}

		// get the second color if there
		themeAccentColor = themeColor;

		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (theme != 0) {
			// The accent is derived from the themed toolbar and falls back to themeColor.
			themeAccentColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, theme), themeColor);
		}

		// tint the status display controls
		ImageView button = (ImageView) findViewById(R.id.play);

		if (button != null) {
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.pause);

		if (button != null) {
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);

		if (text != null) {
			text.setTextColor(themeColor);
		}

		text = (TextView) findViewById(R.id.time_current);

		if (text != null) {
			text.setTextColor(themeColor);
		}

		button = (ImageView) findViewById(R.id.stop);

		if (button != null) {
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// This screen has no jump-to-track; the item only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first, so refreshAdapter can restore it when the
				// expanded list arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio86946");
				Analytics.trackEventDetail("Radio", "Refresh", null);
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// The service's now-playing text is used unless it is the no_track placeholder, with
			// the stream URL appended; otherwise the selected playlist item is described, and as a
			// last resort the app title is shared.
			case R.id.share: {
				String track = "";

				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();

					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						track = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isUrl()) {
						if (track.length() > 0) track += " ";
						track += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					track = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (track.length() == 0) {
					// tell people what app they are listening to right now
					track = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
				}

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, track);
				startActivity(i);

				handled = true;
				break;
			}
			// The shuffle cases leave handled false, so the superclass also receives the item.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					// Stop is sent as an intent to the service's stop action rather than as a
					// direct call.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;
		}

		// Unhandled items fall through to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Pins Share as an action when shareVisible is set, keeps Refresh only for expandable
	 * playlists, and starts a spinner requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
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

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise startProgressWhenReady
	 * defers it to onCreateOptionsMenu.
	 */
	void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			// show it once the menu is ready
			startProgressWhenReady = true;
		}
	}

	void hideRefreshAction() {
		if (refreshItem != null) {
			// Collapsing hides the spinner, and the deferred flag is cleared in any case.
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Handles the playlist manager's broadcasts: a loaded or expanded list replaces the local
	 * playlist, a failed load triggers expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Worked out before the playlist is replaced: true when the service has no playlist or
			// plays the old one, so it should receive the new list.
			boolean isRunning = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));

			if ("com.mivorio.dev137436.app214722.Radio86946.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Repeat and shuffle are read from the old playlist before replacement, so the
				// loaded list keeps the user's current modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio86946_PlaylistManager.getCurrentPlaylist();

				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistState(playlist);
					refreshAdapter();
					// The freshly loaded list is saved back through the manager.
					savePlaylist();

					if (isRunning) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					shouldSyncCache();
					hasTimeDisplay();
					updateNowPlaying();

					// this might be for a playlist that was already running
					if (audioService != null && isActivePlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}

					isCachingActive();
				}
			} else if ("com.mivorio.dev137436.app214722.Radio86946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// try to expand
				expandPlaylist();
			} else if ("com.mivorio.dev137436.app214722.Radio86946.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio86946_PlaylistManager.getCurrentPlaylist();

				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistState(playlist);
					refreshAdapter();

					if (isRunning) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isCachingActive();
				}

				// The spinner is hidden even when no expanded playlist was delivered.
				hideRefreshAction();
			} else if (!"com.mivorio.dev137436.app214722.Radio86946.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev137436.app214722.Radio86946.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; Enum.valueOf throws for
				// any other name.
				String status = intent.getStringExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.STATUS");

				if (status != null) {
					PlaylistStatus ps = PlaylistStatus.valueOf(status);

					switch (ps) {
						// Only an expansion error acts, by stopping the refresh spinner.
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Does nothing unless the service plays this list. It sets the title only while the title view
	 * is not yet cached, shows the position, starts the progress loop while playing, and syncs the
	 * buttons.
	 */
	void updateNowPlaying() {
		if (audioService == null || !isActivePlaylist()) {
			return;
		}

		if (audioService.hasTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int pos = audioService.getPosition();

			setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

			if (audioService.isPlaying()) {
				if (timeCurrentView != null) {
					// Starts the one-second progress loop.
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		} else {
			setTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Registered in onStart for the ringtone service's result and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.mivorio.dev137436.app214722.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev137436.app214722.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Applies the service's local broadcasts to the screen, but only for this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isActivePlaylist()) {
				// intended for another playlist
				return;
			}

			if ("com.mivorio.dev137436.app214722.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.STATE");
				intent.getIntExtra("com.mivorio.dev137436.app214722.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlayerState constant; Enum.valueOf throws otherwise.
				switch (AudioService.PlayerState.valueOf(state)) {
					case Playing:
						shouldSyncCache();
						hasTimeDisplay();
						updateNowPlaying();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Paused makes the time blink; Playing, Stopped and Preparing stop the
						// blink.
						startBlinking();
						break;
					case Stopped:
						// clears title and time
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						// A real title is blanked on stop; the no_track text is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Preparing already shows pause, so the user can cancel before audio
						// starts.
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					default:
						break;
				}

				// The adapter is redrawn after any state change, so row indicators follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev137436.app214722.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when missing.
					int pos = intent.getIntExtra("com.mivorio.dev137436.app214722.extra.SEEK_POSITION", 0);

					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					hasTimeDisplay();
					int pos = intent.getIntExtra("com.mivorio.dev137436.app214722.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev137436.app214722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				hasNowPlayingText();
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track; when the player is stopped and a real title was
				// shown, the title is blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			} else if (!"com.mivorio.dev137436.app214722.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev137436.app214722.broadcast.ERROR".equals(action)) {
				// An error broadcast puts its message in the title line.
				String text = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.ERROR_MESSAGE");

				if (text != null) setTrackTitle(text);
			}
		}
	}

	/**
	 * Any cache broadcast only consults isCachingActive.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingActive();
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the view is absent, so the saved state still holds the
		// last title.
		statusText = title;

		if (trackTitleView == null) {
			// The lookup is cached; playTrack and onStop reset the field to null to force a new
			// lookup.
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String time) {
		// find this once
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Before Android M no special permission is needed, so this reports true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Parks the ringtone request and, on OK, opens the system write-settings screen with request
	 * code 50; onActivityResult then retries through setRingtoneWithPermission.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingRequestType = ringtoneType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent myIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings page for this app.
						myIntent.setData(Uri.parse("package:com.mivorio.dev137436.app214722"));
						startActivityForResult(myIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// cancelled
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * The same listener handles OK and Cancel, with the which argument telling them apart; a
	 * back-press goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Mirrors setPlaylistMode: updates the service and the local playlist, then persists under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPlayModePreferences();

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	@Override
	public final void onTrackSelected(int trackIndex) {
		// Negative indexes, such as a row with no adapter position, are ignored.
		if (trackIndex < 0) {
			return;
		}

		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio86946");
	}

	/**
	 * The group id encodes the action and the item id carries the track index;
	 * onContextItemSelected decodes both. Options appear only when the matching allowed flag is
	 * set.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item.
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone option is hidden on devices without a phone radio, matching the check
			// in setRingtone.
			if (ringtoneAllowed && hasPhone()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of parent screens, read from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper with the key "material".
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code used when opening the write-settings screen.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// With the permission now granted, the parked request continues through the
				// storage-permission path; a denied request is dropped.
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Decodes the group id into an action and the item id into a track index; unknown groups go to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// -1 is not a track index, so the superclass gets the item.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Group ids match those added in onCreateTrackContextMenu: 1 to 3 for ringtone kinds, 4 for
		// share, 6 for track info.
		if (groupId == 6) {
			// track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);

				if (audioItem != null) {
					pendingItem = audioItem;
					// Progress dialog 3 is shown first; onPrepareDialog starts the lookup for
					// pendingItem.
					showDialog(3);
				}
			}

			return true;
		}

		switch (groupId) {
			case 1:
				// Each allowed flag is checked again; when write-settings access is missing the
				// request goes through the system settings screen first.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null) {
							// An empty description falls back to naming the app.
							String text = buildNowPlayingText(audioItem);
							String shareText = text.length() == 0
									? getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId)) : text;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Download then play: a play intent for this track is wrapped in a PendingIntent and
			// given to the cache, through the bound service or a DOWNLOAD intent. Live streams and
			// uncacheable items are skipped.
			case 11:
				// download, then play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Separate request codes keep the two PendingIntents from being treated as
						// the same one and overwriting each other's extras.
						int requestCode = NotificationIds.nextId();
						Playlist p = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev137436.app214722.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev137436.app214722.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev137436.app214722.extra.PLAYER_TYPE", 3);

						if (p != null) {
							playIntent.putExtra("com.mivorio.dev137436.app214722.extra.PLAYLIST_ID", p.id);
						}

						playIntent.putExtra("com.mivorio.dev137436.app214722.extra.PLAYLIST_MANAGER_PREFIX", Radio86946_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev137436.app214722.extra.TITLE", title);
						}

						// A PendingIntent that loads the saved playlist file travels inside the
						// play intent.
						Intent loadIntent = Radio86946_PlaylistManager.createLoadIntent(this, "Radio86946_playlist.json");
						playIntent.putExtra("com.mivorio.dev137436.app214722.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

						// A null PendingIntent is reported as a failure to start the audio
						// service.
						if (pendingPlay != null) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, pendingPlay);
							} else {
								Intent download = new Intent("com.mivorio.dev137436.app214722.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.mivorio.dev137436.app214722.extra.FROM_URI", audioItem.uri);
								download.putExtra("com.mivorio.dev137436.app214722.extra.AUTOPLAY", true);
								download.putExtra("com.mivorio.dev137436.app214722.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(download);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio86946");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// download only
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Without a bound cache service, a DOWNLOAD intent with autoplay off is
						// started instead.
						if (cacheService == null) {
							Intent download = new Intent("com.mivorio.dev137436.app214722.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.mivorio.dev137436.app214722.extra.FROM_URI", audioItem.uri);
							download.putExtra("com.mivorio.dev137436.app214722.extra.AUTOPLAY", false);
							startService(download);
						} else {
							cacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; otherwise the menu item does nothing.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				// Both groups play the track directly, as a row tap does.
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio86946");
				break;
			case 16:
				// Pause and stop apply only when this list is active and the track is its current
				// one; auto-resume is switched off first.
				if (audioService != null && playlist != null
						&& playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Resets the track's cached progress to 0, stopping playback first when it is the
			// track playing; rows are redrawn only when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean removed = false;

					if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						// stop the current track before removing it
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.stopPlayback();

						if (cacheService != null) {
							cacheService.setProgress(playlist.getTrackUri(itemId), 0);
						}

						removed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getTrackUri(itemId), 0);
						removed = true;
					}

					if (removed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null) {
						// Without a bound cache service, a DELETE intent carries the URI.
						if (cacheService == null) {
							Intent delete = new Intent("com.mivorio.dev137436.app214722.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.mivorio.dev137436.app214722.extra.FROM_URI", audioItem.uri);
							startService(delete);
						} else {
							cacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets up the controls and list, restores dialog and title state, reads the auto-play index,
	 * then either loads or expands the playlist through the manager or builds it from the resource
	 * arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio86946_activity_title);

		// The controls are inflated from a ViewStub; with NO_ID the inflated root keeps its own
		// id, and an inflate that returns null hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list has a fixed size and a vertical LinearLayoutManager, which the scroll save and
		// restore use.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appTitleId == -1) {
			appTitleId = AppTitles.getDefaultId(this);
		}

		boolean restoringTrackInfo;

		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved pendingItem means a lookup was in progress, which counts as restoring track
			// info.
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();

		if (intent != null) {
			// -1 when the extra is absent.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is not already loading, an expandable playlist is loaded from its saved
		// file; otherwise the playlist is built synchronously and shown at once.
		if (!Radio86946_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio86946_track_types, R.array.Radio86946_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// reload a saved playlist up to a day old, unless track info is being restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// Built with the same id and modes as in expandPlaylist, so the service sees a
				// running copy of this list as the same list.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio86946/radio_playlist_3";
				Playlist.PlaylistBuilder tracks = builder.addTracks(this, R.array.Radio86946_track_files,
						R.array.Radio86946_track_titles, R.array.Radio86946_track_descriptions,
						R.array.Radio86946_track_types);
				tracks.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshAdapter();
			}
		} else {
			// While a load is in progress, the expandable flags are recomputed only on a fresh
			// start; after recreation the saved values stand.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio86946_track_types, R.array.Radio86946_track_files);
			}

			if (Radio86946_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// The volume keys adjust media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils2.ScrollDirection.NONE);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			// Recorded once per creation.
			displayRotation = display.getRotation();
		}

		// -1 asks for the toolbar theme's colors until a swatch arrives.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it loads;
	 * other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup, interrupting it if
				// needed, and discards the dialog.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils2.ScrollDirection.NONE);
	}

	/**
	 * Reads the player type, binds the audio service with a START intent, and registers the three
	 * receivers; the null guards keep a second onStart from registering twice. The screen is then
	 * brought up to date.
	 */
	@Override
	public void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);

		// bindingRequested stops a second bind while the first connection is still pending.
		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev137436.app214722.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev137436.app214722.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app214722.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app214722.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app214722.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app214722.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app214722.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app214722.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app214722.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app214722.Radio86946.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app214722.Radio86946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app214722.Radio86946.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app214722.Radio86946.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app214722.Radio86946.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateNowPlaying();
	}

	@Override
	public void onDestroy() {
		// The running lookup is cancelled, interrupting its thread, so no callback shows a dialog
		// after destruction.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true /* interrupt if running */);
			trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Scroll position and player state are saved each time the screen leaves the foreground.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For dialog 2 each optional section is shown only when its text is non-empty and hidden
	 * otherwise; for dialog 3 the lookup for pendingItem is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					// An empty title falls back to the track_has_no_title text.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, once the description has a
						// height to scroll within.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// restore the saved scroll position
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}

						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}

				return;
			}
		} else if (id == 3) {
			// The item is copied into a final local so the callbacks below can reach it.
			final AudioItem item = pendingItem;

			if (item != null) {
				if (item.type.isLiveStream()) {
					// live streams: fetch the server's status page unless it failed before
					if (isNotKnownBadUrl(item.uri)) {
						pendingItem = item;
						MetadataTask.Callback metadataListener = new MetadataTask.Callback() {
							@Override
							public void onMetadataLoaded(ResolveResult metadata) {
								// A null or empty result records the URI as bad, so the next
								// request skips the lookup.
								if (metadata == null || metadata == ResolveResult.empty()) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, metadata);
							}
						};
						MetadataTask task = new MetadataTask(metadataListener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}

					// A known bad URI shows the item's own info at once.
					showTrackInfo(item, ResolveResult.empty());
					return;
				}

				pendingItem = item;
				FileTrackInfoTask.Callback tagListener = new FileTrackInfoTask.Callback() {
					@Override
					public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
						trackInfoTask = null;
						pendingItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									// An empty tag title falls back to the playlist title.
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};

				// Asset tracks are read through an AssetFileDescriptor under the audio folder; for
				// example, folder "audio" and URI "a.mp3" open "audio/a.mp3", and an empty folder
				// uses the URI alone.
				if (item.isAsset()) {
					AssetTrackInfoTask task = new AssetTrackInfoTask(tagListener);
					trackInfoTask = task;

					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.audioFolder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									setTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}

						return;
					}
				}

				// Other items are read from their URI.
				FileTrackInfoTask task = new FileTrackInfoTask(tagListener);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			// With no item, the progress dialog is just removed.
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

	/**
	 * Request codes 1 to 3 are the parked ringtone types from setRingtoneWithPermission; a granted
	 * permission sets the sound for the parked track.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The parked request is cleared after any result, granted or not.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists, an expanded list is expanded again and a saved one is reloaded if
	 * it is under a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.restart();
			PlaylistStatus status = Radio86946_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Flags that this stop is part of recreation; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog, the pending lookup, the refresh flags and the title, so a
	 * recreated screen can reopen them.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				// The live scroll position is stored so onPrepareDialog can return to it.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds the service and unregisters the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio86946_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind that was requested but not yet connected, since bindService
		// was already called.
		if (serviceBound || bindingRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingRequested = false;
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

		// Cached views are dropped so the next use looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no background color; the controls keep theirs, while the text color is still
		// applied.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Pause shows only when audio is audible and this list is active; otherwise Play shows.
	 */
	void updatePlayPauseButtons(boolean isAudible) {
		boolean showPause = isAudible && isActivePlaylist();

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
	 * Transport buttons act on the service; prev and next only move the selection when another
	 * list is playing, and the shuffle and repeat indicators cycle modes with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// The play button first gives the service this playlist, then starts at its
				// current index, or at 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.mivorio.dev137436.app214722.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.mivorio.dev137436.app214722.extra.PLAYER_TYPE", 3);
				startService(startIntent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio86946");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// With this list active, prev and next go to the service; otherwise they only move the
			// highlighted row.
			if (isActivePlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				// select previous track in playlist for user to review
				playlist.previous();
				// notify adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isActivePlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				// select next track in playlist for user to review
				playlist.next(Playlist.AdvanceMode.MANUAL);
				// notify adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// save "shuffle mode" and display toast
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// advance the repeat mode each time Repeat is pressed
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Selects the track, and when the adapter has an item there and a service is connected, hands
	 * over the playlist and sends a play intent for that index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev137436.app214722.extra.TRACK_INDEX", trackIndex);
			startService(startIntent);
			// Resetting the view lets updateNowPlaying write the new title, since it sets the
			// title only while the view is not cached.
			trackTitleView = null;

			// When not bound, the same intent is used to bind, and onServiceConnected then updates
			// the screen.
			if (!serviceBound) {
				bindingRequested = true;
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateNowPlaying();
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Background pass over the playlist that brings each cache entry's downloaded flag and state
	 * in line with the files on disk and with the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the activity's fields through it.
		 */
		Radio86946 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			// Nothing is checked without a playlist and a bound cache service.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheOn = CachePrefs.isEnabled();
				boolean autoDownload = CachePrefs.isAutoDownload();

				if (activity.audioService != null) {
					boolean isCurrent = activity.playlist.isSameList(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in when another playlist is active, so no item here
					// counts as the current one.
					AudioItem playing = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					// The loop stops early once the task is cancelled.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean isCurrentItem = item.isSameTrack(playing);

						if (activity.cacheService.isAvailable(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

							// clear the flag of items whose file is gone
							if (cacheItem.downloaded) {
								if (!(cacheOn && activity.isCachedFileAvailable(cacheItem.filePath))) {
									activity.cacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A DOWNLOADED state without the flag gets the flag when the file
								// exists and caching is on; otherwise the state is reset to NONE.
								if (cacheOn && activity.isCachedFileAvailable(cacheItem.filePath)) {
									activity.cacheService.setItemFlag(uri, true);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							CacheItem.CacheState status = cacheItem.state;

							// Queued items are downloaded when auto-download is on and they are
							// cacheable and not live.
							if (autoDownload && status == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.cacheService.downloadFile(item.uri);
								}
							} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!isCurrent || !isCurrentItem)) {
								// A playing or streaming state on an item that is not the current
								// one is stale and becomes STOPPED.
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						if (isCurrent && isCurrentItem) {
							// mirror the player's state on the current item
							CacheItem.CacheState state;

							// The current item mirrors the player: STREAMING or PLAYING while
							// playing, PAUSED while paused.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									// A stopped player leaves the current item's state as it is.
									continue;
								}

								state = CacheItem.CacheState.PAUSED;
							}

							activity.cacheService.setItemStatus(uri, state);
							changed = true;
						}
					}
				} else {
					// no audio service running
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item == null) {
							continue;
						}

						String uri = item.uri;

						if (activity.cacheService.isAvailable(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

							if (cacheItem.downloaded) {
								if (cacheOn && activity.isCachedFileAvailable(cacheItem.filePath)) {
									continue;
								}

								activity.cacheService.setItemFlag(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}

								if (cacheOn && activity.isCachedFileAvailable(cacheItem.filePath)) {
									activity.cacheService.setItemFlag(uri, true);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}

							changed = true;
						}
					}
				}
			}

			// true when any entry changed, which triggers a redraw in onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean ok = (Boolean) result;

			// Rows are redrawn only for an uncancelled task that changed something, and while the
			// list still exists.
			if (!isCancelled() && ok && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
