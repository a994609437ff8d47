/*
 * Runs a MediaPlayer for one playlist at a time, on the main thread. onStartCommand turns action
 * intents into play, pause, stop and skip steps. A PLAY for a list the service does not hold sends
 * the list's load intent and waits until offerPlaylist receives a matching list. startTrack builds
 * a new player and prepares it asynchronously; onPrepared starts it, and onCompletion or onError
 * then moves on or stops. Every state change goes through setState, which mirrors it into the
 * playlist, broadcasts it and rebuilds the notification, while an IcyReader thread feeds
 * live-stream titles back through the main handler.
 */
package com.mivorio.dev137436.app214722;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the Radio screens' playlists with MediaPlayer. The screens bind to it (ServiceBinder) and
 * start it with the actions of the getters below; it tells them what it does through local
 * broadcasts, and keeps a notification that opens the playing screen while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing lasts from startTrack until onPrepared; only Playing and Paused have a position.
     */
    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    /**
     * Prefix shared by the action, broadcast and extra names; screens get the action names through
     * the getters below.
     */
    private static final String P = "com.mivorio.dev137436.app214722.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    private static final String ACTION_PAUSE_IF_PLAYING = P + "audio.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = P + "audio.action.PLAY_IF_PAUSED";

    private static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = P + "broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = P + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "player";
    /**
     * Non-greedy, so it stops at the first quote followed by a semicolon: the block
     * "StreamTitle='A - B';StreamUrl='';" gives "A - B".
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    /** The running service, so the playlist managers can hand it a list it waits for. */
    private static volatile AudioService instance;

    /** Which kind of screen plays; the Radio screens set 3. */
    public int playerType;

    /**
     * Worker threads post here, so state, playlist and title change only on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcasts;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Changed only through setState after its initial value.
     */
    private PlayerState state = PlayerState.Stopped;
    /**
     * Defaults to true: a track paused by a short focus loss resumes when focus returns.
     */
    private boolean autoResume = true;
    /**
     * Set only by a transient focus loss; every pause clears it first.
     */
    private boolean pausedForFocus;
    /**
     * The reader of the current live stream; onStreamTitle compares against it to drop titles from
     * readers already replaced.
     */
    private IcyReader icyReader;
    private String streamTitle;
    /** A PLAY for a list the service does not hold waits here until the list is loaded. */
    private String pendingPlaylistId;
    /**
     * -1 means no index, which play turns into the list's current or first track.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcasts = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so lists offered from now on are dropped instead of posted to a service
        // that is going away.
        instance = null;
        releasePlayer();
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, changes nothing but may still stop the service
        // below.
        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            // Without the extra, the current playerType is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            startTrack(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            if (playlist.next(Playlist.AdvanceMode.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            // Only a playing track is paused and announced. The broadcast carries the item so that
            // PLAY_IF_PAUSED can later check it is still the loaded track. It goes straight to
            // broadcasts, so unlike send() it has no default category.
            if (state == PlayerState.Playing) {
                pause();
                Intent paused = new Intent(InterstitialHelperBase.PAUSED_ACTION);
                paused.putExtra(InterstitialHelperBase.EXTRA_AUDIO_ITEM, currentItem);
                broadcasts.sendBroadcast(paused);
            }
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem item = intent.getParcelableExtra(InterstitialHelperBase.EXTRA_AUDIO_ITEM);
            // A null or different item, or any state other than Paused, leaves playback as it is.
            if (state == PlayerState.Paused && AudioItem.areSame(item, currentItem)) {
                resume();
            }
        }
        // A service that has nothing to play goes away once no screen is bound to it.
        if (state == PlayerState.Stopped && pendingPlaylistId == null) {
            // A pending list load keeps the service running until offerPlaylist delivers the list.
            stopSelf(startId);
        }
        // START_NOT_STICKY: after killing the service, the system does not recreate it with a null
        // intent.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY that names a list the service does not hold sends the list's load intent and plays
     * once the playlist manager has loaded it (onPlaylistLoaded).
     */
    private void handlePlay(Intent intent) {
        // -1 when the intent has no index, which play replaces with the current or first track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Waiting needs both the id and the load intent. Example: while holding list a, a PLAY for
        // b with a load intent waits for b, but without one it calls play on a.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            try {
                // The pending values are set before send, so a list delivered quickly still finds
                // them; a later PLAY replaces them.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A canceled load intent ends the wait, and nothing plays.
                pendingPlaylistId = null;
            }
            return;
        }
        play(index);
    }

    /**
     * Loaded and expanded lists are treated alike: only one whose id matches the pending id is
     * taken.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        offerPlaylist(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        offerPlaylist(expanded);
    }

    /** Called on the managers' worker threads: the list is taken on the main thread. */
    private static void offerPlaylist(final Playlist offered) {
        // Read once, so the check and the post use the same service; with none running, the list
        // is dropped.
        final AudioService service = instance;
        if (service != null && offered != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the main thread, where pendingPlaylistId changes. A list nobody
                    // waits for, or an empty one, is ignored and the wait goes on.
                    if (offered.id != null && offered.id.equals(service.pendingPlaylistId) && offered.size() > 0) {
                        // Cleared before play, so the stop check in onStartCommand no longer
                        // counts the wait.
                        service.pendingPlaylistId = null;
                        service.setPlaylist(offered);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Plays the track at index, or the current (else the first) track when index is none. The
     * track already loaded keeps playing, or resumes when paused.
     */
    private void play(int index) {
        // With no list, or an empty one, nothing is played and the state is unchanged.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Math.max turns a current index of -1 into 0: with current index 3, an index of -1
            // becomes 3; with no current index yet, it becomes 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Preparing counts as loaded, so asking again for a track that is still preparing does not
        // restart it.
        if (state != PlayerState.Stopped && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlayerState.Paused) {
                resume();
            } else {
                // Another list with the same track may have been handed in: tell its screen.
                setState(state);
            }
        } else {
            startTrack(index);
        }
    }

    /** Loads the track at index from the start; it plays once MediaPlayer has prepared it. */
    private void startTrack(int index) {
        // Releasing first closes the old stream reader and clears its title; callbacks from the
        // old player then fail the player check and are ignored.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getCurrentItem();
        // No item at that index ends in Stopped with no player.
        if (currentItem == null) {
            setState(PlayerState.Stopped);
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // PARTIAL_WAKE_LOCK keeps the CPU running during playback with the screen off; it requires
        // the WAKE_LOCK permission.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.audioFolder;
                // Example: audio folder "audio" and uri "a.mp3" open "audio/a.mp3"; with no
                // folder, the uri itself is the asset path.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The caller owns the descriptor and may close it once setDataSource has returned.
                afd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Focus is requested just above and its result is not checked; screens then get Preparing
        // before TRACK_CHANGED with the index.
        setState(PlayerState.Preparing);
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        send(trackChanged);
        // STREAM, PLS and M3U open a second connection whose only job is reading titles.
        if (currentItem.type.isLiveStream()) {
            icyReader = new IcyReader(currentItem.uri);
            icyReader.start();
        }
    }

    private void pause() {
        // Cleared here because every pause starts as a plain pause; onAudioFocusChange sets it
        // again after calling this.
        pausedForFocus = false;
        if (state == PlayerState.Playing) {
            // player is always set while the state is Playing.
            player.pause();
            setState(PlayerState.Paused);
            sendPosition();
        }
    }

    private void resume() {
        // Only a paused track restarts; in any other state this does nothing.
        if (state == PlayerState.Paused) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    public void stopPlayback() {
        // Focus is given up and Stopped is announced, which also removes the notification.
        releasePlayer();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (icyReader != null) {
            icyReader.close();
            icyReader = null;
        }
        streamTitle = null;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail() {
        // The message names the title, or the URI for an untitled track; it is built before
        // stopPlayback.
        String message = getString(R.string.error_playing_track,
                currentItem.title != null ? currentItem.title : currentItem.uri);
        stopPlayback();
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(error);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Ignores a player already replaced and a track no longer waiting to start.
        if (mediaPlayer == player && state == PlayerState.Preparing) {
            mediaPlayer.start();
            setState(PlayerState.Playing);
            sendPosition();
        }
    }

    /** At a track's end the playlist picks the next one, as its repeat and shuffle modes say. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer == player) {
            if (playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
                startTrack(playlist.getCurrentIndex());
            } else {
                // When the list has no next track, playback stops and focus is given up.
                stopPlayback();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion; the replaced-player case returns true as well.
        return true;
    }

    /** Another app took the sound: a short loss pauses, and the track resumes after it if allowed. */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Resumes only when the pause came from a transient loss and autoResume is on; the
            // flag is cleared either way.
            if (pausedForFocus && autoResume) {
                resume();
            }
            pausedForFocus = false;
        } else if (state == PlayerState.Playing && focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            pause();
            // Only AUDIOFOCUS_LOSS_TRANSIENT marks the pause for resuming; it is set after pause,
            // which clears it.
            pausedForFocus = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored so the held list's playerState matches the service.
            playlist.playerState = newState;
        }
        Intent changed = new Intent(BROADCAST_STATE_CHANGED);
        changed.putExtra(EXTRA_STATE, newState.name());
        // Sent with every state change, so receivers get the kind of screen along with the state.
        changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(changed);
        updateNotification();
    }

    private void sendPosition() {
        Intent position = new Intent(BROADCAST_POSITION_CHANGED);
        // -1 unless a track is playing or paused.
        position.putExtra(EXTRA_SEEK_POSITION, getPosition());
        send(position);
    }

    private void send(Intent intent) {
        // Every category on an intent must appear in a receiver's filter, so receivers of these
        // broadcasts must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.sendBroadcast(intent);
    }

    /** The notification shows the now-playing text and opens the screen that owns the list. */
    private void updateNotification() {
        if (state == PlayerState.Stopped) {
            // Stopped drops foreground status and removes the notification.
            stopForeground(true);
            return;
        }
        // Creating a channel that already exists leaves it unchanged, so this runs on every
        // update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(playlist != null && playlist.name != null ? playlist.name : getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(state != PlayerState.Paused);
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName);
            // SINGLE_TOP reuses the screen when it is already on top; the extra tells the screen
            // the notification opened it.
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            open.putExtra("fromNotification", true);
            // The fixed request code and FLAG_UPDATE_CURRENT keep one PendingIntent, refreshed
            // with each notification.
            builder.setContentIntent(PendingIntent.getActivity(this, NotificationIds.PLAYER, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Using the same id each time replaces the notification in place.
        startForeground(NotificationIds.PLAYER, builder.build());
    }

    private void onStreamTitle(IcyReader reader, String title) {
        // Titles from a replaced reader, or the same title again, are dropped.
        if (reader == icyReader && !title.equals(streamTitle)) {
            streamTitle = title;
            Intent changed = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            changed.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
            send(changed);
            updateNotification();
        }
    }

    /**
     * Reads a live stream's ICY metadata beside the player: after every icy-metaint bytes of audio
     * comes a length byte (times 16) and a block that holds StreamTitle='...';.
     */
    private class IcyReader extends Thread {
        private final String uri;
        private volatile HttpURLConnection connection;
        private volatile boolean closed;

        IcyReader(String uri) {
            this.uri = uri;
        }

        @Override
        public void run() {
            try {
                // A separate connection to the same URI; Icy-MetaData 1 asks the server to insert
                // metadata blocks. A URI that does not give an HTTP connection ends the thread
                // through the failed cast.
                connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setRequestProperty("Icy-MetaData", "1");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // Without an icy-metaint header, metaInt is 0, the loop never runs and the thread
                // ends.
                int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
                DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
                byte[] audio = new byte[metaInt];
                // closed is only checked between blocks; close() disconnects to break a blocked
                // read, which then ends the thread with an IOException.
                while (metaInt > 0 && !closed) {
                    in.readFully(audio);
                    // Example: with icy-metaint 16000, after 16000 audio bytes a length byte of 2
                    // means a 32-byte block; a length byte of 0 means an empty block and no title.
                    byte[] block = new byte[in.readUnsignedByte() * 16];
                    in.readFully(block);
                    Matcher matcher = STREAM_TITLE.matcher(new String(block, "UTF-8"));
                    if (matcher.find()) {
                        final String title = matcher.group(1).trim();
                        // The title is posted rather than applied here, so all fields stay on the
                        // main thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onStreamTitle(IcyReader.this, title);
                            }
                        });
                    }
                }
            } catch (IOException | ClassCastException e) {
                // The stream ended, failed or was closed: the title stays as it was.
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        void close() {
            // If close runs before run has connected, the thread still connects and reads a block
            // before it sees closed; onStreamTitle then drops that block's title.
            closed = true;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list's playerState follows the service only while the list holds the loaded track. */
    public void setPlaylist(Playlist newPlaylist) {
        // The list being replaced no longer holds the loaded track, so it reads Stopped.
        if (playlist != null && playlist != newPlaylist) {
            playlist.playerState = PlayerState.Stopped;
        }
        playlist = newPlaylist;
        if (newPlaylist != null) {
            // A new list shows the service's state only when its current item is the loaded track.
            newPlaylist.playerState = AudioItem.areSame(newPlaylist.getCurrentItem(), currentItem) ? state : PlayerState.Stopped;
        }
    }

    /** Whether a track paused because another app took the sound plays on once it comes back. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        // Screens start the service with these action names.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** Milliseconds into the loaded track, or -1 when none is playing or paused. */
    public int getPosition() {
        // player is non-null in both of these states.
        return (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean hasTrack() {
        return state != PlayerState.Stopped && currentItem != null;
    }

    public boolean isStreaming() {
        // True for a loaded STREAM, PLS or M3U item.
        return hasTrack() && currentItem.type.isLiveStream();
    }

    /** A live stream's current song, else the track's title; no_track when nothing is loaded. */
    public String getNowPlayingText() {
        if (!hasTrack()) {
            return getString(R.string.no_track);
        }
        // streamTitle is cleared whenever the player is released, so a title from an earlier
        // stream does not carry over.
        if (streamTitle != null && streamTitle.length() > 0) {
            return streamTitle;
        }
        return currentItem.title != null ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when no list is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a list, the mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
