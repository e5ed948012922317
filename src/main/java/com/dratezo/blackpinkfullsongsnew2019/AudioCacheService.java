/*
 * Keeps an in-memory map of audio download entries for the current cache file. It hands downloads,
 * saves and loads to separate services and turns their local broadcasts back into map state
 * changes and app-wide broadcasts. Requests arrive as start commands or as AudioCacheApi calls
 * from bound clients. Each download request sent out raises activeDownloads and holds the service
 * in the foreground until the counted replies bring the count back to zero; then unsaved changes
 * are saved and the service stops itself. A static registry keyed by cache filename holds maps by
 * name: the current map is registered before each save starts, and a completed load is looked up
 * there. Unsaved changes are tracked by timestamps: every status change stamps lastChangeTime, and
 * each confirmed save moves lastSaveTime to when that save started.
 */
package com.dratezo.blackpinkfullsongsnew2019;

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

/**
 * Bound clients reach this instance through the AudioCacheApi it implements; the same instance
 * also handles start commands and the helper services' broadcasts, so all of them act on the one
 * cache field.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/** The cache file that the screens make current: where players look for downloaded copies. */
	static final String CACHE_FILENAME = "audio_cache.dat";

	/**
	 * Instance field initializers, including deleteCallback, run before this body, so the first
	 * map gets a non-null delete listener; statusCallback is attached later in onCreate.
	 */
	public AudioCacheService() {
		cache = new AudioCacheMap(deleteCallback);
	}

	/**
	 * Each bind gets a new LocalBinder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		CacheSettings.setDirectory(this);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android O; the id audio_cache must match the one given to the
		// builder in getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The map built by the constructor is kept; it is replaced only when it is null or the
		// shared AudioCacheMap.EMPTY_MAP.
		if (cache == null || cache == AudioCacheMap.EMPTY_MAP) {
			cache = new AudioCacheMap(deleteCallback);
		}
		// Attaching the status callback here links map state changes to lastChangeTime and the
		// STATUS_CHANGE broadcast.
		cache.statusCallback = statusCallback;
		// Each receiver is registered only when its field is null; onDestroy unregisters it and
		// clears the field again.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dratezo.blackpinkfullsongsnew2019.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.dratezo.blackpinkfullsongsnew2019.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.dratezo.blackpinkfullsongsnew2019.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.dratezo.blackpinkfullsongsnew2019.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.dratezo.blackpinkfullsongsnew2019.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dratezo.blackpinkfullsongsnew2019.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.dratezo.blackpinkfullsongsnew2019.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.dratezo.blackpinkfullsongsnew2019.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// An empty savingFilename means no save reply is awaited; the field has no initial
				// value, so it is set here.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dratezo.blackpinkfullsongsnew2019.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.dratezo.blackpinkfullsongsnew2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.dratezo.blackpinkfullsongsnew2019.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.dratezo.blackpinkfullsongsnew2019.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				// Likewise an empty loadingFilename means no plain load reply is awaited.
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dratezo.blackpinkfullsongsnew2019.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.dratezo.blackpinkfullsongsnew2019.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.dratezo.blackpinkfullsongsnew2019.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			// This receiver handles replies for downloads written into a cache file other than the
			// current one.
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first, so no broadcast can reach the map while it is being
		// detached.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// A last save starts if any change is newer than the last confirmed save; its reply is no
		// longer received because the saver receiver is gone by now.
		saveIfChanged();
		// The callbacks are cleared because the map may stay reachable through the static registry
		// after this service is gone.
		if (cache != null) {
			cache.statusCallback = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Actions are matched by their full strings; START does nothing itself and only puts the
	 * service in the started state, and SET_ITEM is also a no-op here.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		String filename;
		if (action.equals("com.dratezo.blackpinkfullsongsnew2019.AudioCache.action.START")) {
		}
		else if (action.equals("com.dratezo.blackpinkfullsongsnew2019.AudioCache.action.SAVE_CACHE")) {
			// A missing or empty FILENAME extra falls back to currentFilename; if both are empty,
			// saveCache ignores the request.
			filename = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
			// With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
			// confirmed save; without it the save always goes to saveCache and its own checks.
			if (!intent.getBooleanExtra("com.dratezo.blackpinkfullsongsnew2019.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
				saveFile(filename);
			}
		}
		else if (action.equals("com.dratezo.blackpinkfullsongsnew2019.AudioCache.action.LOAD_CACHE")) {
			filename = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
			// loadFile drops an empty name and a name that is already loading.
			loadFile(filename);
		}
		else if (action.equals("com.dratezo.blackpinkfullsongsnew2019.AudioCache.action.SET_ITEM")) {
		}
		else if (action.equals("com.dratezo.blackpinkfullsongsnew2019.AudioCache.action.DOWNLOAD")) {
			// OVERWRITE and AUTOPLAY default to false when the extras are missing; the autoplay
			// PendingIntent may be null.
			startDownload(
				intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FROM_URI"),
				intent.getBooleanExtra("com.dratezo.blackpinkfullsongsnew2019.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.dratezo.blackpinkfullsongsnew2019.extra.AUTOPLAY", false),
				(PendingIntent)intent.getParcelableExtra("com.dratezo.blackpinkfullsongsnew2019.extra.AUTOPLAY_INTENT")
			);
		}
		else if (action.equals("com.dratezo.blackpinkfullsongsnew2019.AudioCache.action.DELETE")) {
			deleteFile( intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FROM_URI"));
		}
		// With START_NOT_STICKY, a killed process does not get the service restarted to redeliver
		// commands.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {

		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * A null or empty filename is ignored. ConcurrentHashMap accepts no null values, so a null map
	 * removes the entry instead of storing it. The registry is static, so it outlives any one
	 * service instance.
	 */
	public static void registerCache(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(filename, map);
				}
				else {
					cacheMaps.remove(filename);
				}
			}
		}
	}
	/**
	 * Returns null for an empty name, an unknown name, or before anything was registered.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Empty until the first switchFile; while empty, switchFile keeps the entries gathered so far
	 * instead of starting a fresh map.
	 */
	private String currentFilename = "";

	/**
	 * Passed to each map as its delete listener; a successful deletion becomes a DELETED broadcast
	 * and a failed one an ERROR broadcast naming the path.
	 */
	private AudioCacheMap.CacheDeleteListener deleteCallback = new AudioCacheMap.CacheDeleteListener() {
		@Override
		public final void onResult(String url, String filepath, boolean deleted) {
			if (deleted) {
				broadcastDeleted(url, filepath);
			}
			else {
				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filepath));
			}
		}
	};

	/**
	 * Package-private so the loader receiver can swap it; null after onDestroy, which is why the
	 * API methods check it.
	 */
	AudioCacheMap cache;

	private LocalBroadcastManager localBroadcastManager;

	private NotificationCompat.Builder notificationBuilder;

	private NotificationManager notificationManager;

	/**
	 * URLs with a download request outstanding; set to null whenever it empties, so every reader
	 * checks for null.
	 */
	private Set<String> pendingDownloads;

	private FileDownloaderReceiver downloaderReceiver;

	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Compared by hasUnsavedChanges; both start at zero, so a fresh service has no unsaved changes
	 * until the first status change.
	 */
	private long lastChangeTime, lastSaveTime;
	// When the save being waited for started: changes after it are not in that save.
	private long saveStartTime;

	/**
	 * Download requests sent and not yet finished; each finishing path decrements it and floors it
	 * at zero.
	 */
	private int activeDownloads;

	/**
	 * loadingFilename and savingFilename hold the name whose reply is awaited and block a
	 * duplicate request for that name; pendingFilename is loaded once the awaited save ends,
	 * whatever its outcome.
	 */
	private String loadingFilename, savingFilename, pendingFilename = "";
	private AudioCacheLoaderReceiver loaderReceiver;

	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			saveCache(currentFilename, cache);
		}
	}

	/**
	 * Created lazily by registerCache and null until the first registration.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Registering the map under destFilename before AudioCacheSaver starts lets it be found by
	 * that name. A save of a name already awaited returns at once; a save of another name replaces
	 * savingFilename, so only the newest save's reply is matched.
	 */
	private void saveCache(String destFilename, final AudioCacheMap map) {
		if (destFilename != null && destFilename.length() > 0 && map != null) {
			if (destFilename.equals(savingFilename)) {
				return;
			}
			Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
			registerCache(destFilename, map);
			serviceIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FILENAME", destFilename);
			savingFilename = destFilename;
			// Stamped before the save starts, so a change made while the save runs counts as newer
			// than it.
			saveStartTime = System.currentTimeMillis();
			// ContextCompat uses startForegroundService from Android O and plain startService
			// before it.
			ContextCompat.startForegroundService(this, serviceIntent);
		}
	}
	private void saveFile(String filename) {
		saveCache(filename, cache);
	}

	/**
	 * Loads another cache file to merge into the current entries: MERGE_AND_DELETE makes the
	 * loader receiver merge the current map into the loaded one and then delete the loaded file.
	 * Names marked not found in shared preferences are skipped, as is the current file, and
	 * nothing in this class clears that mark. loadingFilename is not set, so repeated calls each
	 * start the loader.
	 */
	@Override
	public final void requestLoad(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences pref = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (pref != null) {
					notFound = pref.getBoolean("notfound_" + filename, false);
				}
			}
			if (!notFound && !filename.equals(currentFilename)) {
				Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
				serviceIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FILENAME", filename);
				serviceIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.MERGE_AND_DELETE", true);
				startService(serviceIntent);
			}
		}
	}

	/**
	 * The set ignores a URL already present, so re-adding one from a DOWNLOADING broadcast changes
	 * nothing.
	 */
	private void addPending(String fromUrl) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUrl);
	}

	final boolean isPending(String fromUrl) {
		return pendingDownloads != null && fromUrl != null && pendingDownloads.contains(fromUrl);
	}
	/**
	 * Stores notfound_ plus the filename as true; apply writes it asynchronously, and requestLoad
	 * reads the same key.
	 */
	private static void markNotFound(final Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	/**
	 * Unlike requestLoad this sends no MERGE_AND_DELETE, so the loader receiver adopts the result
	 * only while the name is still the current file. loadingFilename is set before the loader
	 * starts, and a matching pendingFilename is cleared because its load is now under way.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0) {
			if (filename.equals(loadingFilename)) {
				return;
			}
			Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
			serviceIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(serviceIntent);
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}

	/**
	 * Leaving a named file registers and saves the current map under that name first, then moves
	 * to the new file's map without carrying entries over. With no current name yet, the entries
	 * gathered so far are kept for the new file. With no map at all, the switch goes ahead without
	 * saving.
	 */
	@Override
	public final void switchFile(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				if (currentFilename != null && currentFilename.length() > 0) {
					registerCache(currentFilename, cache);
					saveFile(currentFilename);
				}
				else {
					switchCache(filename, true);
					return;
				}
			}
			switchCache(filename, false);
		}
	}
	/**
	 * An unknown filename gets a fresh map, or with keepCurrentEntries keeps the current one, and
	 * its file is loaded in the background. A map already in the registry is reused, and its
	 * callbacks are pointed back at this service.
	 */
	private void switchCache(String filename, boolean keepCurrentEntries) {
		AudioCacheMap otherCache = getCache(filename);
		if (otherCache == null) {
			// A fresh map is made unless entries are to be kept and a map exists; either way it is
			// registered under the new name before its file is loaded, so the LOADED reply can
			// find it through getCache.
			if (!keepCurrentEntries || cache == null) {
				cache = new AudioCacheMap(deleteCallback);
			}
			cache.statusCallback = statusCallback;
			registerCache(filename, cache);
			loadFile(filename);
		}
		else {
			// The reused map may still point at callbacks of another service instance, so both are
			// reset here.
			otherCache.deleteListener = deleteCallback;
			otherCache.statusCallback = statusCallback;
			// Only with keepCurrentEntries are the in-memory entries merged into the reused map.
			// Otherwise they are left behind in the registry.
			if (keepCurrentEntries) {
				if (cache != null && otherCache != cache) {
					otherCache.mergeFrom(cache);
				}
			}
			cache = otherCache;
		}
		// Set last, after the map for the new name is in place.
		currentFilename = filename;
	}
	/**
	 * Example: a change at t=100, a save started at t=120 and a change at t=130 leave lastSaveTime
	 * at 120 once the save is confirmed, and 130 > 120 keeps this true.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Plain request: no overwrite, no autoplay, no PendingIntent.
	 */
	@Override
	public final boolean download(String fromUrl) {
		return startDownload(fromUrl, false, false, null);
	}
	/**
	 * One builder is kept for the foreground notification and every progress update, all shown
	 * under audio_download_notification; each use overwrites its content text and progress.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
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
	 * Returns true when the URL is already pending, when it is cached and its file still exists,
	 * or when a new request was sent; false when there is no map, the URL is empty, or caching is
	 * disabled. overwrite only decides whether the cached check is skipped; the request itself
	 * always carries OVERWRITE false.
	 */
	public final boolean startDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		boolean queued = false;
		if (isPending(fromUrl)) {
			queued = true;
		}
		else {
			if (cache != null && fromUrl != null && fromUrl.length() > 0) {
				// A cached entry whose file is gone is downloaded again
				if (!overwrite && cache.isCached(fromUrl)) {
					// An existing file means no download: the state returns to READY and
					// ALREADY_IN_CACHE carries the path.
					String filepath = cache.getFilePath(fromUrl);
					File file = new File(filepath);
					if (file.exists()) {
						cache.setState(fromUrl, CacheItem.CacheState.READY);
						Intent intent = new Intent();
						intent.setAction("com.dratezo.blackpinkfullsongsnew2019.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FROM_URI", fromUrl);
						intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.TO_PATH", filepath);
						localBroadcastManager.sendBroadcast(intent);
						queued = true;
					}
				}
				// Also reached when a cached entry's file is missing, which downloads it again.
				if (!queued && CacheSettings.isEnabled()) {
					Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();
					// Each request sent to the downloader counts one active download and enters
					// the foreground. The service also starts itself, so that an unbind does not
					// destroy it before the results arrive; it stops itself at zero.
					activeDownloads++;

					// The foreground notification is shown before the request goes out; the
					// self-start keeps the service alive after clients unbind, until stopSelf runs
					// at zero active downloads.
					startForeground(R.id.audio_download_notification, notification);
					startService(new Intent("com.dratezo.blackpinkfullsongsnew2019.AudioCache.action.START", null, this, AudioCacheService.class));

					cache.setState(fromUrl, CacheItem.CacheState.QUEUED);
					// The directory is created and the new path recorded in the entry before the
					// request is built, so the TO_PATH extra below reads that path.
					new File(cache.getDirectory()).mkdirs();
					String downloadPath = cache.getDownloadPath(fromUrl);
					cache.setPath(fromUrl, downloadPath);
					Intent serviceIntent = new Intent(this, FileDownloader.class);
					serviceIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FROM_URI", fromUrl);
					serviceIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.TO_PATH", cache.getFilePath(fromUrl));
					serviceIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.ACCEPT_HEADER", "audio/*");
					serviceIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.AUTOPLAY", autoplay);
					// currentFilename travels with the request and comes back in the replies, so a
					// reply can be matched to the cache file it was started for even after a
					// switch.
					serviceIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.AUDIO_CACHE_FILENAME", currentFilename);
					serviceIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null) {
						serviceIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					serviceIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.OVERWRITE", false);

					ArrayList<String> rejectedMimeTypes = new ArrayList<>();
					rejectedMimeTypes.add("text/html");
					serviceIntent.putStringArrayListExtra("com.dratezo.blackpinkfullsongsnew2019.extra.UNACCEPTABLE_MIME_TYPES", rejectedMimeTypes);
					startService(serviceIntent);
					// Added after the request is sent; isPending then makes a repeat call return
					// true without a second request.
					addPending(fromUrl);
					queued = true;
				}
			}
		}
		return queued;
	}
	/**
	 * Only QUEUED or DOWNLOADING entries are cancelled. activeDownloads is not changed here; that
	 * happens when FileDownloader replies with CANCELLED.
	 */
	@Override
	public final void cancelDownload(final String fromUrl) {
		if (cache != null && fromUrl != null && fromUrl.length() > 0) {
			CacheItem.CacheState state = cache.getState(fromUrl);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent();
				intent.setAction("com.dratezo.blackpinkfullsongsnew2019.FileDownloader.action.CANCEL");
				intent.setClass(getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FROM_URI", fromUrl);
				intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}
	/**
	 * This also overrides Context.deleteFile, so inside this service that name takes a download
	 * URL, not a private file name. Returns true whenever caching is enabled and the entry is
	 * cached, even when the path is empty or the file is already gone; in that last case the entry
	 * is reset at once without a DELETED broadcast.
	 */
	@Override
	public final boolean deleteFile(final String fromUrl) {
		boolean queued = false;
		if (cache != null && fromUrl != null && fromUrl.length() > 0) {
			if (CacheSettings.isEnabled()) {
				if (cache.isCached(fromUrl)) {
					String filepath = cache.getFilePath(fromUrl);
					if (filepath != null && filepath.length() > 0) {
						File file = new File(filepath);
						if (file.exists()) {
							// The file is removed in the background; the entry is reset and
							// DELETED broadcast only when the task reports success.
							FileDeleteTask deleteFilesTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
								@Override
								public void onDeleted(boolean success) {
									if (success) {
										cache.setCached(fromUrl, false);
										cache.setState(fromUrl, CacheItem.CacheState.READY);
										broadcastDeleted(fromUrl, filepath);
									}
									else {
										broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, filepath));
									}
								}
							});
							queued = true;
							deleteFilesTask.execute(filepath);
						}
						else {
							cache.setCached(fromUrl, false);
							cache.setState(fromUrl, CacheItem.CacheState.READY);
						}
					}
					queued = true;
				}
			}
		}
		return queued;
	}
	final void broadcastDownloaded(String fromUrl, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.dratezo.blackpinkfullsongsnew2019.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FROM_URI", fromUrl);
		intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Generic error with an empty FILE extra, for when no message is known.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.dratezo.blackpinkfullsongsnew2019.AudioCache.broadcast.ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * FILE carries the download URL here, not a cache filename.
	 */
	final void broadcastErrorMessage(String fromUrl, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.dratezo.blackpinkfullsongsnew2019.AudioCache.broadcast.ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FILE", fromUrl);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.dratezo.blackpinkfullsongsnew2019.AudioCache.broadcast.CANCELLED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDeleted(String fromUrl, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.dratezo.blackpinkfullsongsnew2019.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FROM_URI", fromUrl);
		intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.dratezo.blackpinkfullsongsnew2019.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Falls back to CacheItem.empty() when there is no map, as after onDestroy.
	 */
	@Override
	public final CacheItem getItem(String key) {
		CacheItem result;
		if (cache != null) {
			result = cache.getItem(key);
		}
		else {
			result = CacheItem.empty();
		}
		return result;
	}
	@Override
	public final boolean isTracked(String key) {
		boolean result = false;
		if (cache != null) {
			result = cache.isTracked(key);
		}
		return result;
	}
	@Override
	public final boolean isCached(String key) {
		boolean result = false;
		if (cache != null) {
			result = cache.isCached(key);
		}
		return result;
	}
	@Override
	public final String getFilePath(String key) {
		String result = "";
		if (cache != null) {
			result = cache.getFilePath(key);
		}
		return result;
	}
	/**
	 * Full path of a bare file name, such as CacheItem.filename, in the cache directory.
	 */
	public String getCachePath(String filename) {
		return new File(CacheSettings.getDirectory(), filename).getPath();
	}
	/**
	 * This setter and the two below do nothing when there is no map.
	 */
	@Override
	public final void setProgress(String key, int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}
	@Override
	public final void setStatus(String key, CacheItem.CacheState state) {
		if (cache != null) {
			cache.setState(key, state);
		}
	}
	@Override
	public final void setDownloadFlag(String key, boolean downloaded) {
		if (cache != null) {
			cache.setCached(key, downloaded);
		}
	}

	/**
	 * Applies FileDownloader replies to the current map. A reply counts when it names the current
	 * cache file or its URL is tracked in the current map, so downloads started for an earlier
	 * file still update entries the current map shares.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.AUDIO_CACHE_FILENAME");
			// true when the download belongs to the cache file that is active now
			final boolean forCurrentFile = filename != null && filename.equals(currentFilename);
			if ("com.dratezo.blackpinkfullsongsnew2019.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUrl = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (forCurrentFile || cache.isTracked(fromUrl)) {
						String toPath = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.TO_PATH");
						cache.setState(fromUrl, CacheItem.CacheState.DOWNLOADING);
						// A URL seen downloading is added to the pending set even if this instance
						// did not send its request, so its end is counted down.
						addPending(fromUrl);
						broadcastDownloading(fromUrl, toPath);
					}
				}
			}
			if ("com.dratezo.blackpinkfullsongsnew2019.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (forCurrentFile || cache.isTracked(fromUrl)) {
						String toPath = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.TO_PATH");
						cache.setCached(fromUrl, true);
						cache.setState(fromUrl, CacheItem.CacheState.DOWNLOADED);
						// Autoplay fires once the file is in place; a cancelled PendingIntent is
						// ignored.
						if (intent.getBooleanExtra("com.dratezo.blackpinkfullsongsnew2019.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.dratezo.blackpinkfullsongsnew2019.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Whether the counter drops is decided before the URL leaves the pending
						// set: only replies for this file or a still-pending URL count.
						boolean dequeued = false;
						if (forCurrentFile || isPending(fromUrl)) {
							dequeued = true;
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUrl);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUrl, toPath);
						if (dequeued) {
							activeDownloads--;
							// The counter is floored at zero so stray or repeated events cannot
							// drive it negative. Reaching zero saves the cache, removes the
							// ongoing notification and ends the started state.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
								stopSelf();
							}
						}
					}
					// Downloads started for another cache file are written into that file by
					// AudioCacheUpdater, which gets all the downloader's extras plus KEY and PATH;
					// its SAVED reply then broadcasts DOWNLOADED. When the URL is also tracked in
					// the current map, both blocks run.
					if (!forCurrentFile) {
						// Record the download in the cache file it was started for
						String toPath = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.TO_PATH");
						if (filename != null && filename.length() > 0) {
							if (fromUrl != null && fromUrl.length() > 0) {
								if (toPath != null && toPath.length() > 0) {
									Intent serviceIntent = new Intent("com.dratezo.blackpinkfullsongsnew2019.AudioCacheUpdater.action.SET_DOWNLOADED");
									serviceIntent.setClass(getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null) {
										serviceIntent.putExtras(intent.getExtras());
									}
									serviceIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.AUDIO_CACHE_FILENAME", filename);
									serviceIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.KEY", fromUrl);
									serviceIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PATH", toPath);
									ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
								}
							}
						}
					}
				}
			}

			if ("com.dratezo.blackpinkfullsongsnew2019.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUrl = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (forCurrentFile || cache.isTracked(fromUrl)) {
						// Missing extras read as zero. The byte counts are cast to int for
						// setProgress, so sizes above Integer.MAX_VALUE bytes wrap.
						long progressBytes = intent.getLongExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.dratezo.blackpinkfullsongsnew2019.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.TO_PATH");
						// Only the last path segment is shown: /sdcard/cache/song.mp3 becomes
						// song.mp3; a backslash is tried when no slash exists, and a path with
						// neither is shown whole.
						String filepart = "";
						if (toPath != null) {
							filepart = toPath;
							int slash = filepart.lastIndexOf('/');

							if (slash < 0) {
								slash = filepart.lastIndexOf('\\');
							}

							if (slash >= 0) {
								filepart = filepart.substring(slash + 1);
							}
						}
						Notification notification = getNotificationBuilder()
						.setContentText(filepart)
						.setProgress((int)totalBytes, (int)progressBytes, false)
						.build();
						// Same id as the foreground notification, so the progress replaces its
						// content.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if ("com.dratezo.blackpinkfullsongsnew2019.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (forCurrentFile || cache.isTracked(fromUrl)) {
						cache.setState(fromUrl, CacheItem.CacheState.CANCELLED);
						// Same counting rule as DOWNLOADED: only replies for this file or a
						// pending URL lower the counter, and reaching zero saves, leaves the
						// foreground and stops.
						if (forCurrentFile || isPending(fromUrl)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUrl);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
								stopSelf();
							}
						}
					}
				}
			}
			if ("com.dratezo.blackpinkfullsongsnew2019.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUrl = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (forCurrentFile || cache.isTracked(fromUrl)) {
						// The ERROR state is set and a message sent whether or not the request
						// counts toward activeDownloads.
						cache.setState(fromUrl, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastErrorMessage(fromUrl, errorMessage);
						}
						else {
							broadcastError();
						}
						if (forCurrentFile || isPending(fromUrl)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUrl);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
								stopSelf();
							}
						}
					}
				}
			}
		}
	}
	final void broadcastDownloading(String fromUrl, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.dratezo.blackpinkfullsongsnew2019.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FROM_URI", fromUrl);
		intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private AudioCacheApi.StatusCallback externalListener;

	/**
	 * Every state change stamps lastChangeTime, which keeps hasUnsavedChanges true until a save
	 * started later is confirmed, then broadcasts STATUS_CHANGE with the state's enum name and the
	 * URL.
	 */
	private AudioCacheApi.StatusCallback statusCallback = new AudioCacheApi.StatusCallback() {
		@Override
		public void onStatusChanged(String fromUrl, CacheItem.CacheState state) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.dratezo.blackpinkfullsongsnew2019.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.STATUS", state.name());
			intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FILE", fromUrl);
			localBroadcastManager.sendBroadcast(intent);
			// externalListener hears about each change after the broadcast, when one is set.
			if (externalListener != null) {
				externalListener.onStatusChanged(fromUrl, state);
			}
		}
	};

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Handles AudioCacheLoader replies. Loads with MERGE_AND_DELETE come from requestLoad; the
	 * others come from loadFile and are matched against loadingFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dratezo.blackpinkfullsongsnew2019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.dratezo.blackpinkfullsongsnew2019.extra.MERGE_AND_DELETE", false)) {
						// Merge the loaded cache into the current one and drop its file
						AudioCacheService service = AudioCacheService.this;
						// The loaded map is taken from the registry; if it is missing, or the name
						// is the current file, nothing happens.
						if (filename != null && filename.length() > 0 && !filename.equals(service.currentFilename)) {
							AudioCacheMap otherCache = getCache(filename);
							if (otherCache != null) {
								otherCache.deleteListener = service.deleteCallback;
								otherCache.statusCallback = service.statusCallback;
								// The current entries are merged into the loaded map, which then
								// becomes the current map and is registered under currentFilename,
								// the name it will be saved as.
								if (otherCache != service.cache && service.cache != null) {
									otherCache.mergeFrom(service.cache);
								}
								service.cache = otherCache;
								registerCache(service.currentFilename, service.cache);
								// getFileStreamPath resolves the name in the app's private files
								// directory; the file is deleted in the background and the result
								// is ignored.
								final File file = service.getFileStreamPath(filename);
								final String filepath = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask deleteFilesTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public void onDeleted(boolean success) {
										}
									});
									deleteFilesTask.execute(filepath);
								}
								// The loaded name is marked not found and dropped from the
								// registry, so requestLoad will not load it again; lastChangeTime
								// is stamped so the merged map counts as unsaved.
								markNotFound(service, filename);
								registerCache(filename, null);
								service.lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					}
					else if (filename.equals(currentFilename)) {
						// A plain load is adopted only while its file is still current;
						// switchCache takes the registered map for that name, merging the current
						// entries in when it is a different map. A result for a file switched away
						// from is ignored, and loadingFilename stays set.
						switchCache(filename, true);
						if (filename.equals(pendingFilename)) {
							pendingFilename = "";
						}

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			}
			else if ("com.dratezo.blackpinkfullsongsnew2019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FILENAME");
				// Cancellations, and plain load errors below, are reported only for the load being
				// waited for.
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.dratezo.blackpinkfullsongsnew2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FILENAME");
				// For a merge load the missing file is recorded so requestLoad stops asking for
				// it; no error is broadcast.
				if (intent.getBooleanExtra("com.dratezo.blackpinkfullsongsnew2019.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
			else if ("com.dratezo.blackpinkfullsongsnew2019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FILENAME");
				// Errors in merge loads are dropped without a broadcast.
				if (!intent.getBooleanExtra("com.dratezo.blackpinkfullsongsnew2019.extra.MERGE_AND_DELETE", false)
						&& filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}
	/**
	 * Handles AudioCacheUpdater replies for downloads written into another cache file; only URLs
	 * still pending lower activeDownloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dratezo.blackpinkfullsongsnew2019.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.KEY");
				if (fromUrl != null && fromUrl.length() > 0) {
					String toPath = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.dratezo.blackpinkfullsongsnew2019.extra.AUTOPLAY", false);

					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.dratezo.blackpinkfullsongsnew2019.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isPending(fromUrl)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUrl);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUrl, toPath);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
							stopSelf();
						}
					}
					else {
						// A URL no longer pending still gets its DOWNLOADED broadcast, without
						// touching the counter.
						broadcastDownloaded(fromUrl, toPath);
					}
				}
			}
			else if ("com.dratezo.blackpinkfullsongsnew2019.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.KEY");
				// Cancel and error replies only count the request down; no broadcast is sent.
				if (fromUrl != null && fromUrl.length() > 0 && isPending(fromUrl)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUrl);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
						stopSelf();
					}
				}
			}
			else if ("com.dratezo.blackpinkfullsongsnew2019.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUrl = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.KEY");
				if (fromUrl != null && fromUrl.length() > 0 && isPending(fromUrl)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUrl);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
						stopSelf();
					}
				}
			}
		}
	}
	/**
	 * Handles AudioCacheSaver replies for the save named in savingFilename; replies for other
	 * names are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dratezo.blackpinkfullsongsnew2019.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// lastSaveTime moves only when the save being waited for is confirmed, to when
					// that save started. A SAVED event for another filename leaves
					// hasUnsavedChanges unchanged.
					lastSaveTime = saveStartTime;
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.dratezo.blackpinkfullsongsnew2019.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(savedIntent);
					savingFilename = "";
					// Clearing savingFilename lets the same name be saved again, and a load held
					// in pendingFilename starts now.
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.dratezo.blackpinkfullsongsnew2019.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// A cancelled or failed save leaves lastSaveTime alone, so the changes still
					// count as unsaved and the next saveIfChanged tries again.
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.dratezo.blackpinkfullsongsnew2019.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}
}
