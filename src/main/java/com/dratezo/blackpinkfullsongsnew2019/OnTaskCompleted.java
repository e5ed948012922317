package com.dratezo.blackpinkfullsongsnew2019;

/**
 * Receives the tags that AssetInfoTask or MediaInfoTask read, on the main thread. A tag that is
 * missing, or that could not be read at all, is null.
 */
public interface OnTaskCompleted {
  void onTaskCompleted(String title, String album, String artist, String year);
}
