/*
 * Runnable that removes dialog 3 from the activity and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.dratezo.blackpinkfullsongsnew2019;

import android.widget.Toast;

final class Audio470993_ToastTask implements Runnable {
    final Audio470993 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio470993_ToastTask(Audio470993 audio470993) {
        activity = audio470993;
    }
}
