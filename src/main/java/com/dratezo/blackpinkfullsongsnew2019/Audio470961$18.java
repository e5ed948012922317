package com.dratezo.blackpinkfullsongsnew2019;

final class Audio470961$18
        implements Runnable {
    Audio470961$18(Audio470961 audio470961, AudioItem audioItem) {
        audio = audio470961;
        item = audioItem;
    }

    /**
     * Fallback when details are unavailable: only title and path come from the item, and the other
     * fields are blank.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio470961.access$5300(audio);
        Audio470961.access$5500(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackComment = "";
        audio.trackPath = item.path;
        Audio470961.access$5100(audio);
        audio.trackInfoChanged = true;
        audio.showDialog(2);
    }

    final Audio470961 audio;
    final AudioItem item;
}
