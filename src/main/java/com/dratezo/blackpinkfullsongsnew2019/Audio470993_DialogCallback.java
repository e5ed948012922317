/*
 * Receives a track-details result for one audio item and copies it into the activity's track-info
 * fields. It then refreshes the adapter, marks track info as showing and shows dialog 2, after
 * removing dialog 3 and stopping the refresh spinner.
 */
package com.dratezo.blackpinkfullsongsnew2019;

final class Audio470993_DialogCallback implements DialogCallback {
    final Audio470993 activity;
    final AudioItem item;

    Audio470993_DialogCallback(Audio470993 audio470993, AudioItem audioitem) {
        activity = audio470993;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails td) {
        activity.removeDialog(3);
        activity.stopRefreshSpin();
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty.
        if(td != null)
        {
            activity.trackInfoArtist = td.artist;
            activity.trackInfoAlbum = td.album;
            activity.trackInfoYear = td.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshAdapter();
        activity.showingTrackInfo = true;
        activity.resetTitleBlink();
        activity.showDialog(2);
    }
}
