/*
 * Fills the activity's track fields from the audio item alone: it blanks artist, album, year and
 * shoutcast, then refreshes the list, sets showingTrackInfo and shows dialog 2 once dialog 3 is
 * removed.
 */
package com.dratezo.blackpinkfullsongsnew2019;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio470983 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio470983 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // stop get-track-info dialog
        activity.removeDialog(3);
        activity.stopBlinking();

        activity.stopRefreshing();
        activity.trackTitle = item.title;
        // Setting these to empty strings means values from an earlier track never show alongside
        // this item.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.refreshList();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
