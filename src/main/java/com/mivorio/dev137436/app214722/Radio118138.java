/*
 * An activity that lists a fixed set of audio tracks and drives their playback through a bound
 * AudioService. The track list is built from resource arrays, or loaded or expanded by
 * Radio118138_PlaylistManager. onCreate builds the playlist or asks the manager for it. onStart
 * binds the audio service and registers three local broadcast receivers, and onStop saves the
 * playlist, unbinds and unregisters them. The service connection hands the playlist to the service
 * and starts any pending autoplay, while the receivers redraw the controls from service state and
 * adopt playlists the manager produces. Per-track context actions cover track info (progress
 * dialog 3, then info dialog 2), ringtone-type sounds behind two permission checks, sharing and
 * cache downloads.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener for the control buttons, and as the track click listener and list
 * item owner passed to PlaylistAdapter in refreshPlaylistView.
 */
public class Radio118138 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ListItemOwner {
	/**
	 * Context menu items use the group id to pick the action and the item id to carry the track
	 * position. The ringtone, notification and alarm groups also serve as runtime permission
	 * request codes, so they must stay distinct from REQUEST_WRITE_SETTINGS.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	/**
	 * Groups from here on are handled in onContextItemSelected. The menu built by
	 * onCreateTrackContextMenu in this class adds only the track info, ringtone, notification,
	 * alarm and share groups.
	 */
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_MAKE_AVAILABLE_OFFLINE = 12;
	private static final int MENU_GROUP_MAKE_UNAVAILABLE_OFFLINE = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_2 = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume a
	 * pending sound action.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean enabled = true;
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set from Playlist.isExpandable in onCreate or restored from saved state. When true, onStop
	 * saves the playlist through the manager and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is started once both the playlist and the service are available, and the
	 * flag is then cleared. onCreate resets it on every creation.
	 */
	private boolean autoPlayPending;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean configChanging;

	/**
	 * The trackInfo fields hold exactly what info dialog 2 shows. They are written by the loading
	 * callbacks and setTrackInfo, saved in onSaveInstanceState and read back in onCreate, so the
	 * dialog can be refilled after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being loaded behind progress dialog 3. It is set before showDialog(3),
	 * cleared when loading finishes or is cancelled, and saved as GettingTrackInfo so a recreated
	 * activity knows a load was under way.
	 */
	AudioItem pendingTrack;

	// AsyncTask to load and parse metadata
	LoadTask pendingInfoTask;

	// Last URL that did not produce valid metadata.
	// Stop trying until URL changes.
	volatile String lastBadHtml;

	// Whether the track info dialog is showing
	boolean showingTrackInfo;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Instance taken from the binder in onServiceConnected, and null until then and after
	 * onDestroy, which is why nearly every use checks for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the options menu created
	 * refreshMenuItem. onCreateOptionsMenu honours it, and hideRefreshAction clears it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. It is true when the playlist is expandable,
	 * and saved and restored with the instance state.
	 */
	private boolean needRefreshAction;

	/**
	 * Cancelled and cleared in onStop so it does not outlive the visible activity.
	 */
	private CacheSyncTask cacheTask;

	private Playlist playlist;

