package com.dratezo.blackpinkfullsongsnew2019;

import android.content.Context;

import java.io.File;

/**
 * Settings of the audio cache. The app has no settings screen for them, so the three switches
 * keep their defaults. The directory is set by AudioCacheService in onCreate.
 */
final class CacheSettings {
	private static volatile String directory = "";

	private CacheSettings() {
	}

	/** Downloads and deletes of cached files are allowed. */
	static boolean isEnabled() {
		return true;
	}

	/** A cached file is checked to still exist before it counts as cached. */
	static boolean isVerifyEnabled() {
		return true;
	}

	/** QUEUED items are started again when the screen reconciles its rows. */
	static boolean isAutoDownloadEnabled() {
		return false;
	}

	/** The cache directory, or "" before AudioCacheService has set it. */
	static String getDirectory() {
		return directory;
	}

	/**
	 * The folder "audio_cache" under the app's external files directory, or under its internal
	 * files directory when external storage is not available.
	 */
	static void setDirectory(Context context) {
		File base = context.getExternalFilesDir(null);
		if (base == null) {
			base = context.getFilesDir();
		}
		directory = new File(base, "audio_cache").getPath();
	}
}
