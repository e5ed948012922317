package com.dratezo.blackpinkfullsongsnew2019;

final class Audio470993_ResultListener implements StreamInfoTask.OnTaskCompleted {
    final Audio470993 activity;
    final AudioItem item;

    @Override
    public final void onTaskCompleted(StreamStats stats) {
        activity.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String streamUri, int errorCode) {
        // Only NOT_A_STATS_PAGE and UNREACHABLE store the stream's URI on the activity. All other
        // codes are ignored.
        if (errorCode != StreamInfoTask.NOT_A_STATS_PAGE && errorCode != StreamInfoTask.UNREACHABLE) {
            return;
        }
        activity.lastBadStreamUri = streamUri;
    }

    Audio470993_ResultListener(Audio470993 audio470993, AudioItem audioitem) {
        activity = audio470993;
        item = audioitem;
    }
}
