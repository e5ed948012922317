package com.dratezo.blackpinkfullsongsnew2019;

final class Audio470961_DialogCallback
        implements DialogCallback {
    Audio470961_DialogCallback(Audio470961 audio470961, AudioItem audioitem) {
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
        audio.resetTitleBlink();
        audio.trackInfoTitle = item.title;
        if (trackdetails == null) {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        } else {
            audio.trackInfoArtist = trackdetails.artist;
            audio.trackInfoAlbum = trackdetails.album;
            audio.trackInfoYear = trackdetails.year;
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateList();
        // Here the flag is set before stopRefreshAnimation runs; the Runnable variant calls
        // stopRefreshAnimation before filling the fields.
        audio.showingTrackInfo = true;
        audio.stopRefreshAnimation();
        audio.showDialog(2);
    }

    final Audio470961 audio;
    final AudioItem item;
}
