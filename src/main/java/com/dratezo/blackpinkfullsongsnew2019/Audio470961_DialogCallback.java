package com.dratezo.blackpinkfullsongsnew2019;

final class Audio470961_DialogCallback
        implements DialogCallback {
    Audio470961_DialogCallback(Audio470961 audio470961, AudioItem audioitem) {
        audio = audio470961;
        item = audioitem;
    }

    /**
     * Null details leave artist, album and year empty. The stream statistics are always cleared,
     * and the progress dialog is removed before the track info dialog is shown.
     */
    @Override
    public final void onTrackDetails(TrackDetails trackdetails) {
        audio.removeDialog(Audio470961.GETTING_TRACK_INFO);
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
        // Here the flag is set before stopRefreshAnimation runs; Audio470961_ShowInfoTask calls
        // stopRefreshAnimation before filling the fields.
        audio.showingTrackInfo = true;
        audio.stopRefreshAnimation();
        audio.showDialog(Audio470961.TRACK_INFO_DIALOG);
    }

    final Audio470961 audio;
    final AudioItem item;
}
