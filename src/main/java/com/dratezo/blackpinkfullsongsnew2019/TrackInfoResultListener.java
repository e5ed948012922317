/*
 * Routes the outcome of a stream info task for one audio item back to the activity. Stats go to
 * its track info dialog, and some error codes record the stream's uri.
 */
package com.dratezo.blackpinkfullsongsnew2019;

final class TrackInfoResultListener implements StreamInfoTask.OnTaskCompleted {
    final Audio470983 activity;
    final AudioItem item;

    TrackInfoResultListener(Audio470983 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTaskCompleted(StreamStats streamStats) {
        // The stats are passed on unchecked, so a null result reaches showTrackInfoDialog as null.
        activity.showTrackInfoDialog(item, streamStats);
    }

    @Override
    public final void onError(String streamUri, int errorCode) {
        // Only NOT_A_STATS_PAGE and UNREACHABLE keep the stream's uri in lastBadStreamUri. Other
        // codes are ignored.
        switch (errorCode) {
            case StreamInfoTask.NOT_A_STATS_PAGE:
            case StreamInfoTask.UNREACHABLE:
            {
                activity.lastBadStreamUri = streamUri;
                break;
            }
            default:
                break;
        }
    }
}
