package com.dratezo.blackpinkfullsongsnew2019;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies it (an asset
 * of the playlist's folder, the downloaded copy in the audio cache, or else the remote file read
 * from its address) into the device's shared storage, adds it to the media store and makes it the
 * default of that type.
 */
public class SetRingtoneService extends IntentService {

  private static final String PREFIX = "com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    Intent broadcast = new Intent();
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    try {
      Uri uri = store(open(item, folder), item, type);
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      broadcast.setAction(PREFIX + "RINGTONE_SET");
      broadcast.putExtra(PREFIX + "RINGTONE_URI", uri.toString());
    } catch (IOException e) {
      broadcast.setAction(PREFIX + "ERROR");
      broadcast.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  // An asset, else the downloaded copy of a remote file, else the remote file itself.
  private InputStream open(AudioItem item, String folder) throws IOException {
    if (item.isAsset()) {
      return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
    }
    AudioCacheMap cache = AudioCacheService.getCache(AudioCacheService.CACHE_FILENAME);
    if (cache != null && cache.isCached(item.uri)) {
      return new FileInputStream(cache.getFilePath(item.uri));
    }
    return new URL(item.uri).openStream();
  }

  // Copies the track into the shared folder of its type and adds it to the media store.
  private Uri store(InputStream in, AudioItem item, int type) throws IOException {
    String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
        : Environment.DIRECTORY_RINGTONES;
    String name = item.title.replaceAll("[^A-Za-z0-9 _-]", "_") + ".mp3";
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    OutputStream out;
    Uri uri;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Scoped storage: the media store writes the file under the relative path.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        out = uri != null ? getContentResolver().openOutputStream(uri) : null;
      } else {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, name);
        out = new FileOutputStream(file);
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
      }
      if (uri == null || out == null) {
        throw new IOException(getString(R.string.ringtone_not_stored, item.title));
      }
      try {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
          out.write(buffer, 0, count);
        }
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
    return uri;
  }
}
