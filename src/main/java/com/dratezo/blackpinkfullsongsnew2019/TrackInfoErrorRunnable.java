/*
 * Removes dialog 3 and shows a long toast that track info is unavailable, leaving the activity's
 * track fields unchanged.
 */
package com.dratezo.blackpinkfullsongsnew2019;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio470983 activity;

    TrackInfoErrorRunnable(Audio470983 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
