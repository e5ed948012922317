package com.dratezo.blackpinkfullsongsnew2019;

final class Audio470961_ShowInfoTask
        implements Runnable {
    Audio470961_ShowInfoTask(Audio470961 audio470961, AudioItem audioItem) {
        audio = audio470961;
        item = audioItem;
    }

    /**
     * Fallback when details are unavailable: only title and description come from the item, and
     * the other fields are blank.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTitleBlink();
        audio.stopRefreshAnimation();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateList();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio470961 audio;
    final AudioItem item;
}
