/*
 * Keeps the active audio download cache map and coordinates separate downloader, saver, loader and
 * updater services through local broadcasts. onCreate registers one receiver per helper service.
 * Requests arrive through onStartCommand actions or the AudioCacheApi methods. A download starts
 * FileDownloader under a foreground notification and is tracked in pendingDownloads and
 * activeDownloads. The receivers update item states, re-broadcast AudioCache.* events, and when
 * the active count reaches zero they save the current cache and leave the foreground. Named caches
 * live in a static map, registered by filename before a save starts and looked up by filename
 * after a load; lastChangeTime and lastSaveTime decide whether a save is needed.
 */
package com.mivorio.dev137436.app214722;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	//---STATIC---------------------------------------------------------------------------------------------------------

	private static Map<String,AudioCacheMap> caches = null;

	//------------------------------------------------------------------------------------------------------------------

	static int getDefaultCacheSize() {
		// Capacity passed as the first constructor argument to every AudioCacheMap this class
		// creates.
		return 1024;
	}

	//------------------------------------------------------------------------------------------------------------------

	static public void putCache(final String name, final AudioCacheMap map) {
		// Null or empty names are ignored, so nothing is ever stored under an empty key.
		if (name==null || name.length()==0)
			return;
		if (caches == null)
			caches = new ConcurrentHashMap<String,AudioCacheMap>();
		// Passing a null map unregisters the name instead of storing null, which ConcurrentHashMap
		// would reject.
		if (map != null)
			caches.put(name,map);
		else
			caches.remove(name);
	}

	//------------------------------------------------------------------------------------------------------------------

	static public AudioCacheMap getCache(final String name) {
		// Returns null when the name is empty, nothing has been registered yet, or the name is
		// unknown.
		if (name==null || name.length()==0 || caches == null)
			return null;
		return caches.get(name);
	}

	//------------------------------------------------------------------------------------------------------------------

	static private void markNotFound(final Context context, final String filename) {
		if (filename == null || filename.length()==0)
			return;
		// Writes the flag "notfound_"+filename to the service's private preferences; loadIfNeeded
		// reads the same key and will not request a merge-load of that file again. apply() writes
		// in the background without blocking.
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putBoolean("notfound_"+filename,true);
		editor.apply();
	}

	//---Service---------------------------------------------------------------------------------------------------------

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a ServiceBinder over this instance, so bound clients reach the
		// AudioCacheApi methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind rather than onBind when clients bind
		// again.
		return true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Cache preferences are loaded first because download and deleteCachedFile check
		// CachePrefs.isEnabled().
		CachePrefs.load(this);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. The "audio_cache" id must match the one
		// used in getNotificationBuilder. The channel is low importance, has no badge, lights or
		// vibration, and is hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache",getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		//---
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		cacheMap.statusCallback = statusCallback;
		//---
		if (downloaderReceiver == null)
		{
			// Each receiver is registered at most once, guarded by its null check. The default
			// category is added so the broadcasts, which carry that category, still match the
			// filter.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app214722.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev137436.app214722.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev137436.app214722.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev137436.app214722.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev137436.app214722.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}
		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app214722.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev137436.app214722.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev137436.app214722.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
			// Clears any save left in flight; otherwise startSaver would drop a new save of that
			// name as a duplicate.
			savingFile = "";
		}
		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app214722.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app214722.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.mivorio.dev137436.app214722.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev137436.app214722.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
			loadingFile = "";
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app214722.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev137436.app214722.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev137436.app214722.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START and SET_ITEM do nothing beyond starting the service. Any other unknown action
		// falls through to START_NOT_STICKY.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev137436.app214722.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.mivorio.dev137436.app214722.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.FILENAME");
			// An empty FILENAME extra falls back to the current cache name. With ONLY_IF_CHANGED
			// true, the save happens only while hasPendingChanges() is true.
			if ((filename == null || filename.length()==0) && currentName!=null && currentName.length()>0)
				filename = currentName;
			if (!intent.getBooleanExtra("com.mivorio.dev137436.app214722.extra.ONLY_IF_CHANGED", false) || hasPendingChanges())
				saveCache(filename);
		}
		else if (action.equals("com.mivorio.dev137436.app214722.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.FILENAME");
			if ((filename == null || filename.length()==0) && currentName!=null && currentName.length()>0)
				filename = currentName;
			loadCache(filename);
		}
		else if (action.equals("com.mivorio.dev137436.app214722.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.mivorio.dev137436.app214722.AudioCache.action.DOWNLOAD"))
		{
			// AUTOPLAY_INTENT is a PendingIntent that the receivers fire once the file is ready.
			download(intent.getStringExtra("com.mivorio.dev137436.app214722.extra.FROM_URI"),
					intent.getBooleanExtra("com.mivorio.dev137436.app214722.extra.OVERWRITE",false),
					intent.getBooleanExtra("com.mivorio.dev137436.app214722.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.mivorio.dev137436.app214722.extra.AUTOPLAY_INTENT")
				);
		}
		else if (action.equals("com.mivorio.dev137436.app214722.AudioCache.action.DELETE"))
		{
			deleteCachedFile(intent.getStringExtra("com.mivorio.dev137436.app214722.extra.FROM_URI"));
		}
		// Not sticky: after the process is killed, the system does not restart the service unless
		// new start intents are pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so results arriving during teardown are not handled
		// against a half-destroyed service. The in-flight save and load names are cleared with
		// them.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run while cacheMap is still set, since it starts the saver with that map. It does
		// nothing unless changes are pending.
		saveCurrentCache();
		if (cacheMap != null)
		{
			// Maps can outlive the service in the static registry, so their callbacks into this
			// instance are cut.
			cacheMap.statusCallback = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	//---

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Results count only for the save tracked in savingFile; results for other names are
			// ignored. Every outcome clears savingFile, then starts loading pendingName if one was
			// deferred and clears it.
			if ("com.mivorio.dev137436.app214722.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.FILENAME");
				if (filename!=null && filename.equals(savingFile))
				{
					// Recording the save time turns hasPendingChanges() false until the next
					// status change. For example, a change at 1000 followed by a save at 1500
					// leaves nothing pending.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFile = "";
					if (pendingName!=null && pendingName.length()>0)
					{
						loadCache(pendingName);
						pendingName = "";
					}
				}
			}
			else if ("com.mivorio.dev137436.app214722.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.FILENAME");
				if (filename!=null && filename.equals(savingFile))
				{
					broadcastCancelled(filename);
					savingFile = "";
					if (pendingName!=null && pendingName.length()>0)
					{
						loadCache(pendingName);
						pendingName = "";
					}
				}
			}
			else if ("com.mivorio.dev137436.app214722.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.FILENAME");
				if (filename!=null && filename.equals(savingFile))
				{
					broadcastError();
					savingFile = "";
					if (pendingName!=null && pendingName.length()>0)
					{
						loadCache(pendingName);
						pendingName = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app214722.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.FILENAME");
				if (filename!=null && filename.length()>0)
				{
					// MERGE_AND_DELETE marks loads requested by loadIfNeeded. The map loaded for
					// another filename absorbs the current map's items and becomes the current
					// cache under currentName. Its file is then deleted, flagged not-found and
					// unregistered. For example, with current "a", loading "b" leaves b's map plus
					// a's items registered as "a", and b's file removed.
					if (intent.getBooleanExtra("com.mivorio.dev137436.app214722.extra.MERGE_AND_DELETE", false)) {
						boolean merged = false;
						if (!filename.equals(currentName)) {
							//---get the loaded cache and merge the current one into it
							AudioCacheMap map = getCache(filename);
							if (map != null) {
								map.deleteListener = deleteListener;
								map.statusCallback = statusCallback;
								if (map != cacheMap && cacheMap != null)
									map.mergeFrom(cacheMap);
								cacheMap = map;
								// If currentName is empty, putCache ignores the call, so the
								// merged map is current but not registered.
								putCache(currentName, cacheMap);
								//---delete the merged cache file
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									// The merge ignores the delete result; the file is flagged
									// not-found below whatever the outcome.
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
										@Override
										public void onDeleteResult(boolean deleted) {

										}
									});
									deleteTask.execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								// caches cannot be null here, because getCache returned a map from
								// it.
								caches.remove(filename);
								merged = true;
							}
						}
						if (merged) {
							// Marking a change makes the next saveCurrentCache write the merged
							// map out.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else {
						// A plain load matters only if its name is still the current one; a LOADED
						// for any other name is ignored. switchCache with true merges the
						// in-memory map into the loaded one when they differ. Because loadingFile
						// still holds this name at that point, the loadCache inside switchCache
						// returns early.
						if (filename.equals(currentName)) {
							switchCache(filename, true);
							if (filename.equals(pendingName))
								pendingName = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFile = "";
						}
					}
				}
			}
			else if ("com.mivorio.dev137436.app214722.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.FILENAME");
				if (filename!=null && filename.equals(loadingFile))
				{
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if ("com.mivorio.dev137436.app214722.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.FILENAME");
				// In merge mode, a missing file is only remembered so it is not requested again.
				// Otherwise it is reported as an error if it was the tracked load.
				if (intent.getBooleanExtra("com.mivorio.dev137436.app214722.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev137436.app214722.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.FILENAME");
				// Errors of merge-mode loads are ignored; only the tracked regular load reports
				// one.
				if (!intent.getBooleanExtra("com.mivorio.dev137436.app214722.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// AUDIO_CACHE_FILENAME holds the cache name that was current when the download
			// started. If it still matches, the event is applied; otherwise it is applied only if
			// the current map has the key available. The action checks are separate ifs, but each
			// intent carries one action, so only one branch runs.
			String fn = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.AUDIO_CACHE_FILENAME");
			boolean itemIsCurrent = fn!=null && fn.equals(currentName);
			if ("com.mivorio.dev137436.app214722.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.FROM_URI");
				if (fromUri != null && fromUri.length()>0 && (itemIsCurrent || cacheMap.isAvailable(fromUri)))
				{
					String toPath = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.TO_PATH");
					cacheMap.setItemStatus(fromUri,CacheItem.CacheState.DOWNLOADING);
					// The key may already be pending from download(); the set ignores the
					// duplicate.
					addPending(fromUri);
					broadcastDownloading(fromUri,toPath);
				}
			}
			if ("com.mivorio.dev137436.app214722.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.FROM_URI");
				if (fromUri != null && fromUri.length()>0 && (itemIsCurrent || cacheMap.isAvailable(fromUri)))
				{
					String toPath = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.TO_PATH");
					cacheMap.setItemFlag(fromUri,true);
					cacheMap.setItemStatus(fromUri,CacheItem.CacheState.DOWNLOADED);
					// The autoplay PendingIntent is fired once the file is marked downloaded. A
					// cancelled PendingIntent is silently ignored.
					if (intent.getBooleanExtra("com.mivorio.dev137436.app214722.extra.AUTOPLAY",false)) {
						PendingIntent play = intent.getParcelableExtra("com.mivorio.dev137436.app214722.extra.AUTOPLAY_INTENT");
						if (play != null) {
							try {
								play.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Must be computed before the key is removed from the pending set, since the
					// removal makes isPending false.
					boolean wasPending = itemIsCurrent || isPending(fromUri);
					if (pendingDownloads!=null)
					{
						pendingDownloads.remove(fromUri);
						// The set is reset to null when empty; addPending recreates it and
						// isPending treats null as empty.
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					broadcastDownloaded(fromUri,toPath);
					if (wasPending)
					{
						// activeDownloads goes up once per showForegroundNotification and down
						// once per finished download, clamped at zero. With two downloads running
						// the count is 2. The first finish leaves 1 and the notification stays;
						// the second reaches 0, saves the cache and removes the notification.
						activeDownloads--;
						if (activeDownloads<=0)
						{
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
				// The download belonged to a cache that is no longer current, so AudioCacheUpdater
				// is started to record the key and path in that named cache. It gets the original
				// extras plus cache name, key and path, and its result returns through
				// AudioCacheUpdaterReceiver. This runs even when the block above did not match.
				if (!itemIsCurrent) //---download wasnt in current cache
				{
					String path = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.TO_PATH");
					if (fn!=null && !fn.isEmpty() && fromUri!=null && !fromUri.isEmpty() && path!=null && !path.isEmpty()) {
						Intent updater = new Intent("com.mivorio.dev137436.app214722.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null)
							updater.putExtras(intent.getExtras());
						updater.putExtra("com.mivorio.dev137436.app214722.extra.AUDIO_CACHE_FILENAME", fn);
						updater.putExtra("com.mivorio.dev137436.app214722.extra.KEY", fromUri);
						updater.putExtra("com.mivorio.dev137436.app214722.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this,updater);
					}
				}
			}
			if ("com.mivorio.dev137436.app214722.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.FROM_URI");
				if (fromUri != null && fromUri.length()>0 && (itemIsCurrent || cacheMap.isAvailable(fromUri)))
				{
					long progress = intent.getLongExtra("com.mivorio.dev137436.app214722.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev137436.app214722.extra.TOTAL_BYTES", 0);
					String name = "";
					String toPath = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.TO_PATH");
					if (toPath != null)
					{
						// Keeps the text after the last '/' or, failing that, the last '\'. For
						// example, "/x/cache/a1.mp3" gives "a1.mp3"; a path with neither separator
						// is used whole.
						int idx = toPath.lastIndexOf('/');
						if (idx < 0)
							idx = toPath.lastIndexOf('\\');
						name = (idx >= 0) ? toPath.substring(idx+1) : toPath;
					}
					// The byte counts are cast to int because setProgress takes ints.
					Notification notification = getNotificationBuilder()
							.setContentText(name)
							.setProgress((int)total, (int)progress,false)
							.build();
					// Uses the same id as the foreground notification, so progress replaces that
					// notification instead of adding one.
					notificationManager.notify(R.id.audio_download_notification,notification);
				}
			}
			if ("com.mivorio.dev137436.app214722.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.FROM_URI");
				if (fromUri != null && fromUri.length()>0 && (itemIsCurrent || cacheMap.isAvailable(fromUri)))
				{
					// Unlike DOWNLOADED, a cancellation broadcasts nothing itself; only the
					// status-change broadcast from the map goes out.
					cacheMap.setItemStatus(fromUri,CacheItem.CacheState.CANCELLED);
					if (itemIsCurrent || isPending(fromUri))
					{
						if (pendingDownloads!=null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads<=0)
						{
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.mivorio.dev137436.app214722.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.FROM_URI");
				if (fromUri != null && fromUri.length()>0 && (itemIsCurrent || cacheMap.isAvailable(fromUri)))
				{
					cacheMap.setItemStatus(fromUri,CacheItem.CacheState.ERROR);
					String error = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.ERROR_MESSAGE");
					// This path carries the message in the FILE extra, whereas broadcastErrorFor
					// puts it in ERROR_MESSAGE and the file in FILE.
					if (error!=null && error.length()>0)
					{
						//---the message is sent in the file extra
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.mivorio.dev137436.app214722.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.mivorio.dev137436.app214722.extra.FILE",error);
						localBroadcastManager.sendBroadcast(errorIntent);
					}
					else
						broadcastError();
					if (itemIsCurrent || isPending(fromUri))
					{
						if (pendingDownloads!=null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads<=0)
						{
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The updater has written a download into a non-current cache. Autoplay fires and
			// DOWNLOADED is broadcast either way. Only a key still pending here releases its slot
			// in activeDownloads.
			if ("com.mivorio.dev137436.app214722.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.KEY");
				if (key != null && key.length()>0)
				{
					String path = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.PATH");
					if (intent.getBooleanExtra("com.mivorio.dev137436.app214722.extra.AUTOPLAY",false)) {
						PendingIntent play = intent.getParcelableExtra("com.mivorio.dev137436.app214722.extra.AUTOPLAY_INTENT");
						if (play != null) {
							try {
								play.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isPending(key))
					{
						if (pendingDownloads!=null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key,path);
						activeDownloads--;
						if (activeDownloads<=0)
						{
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
					else
						broadcastDownloaded(key,path);
				}
			}
			else if ("com.mivorio.dev137436.app214722.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.KEY");
				// Cancel and error from the updater only release the pending slot. No broadcast is
				// sent.
				if (key!=null && key.length()>0 && isPending(key))
				{
					if (pendingDownloads!=null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads<=0)
					{
						activeDownloads = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			}
			else if ("com.mivorio.dev137436.app214722.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev137436.app214722.extra.KEY");
				if (key!=null && key.length()>0 && isPending(key))
				{
					if (pendingDownloads!=null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads<=0)
					{
						activeDownloads = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			}
		}
	}
	
	//---IMPLEMENTATION-------------------------------------------------------------------------------------------------

	LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Keys of downloads started here and not yet finished; null whenever empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of foreground starts not yet matched by a finish. It never goes below zero.
	 */
	private int activeDownloads;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the cache the current map belongs to; empty until selectCache or a load picks one.
	 */
	private String currentName = "";
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Names of the save and load in flight, "" when none; they drop duplicate requests for the
	 * same name.
	 */
	private String savingFile;
	private String loadingFile;
	private StatusListener statusListener;

	/**
	 * Name of a load to run after the current save finishes; cleared once it is started or loaded.
	 */
	private String pendingName = "";

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built lazily and reused. Callers set the content text on this shared builder before each
		// build, so each notification shows the last text set.
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		return notificationBuilder;
	}

	/**
	 * Given to every map this class creates or adopts. It turns delete outcomes into DELETED or
	 * ERROR broadcasts.
	 */
	private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
		@Override
		public void onFileDeleted(String key, String path, boolean isDeleted) {
			if (isDeleted)
				broadcastDeleted(key,path);
			else
				broadcastErrorFor(key,getString(R.string.unable_to_delete_file,path));
		}
	};

	/**
	 * Initialized before onCreate runs, using deleteListener, which is declared above and
	 * therefore already set.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	private StatusListener statusCallback = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status) {
			// Every item status change bumps lastChangeTime, which is what makes
			// hasPendingChanges() true. The change is then broadcast as STATUS_CHANGE and passed
			// to statusListener if one is set.
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev137436.app214722.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev137436.app214722.extra.STATUS",status.name());
			intent.putExtra("com.mivorio.dev137436.app214722.extra.FILE",key);
			localBroadcastManager.sendBroadcast(intent);
			if (statusListener != null)
				statusListener.onStatusChanged(key,status);
		}
	};

	/**
	 * The map is registered under the filename before AudioCacheSaver is started with only the
	 * name. A second save of the same name is dropped until its result arrives. Because it is
	 * started with startForegroundService, on API 26+ the saver must call startForeground itself.
	 */
	private void startSaver(final String filename, final AudioCacheMap cache)
	{
		if (filename == null || filename.length()==0)
			return;
		if (cache == null)
			return;
		if (filename.equals(savingFile))
			return; //---already saving...
		Intent intent = new Intent(this, AudioCacheSaver.class);
		putCache(filename,cache);
		intent.putExtra("com.mivorio.dev137436.app214722.extra.FILENAME", filename);
		savingFile = filename;
		ContextCompat.startForegroundService(this,intent);
	}

	/**
	 * If the name is already registered, that map is adopted, taking the current map's items when
	 * loadIfNeeded is true, and becomes current. Otherwise an empty map is registered and a load
	 * of the file is started. currentName is updated in both cases.
	 */
	private void switchCache(final String filename, final boolean loadIfNeeded)
	{
		//---get or create new cache
		AudioCacheMap newMap = getCache(filename);
		if (newMap == null)
		{
			cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
			cacheMap.statusCallback = statusCallback;
			putCache(filename,cacheMap);
			//---start from scratch
			loadCache(filename);
		}
		else
		{
			newMap.deleteListener = deleteListener;
			newMap.statusCallback = statusCallback;
			if (loadIfNeeded && cacheMap!=null && newMap!=cacheMap)
				newMap.mergeFrom(cacheMap);
			cacheMap = newMap;
		}
		currentName = filename;
	}

	/**
	 * Unlike saveCache, this saves only when something changed since the last completed save.
	 */
	private void saveCurrentCache()
	{
		if (hasPendingChanges())
		{
			startSaver(currentName,cacheMap);
		}
	}

	private void saveCache(final String filename)
	{
		startSaver(filename,cacheMap);
	}

	private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app214722.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app214722.extra.FROM_URI",fromUri);
		intent.putExtra("com.mivorio.dev137436.app214722.extra.TO_PATH",toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private boolean hasPendingChanges()
	{
		// A save completing after the last change makes this false. For example, change at 2000
		// and save at 1500 gives true; save at 2500 gives false.
		return lastChangeTime > lastSaveTime;
	}

	private void addPending(final String fromUri)
	{
		if (pendingDownloads == null)
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		pendingDownloads.add(fromUri);
	}

	/**
	 * Unlike loadIfNeeded, this tracks the load in loadingFile, so its result goes to the regular
	 * branch of the loader receiver.
	 */
	final void loadCache(final String filename) {
		if (filename == null || filename.length()==0)
			return;
		if (filename.equals(loadingFile))
			return; //---already loading...
		Intent loader = new Intent(this, AudioCacheLoader.class);
		loader.putExtra("com.mivorio.dev137436.app214722.extra.FILENAME", filename);
		loadingFile = filename;
		startService(loader);
		// A deferred load of this same name is satisfied by this request.
		if (filename.equals(pendingName))
			pendingName = "";
	}

	final void broadcastLoaded(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app214722.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app214722.extra.FILENAME",filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorFor(final String file, final String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app214722.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app214722.extra.ERROR_MESSAGE",message);
		intent.putExtra("com.mivorio.dev137436.app214722.extra.FILE",file);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(final String key, final String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app214722.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app214722.extra.FROM_URI",key);
		intent.putExtra("com.mivorio.dev137436.app214722.extra.TO_PATH",path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app214722.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app214722.extra.FILENAME",filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app214722.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app214722.extra.FILENAME",filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app214722.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app214722.extra.FILE","");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Starts a merge-load only if the file was never flagged missing and is not the current cache.
	 * loadingFile is not set here, so merge-loads never block or get blocked by a regular load.
	 */
	public final void loadIfNeeded(String filename) {
		if (filename.length()>0)
		{
			boolean notFound = false;
			SharedPreferences prefs = getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
			if (prefs != null)
				notFound = prefs.getBoolean("notfound_"+filename,false);
			if (!notFound && !filename.equals(currentName))
			{
				Intent loader = new Intent(this, AudioCacheLoader.class);
				loader.putExtra("com.mivorio.dev137436.app214722.extra.FILENAME", filename);
				loader.putExtra("com.mivorio.dev137436.app214722.extra.MERGE_AND_DELETE", true);
				startService(loader);
			}
		}
	}

	//region AudioCacheApi
	@Override
	public final void setProgress(String key, int percent)
	{
		if (cacheMap!=null)
			cacheMap.setProgress(key,percent);
	}

	@Override
	public final void selectCache(final String filename) {
		// Selecting the current name does nothing. When no name is set yet, the switch merges
		// items gathered so far into the chosen cache. Otherwise the current map is registered and
		// saved under its old name and the switch happens without merging. For example, from "a"
		// to "b": a save of "a" starts, then "b" is adopted or loaded.
		if (filename.length()>0)
		{
			if (cacheMap != null)
			{
				if (filename.equals(currentName))
					return;
				if (currentName==null || currentName.length()<=0) {
					switchCache(filename,true);
					return;
				}
				//---save it
				putCache(currentName, cacheMap);
				saveCache(currentName);
			}
			switchCache(filename,false);
		}
	}

	@Override
	public final void updateItem(final String key, final int percent, final CacheItem.CacheState status)
	{
		if (cacheMap!=null)
			cacheMap.updateItem(key,percent,status);
	}

	@Override
	public final void setItemStatus(final String key, final CacheItem.CacheState status)
	{
		if (cacheMap!=null)
			cacheMap.setItemStatus(key,status);
	}

	@Override
	public final void setItemFlag(final String key, final boolean downloaded)
	{
		if (cacheMap!=null)
			cacheMap.setItemFlag(key,downloaded);
	}

	final boolean isPending(String key)
	{
		return pendingDownloads!=null && key!=null && pendingDownloads.contains(key);
	}

	final void broadcastDownloading(final String fromUri, final String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app214722.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app214722.extra.FROM_URI",fromUri);
		intent.putExtra("com.mivorio.dev137436.app214722.extra.TO_PATH",toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String fromUri, final String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app214722.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app214722.extra.FROM_URI",fromUri);
		intent.putExtra("com.mivorio.dev137436.app214722.extra.TO_PATH",toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Each call must be matched by exactly one decrement in a receiver, or the foreground
	 * notification is never removed.
	 */
	private void showForegroundNotification(final Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification,notification);
	}

	@Override
	public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {

		// Order of checks: an already pending key returns true without a new request. A cached
		// file that still exists, when overwrite is off, is marked READY and announced as already
		// in cache. If caching is disabled, the method returns false. Only after these does it
		// start a download.
		if (isPending(fromUri))
			return true;
		if (cacheMap == null || fromUri == null || fromUri.length() == 0)
			return false;
		if (!overwrite && cacheMap.isInCache(fromUri))
		{
			String path = cacheMap.getPath(fromUri);
			if (new File(path).exists())
			{
				cacheMap.setItemStatus(fromUri,CacheItem.CacheState.READY);
				broadcastAlreadyInCache(fromUri,path);
				return true;
			}
		}
		if (!CachePrefs.isEnabled())
			return false;
		// Shown only for a download that starts: nothing would end it after the returns above.
		showForegroundNotification(getNotificationBuilder()
				.setContentText("")
				.build());
		cacheMap.setItemStatus(fromUri,CacheItem.CacheState.QUEUED);
		// Makes sure the cache directory exists before the downloader writes into it; the result
		// is not checked.
		new File(cacheMap.getCacheDir()).mkdirs();
		{
			String path = cacheMap.createTempPath(fromUri);
			cacheMap.setPath(fromUri, path);
			Intent fileDownloader = new Intent(this, FileDownloader.class);
			fileDownloader.putExtra("com.mivorio.dev137436.app214722.extra.FROM_URI", fromUri);
			fileDownloader.putExtra("com.mivorio.dev137436.app214722.extra.TO_PATH", cacheMap.getPath(fromUri));
			fileDownloader.putExtra("com.mivorio.dev137436.app214722.extra.ACCEPT_HEADER", "audio/*");
			fileDownloader.putExtra("com.mivorio.dev137436.app214722.extra.AUTOPLAY", autoplay);
			// Lets FileDownloaderReceiver tell whether the finished file belongs to the cache that
			// is current then.
			fileDownloader.putExtra("com.mivorio.dev137436.app214722.extra.AUDIO_CACHE_FILENAME", currentName);
			fileDownloader.putExtra("com.mivorio.dev137436.app214722.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent!=null)
				fileDownloader.putExtra("com.mivorio.dev137436.app214722.extra.AUTOPLAY_INTENT", autoplayIntent);
			fileDownloader.putExtra("com.mivorio.dev137436.app214722.extra.OVERWRITE", false);
			// The list goes to FileDownloader under UNACCEPTABLE_MIME_TYPES, with "text/html" its
			// only entry.
			ArrayList<String> unacceptable = new ArrayList<String>(); //---mime types never to download
			unacceptable.add("text/html");
			fileDownloader.putStringArrayListExtra("com.mivorio.dev137436.app214722.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
			startService(fileDownloader);
			// Added after startService, and re-added harmlessly by the DOWNLOADING broadcast.
			addPending(fromUri);
			return true;
		}
	}

	@Override
	public final boolean downloadFile(final String fromUri)
	{
		return download(fromUri,false,false,null);
	}

	@Override
	public final void cancelDownload(final String fromUri) {
		if (cacheMap!=null && fromUri!=null && fromUri.length()>0)
		{
			CacheItem.CacheState state = cacheMap.getState(fromUri);
			// Only queued or running downloads get a cancel request. The outcome comes back as a
			// FileDownloader CANCELLED broadcast.
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
			{
				Intent cancel = new Intent("com.mivorio.dev137436.app214722.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancel.putExtra("com.mivorio.dev137436.app214722.extra.FROM_URI",fromUri);
				cancel.putExtra("com.mivorio.dev137436.app214722.extra.TIMESTAMP", System.currentTimeMillis());
				cancel.putExtra("com.mivorio.dev137436.app214722.extra.AUDIO_CACHE_FILENAME",currentName);
				startService(cancel);
			}
		}
	}

	@Override
	public final boolean deleteCachedFile(final String key)
	{
		// Returns true whenever caching is enabled and the key is cached, even if the path is
		// empty or the deletion is still running. The real outcome arrives later as DELETED or
		// ERROR.
		if (cacheMap!=null && key!=null && key.length()>0)
		{
			if (CachePrefs.isEnabled() && cacheMap.isInCache(key))
			{
				String path = cacheMap.getPath(key);
				if (path!=null && path.length()>0)
				{
					if (new File(path).exists()) {
						FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
							@Override
							public void onDeleteResult(boolean deleted) {
								if (deleted) {
									// cacheMap is read when the task finishes, so it may have been
									// cleared by onDestroy or replaced by a cache switch in the
									// meantime.
									if (cacheMap != null) {
										cacheMap.setItemFlag(key, false);
										cacheMap.setItemStatus(key, CacheItem.CacheState.READY);
									}
									broadcastDeleted(key, path);
								}
								else
									broadcastErrorFor(key,getString(R.string.unable_to_delete_file,path));
							}
						});
						deleteTask.execute(path);
					}
					else {
						// The file is already gone, so the item is reset at once and no DELETED
						// broadcast is sent.
						cacheMap.setItemFlag(key, false);
						cacheMap.setItemStatus(key, CacheItem.CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public final CacheItem getCacheItem(String key)
	{
		// With no current map, the query methods return neutral values: an empty item, false, or
		// "".
		if (cacheMap!=null)
			return cacheMap.getItem(key);
		return CacheItem.empty();
	}

	@Override
	public final boolean isAvailable(String key) {
		if (cacheMap!=null)
			return cacheMap.isAvailable(key);
		return false;
	}

	@Override
	public final boolean isInCache(String key) {
		if (cacheMap!=null)
			return cacheMap.isInCache(key);
		return false;
	}

	@Override
	public final String getPath(String key) {
		if (cacheMap!=null)
			return cacheMap.getPath(key);
		return "";
	}

	@Override
	public final String getFileName(String key) {
		if (cacheMap!=null)
			return cacheMap.getFileName(key);
		return "";
	}

	@Override
	public final String getCacheDirPath() {
		if (cacheMap!=null)
			return cacheMap.getCacheDir();
		return "";
	}
	//endregion
}
