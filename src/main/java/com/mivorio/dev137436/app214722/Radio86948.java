/*
 * Runs a radio-style playlist screen. It builds or loads a playlist, shows it in a RecyclerView,
 * and sends play, pause, stop, skip and mode changes to a bound AudioService, then copies the
 * service's local broadcasts back into the toolbar controls. Playlists come from
 * Radio86948_PlaylistManager through LOAD, EXPAND and SAVE intents. Each result is handed over
 * through the manager's static loaded-playlist slot and announced by a broadcast that
 * PlaylistManagerReceiver applies. Track context menus lead to onContextItemSelected, which
 * handles ringtone setting behind a write-settings then storage permission chain, sharing, cache
 * downloads through AudioCacheService, and a track-info flow in which dialog 3 runs a metadata
 * task and dialog 2 shows what it found. Binding and receiver registration happen in onStart and
 * are undone in onStop, and auto-play requests wait in autoPlayTrack and autoPlayPending until
 * both a playlist and the service exist.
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
 * Listens for clicks on its own control buttons, and implements the PlaylistAdapter callbacks so
 * the adapter can report a selected row to onTrackSelected and ask onCreateTrackContextMenu to
 * fill a row's context menu.
 */
public class Radio86948 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ListItemOwner {
    /**
     * -1 means no accent chosen yet, and onCreate then replaces it with AppTitles.getDefaultId.
     * The value is passed to AppTitles.getTitle when a share message needs a generic fallback
     * text.
     */
    int accentColor=-1;
    /**
     * These hold the ringtone kind and the track index waiting on a permission answer. The kind is
     * 1 for ringtone, 2 for notification and 3 for alarm, the same numbers as the context-menu
     * groups and the runtime permission request codes. -1 in both means nothing is pending, and
     * every dialog, result or cancel path resets both to -1 once it is done.
     */
    private int pendingPermissionType=-1, pendingTrackIndex=-1;
    /**
     * Reassigned from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a rapid series of mode messages
     * replaces the text of a single toast instead of queuing several.
     */
    private Toast toast=null;

    private static boolean enabled=true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about the "material"
     * key.
     */
    private static MivorioActivity.ActivityHelper helper=new MivorioActivity.ActivityHelper();

    /**
     * The starting base color is ARGB 0xDFFFFFFF, which is white at alpha 223 of 255.
     * applyToolbarColors overwrites it when a color is passed or the toolbar theme yields one.
     * toolbarColor holds the swatch painted behind the music controls.
     */
    private int toolbarBaseColor=0xDFFFFFFF,toolbarColor;
    /**
     * Derived in applyToolbarColors from the base color through ThemeUtils.getToolbarColor when
     * the toolbar theme attribute resolves; otherwise it equals the base color.
     */
    private int toolbarTintColor=0xDFFFFFFF;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here from
     * task callbacks touch views on the UI thread.
     */
    private final Handler mainHandler=new Handler();

    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop; playTrack binds again only
     * while this is false.
     */
    private boolean audioBound=false;
    private boolean bindRequested=false;        // ensure that we only call bindService once
    /**
     * These gate the ringtone, notification and alarm entries. While a flag is false,
     * onCreateTrackContextMenu adds no matching entry and onContextItemSelected ignores that
     * group.
     */
    private boolean ringtoneAllowed=false,notificationAllowed=false;
    private boolean alarmAllowed=false;
    /**
     * shareAllowed governs the per-track share entry and group 4; shareMenuEnabled decides whether
     * the toolbar share item is kept or removed.
     */
    private boolean shareAllowed=true;
    private boolean shareMenuEnabled=true;

    /**
     * Inflated once in onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Toggled by each blinkTask tick, so successive ticks alternate the time display between
     * visible and invisible.
     */
    private boolean timeVisible=false;

    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared against
     * the no_track string when the player stops.
     */
    private String statusText;
    /**
     * Written before saving while the info dialog shows, and restored in onCreate;
     * prepareTrackInfo and showTrackInfo reset it to 0 so a new dialog opens at the top.
     */
    int trackInfoScrollY;// scroll position of the track info dialog
    /**
     * The trackInfo strings feed dialog 2. showTrackInfo fills them, onPrepareDialog copies them
     * into the view, and onSaveInstanceState keeps them so a recreated dialog shows the same text.
     * An empty string hides the matching row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It must be set before showDialog(3), because
     * onPrepareDialog(3) reads it to start the lookup. It is saved as "GettingTrackInfo", so after
     * recreation onCreate treats the lookup as still in progress.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, if any. Cancelling the progress dialog and onDestroy cancel it, and
     * showTrackInfo and resetTrackInfo drop it.
     */
    AsyncTask trackInfoTask;
    /**
     * The uri of the last live stream whose metadata lookup gave nothing; isNewBadHtml compares
     * against it. volatile makes a write from the task callback's thread visible to later reads on
     * the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays must be expanded by the playlist manager. It decides
     * between loading and building the list in onCreate, and between saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack is an index from the launching intent's "AutoPlayTrack" extra, with -1 for
     * none. autoPlayPending asks for track 0. Both are consumed by refreshList or
     * onServiceConnected, whichever finds a list and a service first.
     */
    private int autoPlayTrack=-1;
    private boolean autoPlayPending;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop. The null field is what keeps a receiver from being
     * registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation=-1;

    /**
     * Shared by saveListState and restoreScrollPosition to read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * refreshInProgress records that a spinner was wanted before the refresh menu item existed,
     * and onCreateOptionsMenu shows it later. refreshNeeded decides whether the refresh item is
     * kept at all. Both survive recreation through saved state.
     */
    private boolean refreshInProgress,refreshNeeded;
    /**
     * Taken from the binder in onServiceConnected. It can be non-null while audioBound is false
     * after a disconnect, and onDestroy clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;
    /**
     * True while the track-info dialog (2) is open. The dialog's OK and cancel handlers clear it,
     * and it is saved so a recreated activity reopens the dialog.
     */
    boolean showingTrackInfo;
    private boolean cacheBound;

    /**
     * The list this screen shows. onServiceConnected may replace it with the service's own object
     * when both describe the same list, so that edits here act on what the service plays.
     */
    private Playlist playlist;

    /**
     * These views are looked up lazily and some are nulled in onStop, so code that uses them
     * either re-finds them or checks for null first.
     */
    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Each tick flips the time view between visible and invisible, which blinks the elapsed time
     * while paused. The Paused state starts it, and Preparing, Playing and Stopped stop it and
     * force the view back to visible, since a stop may land mid-blink.
     */
    private BlinkController blinkTask=new BlinkController(new Runnable() {
        @Override public void run() {
            if (currentTimeView!=null) {
                currentTimeView.setVisibility(timeVisible?View.VISIBLE:View.INVISIBLE);
                timeVisible=!timeVisible;
            }
        }
    });

