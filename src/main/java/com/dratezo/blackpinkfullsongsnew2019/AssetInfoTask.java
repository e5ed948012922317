package com.dratezo.blackpinkfullsongsnew2019;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads title, album, artist and year from an asset, given as the descriptor that
 * AssetManager.openFd returned. The descriptor is closed once read. The listener gets the tags on
 * the main thread; when reading fails all four are null.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

  private final OnTaskCompleted listener;

  AssetInfoTask(OnTaskCompleted listener) {
    this.listener = listener;
  }

  @Override
  protected String[] doInBackground(AssetFileDescriptor... descriptors) {
    if (descriptors == null || descriptors.length == 0 || descriptors[0] == null) {
      return null;
    }
    AssetFileDescriptor afd = descriptors[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // The asset lies inside the apk: only its slice of the file is read.
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      return readTags(retriever);
    } catch (RuntimeException e) {
      e.printStackTrace();
      return null;
    } finally {
      release(retriever);
      try {
        afd.close();
      } catch (Exception e) {
        // Ignored.
      }
    }
  }

  @Override
  protected void onPostExecute(String[] tags) {
    deliver(listener, tags);
  }
}