	private AudioCacheApi trackInfoLoader;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * On connect, takes the cache service from the binder's serviceRef and marks it bound.
	 * selectCache runs before loadIfNeeded, each with its own file name.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder is a ServiceBinder whose serviceRef holds the cache service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadIfNeeded("Radio118138_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// trackInfoLoader is dropped together with the bound flag when the cache service goes
			// away.
			trackInfoLoader = null;
		}
	};
	/**
	 * Runs once binding succeeds, whether the bind came from onStart or from playTrack when no
	 * bind was active.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;
			// The service is now reachable, so the title, time and play/pause buttons can be drawn
			// from its state.
			updatePlaybackUi();
			// A service already paused on this list makes the time display blink, as the Paused
			// broadcast would.
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// When the service holds no tracks, it receives this activity's list with player type
			// 3 and auto resume off, so it is ready for the play actions sent later. These are the
			// same values every other call in this class uses.
			if (playlist != null
					&& audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null
						|| serviceList.size() == 0) {
					// Restore playlist on service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				} else {
					if (playlist.isSameList(serviceList)) {
						// The lists have the same id so we will substitute the service list
						// for the current list (in case repeat and shuffle have changed).
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoResume(false);

						// The adapter has to switch to the service's instance too, or its rows
						// would keep reflecting the activity's old list object.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}

				// An explicit track from the launching intent takes precedence over a plain
				// pending start. Both are reset so that a later reconnect in onStart does not play
				// again. As in refreshPlaylistView, the track starts only when the service is
				// stopped, or paused on another list.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameList(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * Flipped on every blink tick, so the time view alternates between visible and invisible.
	 */
	private boolean titleBlinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Each tick toggles the current time view. The timer is started when playback pauses and
	 * stopped on Preparing, Stopped and Playing, where the view is also forced visible so it never
	 * stays hidden.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView titleView;
	/**
	 * Progress loop: it reads the service position, shows it on the seek bar if one exists and as
	 * text, and posts itself again after 1000 ms only while the service is playing, so the loop
	 * ends by itself once playback stops. A position of -1 is shown as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * For handling responses to permission requests.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Together with permissionRequestCode, records which sound action (by group id) and which
	 * track position are waiting on a permission. -1 means nothing is pending. Both are reset on
	 * denial, on cancel, and once the action has run.
	 */
	private int permissionItemId = -1;

	/**
	 * Replaced in onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	private ImageButton stopButton;
	private int textColor = 0xdfffffff;
	private int accentColor;
	/**
	 * serviceBound turns true in onServiceConnected. serviceBinding turns true as soon as
	 * bindService is called. onStart binds only when both are false, which avoids a second
	 * binding, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags both add the matching context menu entries and gate their handlers. Here the
	 * three sound actions start disabled and sharing starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareAsActionVisible = true;
	/**
	 * Last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string before a stopped player blanks the title.
	 */
	private String statusText;

	private int rotation = -1;
	private int toolbarColor = 0xdfffffff;

	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, with -1 for none. It is
	 * consumed once, by either onServiceConnected or refreshPlaylistView, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Resolved once through AppTitles.getDefaultId. It supplies the app title used in the fallback
	 * share text.
	 */
	private int defaultNameRes = -1;

	/**
	 * Dispatches the control buttons by view id. Play, pause and stop send service intents. Prev
	 * and next use service actions only while the service plays this list; otherwise they just
	 * move the local current index and redraw the rows. Shuffle toggles between two modes, and
	 * repeat cycles through three.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {

			if (audioService != null) {
				// The service is given this playlist first, so the TRACK_INDEX extra refers to
				// this list. For example, a current index of 4 sends 4, and with no playlist the
				// index is 0.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent i = new Intent(audioService.getPlayAction(), null,
						Radio118138.this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				i.putExtra("com.mivorio.dev137436.app214722.extra.TRACK_INDEX", trackIndex);
				i.putExtra("com.mivorio.dev137436.app214722.extra.PLAYER_TYPE", 3);
				startService(i);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio118138");
			}

		} else if (id == R.id.pause) {

			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null,
						Radio118138.this, audioService.getClass());
				startService(i);
			}

		} else if (id == R.id.stop) {

			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null,
						Radio118138.this, audioService.getClass());
				startService(i);
			}

		} else if (id == R.id.prev) {

			// isPlayingPlaylist being true also guarantees audioService is not null here.
			if (isPlayingPlaylist()) {
				Intent i = new Intent(audioService.getPreviousAction(), null,
						Radio118138.this, audioService.getClass());
				startService(i);
			} else {
				if (playlist != null) {
					// Only the highlighted index moves; nothing is played until the user presses
					// play, which then starts from this index.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio118138.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		} else if (id == R.id.next) {

			if (isPlayingPlaylist()) {
				Intent i = new Intent(audioService.getNextAction(), null,
						Radio118138.this, audioService.getClass());
				startService(i);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio118138.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		} else if (id == R.id.indicator_shuffle) {

			// getPlaybackShuffleMode prefers the playlist, then the service, then SEQUENTIAL. With
			// neither present, the first tap turns shuffle on.
			Playlist.ShuffleMode mode = getPlaybackShuffleMode();

			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat) {

			// With no playlist the mode counts as OFF, so a tap selects ONE_TRACK. setRepeatMode
			// still pushes the mode to the service and stores it in preferences.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

	@Override
	public void onTrackSelected(int position) {
		// Negative positions, such as -1 from a row that has no adapter position, are ignored.
		if (position < 0) return;
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio118138");
	}

	/**
	 * Moves the playlist's current index, confirms the adapter has an item at that position, and
	 * then asks the service to play it. With no service, nothing is sent.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(position);
		}

		// Without an item at that position nothing is sent, although the playlist's current index
		// has already been moved.
		if (audioItem == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);
			Intent i = new Intent(audioService.getPlayAction(), null,
					Radio118138.this, audioService.getClass());
			i.putExtra("com.mivorio.dev137436.app214722.extra.TRACK_INDEX", position);
			startService(i);
			// Clearing the cached title view makes updatePlaybackUi call setTrackTitle again,
			// which looks the view up afresh and writes the new now-playing text.
			titleView = null;

			// When no binding is active, the play intent is also used to bind. onServiceConnected
			// then refreshes the controls in place of updatePlaybackUi.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Draws the controls from service state, and does so only while the service plays this list.
	 * The title is written only when titleView is null, so it is refreshed once per clearing and
	 * not on every call.
	 */
	private void updatePlaybackUi() {
		if (audioService == null || !isPlayingPlaylist()) {
			return;
		}

		if (audioService.hasTrack()) {
			if (titleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int currentPosition = audioService.getPosition();
			if (currentPosition != -1) {
				setCurrentTimeText(TimeFormatter.format(currentPosition));
			} else {
				setCurrentTimeText("0:00");
			}
			// Starts the one-second progress loop. The loop keeps itself going only while playback
			// continues.
			if (audioService.isPlaying()) {
				if (timeCurrentView != null) {
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
		} else {
			setCurrentTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * statusText is recorded even when the view is missing, so the title can still be saved and
	 * shown again after recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Looks up and caches the time view on first use. It stays cached until onStop clears the seek
	 * bar (the title view is cleared there too).
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * The pause button is shown only when the service is playing and its list is this one. If the
	 * service plays another screen's list, this screen still shows play. Each button is looked up
	 * on first use and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playingList = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingList) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingList) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the long-press menu for one row, storing the position as each item's id so
	 * onContextItemSelected knows the track. An invalid position or a missing playlist gives an
	 * empty menu. The ringtone entry also requires a phone radio.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null
				&& playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed
					&& hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * First permission stage: it records the pending action and explains the need. OK opens the
	 * system write-settings screen for this package, and onActivityResult resumes from there.
	 * Cancel, back or any other button drops the pending action.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemId) {
		permissionRequestCode = requestCode;
		permissionItemId = itemId;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI makes the settings screen open directly on this
							// app's entry.
							intent.setData(Uri.parse("package:com.mivorio.dev137436.app214722"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionItemId = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionItemId = -1;
					}
				});
	}

	/**
	 * Devices below API 23 (M) have no write-settings grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Second permission stage. It needs external storage write access, requesting it with the menu
	 * group as request code when missing (after a rationale dialog if the system asks for one);
	 * onRequestPermissionsResult then finishes the action. With access already granted, it maps
	 * the group to a RingtoneManager type, runs the action and clears the pending state.
	 */
	private void setRingtoneWithPermission(int requestCode, int itemId) {
		permissionRequestCode = requestCode;
		permissionItemId = itemId;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio118138.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = -1;
									permissionItemId = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionItemId = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			// Returns while the request is outstanding. The pending fields stay set so
			// onRequestPermissionsResult can use permissionItemId.
			return;
		}

		switch (requestCode) {
		case MENU_GROUP_RINGTONE:
			setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
			break;
		case MENU_GROUP_NOTIFICATION_SOUND:
			setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case MENU_GROUP_ALARM_SOUND:
			setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
			break;
		// An unknown code runs nothing, but the pending state is still cleared below.
		default:
			break;
		}

		permissionRequestCode = -1;
		permissionItemId = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The grant is checked again through canWriteSettings rather than through resultCode,
		// because the settings screen does not report the toggle through its result.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionItemId != -1) {
					setRingtoneWithPermission(permissionRequestCode, permissionItemId);
				}
			} else {
				permissionRequestCode = -1;
				permissionItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateTrackContextMenu. Items with id -1 do
		// not come from that menu and go to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case MENU_GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					pendingTrack = audioItem;
					// Dialog 3 is the progress dialog. Its onPrepareDialog step starts loading
					// info for pendingTrack, which must therefore be set first.
					showDialog(3);
				}
			}
			break;
		case MENU_GROUP_RINGTONE:
			if (ringtoneAllowed) {
				// Each sound action checks write settings first. Both branches end in
				// setRingtoneWithPermission, which checks storage access before
				// setRingtoneFromItem runs.
				if (canWriteSettings()) {
					setRingtoneWithPermission(MENU_GROUP_RINGTONE, position);
				} else {
					requestWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
				}
			}
			break;
		case MENU_GROUP_NOTIFICATION_SOUND:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(MENU_GROUP_NOTIFICATION_SOUND, position);
				} else {
					requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, position);
				}
			}
			break;
		case MENU_GROUP_ALARM_SOUND:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(MENU_GROUP_ALARM_SOUND, position);
				} else {
					requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, position);
				}
			}
			break;
		case MENU_GROUP_SHARE:
			if (shareAllowed) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String description = buildTrackDescription(audioItem);
						// A track with neither title nor uri gives an empty description, so the
						// share text falls back to listening to the app title.
						if (description.length() == 0) {
							description = getString(R.string.listening_to,
									AppTitles.getTitle(this, defaultNameRes));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, description);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		// Downloads a track and plays it afterwards, but only for cacheable tracks that are not
		// live streams. A play intent, carrying the track index, player type, playlist id, manager
		// prefix, title and a PendingIntent that reloads the playlist file, is wrapped in a
		// PendingIntent for the cache service to fire once the download finishes.
		case MENU_GROUP_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null
						&& item2.isCacheable()
						&& !item2.type.isLiveStream()) {
					// A fresh request code keeps this PendingIntent from matching an earlier one
					// with an equal intent. With flags 0, such a match would return the old
					// PendingIntent along with its old extras.
					int requestCode = NotificationIds.nextId();
					Playlist queuePlaylist = playlist;
					String trackTitle = item2.title;

					Intent serviceIntent =
							new Intent("com.mivorio.dev137436.app214722.audio.action.PLAY",
									null, this, AudioService.class);
					serviceIntent.putExtra("com.mivorio.dev137436.app214722.extra.TRACK_INDEX", position);
					serviceIntent.putExtra("com.mivorio.dev137436.app214722.extra.PLAYER_TYPE", 3);

					if (queuePlaylist != null) {
						serviceIntent.putExtra("com.mivorio.dev137436.app214722.extra.PLAYLIST_ID",
								queuePlaylist.id);
					}
					serviceIntent.putExtra("com.mivorio.dev137436.app214722.extra.PLAYLIST_MANAGER_PREFIX",
							Radio118138_PlaylistManager.getPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						serviceIntent.putExtra("com.mivorio.dev137436.app214722.extra.TITLE", trackTitle);
					}
					Intent loadIntent =
							Radio118138_PlaylistManager.createLoadIntent(this,
									"Radio118138_playlist.json");
					serviceIntent.putExtra("com.mivorio.dev137436.app214722.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this,
							requestCode,
							serviceIntent,
							0);
					if (pendingIntent != null) {
						// The bound cache service is called directly. Without a binding, the same
						// download request goes to the service as a DOWNLOAD intent with autoplay
						// on.
						if (audioCacheService != null) {
							audioCacheService.download(item2.uri, false, true,
									pendingIntent);
						} else {
							Intent i = new Intent("com.mivorio.dev137436.app214722.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev137436.app214722.extra.FROM_URI", item2.uri);
							i.putExtra("com.mivorio.dev137436.app214722.extra.AUTOPLAY", true);
							i.putExtra("com.mivorio.dev137436.app214722.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(i);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio118138");
					} else {
						Toast.makeText(Radio118138.this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// The same download as above, but without autoplay, either through the bound service or
		// through an intent with AUTOPLAY false.
		case MENU_GROUP_MAKE_AVAILABLE_OFFLINE:
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null
						&& item2.isCacheable()
						&& !item2.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent i = new Intent("com.mivorio.dev137436.app214722.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.mivorio.dev137436.app214722.extra.FROM_URI", item2.uri);
						i.putExtra("com.mivorio.dev137436.app214722.extra.AUTOPLAY", false);
						startService(i);
					} else {
						audioCacheService.downloadFile(item2.uri);
					}
				}
			}
			break;
		// Cancelling needs the bound cache service; without it the item is left as it is.
		case MENU_GROUP_MAKE_UNAVAILABLE_OFFLINE:
			if (playlist != null && audioCacheService != null) {
				AudioItem itemToDelete = playlist.getItem(position);
				if (itemToDelete != null) {
					audioCacheService.cancelDownload(itemToDelete.uri);
				}
			}
			break;
		case MENU_GROUP_PLAY:
		case MENU_GROUP_PLAY_2:
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio118138");
			break;
		// Pause and stop act only when the service plays this list and the chosen row is its
		// current track. Otherwise nothing happens, but the item still counts as handled.
		case MENU_GROUP_PAUSE:
			if (audioService != null
					&& playlist != null
					&& playlist.isSameList(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoResume(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case MENU_GROUP_STOP:
			if (audioService != null
					&& playlist != null
					&& playlist.isSameList(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoResume(false);
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		// Reset stops playback when the row is the service's current track, and clears the saved
		// progress for the track's uri. Progress is cleared only through the bound cache service,
		// so with no cache service and a non-current row nothing changes and the rows are not
		// redrawn.
		case MENU_GROUP_RESET:
			if (audioService != null
					&& playlist != null) {
				boolean changed = false;
				if (playlist.isSameList(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackUri(position), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getTrackUri(position), 0);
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
		// Removes the cached file, either through the bound service or through a DELETE intent.
		case MENU_GROUP_DELETE_FROM_CACHE:
			if (playlist != null) {
				AudioItem itemToUncache = playlist.getItem(position);
				if (itemToUncache != null) {
					if (audioCacheService == null) {
						Intent i = new Intent("com.mivorio.dev137436.app214722.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.mivorio.dev137436.app214722.extra.FROM_URI", itemToUncache.uri);
						startService(i);
					} else {
						audioCacheService.deleteCachedFile(itemToUncache.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Every group listed above reports the item as handled, even when its checks stopped it
		// from doing anything.
		return true;
	}

	/**
	 * Builds the share text describing a track.
	 *
	 * @param track the track to describe
	 * @return the description as a string
	 */
	private String buildTrackDescription(AudioItem track) {
		String description = "";
		if (track != null
				&& track.title != null && track.title.length() > 0) {
			description = track.title;
			String artistText = track.artist;
			String albumText = track.album;
			String yearText = track.year;
			boolean haveArtist = artistText != null && artistText.length() > 0;
			boolean haveAlbum = albumText != null && albumText.length() > 0;
			boolean haveYear = yearText != null && yearText.length() > 0;
			// Builds the parenthesis from whichever fields are present, in the order artist,
			// album, year. For example, title Song with artist A and year 1999 gives "Song (A,
			// 1999)", and album B alone gives "Song (B)".
			if (haveAlbum || haveArtist || haveYear) {
				description += " (";
				if (haveArtist) {
					description += artistText;
					if (haveAlbum) {
						description += ", " + albumText;
					}
					if (haveYear) {
						description += ", " + yearText;
					}
				} else {
					if (haveAlbum) {
						description += albumText;
						if (haveYear) {
							description += ", " + yearText;
						}
					} else if (haveYear) {
						description += yearText;
					}
				}
				description += ")";
			}
			// For URL tracks the uri follows after a space, so the share text carries the link.
			if (track.isUrl()) {
				if (description.length() > 0) {
					description += " ";
				}
				description += track.uri;
			}
		} else if (track != null
				&& track.uri != null
				&& track.uri.length() > 0) {
			// With no title, a track with a non-empty uri is described by the uri alone. A null
			// track gives an empty description, which is not wrapped in listening_to.
			description = track.uri;
		}
		// A non-empty description is wrapped in the listening_to string; an empty one is returned
		// as it is so callers can detect it.
		return description.length() > 0 ? getString(R.string.listening_to, description) : description;
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the position
	 * holds an item, and that the item is not a live stream, showing a toast and stopping at the
	 * first failure. The item, the playlist's audio folder and the type then go to
	 * SetRingtoneService.
	 */
	private void setRingtoneFromItem(int position, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (playlist.isValidIndex(position)) {
			audioItem = playlist.getItem(position);
		}
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		// A ringtone needs a phone radio. Notification and alarm sounds are set on any device.
		if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
			Intent i = new Intent(this, SetRingtoneService.class);
			i.putExtra("com.mivorio.dev137436.app214722.SetRingtoneService.AUDIO_ITEM", audioItem);
			i.putExtra("com.mivorio.dev137436.app214722.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
			i.putExtra("com.mivorio.dev137436.app214722.SetRingtoneService.RINGTONE_TYPE", type);
			startService(i);
		} else {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gives the label used in the error toasts. Every caller in this class passes one of the three
	 * RingtoneManager types, and any other value throws.
	 */
	private String getRingtoneTypeLabel(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by its which argument. Back
	 * or an outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	private static String getEventName() {
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Collapsing the refresh item's action view ends the progress display. The pending request
	 * flag is cleared as well, so a later onCreateOptionsMenu does not show progress again.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Progress is shown by expanding the refresh item's action view. If the menu does not exist
	 * yet, the request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Hands the manager a playlist built without tracks, then asks it to expand one from the four
	 * resource arrays and save the result to the playlist file. The outcome arrives as a
	 * PLAYLIST_EXPANDED or ERROR broadcast, either of which hides the refresh progress shown here.
	 */
	private void expandPlaylist() {
		Intent expandIntent =
				new Intent("com.mivorio.dev137436.app214722.Radio118138.PlaylistManager.action.EXPAND", null,
						getApplicationContext(),
						Radio118138_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// This id must equal the one used in onCreate, so isSameList treats the built list and the
		// expanded list as the same playlist.
		builder.id = "Radio118138/radio_playlist_2";
		builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaybackShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio118138_PlaylistManager.setPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio118138_track_files);
		expandIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio118138_track_titles);
		expandIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio118138_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio118138_track_types);

		expandIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILENAME",
				"Radio118138_playlist.json");
		expandIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// Show progress in the refresh action while expanding.
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, and restores the saved
	 * scroll position. It then runs any pending autoplay: the explicit autoPlayTrack first,
	 * otherwise track 0 if autoPlayPending is set. Nothing is started unless the service is
	 * stopped, or paused on another list, so playback already under way is never interrupted.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_radio118138);

			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Scrolling still happens without a playlist or service, but autoplay must wait. The
		// pending values are kept for onServiceConnected or a later refresh.
		if (playlist == null || audioService == null) {
			// Playlist is not loaded OR service is not running.
			return;
		}

		if (autoPlayTrack >= 0) {
			boolean playingList = playlist.isSameList(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playingList)) {
				playTrack(autoPlayTrack);
			}
			// Cleared even when nothing was started, so a launch request is applied at most once.
			autoPlayTrack = -1;
		} else {
			if (! autoPlayPending) {
				return;
			}
			boolean playingList = playlist.isSameList(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playingList)) {
				playTrack(0);
			}
		}
		autoPlayPending = false;
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio118138_activity_title);
	}

	// Used for analytics
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Preferences holding the REPEAT_MODE and PLAYLIST_MODE values written below.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev137436.app214722.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * Get the shuffle mode setting from the appropriate source.
	 * @return shuffle mode
	 */
	private Playlist.ShuffleMode getPlaybackShuffleMode() {
		Playlist.ShuffleMode mode;
		// The playlist's own mode wins, then the mode of the service's list, then sequential when
		// neither exists.
		if (playlist != null) {
			mode = playlist.shuffleMode;
		} else if (audioService != null) {
			mode = audioService.getShuffleMode();
		} else {
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The mode goes to the service, the local playlist and preferences, each only if it
		// exists. It is stored by enum name and written with commit, which returns only after the
		// value is on disk.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE",
						repeatMode.name());
				prefsEditor.commit();
			}
		}
		// Menu callers pass null, so those changes show no toast; the on-screen buttons pass a
		// message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The local list and the service's list can be different objects, so both are updated to
		// keep the service's next-track order in line with the screen.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE",
						shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int window, int text) {
		// A window color of -1 leaves the controls background unchanged. The text color still goes
		// through applyThemeColors, where -1 means taking it from the toolbar theme.
		if (window != -1) {
			accentColor = window;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(accentColor);
			}
		}
		applyThemeColors(text);
	}

	/**
	 * Applies to the views whose colors change depending on the color of their background.
	 *
	 * @param textColor the calculated suggested text color, or -1 to take it from the toolbar theme
	 */
	private void applyThemeColors(int textColor) {
		// If the theme attribute cannot be resolved, the previous this.textColor stays in use,
		// which at first is the field's initial value.
		if (textColor == -1) {
			int toolbarResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarResId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarResId));
				this.textColor = textColor;
			}
		} else {
			this.textColor = textColor;
		}

		// The toolbar color starts from the text color and is replaced by the themed value only
		// when the toolbar theme resolves.
		toolbarColor = this.textColor;
		int toolbarResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarResId != 0) {
			toolbarColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, toolbarResId),
					this.textColor);
		}

		// SRC_IN keeps each icon's shape and replaces its color with the text color.
		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView  = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(this.textColor);
		}

		TextView timeTextView  = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(this.textColor);
		}

		ImageView stopImageView = (ImageView)findViewById(R.id.stop);
		if (stopImageView != null) {
			stopImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Sets up the screen in a fixed order: inflating the controls, wiring the buttons, creating
	 * the list, restoring saved state and reading the launch track. It then obtains the playlist,
	 * either directly from resource arrays or through an asynchronous manager load, and finally
	 * sets the volume stream, attaches the ad banner and applies the theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(Radio118138.this);
		setToolbarTitle(R.string.Radio118138_activity_title);
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// This local differs from the field. It also becomes true when a pending track was saved,
		// while the field only takes the saved flag; either one forces an immediate playlist load
		// below.
		boolean showingTrackInfo = false;

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultNameRes == -1) {
			defaultNameRes = AppTitles.getDefaultId(this);
		}
		// Get track info
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending track means the track info dialog is still being prepared.
			if (pendingTrack != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown at once, before the service connects and redraws it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();

		if (intent != null) {
			// -1 means the intent named no track. The value is consumed once the playlist and
			// service are both ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is already working, no second request is made. The playlist arrives
		// later through PlaylistManagerReceiver.
		if (! Radio118138_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio118138_track_types, R.array.Radio118138_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Make sure we aren't expanding too often but also don't hang forever.
				long expandPeriodMillisecs = DateUtils.DAY_IN_MILLIS;
				// With track info showing or pending, the maximum age is 0.
				if (this.showingTrackInfo || showingTrackInfo) {
					expandPeriodMillisecs = 0;
				}
				// Normally the maximum age is DateUtils.DAY_IN_MILLIS, that is 86,400,000 ms. With
				// track info involved it is 0.
				loadPlaylist(expandPeriodMillisecs);
			} else {
				// A list that needs no expansion is built at once from the four arrays, with the
				// same id expandPlaylist uses, and shown immediately.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio118138/radio_playlist_2";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio118138_track_files,
						R.array.Radio118138_track_titles,
						R.array.Radio118138_track_descriptions,
						R.array.Radio118138_track_types);
				trackBuilder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaybackShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start the flags are computed here. After recreation the restored values
			// are kept.
			if (savedInstanceState == null) {
				// If this is the first time the activity is opened,
				// go ahead and expand if needed
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio118138_track_types, R.array.Radio118138_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already under way shows its progress in the refresh action, or defers
			// that until the menu exists.
			if (Radio118138_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils2.ScrollDirection.NONE);

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 *
	 * @param playlistMaxAgeMillisecs the maximum age of playlist before expansion is triggered
	 */
	private void loadPlaylist(long playlistMaxAgeMillisecs) {
		Intent loadIntent = new Intent("com.mivorio.dev137436.app214722.Radio118138.PlaylistManager.action.LOAD", null,
				this, Radio118138_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILENAME",
				"Radio118138_playlist.json");
		loadIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.MAX_AGE_MILLISECS",
				playlistMaxAgeMillisecs);
		// The outcome comes back as a broadcast. PLAYLIST_LOADED makes the receiver adopt the
		// list, and PLAYLIST_NOT_LOADED makes it start an expansion.
		startService(loadIntent);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils2.ScrollDirection.NONE);
	}

	/**
	 * Managed dialogs are prepared each time they are shown. Dialog 2 is filled from the trackInfo
	 * fields, with the heading, line and text of each empty field hidden. Dialog 3 starts loading
	 * info for pendingTrack, and every branch ends by removing it and showing dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// The fields are applied only while showingTrackInfo is set.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String titleText = trackInfoTitle;
						// An empty title is replaced by the track_has_no_title string, so the
						// dialog never shows a blank title.
						if (titleText == null || titleText.length() == 0) {
							titleText =  getString(R.string.track_has_no_title);
						}
						titleView.setText(titleText);
					}
					View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistTitle != null) {
							artistTitle.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistTitle != null) {
							artistTitle.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumTitle = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumTitle != null) {
							albumTitle.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumTitle != null) {
							albumTitle.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearTitle = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearTitle != null) {
							yearTitle.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearTitle != null) {
							yearTitle.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastTitle != null) {
							shoutcastTitle.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastTitle != null) {
							shoutcastTitle.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionTitle != null) {
							descriptionTitle.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							// post defers the scroll until the dialog's views have been laid out,
							// so the saved offset can be reached. The offset is 0 for a newly
							// loaded track.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionTitle != null) {
							descriptionTitle.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		case 3: {
			final AudioItem audioItem = pendingTrack;
			if (audioItem != null) {
				// Live streams fetch metadata in the background unless their uri is the last one
				// that failed. A null or empty result records the uri in lastBadHtml, so the next
				// request for it skips the network and shows basic info at once.
				if (audioItem.type.isLiveStream()) {
					if (isNotLastBadHtml(audioItem.uri)) {
						pendingTrack = audioItem;
						MetadataTask.Callback callback = new MetadataTask.Callback() {
							@Override
							public void onMetadataLoaded(ResolveResult result) {
								if (result == null || result == ResolveResult.empty()) {
									lastBadHtml = audioItem.uri;
								}
								showTrackInfo(audioItem, result);
							}
						};
						MetadataTask task = new MetadataTask(callback);
						pendingInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, ResolveResult.empty());
					}
					break;
				}
				// Other tracks read tags, either from an asset through an AssetFileDescriptor or
				// from the uri. The shared callback clears the pending state, then through the
				// handler swaps the progress dialog for dialog 2.
				pendingTrack = audioItem;
				FileTrackInfoTask.Callback tagsCallback = new FileTrackInfoTask.Callback() {
					@Override
					public void onTrackInfoLoaded(final String title, final String album,
							final String artist, final String year) {
						pendingInfoTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									// An empty tag title falls back to the item title; for
									// example, a tag title of "" on item Morning shows Morning.
									trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (audioItem.isAsset()) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(tagsCallback);
					pendingInfoTask = assetTask;
					try {
						String fileName = audioItem.uri;
						String folder = playlist != null ? playlist.audioFolder : null;
						// For example, folder audio and uri a.mp3 give audio/a.mp3. A null or
						// empty folder leaves the uri as it is.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
					} catch (IOException e) {
						e.printStackTrace();
						pendingInfoTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									setTrackInfo(audioItem, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
					break;
				}
				FileTrackInfoTask task = new FileTrackInfoTask(tagsCallback);
				pendingInfoTask = task;
				task.execute(new String[]{audioItem.uri});
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				Analytics.trackEventDetail("Radio", "Show Track Info",
						"Error (AudioItem null)");
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * The pending state is cleared at once. The dialog changes are posted through the handler,
	 * replacing progress dialog 3 with info dialog 2. The recorded detail depends on whether the
	 * uri equals lastBadHtml, which the metadata callback has already set on failure.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ResolveResult result) {
		pendingInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(audioItem, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					Analytics.trackEventDetail("Radio", "Show Track Info",
							isNotLastBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * With a real metadata result, the title becomes the item title, a blank line and the result
	 * title; for example, Station and Song give "Station", newline, newline, "Song". An empty
	 * result title keeps just Station. A non-zero status counts as online. Artist, album and year
	 * are always cleared here.
	 */
	private void setTrackInfo(AudioItem audioItem, ResolveResult result) {
		String shoutcastText;
		if (result != null && result != ResolveResult.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = result.getTitle().length() > 0
					? audioItem.title + newline + newline + result.getTitle()
					: audioItem.title;
			shoutcastText = new StringBuilder()
					.append(getString(result.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							result.peakListeners)).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							result.maxListeners)).append(newline)
					.append(getString(R.string.metadata_bitrate,
							result.bitrate)).toString();
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * A null uri never counts as not bad, so such items skip the metadata fetch and show basic
	 * info.
	 */
	private boolean isNotLastBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog, and both OK and
	 * cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
	 * stops the running task with interruption and removes the dialog, so the next showDialog(3)
	 * builds it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingInfoTask != null) {
						pendingInfoTask.cancel(true);
						pendingInfoTask = null;
						pendingTrack = null;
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is pinned to the action bar with its icon, or removed when sharing as an
		// action is off.
		if (shareAsActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept and cached only when the playlist needs expansion. A progress
		// request made earlier is applied now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDestroy() {
		// A running info task is cancelled so its callback does not try to show dialogs on a
		// destroyed activity.
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		// Share text prefers the service's now-playing text, unless it equals no_track, plus the
		// uri for URL items. Without a service track it uses the playlist's current item, and
		// otherwise it falls back to listening to the app title.
		if (id == R.id.share) {
			String description = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isUrl()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				description = buildTrackDescription(audioItem);
			}
			if (description.length() == 0) {
				description = getString(R.string.listening_to,
						AppTitles.getTitle(Radio118138.this, defaultNameRes));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(shareIntent);
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null,
						Radio118138.this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.repeat_mode_off) {
			// The repeat items count as handled only when a playlist exists; otherwise the base
			// class sees them.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// The shuffle items change the mode but report themselves unhandled, so
			// super.onOptionsItemSelected also receives them.
			handled = false;
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		} else if (id == R.id.refresh) {
			// The scroll position is saved first, so refreshPlaylistView can return to it once the
			// expanded list arrives.
			saveListPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio118138");
			Analytics.trackEventDetail("Radio", "Refresh", null);
		} else {
			handled = false;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here means refreshPlaylistView can restore the scroll position after the activity
		// returns or is recreated.
		saveListPosition();
		configChanging = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from dialog 2 only while it is showing. Otherwise no
		// offset is saved, and onCreate defaults it to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
	 * Saves the first fully visible row, using 0 when none is, together with the playlist's player
	 * state name and current index, in the activity's own preferences. Only listIndex is read back
	 * in this class.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// If nothing is completely visible, start at the top.
			if (index == -1) {
				index = 0;
			}
			String indexKey = "listIndex";
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs == null) return;
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(indexKey, index);
				String playerStateKey = "playerState";
				String currentTrackKey = "currentTrack";
				if (playlist != null) {
					editor.putString(playerStateKey, playlist.playerState.name());
					editor.putInt(currentTrackKey, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void restoreListPosition() {
		String indexKey = "listIndex";
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null) return;
		// Without a saved value the list scrolls to the top.
		int index = prefs.getInt(indexKey, 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(index);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes here are the menu group ids sent by setRingtoneWithPermission. Only the
		// first result is checked because a single permission was requested. Pending state is
		// cleared whatever the outcome.
		switch (requestCode) {
		case MENU_GROUP_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(permissionItemId, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case MENU_GROUP_NOTIFICATION_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case MENU_GROUP_ALARM_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(permissionItemId, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		permissionRequestCode = -1;
		permissionItemId = -1;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return. An EXPANDED status expands again,
		// SAVED reloads with a one-day maximum age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.restart();
			PlaylistStatus requestStatus =
					Radio118138_PlaylistManager.getStatus(this);
			if (requestStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (requestStatus == PlaylistStatus.SAVED) {
				// Make sure we aren't expanding too often but also don't hang forever.
				long expandPeriodMillisecs = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(expandPeriodMillisecs);
			}
		}
	}

	@Override
	public void onStart() {
		// Binds the audio service once, using a START intent with player type 3, and registers the
		// three receivers through LocalBroadcastManager, so only broadcasts sent inside this app
		// reach them. updatePlaybackUi does nothing until the service has connected.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent i = new Intent("com.mivorio.dev137436.app214722.audio.action.START", null,
					Radio118138.this, AudioService.class);
			i.putExtra("com.mivorio.dev137436.app214722.extra.PLAYER_TYPE", 3);
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev137436.app214722.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app214722.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app214722.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app214722.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app214722.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// Each receiver is created only when its field is null. onStop unregisters it and
			// nulls the field, so a register is never repeated without an unregister in between.
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev137436.app214722.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app214722.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev137436.app214722.Radio118138.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app214722.Radio118138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app214722.Radio118138.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app214722.Radio118138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app214722.Radio118138.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		// Undoes onStart. An expandable playlist is saved unless the manager is already saving.
		// The cache task is cancelled, the service unbound, and each receiver unregistered.
		super.onStop();

		if (playlistExpandable && !Radio118138_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also covers a bind that has not connected yet, which is why serviceBinding is
		// checked as well as serviceBound.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes the next title and seek bar updates look them up again.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * The list is handed to the manager through its static setter before the SAVE intent starts,
	 * so the manager writes this activity's current list to the playlist file.
	 */
	private void savePlaylistToFile() {
		Intent saveIntent =
				new Intent("com.mivorio.dev137436.app214722.Radio118138.PlaylistManager.action.SAVE", null,
						this,
						Radio118138_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILENAME",
				"Radio118138_playlist.json");
		Radio118138_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Hands a newly loaded playlist to the audio service, carrying over the
	 * current track and player state when the service plays the same list.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// If the service's list already matches the old activity list, no index mapping is
				// needed. Otherwise mapping only continues when the service's list has the new
				// list's id, and a service playing another list is left untouched.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameList(newPlaylist)) {
						return;
					}
					int indexOfTrack = servicePlaylist.getCurrentIndex();
					// If the service's index is unset, or points at a different item than the one
					// it is playing, the playing item is looked up in the new list, first as an
					// item and then by uri. For example, uri b playing at old index 1 and found at
					// index 3 in the new list sets the current index to 3.
					if (indexOfTrack == -1
							|| ! AudioItem.areSame(servicePlaylist.getItem(indexOfTrack),
									audioService.getCurrentItem())) {
						// Try finding the service's current item in the new list.
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							indexOfTrack = newPlaylist.indexOf(audioItem);
							if (indexOfTrack == -1) {
								indexOfTrack = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							indexOfTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(indexOfTrack)) {
						newPlaylist.setCurrentIndex(indexOfTrack);
					}
				}
				// The new list takes the service's player state whenever the service had a list.
				// The service then receives the new list in place of its own.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as unavailable.
	 */
	static private boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	/**
	 * True whenever the service's list has this list's id, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameList(audioService.getPlaylist());
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service is treated as having a phone; only PHONE_TYPE_NONE counts as
		// no radio.
		return tm == null ||
				tm.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * One Toast is reused, so quick repeated mode changes replace the text instead of queueing
	 * several toasts.
	 */
	private void showToast(String text) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no handling here.
		}

	}

	/**
	 * Broadcasts are ignored unless the service plays this list. State changes update the title,
	 * time, buttons and blinking, then redraw the rows. Position changes move the seek bar and
	 * time text. Now-playing text sets the title, and errors show their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playingList = isPlayingPlaylist();
			if (!playingList) {
				return;
			}

			if ("com.mivorio.dev137436.app214722.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.STATE");
				intent.getIntExtra("com.mivorio.dev137436.app214722.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws on a null or unknown state name, so the service must always
				// send a valid PlayerState name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkTimer != null) {
						if (timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						if (timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					// A stopped player blanks the title, unless it already shows the no_track
					// text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if (blinkTimer != null) {
						if (timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev137436.app214722.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev137436.app214722.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev137436.app214722.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev137436.app214722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText =
						intent.getStringExtra("com.mivorio.dev137436.app214722.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track string. While the service is stopped, new text is
				// blanked unless the title currently shows no_track.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev137436.app214722.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev137436.app214722.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev137436.app214722.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev137436.app214722.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Adopts playlists that the manager loads or expands and tracks expansion progress. LOADED and
	 * EXPANDED both keep the repeat and shuffle modes of the old list, sync the service and redraw
	 * the list. LOADED also saves the list and resumes the paused blink, EXPANDED hides the
	 * refresh progress, and NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app214722.Radio118138.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced. It is true when the
				// service has no list or plays this one.
				boolean playingList = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSameList(playlist));
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackShuffleMode();
				Playlist loadedPlaylist = Radio118138_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					// The loaded list is written back through the manager.
					savePlaylistToFile();

					if (playingList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev137436.app214722.Radio118138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev137436.app214722.Radio118138.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingList = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSameList(playlist));
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackShuffleMode();
				Playlist loadedPlaylist = Radio118138_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();

					if (playingList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			} else if ("com.mivorio.dev137436.app214722.Radio118138.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev137436.app214722.Radio118138.PlaylistManager.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.STATUS");
				if (message != null) {
					// Enum.valueOf throws on a status name that PlaylistStatus does not define.
					// Only ERROR_EXPANDING changes the screen, by hiding the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch (status) {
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

	/** Syncs the cache state of the playlist's tracks with the player. */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Must be assigned before execute, since doInBackground and onPostExecute read the
		 * playlist, services and list through it.
		 */
		Radio118138 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			// Reconciles each cache record with the files and the player. A downloaded flag is
			// dropped unless always-cache is on and the file exists, and a DOWNLOADED state
			// without the flag is either flagged or reset to NONE. Queued items are downloaded
			// when auto-download is on, and stale PLAYING or STREAMING marks become STOPPED. The
			// result tells onPostExecute whether rows need redrawing.
			boolean changed = false;
			if (activity.playlist != null
					&& activity.audioCacheService != null) {
				boolean alwaysCache = CachePrefs.isEnabled();
				boolean autoDownload = CachePrefs.isAutoDownload();
				if (activity.audioService != null) {
					boolean playingList =
							activity.playlist.isSameList(activity.audioService.getPlaylist());
					// When another list is playing, an empty item stands in, so isSameTrack
					// matches no row here.
					AudioItem currentServiceItem = playingList ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						// Cancellation is checked per item, so onStop's cancel(true) ends the loop
						// early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isInService = item.isSameTrack(currentServiceItem);
						if (activity.audioCacheService.isAvailable(uri)) {
							CacheItem ci = activity.audioCacheService.getCacheItem(uri);
							if (ci.downloaded) {
								if (!(alwaysCache
										&& activity.audioCacheService != null
										&& ci.filePath != null
										&& ci.filePath.length() > 0
										&& new File(ci.filePath).exists())) {
									activity.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								if (alwaysCache
										&& activity.audioCacheService != null
										&& ci.filePath != null
										&& ci.filePath.length() > 0
										&& new File(ci.filePath).exists()) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState cacheState = ci.state;
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable()
										&& ! item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING) {
								if (!playingList || !isInService) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The service's current item is marked STREAMING, PLAYING or PAUSED to
						// match the player, which keeps exactly that row highlighted.
						if (playingList && isInService) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the downloaded flags are reconciled; playback marks
					// are left alone.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (activity.audioCacheService.isAvailable(uri)) {
							CacheItem ci = activity.audioCacheService.getCacheItem(uri);
							if (ci.downloaded) {
								if (!(alwaysCache
										&& activity.audioCacheService != null
										&& ci.filePath != null
										&& ci.filePath.length() > 0
										&& new File(ci.filePath).exists())) {
									activity.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								if (alwaysCache
										&& activity.audioCacheService != null
										&& ci.filePath != null
										&& ci.filePath.length() > 0
										&& new File(ci.filePath).exists()) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// A cancelled task leaves the rows untouched.
			if (isCancelled()) {
				return;
			}
			// The result is the changed flag autoboxed by doInBackground.
			Boolean changedItems = (Boolean)result;
			if (changedItems) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