    /**
     * Obtained in onCreate; every receiver in this class is registered through this local manager,
     * so only broadcasts sent within the app reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * This builds "title (artist, album, year)", leaving out empty parts, then appends a web URI
     * after a space. Example: title "Song", artist "A", year "1999" and uri "http://u" give "Song
     * (A, 1999) http://u". With no title, the URI alone is used. Non-empty text is passed through the
     * listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String details="";
        if (item!=null) {
            String title=item.title;
            if (title!=null && title.length()>0) {
                String artist=item.artist;
                String album=item.album;
                String year=item.year;
                boolean hasArtist=artist!=null && artist.length()>0;
                boolean hasAlbum=album!=null && album.length()>0;
                boolean hasYear=year!=null && year.length()>0;
                // Parts are joined in the fixed order artist, album, year, and each comma is added
                // only before a part that exists. For example, album "B" and year "2001" with no
                // artist give "B, 2001".
                if (hasArtist || hasAlbum || hasYear) {
                    String text=title+" (";
                    if (hasArtist) {
                        text+=artist;
                        if (hasAlbum)
                            text+=", "+album;
                        if (hasYear)
                            text+=", "+year;
                    }
                    else if (hasAlbum) {
                        text+=album;
                        if (hasYear)
                            text+=", "+year;
                    }
                    else if (hasYear)
                        text+=year;
                    title=text+")";
                }
                if (item.isUrl())
                    details=(title.length()>0?title+" ":title)+item.uri;
                else
                    details=title;
            }
            else if (item.uri!=null && item.uri.length()>0)
                details=item.uri;
        }

        // An empty result skips the format, so callers can test length()==0 and substitute their
        // own fallback, as both share handlers do.
        return details.length()>0?getString(R.string.listening_to,details):details;
    }

    private void applyToolbarColors(int color) {
        int theme;

        // If they don't pick a color, get the one from the theme.
        if (color==-1) {
            theme=ThemeUtils.getAttrResourceId(this,R.attr.toolbar_theme);
            // When the theme attribute does not resolve (0), toolbarBaseColor keeps its previous
            // value, which is 0xDFFFFFFF at first.
            if (theme!=0) {
                color=ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,theme));
                toolbarBaseColor =color;
            }
        }
        else
            toolbarBaseColor =color;

        // The tint starts equal to the base so it stays defined when the theme lookup below fails.
        toolbarTintColor =toolbarBaseColor ;
        theme=ThemeUtils.getAttrResourceId(this,R.attr.toolbar_theme);
        if (theme!=0)
            toolbarTintColor =ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this,theme),toolbarBaseColor);

        // SRC_IN keeps each icon's alpha shape and fills it entirely with the base color. Each
        // control may be absent from the inflated layout, hence a null check per view.
        ImageView imageView=(ImageView)findViewById(R.id.play);
        if (imageView!=null)
            imageView.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
        imageView=(ImageView)findViewById(R.id.pause);
        if (imageView!=null)
            imageView.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
        TextView textView=(TextView)findViewById(R.id.track_title);
        if (textView!=null)
            textView.setTextColor(toolbarBaseColor);
        textView=(TextView)findViewById(R.id.time_current);
        if (textView!=null)
            textView.setTextColor(toolbarBaseColor);
        imageView=(ImageView)findViewById(R.id.stop);
        if (imageView!=null)
            imageView.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A swatch of -1 means none was found, so the controls bar keeps its background. Text and icon
     * colors are reapplied in every case, and a primaryColor of -1 falls back to the toolbar
     * theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch,int primaryColor) {
        if (swatch!=-1) {
            toolbarColor =swatch;
            LinearLayout layout=(LinearLayout)findViewById(R.id.music_controls);
            if (layout!=null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(primaryColor);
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

    /**
     * The group id picks the action and the item id carries the track index, as set by
     * menu.add(group, index, ...) in onCreateTrackContextMenu. An item id of -1 or an unknown
     * group goes to the superclass. Every known group returns true, even when its guards skipped
     * all work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id!=-1)
            switch (menuItem.getGroupId()) {
                case 1:                     // ringtone
                    // Groups 1 to 3 first need WRITE_SETTINGS, which on API 23+ is granted on a
                    // system settings screen, and then storage permission. The group number
                    // travels on as the permission type.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1,id);
                        }
                        else
                            requestWriteSettingsPermission(1,id);
                    }
                    break;

                case 2:                     // notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2,id);
                        }
                        else
                            requestWriteSettingsPermission(2,id);
                    }
                    break;

                case 3:                     // alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3,id);
                        }
                        else
                            requestWriteSettingsPermission(3,id);
                    }
                    break;

                // A track that yields no description is shared with a generic listening_to line
                // built from the app title.
                case 4: {                   // share
                    if (!shareAllowed)
                        break;

                    Intent shareIntent=null;

                    if (playlist!=null) {
                        AudioItem currentItem = playlist.getItem(id);
                        if (currentItem != null) {
                            String details=describeTrack(currentItem);
                            if (details.length()==0)
                                details=getString(R.string.listening_to,AppTitles.getTitle(this,accentColor));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, details);
                        }
                        else
                            Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                    break;
                // Dialog 3 is the progress dialog. Its onPrepareDialog reads pendingItem to start
                // the lookup, so the field must be set before showDialog.
                case 6: {                   // track info
                    if (playlist!=null) {
                        AudioItem item=playlist.getItem(id);
                        if (item!=null) {
                            pendingItem=item;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11:                    // download and play
                    if (playlist!=null) {
                        AudioItem item=playlist.getItem(id);
                        // Only cacheable items that are not live streams are downloaded; other
                        // items fall through without a message.
                        if (item!=null && item.isCacheable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from NotificationIds. The
                            // platform treats PendingIntents whose intents differ only in extras
                            // as the same one, so sharing a code would let one download's autoplay
                            // target overwrite another's. Flags of 0 keep the first instance's
                            // extras if a match does exist.
                            int fileId=NotificationIds.nextId();
                            Playlist tempPlaylist=playlist;

                            String tempTitle=item.title;
                            // The PLAY intent for this track index, with player type 3, the
                            // playlist id, the manager prefix and the title, is wrapped in a
                            // PendingIntent and given to the cache service as the autoplay target
                            // of the download.
                            Intent serviceIntent=new Intent("com.mivorio.dev137436.app214722.audio.action.PLAY",null,this,AudioService.class);
                            Intent intent;
                            serviceIntent.putExtra("com.mivorio.dev137436.app214722.extra.TRACK_INDEX",id);
                            serviceIntent.putExtra("com.mivorio.dev137436.app214722.extra.PLAYER_TYPE",3);
                            if (tempPlaylist!=null)
                                serviceIntent.putExtra("com.mivorio.dev137436.app214722.extra.PLAYLIST_ID",tempPlaylist.id);
                            serviceIntent.putExtra("com.mivorio.dev137436.app214722.extra.PLAYLIST_MANAGER_PREFIX",Radio86948_PlaylistManager.getPrefix());
                            if (tempTitle!=null && !tempTitle.isEmpty())
                                serviceIntent.putExtra("com.mivorio.dev137436.app214722.extra.TITLE",tempTitle);
                            // The manager's load intent for PLAYLIST_FILENAME is attached as a
                            // PendingIntent under its own fresh request code, so the receiver of
                            // PLAY gets a way to reload the saved list.
                            intent=Radio86948_PlaylistManager.buildLoadIntent(this,PLAYLIST_FILENAME);
                            serviceIntent.putExtra("com.mivorio.dev137436.app214722.extra.PLAYLIST_LOAD_INTENT",PendingIntent.getService(this,NotificationIds.nextId(),intent,0));
                            PendingIntent pendingIntent=PendingIntent.getService(this, fileId, serviceIntent, 0);
                            if (pendingIntent!=null) {
                                // Whether the cache service is bound or has to be started, it
                                // receives the same uri, autoplay flag and play PendingIntent.
                                if (audioCacheService!=null) {
                                    audioCacheService.download(item.uri,false,true,pendingIntent);
                                }
                                else { // cache service not bound, queue the request
                                    Intent autoplayCacheIntent=new Intent("com.mivorio.dev137436.app214722.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                                    autoplayCacheIntent.putExtra("com.mivorio.dev137436.app214722.extra.FROM_URI", item.uri);
                                    autoplayCacheIntent.putExtra("com.mivorio.dev137436.app214722.extra.AUTOPLAY",true);
                                    autoplayCacheIntent.putExtra("com.mivorio.dev137436.app214722.extra.AUTOPLAY_INTENT",pendingIntent);
                                    startService(autoplayCacheIntent);
                                }
                                // The play event is recorded only when the PendingIntent could be
                                // created.
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio86948");
                            }
                            else
                                Toast.makeText(this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case 12:                    // just saving to cache service for later play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item.uri);
                            } else { // cache service not bound, queue the request
                                Intent cacheSaveIntent=new Intent("com.mivorio.dev137436.app214722.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                                cacheSaveIntent.putExtra("com.mivorio.dev137436.app214722.extra.FROM_URI",item.uri);
                                cacheSaveIntent.putExtra("com.mivorio.dev137436.app214722.extra.AUTOPLAY",false);
                                startService(cacheSaveIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service and does nothing without one.
                case 13: {                   // stop cache download

                    if (playlist!=null && audioCacheService!=null) {
                        AudioItem item=playlist.getItem(id);
                        if (item!=null)
                            audioCacheService.cancelDownload(item.uri);
                    }
                    break;

                }

                // Groups 14 and 15 both play the track and record a play event.
                case 14:                     // play
                case 15: {
                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio86948");
                    break;
                }

                // Pause and stop act only when the service plays this same list and the index is
                // valid. The command itself carries no index, so it pauses or stops whatever the
                // service is playing.
                case 16: {                   // pause
                    if (audioService!=null && playlist!=null && (playlist.isSameList(audioService.getPlaylist()) && playlist.isValidIndex(id))) {
                        audioService.playerType=3;
                        audioService.setAutoResume(false);
                        Intent intent=new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17: {                   // stop
                    if (audioService!=null && playlist!=null && (playlist.isSameList(audioService.getPlaylist()) && playlist.isValidIndex(id))) {
                        audioService.playerType=3;
                        audioService.setAutoResume(false);
                        Intent intent=new Intent(audioService.getStopAction(),null,this,audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Resets the track's stored progress to 0. For the service's own list, playback is
                // stopped first and updated is set even without a cache service. For any other
                // list, only the cache progress is reset, and only with a bound cache service.
                // Rows are redrawn only after a change.
                case 18: {                   // reset playback and cache progress
                    boolean updated=false;
                    if (audioService!=null && playlist!=null) {
                        if (playlist.isSameList(audioService.getPlaylist()) && playlist.isValidIndex(id)) {
                            audioService.playerType=3;
                            audioService.setAutoResume(false);
                            audioService.stopPlayback();
                            if (audioCacheService!=null)
                                audioCacheService.setProgress(playlist.getTrackUri(id),0);
                            updated=true;
                        }
                        else if (audioCacheService!=null) {
                            audioCacheService.setProgress(playlist.getTrackUri(id), 0);
                            updated=true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter!=null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Deletes the cached file of the item, either through the bound cache service or
                // by starting it with a DELETE intent that carries the uri.
                case 19: {// delete
                    if (playlist!=null) {
                        final AudioItem item=playlist.getItem(id);
                        if (item!=null) {
                            if (audioCacheService!=null)
                                audioCacheService.deleteCachedFile(item.uri);
                            else {
                                Intent deleteCacheIntent=new Intent("com.mivorio.dev137436.app214722.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
                                deleteCacheIntent.putExtra("com.mivorio.dev137436.app214722.extra.FROM_URI",item.uri);
                                startService(deleteCacheIntent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
        else
            return super.onContextItemSelected(menuItem);

        return true;
    }

    /**
     * Second stage of the ringtone chain. It records the pending pair, then acts at once when
     * WRITE_EXTERNAL_STORAGE is granted. Otherwise it requests the permission with the type as the
     * request code, so onRequestPermissionsResult can map the answer back. A rationale dialog
     * comes first when the platform says one is due, and declining or cancelling it clears the
     * pending pair.
     */
    private void ensureStoragePermission(int type,int trackIndex) {
        pendingPermissionType=type;
        pendingTrackIndex=trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showPermissionDialog(this.getString(R.string.file_save_permission_request),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the field, which holds the type stored at the top of this
                            // method, as the request code.
                            ActivityCompat.requestPermissions(Radio86948.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingPermissionType=-1;
                            pendingTrackIndex=-1;
                            break;
                        }
                    }
                    }
                },new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType=-1;
                        pendingTrackIndex=-1;
                    }
                });
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
        else {
            // Already granted: act now and clear the pending pair, because no permission callback
            // will follow.
            switch (type) {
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

            pendingPermissionType=-1;
            pendingTrackIndex=-1;
        }
    }

    /**
     * Each entry uses its group number as the action code and the track index as the item id, the
     * pair that onContextItemSelected decodes. Nothing is added for an invalid index. The
     * track-info entry needs an existing item, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu,int id) {
        if (playlist!=null && playlist.isValidIndex(id)) {
            AudioItem item=playlist.getItem(id);
            if (item!=null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,id,0,R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && hasPhoneService())
                menu.add(1,id,0,R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2,id,0,R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3,id,0,R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4,id,0,R.string.audio_context_menu_share);

        }
    }

    /**
     * Maps the three RingtoneManager types to display strings for toast messages. Any other value
     * throws IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId=R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId=R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId=R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+ String.valueOf(type));
        }

        return getString(resId);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        return getPlaylistMode(null);
    }

    /**
     * With no explicit mode, the activity's playlist is asked first, then the bound service, then
     * SEQUENTIAL is used. For example, with no playlist and no service the result is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode(Playlist.ShuffleMode defMode) {
        Playlist.ShuffleMode mode;
        if (defMode==null)
            mode=playlist!=null?playlist.shuffleMode:(audioService!=null?audioService.getShuffleMode():Playlist.ShuffleMode.SEQUENTIAL);
        else
            mode=defMode;

        return mode;
    }

    /**
     * Applies the mode to the service and to the activity's playlist, then persists it under
     * REPEAT_MODE. commit writes synchronously on the calling thread. A null or empty message
     * keeps the change silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,String message) {
        if (audioService!=null)
            audioService.setRepeatMode(mode);
        if (playlist!=null)
            playlist.repeatMode=mode;

        SharedPreferences preferences=getAudioPreferences();
        if (preferences!=null) {
            SharedPreferences.Editor editor=preferences.edit();
            if (editor!=null) {
                editor.putString("REPEAT_MODE",mode.name());
                editor.commit();
            }
        }

        if (message!=null && message.length()>0)
            showToast(message);
    }

    /**
     * Unlike setRepeatMode, shuffle is set on the service's playlist object rather than through
     * the service. When that object is the activity's own list, the first assignment already
     * covers it. The mode is stored under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode,String message) {
        if (playlist!=null)
            playlist.shuffleMode=mode;
        Playlist servicePlaylist=audioService!=null?audioService.getPlaylist():null;
        if (servicePlaylist!=null)
            servicePlaylist.shuffleMode=mode;

        SharedPreferences preferences=getAudioPreferences();
        if (preferences!=null) {
            SharedPreferences.Editor editor=preferences.edit();
            if (editor!=null) {
                editor.putString("PLAYLIST_MODE",mode.name());
                editor.commit();
            }
        }

        if (message!=null && message.length()>0)
            showToast(message);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for the ringtone type a phone radio. The first check that fails shows a toast,
     * several of which name the type. Otherwise the work goes to SetRingtoneService with the item,
     * the playlist's audio folder and the type.
     */
    private void setRingtone(int index,int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    else if (!hasPhoneService() && type==RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
                    else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev137436.app214722.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev137436.app214722.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        ringtoneIntent.putExtra("com.mivorio.dev137436.app214722.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,getRingtoneTypeName(type)),Toast.LENGTH_LONG).show();
    }

    /**
     * PLAYLIST_FILENAME names the saved list in every load, save and expand request;
     * PLAYLIST_FOLDER prefixes the playlist id built in expandPlaylist and onCreate.
     */
    private static final String PLAYLIST_FILENAME="Radio86948_playlist.json",
            PLAYLIST_FOLDER="Radio86948";

    /**
     * Reschedules itself once a second only while the service reports playing, so the ticks end by
     * themselves after a pause or stop. A position of -1 means unknown and shows 0:00.
     */
    private Runnable progressRunnable=new Runnable() {
        @Override public void run() {
            if (audioService!=null) {
                if (seekBar!=null)  {
                    int position=audioService.getPosition();
                    if (position!=-1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        // -1 is passed on unchanged; ProgressBar clamps values below its range to
                        // the minimum.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable,1000);
                    }
                }
                else {
                    // Without a seek bar only the time text is updated, and the time view posts
                    // the next tick.
                    int position=audioService.getPosition();
                    if (position!=-1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void setTimeText(String s) {
        if (currentTimeView==null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView!=null)
            currentTimeView.setText(s);
    }

    /**
     * Stores the text in statusText before touching the view, so saved state and the Stopped-state
     * comparisons see it even when the title view cannot be found.
     */
    private void setTrackTitle(String s) {
        statusText=s;
        if (titleView==null)
            titleView=(TextView)findViewById(R.id.track_title);
        if (titleView!=null)
            titleView.setText(s);
    }

    /**
     * Moves the playlist's current index first, then reads the item through the adapter. Nothing
     * plays unless both the item and a service exist. The service gets this playlist, player type
     * 3, auto-resume off and a PLAY command with the index.
     */
    private void playTrack(int index) {
        AudioItem item = null;
        if (playlist!=null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem)adapter.getItem(index);
        if (item!=null && audioService!=null) {
            audioService.setPlaylist(playlist);
            audioService.playerType=3;
            audioService.setAutoResume(false);
            Intent intent=new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app214722.extra.TRACK_INDEX",index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi find it again and rewrite the
            // title from the service's now-playing text.
            titleView = null;
            // If the binding has dropped, bind again and let onServiceConnected refresh the
            // controls; otherwise refresh them now.
            if (!audioBound) {
                bindRequested=true;
                bindService(intent,audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    /**
     * True for any uri other than the last failed stream; null never counts as new. For example,
     * after stream "s" comes back empty, isNewBadHtml("s") is false and the next request for "s"
     * opens the dialog without a lookup.
     */
    private boolean isNewBadHtml(String html)
    {
        return html!=null && !html.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty path, and an existing file at the location
     * the service resolves for that path.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService!=null && path!=null && path.length()>0 && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Ends a lookup. It drops the task and the pending item at once, then posts the UI work to
     * mainHandler: it removes the progress dialog (3), fills the info fields and opens dialog 2. A
     * null or empty result leaves only the title and the item's description.
     */
    void showTrackInfo(final AudioItem item, final ResolveResult result) {
        trackInfoTask=null;
        pendingItem=null;
        if (mainHandler!=null) {
            mainHandler.post(new Runnable() {
                @Override public void run() {
                        String details;
                        removeDialog(3);
                        // The check uses ==, so a result counts as empty only when it is the very
                        // object empty() returns.
                        if (result!=null && result!=ResolveResult.empty()) {
                            String separator=System.getProperty("line.separator");
                            String trailer=result.getTitle();
                            // A non-empty result title is appended after a blank line. For
                            // example, item "Jazz" with result title "Live" gives "Jazz", an empty
                            // line, then "Live".
                            if (trailer.length()>0)
                                trackInfoTitle=item.title+separator+separator+trailer;
                            else
                                trackInfoTitle=item.title;
                            // A status of 0 reads as offline and any other value as online. The
                            // five lines are joined with the platform line separator.
                            details=(getString(result.status!=0?R.string.metadata_status_online:R.string.metadata_status_offline)+separator
                            + getString(R.string.metadata_current_listeners,result.currentListeners,result.uniqueListeners)+separator
                            + getString(R.string.metadata_peak_listeners,result.peakListeners)+separator
                            + getString(R.string.metadata_max_listeners,result.maxListeners)+separator
                            + getString(R.string.metadata_bitrate,result.bitrate));
                        }
                        else {
                            trackInfoTitle=item.title;
                            details="";
                        }
                        trackInfoShoutcast=details;
                        // Artist, album and year are blanked, so onPrepareDialog hides their rows
                        // and no values from an earlier lookup can show.
                        trackInfoArtist="";
                        trackInfoAlbum="";
                        trackInfoYear="";
                        trackInfoDescription=item.description;
                        trackInfoScrollY=0;
                        showingTrackInfo=true;
                        showDialog(2);
                        Analytics.trackEventDetail("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /** Drops the finished lookup, as showTrackInfo does, so a late cancel or a save finds none. */
    void resetTrackInfo() {
        trackInfoTask=null;
        pendingItem=null;
    }

    /** The info dialog opens at its top. */
    void prepareTrackInfo() {
        trackInfoScrollY=0;
    }

    /** showDialog(2) refills the view from the fields in onPrepareDialog; here it is redrawn. */
    void refreshTrackInfoView() {
        if (trackInfoView!=null)
            trackInfoView.invalidate();
    }

    /**
     * Both buttons share one listener that branches on which, and the back key goes to the cancel
     * listener, so each caller supplies handling that either acts on or clears the pending pair.
     */
    private void showPermissionDialog(String message,DialogInterface.OnClickListener onClickListener,DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok,onClickListener).setNegativeButton(android.R.string.cancel,onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * First stage for ringtone kinds when the app cannot write system settings. It records the
     * pending pair, and on OK opens the system write-settings screen for this app's package with
     * request code 50. onActivityResult then checks again and continues with
     * ensureStoragePermission.
     */
    private void requestWriteSettingsPermission(int type,final int index) {
        pendingPermissionType=type;
        pendingTrackIndex=index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent i=new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            i.setData(Uri.parse("package:com.mivorio.dev137436.app214722"));
                            startActivityForResult(i, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingPermissionType=-1;
                            pendingTrackIndex=-1;
                            break;
                        }
                    }
                }
            },new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType=-1;
                    pendingTrackIndex=-1;
                }
            });
    }

    // Brings the service's playlist in line with a freshly loaded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService!=null && newPlaylist!=null) {
            Playlist servicePlaylist=audioService.getPlaylist();
            if (servicePlaylist!=null) {
                Playlist.validate();

                // A service list that already matches the activity's list only has its state
                // copied. A service list that is a different list altogether (not isSameList) is
                // left alone, and the method returns without touching the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist))
                        return;
                    // check that service playlist has a valid current index, if it doesn't, try to find it based on the current item
                    int serviceIndex=servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it points at the item the service is
                    // actually playing. Otherwise the item is searched in the new list, first by
                    // equality and then by uri. For example, a track that moved from position 3 to
                    // 5 after expansion is found at 5.
                    if (serviceIndex==-1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex),audioService.getCurrentItem())) {
                        AudioItem item=audioService.getCurrentItem();
                        if (item!=null) {
                            serviceIndex=newPlaylist.indexOf(item);
                            if (serviceIndex==-1)
                                serviceIndex=newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            serviceIndex=-1;
                    }
                    if (newPlaylist.isValidIndex(serviceIndex))
                        newPlaylist.setCurrentIndex(serviceIndex);
                }
                // Copies the live player state so the new list reflects whether it is playing or
                // paused.
                newPlaylist.playerState=audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the new list is simply
            // installed.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType=3;
        }
    }

    /**
     * Does nothing unless the service plays this same list. The title is rewritten only when no
     * title view is cached, so a null titleView signals that the title must be refreshed. Progress
     * ticks start only while playing.
     */
    private void updatePlaybackUi() {
        if (audioService!=null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView==null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position=audioService.getPosition();
                setTimeText(position!=-1?TimeFormatter.format(position):"0:00");
                if (audioService.isPlaying() && currentTimeView!=null)
                    currentTimeView.postDelayed(progressRunnable,1000);
            }
            else
                setTimeText("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Play and pause swap visibility. Both depend on isPlayingThisPlaylist, so a service playing
     * another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist=isPlaying && isPlayingThisPlaylist();

        // show pause if playing, play if not
        if (playButton==null)
            playButton=(ImageButton)findViewById(R.id.play);
        if (playButton!=null) {
            if (isPlayingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton ==null)
            pauseButton=(ImageButton)findViewById(R.id.pause);
        if (pauseButton !=null) {
            if (isPlayingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The playlist object goes through the manager's static slot before SAVE starts, since the
     * intent carries only the filename.
     */
    private void savePlaylist() {
        Intent saveIntent=new Intent("com.mivorio.dev137436.app214722.Radio86948.PlaylistManager.action.SAVE",null, this, Radio86948_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio86948_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position<0) return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio","Play","Radio86948");
    }

    /**
     * Creates the adapter on the first call and later swaps the playlist into it, then restores
     * the saved scroll row. Auto-play is tried here only when a playlist and a service both exist;
     * otherwise onServiceConnected handles it.
     */
    private void refreshList() {
        if (recyclerView==null) return;

        if (recyclerView.getAdapter()==null)
            recyclerView.setAdapter(new PlaylistAdapter(this,this,this,playlist,R.layout.audio_list_row_radio86948));
        else {
            PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
            if (adapter!=null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();

        if (playlist!=null && audioService!=null) {
            // An auto-play index plays only if the service is stopped, or is paused on some
            // other playlist. It is cleared either way, so a later refresh cannot replay it.
            if (autoPlayTrack>=0) {
                // justRefresh is true when the service already holds this list, so a paused track
                // of this list is not restarted by a refresh.
                boolean justRefresh=playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !justRefresh))
                    playTrack(autoPlayTrack);
                autoPlayTrack=-1;
            }
            else {
                // With no explicit index and no pending request there is nothing to start.
                // Otherwise track 0 gets the same stopped or paused-elsewhere test as above.
                if (!autoPlayPending)
                    return;
                boolean justRefresh=playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !justRefresh))
                    playTrack(0);
            }
            // The pending flag is cleared after either branch so a later refresh cannot start
            // track 0 again.
            autoPlayPending=false;
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts.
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

    /**
     * Applies the playlist manager's replies. LOADED and EXPANDED both take the manager's static
     * loaded playlist, keep the current repeat and shuffle modes, sync it into the service and
     * refresh the list. LOADED also saves it and updates the controls. NOT_LOADED falls back to
     * expanding the resource arrays, and an ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app214722.Radio86948.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {             // ready to play
                // Decided before the playlist is replaced: the service follows the new list only
                // if it had none, or held the same list as the old one.
                boolean updateService=audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSameList(playlist));
                // A loaded playlist keeps the repeat mode of the list it replaces; the shuffle mode
                // comes from getPlaylistMode.
                Playlist.RepeatMode repeatMode=playlist!=null?playlist.repeatMode:Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode=getPlaylistMode();

                Playlist tempPlaylist=Radio86948_PlaylistManager.getLoadedPlaylist();

                if (tempPlaylist!=null) {
                    playlist=tempPlaylist;
                    playlist.repeatMode=repeatMode;
                    playlist.shuffleMode=shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    // sync up player type in service if it is tied to the same playlist
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType=3;
                    }

                    updatePlaybackUi();

                    // Restarts the blinking time when the list arrives for a paused track of this
                    // list.
                    if (audioService!=null && isPlayingThisPlaylist() && audioService.getState()== AudioService.PlayerState.Paused) {
                        if (blinkTask!=null)
                            blinkTask.start();
                    }
                }
            }
            else if ("com.mivorio.dev137436.app214722.Radio86948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so one is built from the resource arrays through
                // EXPAND, whose reply comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev137436.app214722.Radio86948.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService=audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode=playlist!=null?playlist.repeatMode:Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode=getPlaylistMode();

                Playlist tempPlaylist=Radio86948_PlaylistManager.getLoadedPlaylist();

                if (tempPlaylist!=null) {
                    playlist=tempPlaylist;
                    playlist.repeatMode=repeatMode;
                    playlist.shuffleMode=shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType=3;
                    }
                }
                // The spinner is hidden even when the manager handed over no playlist.
                hideRefreshSpinner();
            }
            else if (!"com.mivorio.dev137436.app214722.Radio86948.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app214722.Radio86948.PlaylistManager.broadcast.ERROR".equals(action)) {
                // SAVED needs no action, so only ERROR reaches here. PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name that is not one of its constants.
                String statusName=intent.getStringExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.STATUS");
                if (statusName!=null) {
                    PlaylistStatus status=PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * maxage travels as MAX_AGE_MILLISECS. onCreate passes 0 while track info is being shown and
     * 86400000 (24 hours) otherwise, and onRestart passes 86400000 after a save.
     */
    private void loadPlaylist(long maxage) {
        Intent intent;
        intent=new Intent("com.mivorio.dev137436.app214722.Radio86948.PlaylistManager.action.LOAD",null, this, Radio86948_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILENAME",PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.MAX_AGE_MILLISECS",maxage);
        startService(intent);
    }

    /**
     * Request 50 returns from the write-settings screen. If writing is now allowed and a pair is
     * pending, the storage stage runs; otherwise the pair is dropped. Every result, including 50,
     * still goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionType!=-1 && pendingTrackIndex!=-1) {
                        ensureStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType=-1;
                    pendingTrackIndex=-1;
                }
                break; // pass it on
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Request codes 1 to 3 are the ringtone kinds sent by ensureStoragePermission. A denied
     * result, or an empty array from an interrupted request, does nothing. The pending pair is
     * cleared after every result, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType=-1;
        pendingTrackIndex=-1;
    }

    /**
     * Collapses the refresh item's action view and clears the deferred-spinner flag.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem!=null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress=false;
    }

    /**
     * When the refresh item does not exist yet, the request is remembered in refreshInProgress,
     * and onCreateOptionsMenu shows the spinner once the item is created.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem!=null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress=false;
        }
        else
            refreshInProgress=true;
    }

    /**
     * Saves the first completely visible row, or 0 if none is fully shown. For example, when rows
     * 4 to 9 are fully visible, listIndex gets 4. It also stores the playlist's player state name
     * and current index in the activity's private preferences, written synchronously by commit.
     */
    private void saveListState() {
        if (layoutManager!=null) {
            int firstVisible=
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            int position=firstVisible!=-1?firstVisible:0;
            SharedPreferences preferences=getPreferences(MODE_PRIVATE);
            if (preferences!=null) {
                SharedPreferences.Editor editor=preferences.edit();
                if (editor!=null) {
                    editor.putInt("listIndex",position);
                    if (playlist!=null) {
                        editor.putString("playerState",playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the row saved under listIndex, defaulting to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences=getPreferences(MODE_PRIVATE);
        if (preferences!=null) {
            int index=preferences.getInt("listIndex",0);
            if (layoutManager!=null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * A named preference file holding the REPEAT_MODE and PLAYLIST_MODE strings written by the
     * mode setters.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev137436.app214722.AudioActivity",MODE_PRIVATE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only tablet, says no.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager==null || manager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * WRITE_SETTINGS needs the user's explicit grant from API 23 (M); below that it is treated as
     * granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    private void showToast(String s) {
        if (s!=null && s.length()>0) {
            if (toast==null)
                toast=Toast.makeText(this,"",Toast.LENGTH_SHORT);
            if (toast!=null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Uses Playlist.isSameList rather than reference equality to compare this list with the
     * service's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService!=null && playlist!=null && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Keeps what is needed to rebuild the track-info flow after recreation: the item of a lookup
     * in progress, the last failed stream, the info fields, and the scroll offset, read live from
     * the dialog's scroll view only while it shows. It also keeps the refresh flags and the status
     * text. onCreate reads all of them back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem !=null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo",showingTrackInfo);

        if (showingTrackInfo && trackInfoView!=null) {
            View scrollView=trackInfoView.findViewById(R.id.scrollview);
            if (scrollView!=null) {
                trackInfoScrollY=scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle",trackInfoTitle);
        outState.putString("TrackInfoAlbum",trackInfoAlbum);
        outState.putString("TrackInfoArtist",trackInfoArtist);
        outState.putString("TrackInfoYear",trackInfoYear);
        outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        outState.putString("TrackInfoDescription",trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",refreshInProgress);
        outState.putBoolean("NeedRefreshAction",refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable",playlistExpandable);

        outState.putString("StatusText",statusText);
    }

    /**
     * Restoration is done in onCreate from the same bundle, so nothing extra happens here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Marks the instance as retained across a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance=true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retainedInstance;
    private MenuItem refreshMenuItem;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is forced into the action bar with its icon when enabled and removed otherwise.
     * Refresh stays only when refreshNeeded, and a spinner requested before the menu existed is
     * shown now. The final call is the superclass overload that takes the inflater and true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater=getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem=menu.findItem(R.id.share);
            if (shareItem!=null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem!=null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (refreshNeeded) {
            refreshMenuItem=menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshSpinner();
        }
        else {
            refreshMenuItem=null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater,menu,true);
    }

    /**
     * handled stays false for the two shuffle items, so after the mode change they also reach the
     * superclass, as do the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean handled=false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio","Refresh","Radio86948");
                Analytics.trackEventDetail("Radio","Refresh",null);
                handled=true;
                break;
            }

            case R.id.share: {
                // Prefers the service's now-playing text unless it is the no_track placeholder,
                // adding the uri of a url item. Otherwise it describes the playlist's current
                // track, and it falls back to a generic listening_to line with the app title.
                String details="";
                if (audioService!=null && audioService.hasTrack()) {
                    String s=audioService.getNowPlayingText();
                    if (s!=null && s.length()>0 && !s.equals(getString(R.string.no_track)))
                        details=getString(R.string.listening_to,s);
                    AudioItem playingItem=audioService.getCurrentItem();
                    if (playingItem!=null && playingItem.isUrl()) {
                        // A space is added only when text already precedes the uri.
                        if (details.length()>0) details+=" ";
                        details+=playingItem.uri;
                    }
                }
                else if (playlist!=null && playlist.getCurrentIndex()!=-1) {
                    details=describeTrack(playlist.getCurrentItem());
                }

                if (details.length()==0)
                    details=getString(R.string.listening_to,AppTitles.getTitle(this,accentColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, details);
                startActivity(shareIntent);
                handled=true;
                break;
            }

            case R.id.stop: {
                if (audioService!=null) {
                    Intent intent=new Intent(audioService.getStopAction(),null,this,audioService.getClass());
                    startService(intent);
                }
                handled=true;
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode=Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode,null);
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode=Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode,null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist!=null) {
                    repeatMode=Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode,null);
                    handled=true;
                }
                break;
            }
            case R.id.repeat_mode_single:{
                if (playlist!=null) {
                    repeatMode=Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode,null);
                    handled=true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist!=null) {
                    repeatMode=Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode,null);
                    handled=true;
                }
                break;
            }
            // Always answers with the no-current-track message.
            case R.id.goto_current_track: {
                Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
                handled=true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Puts a playlist with the id, modes and owner class, but no tracks added, into the manager's
     * static slot, then asks the manager to fill it from the four track resource arrays and save
     * it under PLAYLIST_FILENAME. The reply comes as PLAYLIST_EXPANDED or ERROR. Repeat is set to
     * OFF here, but the receiver reapplies the current mode.
     */
    private void expandPlaylist() {
        Intent expandIntent=new Intent("com.mivorio.dev137436.app214722.Radio86948.PlaylistManager.action.EXPAND",null, getApplicationContext(), Radio86948_PlaylistManager.class);
        Playlist.PlaylistBuilder builder=new Playlist.PlaylistBuilder(this);
        builder.id= PLAYLIST_FOLDER+"/radio_playlist_5";
        builder.expandMode= Playlist.PlaylistExpandMode.AUTOMATIC;
        builder.shuffleMode=getPlaylistMode();
        builder.repeatMode= Playlist.RepeatMode.OFF;
        builder.ownerClassName=Radio86948.this.getClass().getName();
        Playlist newPlaylist=builder.build();
        Radio86948_PlaylistManager.setLoadedPlaylist(newPlaylist);
        expandIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILES_RES_ID",R.array.Radio86948_track_files);
        expandIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.TITLES_RES_ID",R.array.Radio86948_track_titles);
        expandIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Radio86948_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Radio86948_track_types);
        expandIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.FILENAME",PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev137436.app214722.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
        startService(expandIntent);
        showRefreshSpinner();
    }

    /**
     * Managed dialogs: 2 is the track-info alert built around trackInfoView, and 3 is the
     * indeterminate progress dialog shown during a lookup. Both clear their state when closed, so
     * a later save does not reopen them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog theDialog=null;
        switch (id) {
            default:
                theDialog=super.onCreateDialog(id);
                break;
            case 2: {
                LayoutInflater factory=LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                Dialog infoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                theDialog = infoDialog;
                break;
            }
            case 3: {
                ProgressDialog progressDialog=new ProgressDialog(this);
                theDialog=progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the running task, drops the pending
                // item and removes the dialog, so the next showDialog(3) builds a fresh one and
                // starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask !=null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask=null;
                            pendingItem=null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
        }
        return theDialog;
    }

    /**
     * Runs before every show, including the re-show after recreation. For 2 it copies the
     * trackInfo fields into the view and hides each heading, divider and text group whose value is
     * null or empty. For 3 it starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id==2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView trackInfoTitleView = trackInfoView != null ? (TextView) trackInfoView.findViewById(R.id.title_text) : null;
                    // A null or empty title shows the track_has_no_title text instead.
                    if (trackInfoTitleView != null)
                        trackInfoTitleView.setText(trackInfoTitle != null && trackInfoTitle.length()>0?trackInfoTitle:getString(R.string.track_has_no_title));

                    View artistHeadingView=trackInfoView!=null?trackInfoView.findViewById(R.id.artist_heading):null;
                    View artistLineView=trackInfoView!=null?trackInfoView.findViewById(R.id.artist_line):null;
                    TextView artistTextView=trackInfoView!=null?(TextView)trackInfoView.findViewById(R.id.artist_text):null;
                    if (trackInfoArtist!=null && trackInfoArtist.length()>0) {
                        if (artistHeadingView!=null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView!=null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView!=null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView!=null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView!=null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView!=null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView=trackInfoView!=null?trackInfoView.findViewById(R.id.album_heading):null;
                    View albumLineView=trackInfoView!=null?trackInfoView.findViewById(R.id.album_line):null;
                    TextView albumTextView=trackInfoView!=null?(TextView)trackInfoView.findViewById(R.id.album_text):null;
                    if (trackInfoAlbum!=null && trackInfoAlbum.length()>0) {
                        if (albumHeadingView!=null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView!=null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView!=null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView!=null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView!=null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView!=null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView=trackInfoView!=null?trackInfoView.findViewById(R.id.year_heading):null;
                    View yearLineView=trackInfoView!=null?trackInfoView.findViewById(R.id.year_line):null;
                    TextView yearTextView=trackInfoView!=null?(TextView)trackInfoView.findViewById(R.id.year_text):null;
                    if (trackInfoYear!=null && trackInfoYear.length()>0) {
                        if (yearHeadingView!=null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView!=null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView!=null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView!=null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView!=null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView!=null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView=trackInfoView!=null?trackInfoView.findViewById(R.id.shoutcast_heading):null;
                    View shoutcastLineView=trackInfoView!=null?trackInfoView.findViewById(R.id.shoutcast_line):null;
                    TextView shoutcastTextView=trackInfoView!=null?(TextView)trackInfoView.findViewById(R.id.shoutcast_text):null;
                    if (trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) {
                        if (shoutcastHeadingView!=null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView!=null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView!=null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView!=null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView!=null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView!=null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View trackDescriptionHeadingView=trackInfoView!=null?trackInfoView.findViewById(R.id.description_heading):null;
                    View trackDescriptionLineView=trackInfoView!=null?trackInfoView.findViewById(R.id.description_line):null;
                    TextView trackDescriptionTextView=trackInfoView!=null?(TextView)trackInfoView.findViewById(R.id.description_text):null;
                    if (trackInfoDescription!=null && trackInfoDescription.length()>0) {
                        if (trackDescriptionHeadingView!=null) {
                            trackDescriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackDescriptionLineView!=null) {
                            trackDescriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (trackDescriptionTextView!=null) {
                            trackDescriptionTextView.setText(trackInfoDescription);
                            trackDescriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after layout has measured
                            // the new text, since ScrollView.scrollTo clamps to the content height
                            // it knows. It is done only when a description is shown.
                            final ScrollView scrollView=(ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView!=null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (trackDescriptionHeadingView!=null) {
                            trackDescriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (trackDescriptionLineView!=null) {
                            trackDescriptionLineView.setVisibility(View.GONE);
                        }
                        if (trackDescriptionTextView!=null) {
                            trackDescriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id==3) {
            // Dialog 3 starts the metadata lookup each time it is prepared. The item to look up
            // must have been stored in pendingItem just before showDialog(3), or restored from
            // saved state.
            final AudioItem item=pendingItem;
            if (item!=null) {
                if (item.type.isLiveStream()) {
                    // A live stream is looked up only when its uri has not failed before; a known
                    // failure opens the info dialog at once with an empty result.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTask.Callback resultListener=new MetadataTask.Callback() {
                            @Override
                            public void onMetadataLoaded(final ResolveResult result) {
                                // A cancelled task (progress dialog dismissed) never delivers, so it
                                // cannot reopen the info dialog.
                                if (result == null || result == ResolveResult.empty())
                                    lastBadHtml=item.uri;
                                // Both null and empty results mark the uri as failed, and null is
                                // replaced by the empty result so the dialog still opens.
                                if (result != null) {
                                    showTrackInfo(item,result);
                                } else // script failure, show standard track info dialog
                                    showTrackInfo(item, ResolveResult.empty());
                            }
                        };
                        MetadataTask metadataTask=new MetadataTask(resultListener);
                        trackInfoTask=metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                    else
                        showTrackInfo(item, ResolveResult.empty());
                } else {
                    pendingItem = item;
                    // A file's tags arrive on the task's thread and an asset's on the main thread;
                    // both go to Radio86948MetadataCallback, which shows them in the info dialog.
                    FileTrackInfoTask.Callback resultListener = new FileTrackInfoTask.Callback() {
                        @Override
                        public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                            final MediaMetadata metadata=new MediaMetadata.Builder().setTitle(title).setAlbum(album).setArtist(artist).setYear(year).build();
                            if (mainHandler != null)
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        new Radio86948MetadataCallback(Radio86948.this,item).onMetadataLoaded(metadata);
                                    }
                                });
                        }
                    };
                    // Assets are opened as file descriptors under the playlist's audio folder when
                    // one is set. For example, folder "music" and uri "a.mp3" open "music/a.mp3",
                    // and an empty folder opens "a.mp3".
                    if (item.isAsset()) {
                        MetadataLoaderTask loaderTask = new MetadataLoaderTask(new Radio86948MetadataCallback(this,item));
                        trackInfoTask = loaderTask;
                        try {
                            String path=item.uri;
                            String folder=playlist!=null?playlist.audioFolder:null;
                            AssetFileDescriptor fd=getAssets().openFd(folder!=null && !"".equals(folder)?folder+"/"+path:path);
                            loaderTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask=null;
                            pendingItem=null;
                            if (mainHandler!=null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item,null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither streams nor assets are read by their uri on a
                        // FileTrackInfoTask.
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(resultListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no item to look up, the progress dialog is removed on a later pass of the
                // main loop rather than during its own preparation.
                if (mainHandler!=null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                Analytics.trackEventDetail("Radio","Show Track Info","Error (AudioItem null)");
            }
        }
    }

    /**
     * On connect it takes the service from the binder's reference and refreshes the controls. It
     * then adopts the service's list object when it is the same list, or gives this list to a
     * service that has none, and finally runs any waiting auto-play. Disconnect only clears the
     * bound flag.
     */
    private final ServiceConnection audioConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder=(ServiceBinder)iBinder;
            audioService =(AudioService)binder.serviceRef.get();
            audioBound=true;
            updatePlaybackUi();
            if (audioService!=null && isPlayingThisPlaylist() && audioService.getState()== AudioService.PlayerState.Paused)
                if (blinkTask!=null)
                    blinkTask.start();

            if (playlist!=null && audioService!=null) {
                Playlist servicePlaylist=audioService.getPlaylist();
                // A service list with no tracks is treated like no list, and the service is given
                // this one.
                if (servicePlaylist!=null && servicePlaylist.size()!=0) {
                    if (playlist.isSameList(servicePlaylist)) {
                        // Adopting the service's object means later index or mode changes made
                        // here act on the list the service plays.
                        playlist = servicePlaylist;
                        audioService.playerType=3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter!=null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType=3;
                    audioService.setAutoResume(false);
                }

                // Auto-play waits until here because playTrack does nothing without a bound
                // service. An explicit track index takes precedence over the pending "play first
                // track" request, and both flags are cleared once used. The track starts only when
                // the service is stopped, or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist()))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioBound=false;
        }
    };

    /**
     * On connect it keeps the service, selects the cache "audio_cache.dat" and then loads
     * "Radio86948_cache.dat" if needed, in that order.
     */
    private final ServiceConnection cacheConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder=(ServiceBinder)iBinder;
            audioCacheService =(AudioCacheService)binder.serviceRef.get();
            cacheBound=true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadIfNeeded("Radio86948_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound=false;
            cacheApi=null;
        }
    };

    private AudioCacheApi cacheApi;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Copies the service's local broadcasts into the controls, but only while the service plays
     * this list. STATE_CHANGED drives buttons, blinking and rows, POSITION_CHANGED the time,
     * NOW_PLAYING_TEXT_CHANGED the title, and ERROR shows its message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Broadcasts about another playlist are dropped before any action is examined.
        if (!isPlayingThisPlaylist()) return;

        if ("com.mivorio.dev137436.app214722.broadcast.STATE_CHANGED".equals(action)) {
            String stateLiteral=intent.getStringExtra("com.mivorio.dev137436.app214722.extra.STATE");
            intent.getIntExtra("com.mivorio.dev137436.app214722.extra.PLAYER_TYPE",0);

            // valueOf throws for a null or unknown state name, so the service must send one of
            // PlayerState's constant names.
            switch (AudioService.PlayerState.valueOf(stateLiteral)) {
                case Preparing:
                    if (audioService !=null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    // Every state but Paused stops the blink and leaves the time visible, since a
                    // stop may land mid-blink with the view hidden.
                    if (blinkTask!= null && currentTimeView!=null) {
                        blinkTask.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar!=null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;

                case Stopped:
                    if (seekBar==null)
                        seekBar=(SeekBar)findViewById(R.id.seekbar);
                    if (seekBar!=null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkTask!= null && currentTimeView!=null) {
                        blinkTask.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // On stop, the title is cleared unless it already shows the no_track text.
                    if (statusText!=null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinkTask!= null && currentTimeView!=null) {
                        blinkTask.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTask!=null)
                        blinkTask.start();
                    break;

                default:
                    break;
            }

            // All rows are redrawn after each state change so they reflect the new state.
            RecyclerView.Adapter adapter=recyclerView.getAdapter();
            if (adapter!=null)
                adapter.notifyDataSetChanged();
        }
        else if ("com.mivorio.dev137436.app214722.broadcast.POSITION_CHANGED".equals(action)) {
            // Both branches read SEEK_POSITION with a default of 0; only the seek bar update
            // depends on the bar being present.
            if (seekBar != null) {
                int seekPosition=intent.getIntExtra("com.mivorio.dev137436.app214722.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPosition);
                setTimeText(TimeFormatter.format(seekPosition));
            }
            else {
                int seekPosition=intent.getIntExtra("com.mivorio.dev137436.app214722.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(seekPosition));
            }
        }
        else if ("com.mivorio.dev137436.app214722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlaying=intent.getStringExtra("com.mivorio.dev137436.app214722.extra.NOW_PLAYING_TEXT");
            if (nowPlaying==null || nowPlaying.length()==0)
                nowPlaying=getString(R.string.no_track);
            else {
                // While stopped, a new non-empty text is replaced by an empty one unless the title
                // currently shows no_track, matching the Stopped branch above.
                if (audioService!=null && audioService.getState()== AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying="";
                }
            }
            setTrackTitle(nowPlaying);
        }
        else if (!"com.mivorio.dev137436.app214722.broadcast.TRACK_CHANGED".equals(action)
                && "com.mivorio.dev137436.app214722.broadcast.ERROR".equals(action)) {
            // TRACK_CHANGED needs nothing here, so only ERROR reaches this branch; a non-null
            // message replaces the title.
            String message=intent.getStringExtra("com.mivorio.dev137436.app214722.extra.ERROR_MESSAGE");
            if (message!=null)
                setTrackTitle(message);
        }
    }
    }

/**
 * Delegates to the shared helper with the "material" key.
 */
@Override
protected boolean isParentReachable() {
        return helper.isReachable(this,"material");
        }

@Override
protected boolean isToolbarEnabled() {
        return true;
        }

@Override
protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio86948_activity_title);
        }

@Override
protected String getActivityTypeForAnalytics() {
        return "Radio";
        }

/**
 * Inflates the controls from a ViewStub, wires play, pause and stop, and restores the track-info
 * and refresh state. The playlist then either arrives asynchronously from the manager when the
 * arrays are expandable, or is built at once from the resource arrays. If the manager is already
 * busy, no request is sent and its broadcast delivers the list.
 */
@Override
public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        broadcastManager=LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio86948_activity_title);

        ViewStub controlView=(ViewStub)findViewById(R.id.music_controls);
        if (controlView!=null) {
        controlView.setLayoutResource(R.layout.radio_controls);
        controlView.setInflatedId(View.NO_ID);
        if (controlView.inflate()==null)
        controlView.setVisibility(View.GONE);
        }

        if (playButton==null)
        playButton=(ImageButton)findViewById(R.id.play);
        if (playButton!=null)
        playButton.setOnClickListener(this);
        if (pauseButton==null)
        pauseButton=(ImageButton)findViewById(R.id.pause);
        if (pauseButton !=null)
        pauseButton.setOnClickListener(this);
        if (stopButton==null)
        stopButton=(ImageButton)findViewById(R.id.stop);
        if (stopButton!=null)
        stopButton.setOnClickListener(this);

        recyclerView=(RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor==-1)
        accentColor=AppTitles.getDefaultId(this);

        // The local flag also turns true when a lookup was in progress, so the list is then loaded
        // with a max age of 0.
        boolean showingTrackInfo=false;
        if (savedState!=null) {
        showingTrackInfo=savedState.getBoolean("ShowingTrackInfo");
        this.showingTrackInfo=showingTrackInfo;

        lastBadHtml=savedState.getString("LastBad7Html");

        pendingItem=(AudioItem)savedState.getParcelable("GettingTrackInfo");

        if (pendingItem!=null)
        showingTrackInfo=true;

        trackInfoTitle=savedState.getString("TrackInfoTitle");
        trackInfoAlbum=savedState.getString("TrackInfoAlbum");
        trackInfoArtist=savedState.getString("TrackInfoArtist");
        trackInfoYear=savedState.getString("TrackInfoYear");
        trackInfoShoutcast=savedState.getString("TrackInfoShoutcast");
        trackInfoDescription=savedState.getString("TrackInfoDescription");
        trackInfoScrollY=savedState.getInt("TrackInfoScrollY",0);

        statusText=savedState.getString("StatusText");
        if (statusText!=null)
        setTrackTitle(statusText);
        refreshInProgress=savedState.getBoolean("StartProgressWhenActionReady");
        refreshNeeded=savedState.getBoolean("NeedRefreshAction");
        playlistExpandable=savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent=getIntent();
        if (intent!=null) {
        // A launching screen may ask for a track by index; it plays once both the list and the
        // service exist.
        autoPlayTrack=intent.getIntExtra("AutoPlayTrack",-1);
        intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending=false;

        // If the manager is already loading or expanding, only the expandable flags and the
        // spinner are restored here.
        if (!Radio86948_PlaylistManager.isLoadingOrExpanding(this)) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio86948_track_types, R.array.Radio86948_track_files);
        if (playlistExpandable) {
            refreshNeeded = true;
            // A max age of 0 when restoring the track-info flow, and 86400000 ms (24 hours)
            // otherwise.
            if (this.showingTrackInfo || showingTrackInfo)
                loadPlaylist(0);
            else
                loadPlaylist(86400000L);
        }
        else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = PLAYLIST_FOLDER+"/radio_playlist_5";
            builder = builder.addTracks(this, R.array.Radio86948_track_files, R.array.Radio86948_track_titles, R.array.Radio86948_track_descriptions,R.array.Radio86948_track_types);
            builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
            builder.shuffleMode = getPlaylistMode();

            builder.repeatMode = Playlist.RepeatMode.OFF;

            builder.ownerClassName=Radio86948.this.getClass().getName();
            playlist = builder.build();
            refreshList();
        }
    } else {
        // On a fresh start the flags are computed here; after recreation they came from saved
        // state.
        if (savedState==null)
        playlistExpandable=refreshNeeded=Playlist.isExpandable(this, R.array.Radio86948_track_types,R.array.Radio86948_track_files);
        if (Radio86948_PlaylistManager.isExpanding(this))
        showRefreshSpinner();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout),ViewUtils2.ScrollDirection.NONE);

        Display display=((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display!=null)
        rotation=display.getRotation();
        // -1 takes the text color from the toolbar theme.
        applyToolbarColors(-1);
        }

@Override
public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attachBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout),ViewUtils2.ScrollDirection.NONE);
        }

@Override
protected void setContentView() {
        setContentView(R.layout.audio_main);
        }

        /**
         * Binds once per start with a START intent of player type 3; bindRequested keeps a second
         * bind from being issued before the connection arrives. Each receiver is registered only
         * if its field is null, mirroring its release in onStop, and the controls are then
         * refreshed.
         */
        @Override
        public void onStart() {
        super.onStart();

        playerType=PodcastPreferences.getPlayerType(this);

        if (!audioBound && !bindRequested) {
        bindRequested=true;
        Intent intent=new Intent("com.mivorio.dev137436.app214722.audio.action.START",null,this,AudioService.class);
        intent.putExtra("com.mivorio.dev137436.app214722.extra.PLAYER_TYPE",3);
        bindService(intent,audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver==null) {
        IntentFilter filter=new IntentFilter("com.mivorio.dev137436.app214722.broadcast.STATE_CHANGED");
        filter.addAction("com.mivorio.dev137436.app214722.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.mivorio.dev137436.app214722.broadcast.POSITION_CHANGED");
        filter.addAction("com.mivorio.dev137436.app214722.broadcast.TRACK_CHANGED");
        filter.addAction("com.mivorio.dev137436.app214722.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioReceiver=new AudioServiceReceiver();
        if (audioReceiver!=null)
        broadcastManager.registerReceiver(audioReceiver,filter);
        }

        if (ringtoneReceiver==null) {
        IntentFilter filter=new IntentFilter("com.mivorio.dev137436.app214722.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev137436.app214722.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ringtoneReceiver=new SetRingtoneReceiver();
        if (ringtoneReceiver!=null)
        broadcastManager.registerReceiver(ringtoneReceiver,filter);
        }

        if (playlistReceiver==null) {
        IntentFilter filter=new IntentFilter("com.mivorio.dev137436.app214722.Radio86948.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.mivorio.dev137436.app214722.Radio86948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.mivorio.dev137436.app214722.Radio86948.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction("com.mivorio.dev137436.app214722.Radio86948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.mivorio.dev137436.app214722.Radio86948.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver=new PlaylistManagerReceiver();
        if (playlistReceiver!=null)
        broadcastManager.registerReceiver(playlistReceiver,filter);
        }

        updatePlaybackUi();
        }

/**
 * Only expandable lists are refreshed on return. An EXPANDED status starts a fresh expansion, and
 * a SAVED status reloads the list, accepting one up to 24 hours old.
 */
@Override
protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
        AdManager.restart();
        PlaylistStatus status=Radio86948_PlaylistManager.readStatus(this);
        if (status==PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
        }
        if (status==PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
        }
        }

@Override
public void onResume() {
        super.onResume();
        }

/**
 * Saves the first visible row and current track on every pause, and clears the retained-instance
 * mark.
 */
@Override
public void onPause() {
        super.onPause();
        saveListState();
        retainedInstance=false;
        }

/**
 * Saves an expandable list unless the manager is busy, cancels the cache task, unbinds,
 * unregisters all three receivers and drops cached views, so that onStart can redo each step.
 */
@Override
public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio86948_PlaylistManager.isSavingOrExpanding(this))
        savePlaylist();

        if (cacheTask!=null) {
        cacheTask.cancel(true);
        cacheTask=null;
        }
        // bindRequested also counts, so a bind whose connection has not arrived yet is still
        // matched by an unbind.
        if (audioBound || bindRequested) {
        unbindService(audioConnection);
        audioBound=false;
        bindRequested=false;
        }
        if (audioReceiver!=null) {
        broadcastManager.unregisterReceiver(audioReceiver);
        audioReceiver=null;
        }
        if (ringtoneReceiver!=null) {
        broadcastManager.unregisterReceiver(ringtoneReceiver);
        ringtoneReceiver=null;
        }
        if (playlistReceiver!=null) {
        broadcastManager.unregisterReceiver(playlistReceiver);
        playlistReceiver=null;
        }

        // Nulling these makes later updates look the views up again.
        titleView=null;
        seekBar=null;

        hideRefreshSpinner();
        }

@Override
protected void onUserLeaveHint() {

        }

/**
 * Cancels a running lookup and drops the pending item and the service reference before the
 * superclass tears down.
 */
@Override
public void onDestroy() {
        if (trackInfoTask!=null) {
        trackInfoTask.cancel(true);
        trackInfoTask=null;
        }
        pendingItem=null;
        audioService =null;

        super.onDestroy();
}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this list and sends the playlist's current index, or 0 without a
     * playlist. Prev and next go through the service when it plays this list; otherwise they only
     * move this list's index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v!=null) {
            int id=v.getId();
            if (id==R.id.play) {
                if (audioService!=null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType=3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app214722.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app214722.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio86948");
                }
            }
            else if (id==R.id.pause) {
                if (audioService!=null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id==R.id.stop) {
                if (audioService!=null) {
                    Intent intent=new Intent(audioService.getStopAction(),null,this,audioService.getClass());
                    startService(intent);
                }
            }
            else if (id==R.id.prev) {
                if (isPlayingThisPlaylist())
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist!=null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter=recyclerView.getAdapter();
                    if (adapter!=null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id==R.id.next) {
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist!=null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter=recyclerView.getAdapter();
                    if (adapter!=null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id==R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, with a toast
                // naming the new state.
                if (getPlaylistMode()==Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
            }
            else if (id==R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For example, a tap
                // while in ONE_TRACK sets ALL_TRACKS and shows repeating_all_songs.
                Playlist.RepeatMode mode=playlist!=null?playlist.repeatMode:Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase()+"_event";
    }
    /**
     * Reconciles cache entries with the files on disk and with the player. A downloaded flag is
     * dropped when caching is off or the file is gone, and a DOWNLOADED entry gets its flag back
     * or is reset to NONE. Queued entries are downloaded again when auto-download is on, and
     * PLAYING or STREAMING marks become STOPPED once their track is no longer current. The work
     * runs on a worker thread, and the list is redrawn in onPostExecute when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio86948 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean updated=false;
            Playlist playlist=activity.playlist;
            if (playlist!=null && activity.audioCacheService !=null) {
                boolean isCacheEnabled=CachePrefs.isEnabled();
                boolean isAutoDownloadEnabled=CachePrefs.isAutoDownload();

                if (activity.audioService!=null) {
                    boolean isPlaying=activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so no row counts as current.
                    AudioItem currentItem=isPlaying?activity.audioService.getCurrentItem():AudioItem.empty();
                    int count=activity.playlist.size();
                    for (int i=0;i<count;i++) {
                        if (isCancelled()) break;
                        AudioItem item=activity.playlist.getItem(i);
                        if (item!=null) {
                            String itemUri=item.uri;
                            boolean isCurrentItem=item.isSameTrack(currentItem);

                            if (activity.audioCacheService.isAvailable(itemUri)) {
                                CacheItem cacheItem=activity.audioCacheService.getCacheItem(itemUri);

                                // A downloaded flag is kept only while caching is enabled and the
                                // file still exists.
                                if (cacheItem.downloaded) {
                                    if (!(isCacheEnabled && activity.cacheFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled && activity.cacheFileExists(cacheItem.filePath))
                                        activity.audioCacheService.setItemFlag(itemUri,true);
                                    else
                                        activity.audioCacheService.setItemStatus(itemUri,CacheItem.CacheState.NONE);
                                    updated=true;
                                }

                                // The state read here is the one before any setItemStatus call
                                // above.
                                CacheItem.CacheState state=cacheItem.state;
                                // restore download state if autodownload enabled
                                if (isAutoDownloadEnabled && state==CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state==CacheItem.CacheState.PLAYING || state==CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrentItem)) {
                                    // no longer the current track of the playing playlist
                                    activity.audioCacheService.setItemStatus(itemUri,CacheItem.CacheState.STOPPED);
                                    updated=true;
                                }
                            }
                            // The current track of the playing list is marked STREAMING or PLAYING
                            // while playing and PAUSED while paused, even when the cache has no
                            // entry for its uri.
                            if (isPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(itemUri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player, only the file checks run.
                    int count=activity.playlist.size();
                    for (int i=0;i<count;i++) {
                        if (isCancelled()) break;
                        AudioItem item=activity.playlist.getItem(i);
                        if (item!=null) {
                            String itemUri=item.uri;

                            if (activity.audioCacheService.isAvailable(itemUri)) {
                                CacheItem cacheItem=activity.audioCacheService.getCacheItem(itemUri);

                                if (cacheItem.downloaded) {
                                    if (!(isCacheEnabled && activity.cacheFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled && activity.cacheFileExists(cacheItem.filePath))
                                        activity.audioCacheService.setItemFlag(itemUri,true);
                                    else
                                        activity.audioCacheService.setItemStatus(itemUri,CacheItem.CacheState.NONE);
                                    updated=true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist!=null) {
                AudioCacheService service=activity.audioCacheService;
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The Boolean comes back from doInBackground; a cancelled task skips the redraw.
            Boolean updated=(Boolean)o;
            if (!isCancelled() && updated) {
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
