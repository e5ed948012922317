package com.dratezo.blackpinkfullsongsnew2019;

import android.widget.Toast;

final class Audio470961_ToastTask
        implements Runnable {
    Audio470961_ToastTask(Audio470961 audio470961) {
        audio = audio470961;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio470961 audio;
}
