package com.dratezo.blackpinkfullsongsnew2019;

/**
 * Receives a track's details, or null when there are none, to show them in the info dialog.
 */
interface DialogCallback {
  void onTrackDetails(TrackDetails details);
}
