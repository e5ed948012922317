/*
 * Reads the player type from this app's private preferences.
 */
package com.dratezo.blackpinkfullsongsnew2019;

import android.content.Context;

/**
 * The player settings kept in preferences.
 */
public final class PodcastPreferences {

  private static final String PREFS = "com.dratezo.blackpinkfullsongsnew2019.PodcastPreferences";

  private PodcastPreferences() {
  }

  static PlayerType getPlayerType(Context context) {
    // Without a stored value the default is STREAM. A stored name that is not a PlayerType makes
    // valueOf throw.
    return PlayerType.valueOf(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
  }
}
