package com.dratezo.blackpinkfullsongsnew2019;

final class Audio470961$17
        implements DialogCallback {
    Audio470961$17(Audio470961 audio470961, AudioItem audioitem) {
        audio = audio470961;
        item = audioitem;
    }

    /**
     * Null details leave artist, album and year empty. The comment is always cleared, and dialog 3
     * is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackDetails(TrackDetails trackdetails) {
        audio.removeDialog(3);
        Audio470961.access$5300(audio);
        audio.trackTitle = item.title;
        if (trackdetails == null) {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        } else {
            audio.trackArtist = trackdetails.artist;
            audio.trackAlbum = trackdetails.album;
            audio.trackYear = trackdetails.year;
        }
        audio.trackComment = "";
        audio.trackPath = item.path;
        Audio470961.access$5100(audio);
        // Here the flag is set before access$5500 runs; the Runnable variant calls access$5500
        // before filling the fields.
        audio.trackInfoChanged = true;
        Audio470961.access$5500(audio);
        audio.showDialog(2);
    }

    final Audio470961 audio;
    final AudioItem item;
}
