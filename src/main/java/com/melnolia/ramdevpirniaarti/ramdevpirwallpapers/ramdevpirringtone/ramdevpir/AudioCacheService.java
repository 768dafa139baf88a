/*
 * Keeps a map of audio cache entries for the named cache in use, downloads entries through
 * FileDownloader, and writes and reads whole maps through the AudioCacheSaver and AudioCacheLoader
 * services. Requests arrive as onStartCommand actions or as direct calls through the binder. Each
 * request starts a helper service with an intent, and the results come back as local broadcasts to
 * four inner receivers, which update the map and rebroadcast AudioCache.* events. The service
 * tracks the map in use, the names being saved or loaded, the keys still downloading and a
 * foreground counter, and compares two timestamps to decide whether a save is due. A static
 * registry holds maps by name, so switching back to a name reuses its map instead of rebuilding
 * it.
 */
package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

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
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {

	/**
	 * Size handed to each AudioCacheMap this service constructs, through defaultCacheSize().
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;

	/**
	 * Static, so it outlives one service instance within the process. It stays null until the
	 * first registerCache call with a non-empty name, which creates it as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> registry;

	/**
	 * Empty until setCurrent picks a name. setCurrent reads the empty value as "first switch" and
	 * then merges. download stamps this value on each request, and the downloader receiver
	 * compares replies against it.
	 */
	private String currentName = "";
	/**
	 * Name of the save in flight. saveCache refuses a second save of the same name while it is
	 * set. It is cleared by any saver reply for that name and reset to empty in onCreate and
	 * onDestroy.
	 */
	private String savingName;
	/**
	 * Name of the load in flight. loadCache skips a repeat request for the same name. Each
	 * non-merge loader reply for this name clears it.
	 */
	private String loadingName;
	/**
	 * Name of a load deferred until the current save ends. The saver receiver loads it after
	 * SAVED, CANCELLED or ERROR and then empties it.
	 */
	private String pendingName = "";
	/**
	 * Number of foreground requests still open. Each download() call that hands a download to
	 * FileDownloader adds one. Each terminal downloader or updater broadcast for a current or
	 * pending key takes one away, clamped at zero. At zero the map is saved and the foreground
	 * notification is removed.
	 */
	private int foregroundCount;

	/**
	 * Wall-clock milliseconds of the last status change, or of the last load or merge. hasChanges
	 * compares it with lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Start time of the last confirmed save. Example: a change at 1000, a save started at 1200 and
	 * confirmed, then a change at 1300 gives 1300 > 1200, so hasChanges is true again.
	 */
	private long lastSaveTime;
	/** When the save of savingName was started. */
	private long savingTime;

	/**
	 * Used to repost the foreground notification with download progress under the same id that
	 * startForeground used.
	 */
	private NotificationManager notificationManager;
	/**
	 * Built once and reused. Each download and progress update mutates this one builder, so every
	 * foreground notification shares its title, icon and channel.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Keys handed to the downloader whose final reply has not arrived. The receivers set it back
	 * to null when its last key is removed, so every reader must check for null.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Optional second listener. cacheListener forwards each status change to it when it is
	 * non-null.
	 */
	private AudioCacheListener.StatusListener statusListener;

	/**
	 * Given to every map this service builds or adopts. It turns map-initiated deletions into
	 * DELETED broadcasts, or into ERROR broadcasts carrying a message that names the path.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDelete(String file, String path, boolean success) {
			if (success) {
				sendDeleted(file, path);

			} else {
				sendErrorMessage(file, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Java runs field initializers in order, so deleteCallback must stay declared above this field
	 * or the map would receive null. onCreate keeps this map unless it is null or EMPTY, and then
	 * attaches cacheListener.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);

	// Cache listener
	private AudioCacheListener.StatusListener cacheListener = new AudioCacheListener.StatusListener() {
		@Override
		public void onStatusChanged(String file, CacheItem.Status status) {
			// Stamping the time here is what lets hasChanges see every status change made through
			// the map.
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status travels as its enum name string, next to the key under FILE.
			intent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.STATUS", status.name());
			intent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FILE", file);
			broadcastManager.sendBroadcast(intent);

			if (statusListener != null) {
				statusListener.onStatusChanged(file, status);
			}
		}
	};

	// Broadcasts
	LocalBroadcastManager broadcastManager;

	// Receivers
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Each receiver is non-null only while registered. onCreate creates and registers it, and
	 * onDestroy unregisters it and sets it back to null.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Startup cache size.
	 */
	static int defaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}

	/**
	 * A null or empty name is ignored. A null map removes the name instead. Example:
	 * registerCache("a", m) then registerCache("a", null) leaves no entry for "a".
	 */
	public static void registerCache(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (registry == null) {
				registry = new ConcurrentHashMap<>();
			}
			if (registry != null) {
				if (map != null) {
					registry.put(filename, map);
				} else {
					registry.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, an unknown name, or when nothing has been registered
	 * yet.
	 */
	public static AudioCacheMap findCache(String filename) {
		if (filename != null && filename.length() > 0 && registry != null) {
			return registry.get(filename);
		}
		return null;
	}

	/**
	 * Like the other map setters below, this does nothing once onDestroy has set cache to null.
	 */
	public final void setProgress(String key, int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}

	/**
	 * Writes notfound_<name>=true into the private "AudioCacheService" preferences. loadIfNeeded
	 * reads that key and never requests the name again. apply() commits asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	public final void setStatus(String key, int retries, CacheItem.Status status) {
		if (cache != null) {
			cache.setStatus(key, retries, status);
		}
	}

	public final void setStatus(String key, CacheItem.Status status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	public final void setFlag(String key, boolean flag) {
		if (cache != null) {
			cache.setFlag(key, flag);
		}
	}

	/**
	 * Null-safe, because pendingDownloads is null whenever no download is tracked.
	 */
	final boolean isPending(String key) {
		if (pendingDownloads != null && key != null) {
			return pendingDownloads.contains(key);
		}
		return false;
	}

	/**
	 * Plain download: no overwrite, no autoplay.
	 */
	public final boolean download(String key) {
		return download(key, false, false, null);
	}

	/**
	 * Returns true when the key is already pending, already cached with its file on disk, or
	 * handed to FileDownloader. Returns false for a null or empty key, a null map, or no
	 * connectivity.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {

		// Already pending?
		if (isPending(key)) {
			return true;
		}

		if (cache != null && key != null && key.length() > 0) {
			// An entry only counts as cached if its file still exists. A cached entry whose file
			// is gone falls through to a fresh download.
			if (!overwrite && cache.isCached(key)) {
				String filePath = cache.getFilePath(key);
				if (new File(filePath).exists()) {
					// Answers from the cache with READY and ALREADY_IN_CACHE, never with
					// DOWNLOADED, and without going to the foreground.
					cache.setStatus(key, CacheItem.Status.READY);
					sendAlreadyInCache(key, filePath);
					return true;
				}
			}

			// The connectivity check comes after the cache lookup, so cached files are still
			// served offline.
			if (!ConnectivityUtil.isConnected()) {
				return false;
			}

			// Marking QUEUED goes through the map, so cacheListener broadcasts STATUS_CHANGE
			// before the download starts.
			cache.setStatus(key, CacheItem.Status.QUEUED);

			File file = new File(cache.getDirectory());
			// The mkdirs result is not checked; a directory that already exists is fine.
			file.mkdirs();

			// The new path is stored in the map first, so the TO_PATH extra below reads back the
			// path just set.
			String tempPath = cache.createFilePath(key);
			cache.setFilePath(key, tempPath);

			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FROM_URI", key);
			intent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.TO_PATH", cache.getFilePath(key));
			intent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.AUTOPLAY", autoPlay);
			// Stamps the cache name the request was made under. The downloader receiver compares
			// it with currentName to tell a reply for the map in use from one for a map switched
			// away from.
			intent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.AUDIO_CACHE_FILENAME", currentName);
			intent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.TIMESTAMP", System.currentTimeMillis());

			if (autoPlayIntent != null) {
				intent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.AUTOPLAY_INTENT", autoPlayIntent);
			}
			intent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.OVERWRITE", false);

			ArrayList<String> list = new ArrayList<>();
			list.add("text/html");
			intent.putStringArrayListExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.UNACCEPTABLE_MIME_TYPES", list);

			// Counts one more foreground request and posts the notification before the downloader
			// starts. The content text is blanked because the shared builder may still show the
			// previous file name.
			startForegroundWith(getNotificationBuilder()
						.setContentText("")
						.build());

			startService(intent);

			// The DOWNLOADING reply adds the key again, which the set ignores as a duplicate.
			trackPending(key);
			return true;
		}
		return false;
	}

	/**
	 * Only a QUEUED or DOWNLOADING entry can be cancelled. The status changes only when the
	 * downloader answers with CANCELLED, which the downloader receiver handles.
	 */
	public final void cancelDownload(String filename) {
		if (cache != null && filename != null && filename.length() > 0) {
			CacheItem.Status status = cache.getStatus(filename);
			if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING) {
				return;
			}

			Intent intent = new Intent("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FROM_URI", filename);
			intent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.AUDIO_CACHE_FILENAME", currentName);

			startService(intent);
		}
	}

	/**
	 * Requires connectivity and a cached entry, and returns true in that case even when the stored
	 * path is empty. The file is deleted asynchronously by FileDeleteTask, and the map is updated
	 * only in its callback.
	 */
	public final boolean deleteCached(final String filename) {
		if (cache != null && filename != null && filename.length() > 0
				&& ConnectivityUtil.isConnected() && cache.isCached(filename)) {

			final String path = cache.getFilePath(filename);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
						@Override
						public void onResult(boolean success) {
							if (success) {
								// After a successful delete, the entry stays in the map with its
								// flag cleared and status READY, followed by a DELETED broadcast.
								cache.setFlag(filename, false);
								cache.setStatus(filename, CacheItem.Status.READY);

								sendDeleted(filename, path);

							} else {
								sendErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
							}
						}
					});

					task.execute(path);

				} else {
					// File didn't exist
					cache.setFlag(filename, false);
					cache.setStatus(filename, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * This accessor and the ones below return neutral defaults (an empty item, false or "") once
	 * onDestroy has set cache to null.
	 */
	public final CacheItem getCacheItem(String key) {
		return cache != null ? cache.getItem(key) : CacheItem.empty();
	}

	public final boolean contains(String key) {
		return cache != null ? cache.contains(key) : false;
	}

	public final boolean isCached(String key) {
		return cache != null ? cache.isCached(key) : false;
	}

	public final String getFilePath(String key) {
		return cache != null ? cache.getFilePath(key) : "";
	}

	public final String getTempPath(String key) {
		return cache != null ? cache.getTempPath(key) : "";
	}

	/**
	 * filename must be non-null, and an empty name does nothing. When leaving a named cache, the
	 * old map is registered and saved before the switch. On the first call (no current name yet)
	 * move is true, so entries gathered in the unnamed map are merged into the map for the new
	 * name.
	 */
	public final void setCurrent(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (!filename.equals(currentName)) {
					if (currentName != null && currentName.length() > 0) {
						// Registering the outgoing map lets a later switch back to this name find
						// it through findCache instead of loading it again.
						AudioCacheService.registerCache(currentName, this.cache);

						// Must run before switchCurrent, while cache still refers to the outgoing
						// map. saveCache saves the map it is given, under the old name.
						queueSave(currentName);

						switchCurrent(filename, false);

					} else {
						// No named cache yet: entries collected in the unnamed startup map are
						// carried into the new name's map.
						switchCurrent(filename, true);
					}
				}
			} else {
				// cache is null only after onDestroy, so there is nothing to merge.
				switchCurrent(filename, false);
			}
		}
	}

	/**
	 * Reuses the registered map for filename and points its listeners at this service. If there is
	 * none, it creates a fresh map, which takes in the entries of the map in use when move is true,
	 * registers it and starts an asynchronous load. currentName changes only after cache refers to
	 * the new map.
	 */
	private void switchCurrent(String filename, boolean move) {
		AudioCacheMap audioCache = AudioCacheService.findCache(filename);
		if (audioCache == null) {
			AudioCacheMap fresh = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			if (move && cache != null) {
				fresh.merge(cache);
			}
			cache = fresh;
			// The constructor already set the delete callback; only the change listener is
			// attached here.
			cache.changeListener = cacheListener;

			AudioCacheService.registerCache(filename, cache);
			// Asynchronous. When LOADED arrives for this name while it is still current, the
			// loader receiver calls switchCurrent again with move true.
			loadCache(filename);

		} else {
			audioCache.deleteListener = deleteCallback;
			audioCache.changeListener = cacheListener;

			// The identity check stops a map from being merged into itself when it is already the
			// one in use.
			if (move && cache != null && audioCache != cache) {
				audioCache.merge(cache);
			}
			cache = audioCache;
		}
		currentName = filename;
	}

	/**
	 * Saves the map in use under currentName only when a change is newer than the last confirmed
	 * save. saveCache ignores an empty name, so an unnamed map is never saved.
	 */
	private void saveIfChanged() {
		if (hasChanges()) {
			saveCache(currentName, cache);
		}
	}

	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getDirectory();
		}
		return "";
	}

	/**
	 * Asks AudioCacheLoader to read another cache file so it can be merged into the map in use and
	 * then deleted. It is skipped for names marked not-found and for the current name. The reply
	 * is handled by the MERGE_AND_DELETE branches of the loader receiver.
	 */
	public final void loadIfNeeded(String filename) {
		if (filename.length() > 0) {
			boolean isNotFound = false;
			SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (sharedPreferences != null) {
				isNotFound = sharedPreferences.getBoolean("notfound_" + filename, false);
			}
			if (!isNotFound) {
				if (!filename.equals(currentName)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FILENAME", filename);
					intent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	/**
	 * loadingName is set before the service starts, so a second request for the same name is
	 * refused until a reply clears it.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FILENAME", filename);

			loadingName = filename;

			startService(intent);

			// A deferred load for this name has now been issued, so it is dropped from
			// pendingName.
			if (filename.equals(pendingName)) {
				pendingName = "";
			}
		}
	}

	/**
	 * Refused for an empty name, a null map, or a name whose save is still in flight.
	 */
	private void saveCache(String filename, AudioCacheMap audioCache) {
		if (filename != null && filename.length() > 0 && audioCache != null && !filename.equals(savingName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);

			// Register this cache
			AudioCacheService.registerCache(filename, audioCache);

			intent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FILENAME", filename);

			savingName = filename;
			// Recorded so a confirmed SAVED can set lastSaveTime to the start of the save, not to
			// the time of the reply.
			savingTime = System.currentTimeMillis();

			// Start in foreground
			ContextCompat.startForegroundService(this, intent);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get an instance of the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// The channel id must match the "audio_cache" id used by getNotificationBuilder. The
		// channel is low importance, hidden on the lock screen, and has no badge, lights or
		// vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// Keeps the map built by the field initializer unless it is null or the shared EMPTY map,
		// so the EMPTY instance never receives this service's listener.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		}
		cache.changeListener = cacheListener;

		if (downloaderReceiver == null) {
			// Listens for download start, progress, completion, cancellation and errors.
			IntentFilter filter = new IntentFilter("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.FileDownloader.broadcast.DOWNLOADED");

			filter.addAction("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCacheSaver.broadcast.SAVED");

			filter.addAction("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Resetting on registration means no stale name from before can block saveCache.
				savingName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCacheLoader.broadcast.LOADED");

			filter.addAction("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// Resetting on registration means no stale name from before can block loadCache.
				loadingName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCacheUpdater.broadcast.SAVED");

			filter.addAction("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action. START and SET_ITEM only cause the service to be started, and
		// unknown actions are ignored.
		String action = intent.getAction();

		if (action.equals("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCache.action.START")) {

		} else if (action.equals("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current name.
			if ((filename == null || filename.length() == 0) && currentName != null && currentName.length() > 0) {
				filename = currentName;
			}
			// With ONLY_IF_CHANGED set, the save is skipped unless hasChanges is true. Without it,
			// the save is always requested.
			if (!intent.getBooleanExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
				queueSave(filename);
			}
		} else if (action.equals("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentName != null && currentName.length() > 0) {
				filename = currentName;
			}
			loadCache(filename);

		} else if (action.equals("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoPlay, autoPlayIntent);

		} else if (action.equals("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FROM_URI");
			deleteCached(fromUri);

		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service just
		// to redeliver these commands.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get a binder wrapping this instance and call its public methods directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the platform call onRebind for later binds instead of onBind again.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first, so no helper reply can reach a map that is about to be
		// detached.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingName = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingName = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run while cache is still set, because it saves that map under currentName.
		saveIfChanged();

		if (cache != null) {
			// The map may live on in the registry. Detaching the listeners stops it from calling
			// back into a destroyed service.
			cache.changeListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built lazily with the application context, on the "audio_cache" channel created in
		// onCreate. It is ongoing and alerts only once, so progress reposts stay silent.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Each call adds one to foregroundCount, but every call uses the same notification id, so only
	 * one notification is shown however many downloads run.
	 */
	private void startForegroundWith(Notification notification) {
		foregroundCount += 1;
		startForeground(R.id.audio_download_notification, notification);
	}

	private void queueSave(String filename) {
		saveCache(filename, cache);
	}

	/**
	 * True once a status change was stamped after the last confirmed save began. lastChangeTime is
	 * set by the change listener and the loader receiver. lastSaveTime is set only when the saver
	 * reports SAVED for savingName, so a cancelled or failed save leaves this true.
	 */
	private boolean hasChanges() {
		return lastChangeTime > lastSaveTime;
	}

	private void trackPending(String key) {
		// Created on demand because the receivers reset the set to null when it empties.
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	private void sendAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FROM_URI", fromUri);
		intent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Rebroadcasts a finished download to local listeners as AudioCache DOWNLOADED, with the key
	 * and the file path.
	 */
	final void sendDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FROM_URI", fromUri);
		intent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FROM_URI", fromUri);
		intent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A generic error carries an empty FILE and no message, so listeners cannot tie it to an
	 * entry. sendErrorMessage carries both.
	 */
	final void sendError() {
		Intent intent = new Intent();
		intent.setAction("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void sendErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles replies for finished downloads that were recorded in a cache other than the current
	 * one. Only keys still pending release a foreground count. CANCELLED and ERROR for such keys
	 * send no broadcast of their own.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.PATH");

					// Play?
					boolean autoPlay = intent.getBooleanExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.AUTOPLAY", false);
					if (autoPlay) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null) {
							try {
								// A cancelled PendingIntent throws CanceledException, which is
								// ignored: playback is simply skipped.
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Send "downloaded" broadcast
						sendDownloaded(key, path);

						// Count down
						foregroundCount -= 1;
						// Clamped at zero so an extra reply cannot drive the count negative. The
						// last release saves pending changes and removes the notification.
						if (foregroundCount <= 0) {
							foregroundCount = 0;

							// Save changes
							saveIfChanged();

							// Stop foreground processing
							stopForeground(true);
						}
						return;
					}
					// A key that is not pending still gets its DOWNLOADED broadcast, but
					// foregroundCount is left alone.
					sendDownloaded(key, path);
				}
				return;
			}

			if ("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					// Count down
					foregroundCount -= 1;
					if (foregroundCount <= 0) {
						foregroundCount = 0;

						// Save changes
						saveIfChanged();

						// Stop foreground processing
						stopForeground(true);
					}
				}
				return;
			}

			if ("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					// Count down
					foregroundCount -= 1;
					if (foregroundCount <= 0) {
						foregroundCount = 0;

						// Save changes
						saveIfChanged();

						// Stop foreground processing
						stopForeground(true);
					}
				}
				return;
			}
		}
	}

	/**
	 * Receives every FileDownloader broadcast. A reply is applied when it was stamped with the
	 * current name, or when its key exists in the map in use. For other names, a finished download
	 * is forwarded to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String cacheName = intent.getStringExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.AUDIO_CACHE_FILENAME");
			// Example: a download started under "a", then the cache was switched to "b". The reply
			// carries "a", so isCurrent is false and the map for "b" is touched only if it also
			// holds the key. Before any setCurrent, both names are "", so replies count as
			// current.
			boolean isCurrent = (cacheName != null && cacheName.equals(currentName));

			if ("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri))) {
					String toPath = intent.getStringExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.TO_PATH");

					// Re-adds the key to pending, so a download started by another path also
					// releases a foreground count when it finishes.
					cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					trackPending(fromUri);

					Intent dIntent = new Intent();
					dIntent.setAction("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCache.broadcast.DOWNLOADING");
					dIntent.addCategory(Intent.CATEGORY_DEFAULT);
					dIntent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FROM_URI", fromUri);
					dIntent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(dIntent);
				}
			}

			if ("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.TO_PATH");

						cache.setFlag(fromUri, true);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						// Play?
						boolean autoPlay = intent.getBooleanExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.AUTOPLAY", false);
						if (autoPlay) {
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Decided before the key is removed from pendingDownloads, since the
						// removal below would make isPending false.
						boolean suppressNotifications = false;
						if (!isCurrent && !isPending(fromUri)) {
							// Neither current nor pending: no foreground count to release
							suppressNotifications = true;
						}

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Send "downloaded" broadcast
						sendDownloaded(fromUri, toPath);

						// Only a current or pending download had raised foregroundCount, so only
						// those lower it.
						if (!suppressNotifications) {
							// Count down
							foregroundCount -= 1;
							if (foregroundCount <= 0) {
								foregroundCount = 0;

								// Save changes
								saveIfChanged();

								// Stop foreground processing
								stopForeground(true);
							}
						}
					}

					// Runs even when the map in use also held the key. The updater records the
					// download in the cache named by cacheName, and its replies arrive at
					// AudioCacheUpdaterReceiver.
					if (!isCurrent) {
						// Download belongs to a cache other than the current one
						String toPath = intent.getStringExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.TO_PATH");
						if (cacheName != null && !cacheName.isEmpty()
								&& fromUri != null && !fromUri.isEmpty()
								&& toPath != null && !toPath.isEmpty()) {
							// Update the item in that cache
							Intent dIntent = new Intent("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);

							// Copy original extras
							if (intent != null) {
								// Copying all extras carries AUTOPLAY and AUTOPLAY_INTENT along
								// with the key and path set next.
								dIntent.putExtras(intent.getExtras());
							}
							// Set cache name, key and path
							dIntent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.AUDIO_CACHE_FILENAME", cacheName);
							dIntent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.KEY", fromUri);
							dIntent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.PATH", toPath);
							// Start updater in foreground
							ContextCompat.startForegroundService(AudioCacheService.this, dIntent);
						}
					}
				}
				return;
			}

			if ("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri))) {
					// A missing byte count reads as 0.
					long progress = intent.getLongExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.PROGRESS_BYTES", 0);
					long progressTotal = intent.getLongExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.TOTAL_BYTES", 0);
					String displayName = "";
					String toPath = intent.getStringExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.TO_PATH");
					// The display name is the last path segment. '/' is tried first, then '\\'.
					// Example: "/files/audio/song.mp3" shows "song.mp3", and a path with neither
					// separator is shown whole.
					if (toPath != null) {
						int i = toPath.lastIndexOf('/');
						if (i < 0) {
							i = toPath.lastIndexOf('\\');
						}
						if (i >= 0) {
							displayName = toPath.substring(i + 1);
						} else {
							displayName = toPath;
						}
					}
					// Both byte counts are cast to int for the progress bar. Example: 512000 of
					// 1024000 bytes fills it halfway.
					Notification notification = getNotificationBuilder()
							.setContentText(displayName)
							.setProgress((int) progressTotal, (int) progress, false)
							.build();
					// Reposting under the foreground notification's id updates that notification
					// instead of adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				// Download in progress
				return;
			}

			if ("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri))) {
					// The status is set whenever the key is in the map or the reply is current,
					// but the count is released only for current or pending downloads.
					cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

					if (isCurrent || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Count down
						foregroundCount -= 1;
						if (foregroundCount <= 0) {
							foregroundCount = 0;

							// Save changes
							saveIfChanged();

							// Stop foreground processing
							stopForeground(true);
						}
					}
				}
				// Download cancelled
				return;
			}

			if ("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri))) {
					// The ERROR status is set before the error broadcast goes out.
					cache.setStatus(fromUri, CacheItem.Status.ERROR);

					String errorMessage = intent.getStringExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.ERROR_MESSAGE");
					// A non-empty message from the downloader is rebroadcast with the key as FILE;
					// otherwise a generic ERROR with an empty FILE is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent dIntent = new Intent();
						dIntent.setAction("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCache.broadcast.ERROR");
						dIntent.addCategory(Intent.CATEGORY_DEFAULT);
						dIntent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.ERROR_MESSAGE", errorMessage);
						dIntent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FILE", fromUri);
						broadcastManager.sendBroadcast(dIntent);

					} else {
						sendError();
					}

					if (isCurrent || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Count down
						foregroundCount -= 1;
						if (foregroundCount <= 0) {
							foregroundCount = 0;

							// Save changes
							saveIfChanged();

							// Stop foreground processing
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Confirms or abandons the save of savingName. Only SAVED moves lastSaveTime; a CANCELLED or
	 * ERROR reply leaves the changes counted as unsaved. Each matching reply frees savingName and
	 * then runs any deferred load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FILENAME");
				// Replies for names other than savingName are ignored. lastSaveTime takes the time
				// the save started, so changes made while it was in flight still count.
				if (filename != null && filename.equals(savingName)) {
					lastSaveTime = savingTime;

					Intent dIntent = new Intent();
					dIntent.setAction("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCache.broadcast.SAVED");
					dIntent.addCategory(Intent.CATEGORY_DEFAULT);
					dIntent.putExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(dIntent);

					// Not saving anymore
					savingName = "";

					// The deferred load runs once the save is over, whatever its outcome.
					if (pendingName != null && pendingName.length() > 0) {
						// Load pending cache
						loadCache(pendingName);
						pendingName = "";
					}
				}
				return;
			}

			if ("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FILENAME");
				if (filename != null && filename.equals(savingName)) {
					// Reported to listeners as AudioCache CANCELLED, carrying the file name.
					sendCancelled(filename);

					// Not saving anymore
					savingName = "";

					if (pendingName != null && pendingName.length() > 0) {
						// Load pending cache
						loadCache(pendingName);
						pendingName = "";
					}
				}
				return;
			}

			if ("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FILENAME");
				if (filename != null && filename.equals(savingName)) {
					// Only a generic error goes out, without the file name.
					sendError();

					// Not saving anymore
					savingName = "";

					if (pendingName != null && pendingName.length() > 0) {
						// Load pending cache
						loadCache(pendingName);
						pendingName = "";
					}
				}
			}
		}
	}

	/**
	 * Applies AudioCacheLoader results. Plain loads update the map in use only if their name is
	 * still current. MERGE_AND_DELETE loads fold another name's map into the current cache and
	 * retire that name.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean merge = intent.getBooleanExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.MERGE_AND_DELETE", false);
					if (merge) {
						if (filename != null && filename.length() > 0 && !filename.equals(currentName)) {
							// The merge needs the loaded map in the registry. If it is absent,
							// nothing is merged and no LOADED broadcast is sent.
							AudioCacheMap audioCache = AudioCacheService.findCache(filename);
							if (audioCache != null) {
								audioCache.deleteListener = deleteCallback;
								audioCache.changeListener = cacheListener;
								if (audioCache != cache && cache != null) {
									// The entries of the map in use are merged into the loaded
									// map, which then becomes the map in use.
									audioCache.merge(cache);
								}
								cache = audioCache;

								// The adopted map now stands under the current name. registerCache
								// ignores the call while currentName is empty.
								AudioCacheService.registerCache(currentName, cache);

								// getFileStreamPath resolves the name inside the app's private
								// files directory. The delete is asynchronous and its outcome is
								// ignored.
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
										@Override
										public void onResult(boolean success) {
										}
									});
									task.execute(path);
								}

								// Marked not-found and dropped from the registry, so loadIfNeeded
								// will not load this name again and findCache no longer returns
								// its map.
								AudioCacheService.markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && registry != null) {
									registry.remove(filename);
								}

								// Counts as a change, so the next saveIfChanged writes the merged
								// map.
								lastChangeTime = System.currentTimeMillis();

								sendLoaded(filename);
							}
						}
						return;
					}

					// Without merge, a result is applied only if its name is still current;
					// results for a name switched away from are dropped. switchCurrent with move
					// true merges the map in use into the registered map for this name. If none is
					// registered, a fresh map takes them in, and loadCache does nothing because
					// loadingName still holds this name.
					if (filename.equals(currentName)) {
						switchCurrent(filename, true);

						if (filename.equals(pendingName)) {
							pendingName = "";
						}

						lastChangeTime = System.currentTimeMillis();

						sendLoaded(filename);

						// Cleared only after a current-name load is applied. A reply for a name
						// switched away from leaves loadingName set until another reply for it
						// clears it.
						loadingName = "";
					}
				}
				return;
			}

			if ("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FILENAME");
				if (filename != null && filename.equals(loadingName)) {
					// Only the load in flight is reported; a reply for any other name is ignored.
					sendCancelled(filename);

					loadingName = "";
				}
				return;
			}

			if ("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FILENAME");

				boolean merge = intent.getBooleanExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.MERGE_AND_DELETE", false);
				// For a merge request, a missing file is recorded so loadIfNeeded stops asking for
				// it, and no error is sent.
				if (merge) {
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
					return;
				}

				if (filename != null && filename.equals(loadingName)) {
					sendError();

					loadingName = "";
				}
				return;
			}

			if ("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.FILENAME");

				boolean merge = intent.getBooleanExtra("com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.extra.MERGE_AND_DELETE", false);
				// A failed merge load is dropped without a mark, so a later loadIfNeeded call may
				// request it again.
				if (merge) {
					return;
				}
				if (filename != null && filename.equals(loadingName)) {
					sendError();

					loadingName = "";
				}
			}
		}
	}
}
