package com.dratezo.blackpinkfullsongsnew2019;

final class Audio470961$16
        implements StreamInfoTask.OnTaskCompleted {
    Audio470961$16(Audio470961 audio470961, AudioItem audioItem) {
        audio = audio470961;
        item = audioItem;
    }

    /**
     * Passes both the stored item and the result to the owning activity.
     */
    @Override
    public final void onTaskCompleted(StreamStats mediaResult) {
        audio.showTrackInfo(item, mediaResult);
    }

    /**
     * Any other error code is ignored, and lastBadHtml keeps its earlier value.
     */
    @Override
    public final void onError(String s, int i) {
        // Only these error codes keep their message
        if (i == -3 || i == -1) {
            audio.lastBadHtml = s;
        }
    }

    final Audio470961 audio;
    final AudioItem item;
}
