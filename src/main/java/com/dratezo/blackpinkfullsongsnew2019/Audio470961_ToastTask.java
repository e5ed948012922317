/*
 * Ends a failed track-info request on the screen: the progress dialog goes, then a long toast says
 * the info could not be had.
 */
package com.dratezo.blackpinkfullsongsnew2019;

import android.widget.Toast;

final class Audio470961_ToastTask
        implements Runnable {
    Audio470961_ToastTask(Audio470961 audio470961) {
        audio = audio470961;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio470961.GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio470961 audio;
}
