package com.dratezo.blackpinkfullsongsnew2019;

final class Audio470961_ResultListener
        implements StreamInfoTask.OnTaskCompleted {
    Audio470961_ResultListener(Audio470961 audio470961, AudioItem audioItem) {
        audio = audio470961;
        item = audioItem;
    }

    /**
     * Passes both the stored item and the result to the owning activity.
     */
    @Override
    public final void onTaskCompleted(StreamStats stats) {
        audio.showTrackInfo(item, stats);
    }

    /**
     * Any other error code is ignored, and lastBadStreamUri keeps its earlier value.
     */
    @Override
    public final void onError(String streamUri, int errorCode) {
        // Only these error codes keep the stream's URI
        if (errorCode == StreamInfoTask.NOT_A_STATS_PAGE || errorCode == StreamInfoTask.UNREACHABLE) {
            audio.lastBadStreamUri = streamUri;
        }
    }

    final Audio470961 audio;
    final AudioItem item;
}
