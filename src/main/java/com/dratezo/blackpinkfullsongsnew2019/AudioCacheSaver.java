package com.dratezo.blackpinkfullsongsnew2019;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * files directory. Broadcasts AudioCacheSaver.broadcast.SAVED, CANCELLED (no map registered
 * under the name) or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * A service started with ContextCompat.startForegroundService must enter the foreground on
	 * API 26 and above. The notification uses the "audio_cache" channel that AudioCacheService
	 * creates, and goes away when the service ends.
	 */
	static void enterForeground(Service service, int id) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification notification = new NotificationCompat.Builder(service, "audio_cache")
			.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setShowWhen(false)
			.build();
			service.startForeground(id, notification);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		enterForeground(this, R.id.audio_cache_saver_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "SAVED";
		if (map == null) {
			result = "CANCELLED";
		}
		else {
			try {
				map.save(this, filename);
			}
			catch (IOException | JSONException e) {
				result = "ERROR";
			}
		}
		Intent reply = new Intent("com.dratezo.blackpinkfullsongsnew2019.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
