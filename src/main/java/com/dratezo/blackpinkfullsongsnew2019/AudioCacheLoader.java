package com.dratezo.blackpinkfullsongsnew2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the index file FILENAME from the app's files directory into a new AudioCacheMap and
 * registers it with AudioCacheService.registerCache under that name before broadcasting
 * AudioCacheLoader.broadcast.LOADED. Without such a file it broadcasts FILE_NOT_FOUND, on a
 * read or format error ERROR, and for an empty name CANCELLED. Every broadcast carries FILENAME
 * and MERGE_AND_DELETE from the request. Loads run one at a time, in the order requested.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FILENAME");
		String result = "LOADED";
		if (filename == null || filename.length() == 0) {
			result = "CANCELLED";
		}
		else {
			try {
				AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
			}
			catch (FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			}
			catch (IOException | JSONException e) {
				result = "ERROR";
			}
		}
		Intent reply = new Intent("com.dratezo.blackpinkfullsongsnew2019.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FILENAME", filename);
		reply.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.MERGE_AND_DELETE",
			intent.getBooleanExtra("com.dratezo.blackpinkfullsongsnew2019.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
