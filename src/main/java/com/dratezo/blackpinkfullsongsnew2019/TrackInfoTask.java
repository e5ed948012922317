package com.dratezo.blackpinkfullsongsnew2019;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The common type of the track info tasks (StreamInfoTask, AssetInfoTask, MediaInfoTask), so that
 * the screen can hold and cancel whichever one runs. Results arrive on the main thread, in
 * onPostExecute, and never once the task is cancelled.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

  // The tags the info dialog shows, in the order OnTaskCompleted takes them.
  private static final int[] TAG_KEYS = {
      MediaMetadataRetriever.METADATA_KEY_TITLE,
      MediaMetadataRetriever.METADATA_KEY_ALBUM,
      MediaMetadataRetriever.METADATA_KEY_ARTIST,
      MediaMetadataRetriever.METADATA_KEY_YEAR
  };

  /**
   * Reads title, album, artist and year from a retriever whose data source is set. A missing tag
   * stays null.
   */
  static String[] readTags(MediaMetadataRetriever retriever) {
    String[] tags = new String[TAG_KEYS.length];
    for (int i = 0; i < TAG_KEYS.length; i++) {
      tags[i] = retriever.extractMetadata(TAG_KEYS[i]);
    }
    return tags;
  }

  // Releases the retriever; a failure to release is of no interest here.
  static void release(MediaMetadataRetriever retriever) {
    try {
      retriever.release();
    } catch (Exception e) {
      // Ignored.
    }
  }

  // Hands four tags (all null after a failure) to the listener, if any.
  static void deliver(OnTaskCompleted listener, String[] tags) {
    if (listener != null) {
      String[] t = tags != null ? tags : new String[TAG_KEYS.length];
      listener.onTaskCompleted(t[0], t[1], t[2], t[3]);
    }
  }
}
