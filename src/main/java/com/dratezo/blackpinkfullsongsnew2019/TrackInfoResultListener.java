package com.dratezo.blackpinkfullsongsnew2019;

/**
 * Receives the result of a stream info fetch for one track.
 */
final class TrackInfoResultListener implements StreamInfoTask.OnTaskCompleted {
    final Audio470983 activity;
    final AudioItem item;

    TrackInfoResultListener(Audio470983 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTaskCompleted(StreamStats streamStats) {
        activity.showTrackInfoDialog(item, streamStats);
    }

    @Override
    public final void onError(String errb, int err) {
        // Only error codes -1 and -3 keep the error text in lastBadHtml. Other codes are ignored.
        switch (err) {
            case -3:
            case -1:
            {
                activity.lastBadHtml = errb;
                break;
            }
            default:
                break;
        }
    }
}
