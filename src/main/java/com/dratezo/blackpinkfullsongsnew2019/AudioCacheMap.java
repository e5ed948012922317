package com.dratezo.blackpinkfullsongsnew2019;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache index: one CacheItem per track url. All methods may be called from any thread.
 * Every change of an entry is reported to statusCallback (outside the lock), which is how
 * AudioCacheService learns that the index needs saving.
 *
 * On disk the index is a JSON array of objects {"url", "path", "cached", "state", "progress"} in
 * the app's files directory, written by save and read by load.
 */
public class AudioCacheMap {
	/** Reports deletions started by the cache map itself. */
	public interface CacheDeleteListener {
		void onResult(String url, String filepath, boolean deleted);
	}

	/** Shared placeholder for "no map", compared by identity. */
	static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

	/** Index files are written and read one at a time, so a load never sees half a save. */
	private static final Object FILE_LOCK = new Object();

	volatile AudioCacheApi.StatusCallback statusCallback;

	volatile CacheDeleteListener deleteListener;

	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	AudioCacheMap(CacheDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** The cache directory from CacheSettings. */
	String getDirectory() {
		return CacheSettings.getDirectory();
	}

	/**
	 * The path a download of url is written to: a name derived from the url alone, keeping the
	 * url's file extension, in the cache directory. The same url always gives the same path.
	 */
	String getDownloadPath(String url) {
		String name = Uri.parse(url).getLastPathSegment();
		String extension = "";
		if (name != null && name.lastIndexOf('.') >= 0) {
			extension = name.substring(name.lastIndexOf('.'));
			if (!extension.matches("\\.[A-Za-z0-9]{1,5}")) {
				extension = "";
			}
		}
		return new File(getDirectory(), UUID.nameUUIDFromBytes(url.getBytes()).toString() + extension).getPath();
	}

	synchronized boolean isTracked(String url) {
		return items.containsKey(url);
	}

	synchronized boolean isCached(String url) {
		CacheItem item = items.get(url);
		return item != null && item.cached;
	}

	/** "" when the url is not tracked or has no path yet. */
	synchronized String getFilePath(String url) {
		CacheItem item = items.get(url);
		return item != null ? item.path : "";
	}

	/** NONE when the url is not tracked. */
	synchronized CacheItem.CacheState getState(String url) {
		CacheItem item = items.get(url);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/** A copy of the entry, or CacheItem.empty() when the key is not tracked. */
	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.copy() : CacheItem.empty();
	}

	void setState(String url, CacheItem.CacheState state) {
		if (url == null || state == null) {
			return;
		}
		synchronized (this) {
			CacheItem item = items.get(url);
			if (item != null && item.state == state) {
				return;
			}
			entry(url).state = state;
		}
		reportChange(url, state);
	}

	void setCached(String url, boolean downloaded) {
		if (url == null) {
			return;
		}
		CacheItem.CacheState state;
		synchronized (this) {
			CacheItem item = items.get(url);
			if (item != null && item.cached == downloaded) {
				return;
			}
			item = entry(url);
			item.cached = downloaded;
			state = item.state;
		}
		reportChange(url, state);
	}

	void setProgress(String key, int progress) {
		if (key == null) {
			return;
		}
		CacheItem.CacheState state;
		synchronized (this) {
			CacheItem item = items.get(key);
			if (item != null && item.progress == progress) {
				return;
			}
			item = entry(key);
			item.progress = progress;
			state = item.state;
		}
		reportChange(key, state);
	}

	void setPath(String url, String path) {
		if (url == null) {
			return;
		}
		CacheItem.CacheState state;
		synchronized (this) {
			CacheItem item = items.get(url);
			if (item != null && item.path.equals(path)) {
				return;
			}
			item = entry(url);
			item.setPath(path);
			state = item.state;
		}
		reportChange(url, state);
	}

	/**
	 * Copies every entry of other into this map. Where both hold the same url, other's entry
	 * wins: it is called as loaded.mergeFrom(inMemory), and what is in memory is newer.
	 */
	void mergeFrom(AudioCacheMap other) {
		List<CacheItem> copies = other.snapshot();
		synchronized (this) {
			for (CacheItem item : copies) {
				items.put(item.url, item);
			}
		}
	}

	/** Writes the index to the app's files directory under filename, replacing the old file. */
	void save(Context context, String filename) throws IOException, JSONException {
		JSONArray array = new JSONArray();
		for (CacheItem item : snapshot()) {
			array.put(item.toJson());
		}
		byte[] bytes = array.toString().getBytes("UTF-8");
		String partName = filename + ".part";
		synchronized (FILE_LOCK) {
			OutputStream out = context.openFileOutput(partName, Context.MODE_PRIVATE);
			try {
				out.write(bytes);
			}
			finally {
				out.close();
			}
			if (!context.getFileStreamPath(partName).renameTo(context.getFileStreamPath(filename))) {
				throw new IOException("Unable to write " + filename);
			}
		}
	}

	/**
	 * Reads the index filename from the app's files directory into a new map without
	 * callbacks. Throws FileNotFoundException when there is no such file.
	 */
	static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		synchronized (FILE_LOCK) {
			InputStream in = context.openFileInput(filename);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0) {
					bytes.write(buffer, 0, count);
				}
			}
			finally {
				in.close();
			}
		}
		JSONArray array = new JSONArray(bytes.toString("UTF-8"));
		AudioCacheMap map = new AudioCacheMap(null);
		for (int i = 0; i < array.length(); i++) {
			CacheItem item = CacheItem.fromJson(array.getJSONObject(i));
			map.items.put(item.url, item);
		}
		return map;
	}

	private synchronized List<CacheItem> snapshot() {
		List<CacheItem> copies = new ArrayList<>(items.size());
		for (CacheItem item : items.values()) {
			copies.add(item.copy());
		}
		return copies;
	}

	/** The entry for url, created in state NONE when missing. Called with the lock held. */
	private CacheItem entry(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem(url);
			items.put(url, item);
		}
		return item;
	}

	private void reportChange(String url, CacheItem.CacheState state) {
		AudioCacheApi.StatusCallback callback = statusCallback;
		if (callback != null) {
			callback.onStatusChanged(url, state);
		}
	}
}
