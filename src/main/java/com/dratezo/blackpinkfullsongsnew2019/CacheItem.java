package com.dratezo.blackpinkfullsongsnew2019;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * One entry of the audio cache index, keyed by the track's url. AudioCacheMap hands out copies,
 * so changing the fields of an item returned by getItem does not change the cache.
 */
public class CacheItem {
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public String url;
	/** Full path of the cached file. */
	public String path = "";
	/** Bare name of the cached file in the cache directory, the last segment of path. */
	public String filename = "";
	/** Set once the file has been downloaded. */
	public boolean cached;
	public CacheState state = CacheState.NONE;
	/** Saved playback position. */
	public int progress;

	CacheItem(String url) {
		this.url = url;
	}

	/** An untracked item: no url, no file, state NONE. */
	public static CacheItem empty() {
		return new CacheItem("");
	}

	final void setPath(String path) {
		this.path = path != null ? path : "";
		filename = new File(this.path).getName();
	}

	final CacheItem copy() {
		CacheItem item = new CacheItem(url);
		item.path = path;
		item.filename = filename;
		item.cached = cached;
		item.state = state;
		item.progress = progress;
		return item;
	}

	final JSONObject toJson() throws JSONException {
		return new JSONObject()
			.put("url", url)
			.put("path", path)
			.put("cached", cached)
			.put("state", state.name())
			.put("progress", progress);
	}

	/**
	 * A download that was running when the index was written cannot resume, so it comes back
	 * QUEUED. An unknown state name reads as NONE.
	 */
	static CacheItem fromJson(JSONObject json) throws JSONException {
		CacheItem item = new CacheItem(json.getString("url"));
		item.setPath(json.optString("path", ""));
		item.cached = json.optBoolean("cached", false);
		try {
			item.state = CacheState.valueOf(json.optString("state", "NONE"));
		}
		catch (IllegalArgumentException e) {
			item.state = CacheState.NONE;
		}
		if (item.state == CacheState.DOWNLOADING) {
			item.state = CacheState.QUEUED;
		}
		item.progress = json.optInt("progress", 0);
		return item;
	}
}
