package com.dratezo.blackpinkfullsongsnew2019;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads title, album, artist and year from a remote file, given by its address. The listener gets
 * the tags on the main thread; when reading fails all four are null, and the screen falls back to
 * the item's title.
 */
class MediaInfoTask extends TrackInfoTask<String, String[]> {

  private final OnTaskCompleted listener;

  MediaInfoTask(OnTaskCompleted listener) {
    this.listener = listener;
  }

  @Override
  protected String[] doInBackground(String... urls) {
    if (urls == null || urls.length == 0 || urls[0] == null || urls[0].length() == 0) {
      return null;
    }
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(urls[0], new HashMap<String, String>());
      return readTags(retriever);
    } catch (RuntimeException e) {
      e.printStackTrace();
      return null;
    } finally {
      release(retriever);
    }
  }

  @Override
  protected void onPostExecute(String[] tags) {
    deliver(listener, tags);
  }
}
