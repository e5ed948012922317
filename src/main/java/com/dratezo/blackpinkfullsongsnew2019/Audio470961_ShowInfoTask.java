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
        audio.removeDialog(Audio470961.GETTING_TRACK_INFO);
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
        audio.showDialog(Audio470961.TRACK_INFO_DIALOG);
    }

    final Audio470961 audio;
    final AudioItem item;
}
