package com.dratezo.blackpinkfullsongsnew2019;

/**
 * What AudioCacheService offers its bound clients. Keys are track urls.
 */
public interface AudioCacheApi {
	/** Told of every change of a cache entry, with the entry's state after the change. */
	interface StatusCallback {
		void onStatusChanged(String fromUrl, CacheItem.CacheState state);
	}

	void requestLoad(String filename);

	void switchFile(String filename);

	boolean download(String fromUrl);

	void cancelDownload(String fromUrl);

	boolean deleteFile(String fromUrl);

	CacheItem getItem(String key);

	boolean isTracked(String key);

	boolean isCached(String key);

	String getFilePath(String key);

	void setProgress(String key, int progress);

	void setStatus(String key, CacheItem.CacheState state);

	void setDownloadFlag(String key, boolean downloaded);
}
