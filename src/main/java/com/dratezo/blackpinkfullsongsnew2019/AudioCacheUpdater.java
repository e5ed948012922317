package com.dratezo.blackpinkfullsongsnew2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in an index file other than the current one. The action
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the index AUDIO_CACHE_FILENAME: in the map
 * registered under that name if there is one, else in the file's content (a missing file starts
 * empty), and then saves the file. Broadcasts AudioCacheUpdater.broadcast.SAVED, CANCELLED (no
 * file name, key or path) or ERROR, each carrying all extras of the request (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT ...).
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.enterForeground(this, R.id.audio_cache_updater_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.KEY");
		String path = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PATH");
		String result = "SAVED";
		if (!"com.dratezo.blackpinkfullsongsnew2019.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
				|| filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null) {
			result = "CANCELLED";
		}
		else {
			try {
				AudioCacheMap map = AudioCacheService.getCache(filename);
				if (map == null) {
					try {
						map = AudioCacheMap.load(this, filename);
					}
					catch (FileNotFoundException e) {
						map = new AudioCacheMap(null);
					}
				}
				map.setPath(key, path);
				map.setCached(key, true);
				map.setState(key, CacheItem.CacheState.DOWNLOADED);
				map.save(this, filename);
			}
			catch (IOException | JSONException e) {
				result = "ERROR";
			}
		}
		Intent reply = new Intent("com.dratezo.blackpinkfullsongsnew2019.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
