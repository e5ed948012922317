/*
 * Applies fetched track details to the activity. Title and description come from the item, and
 * artist, album and year come from the details when they are given. It then refreshes the list,
 * stops refreshing and shows dialog 2.
 */
package com.dratezo.blackpinkfullsongsnew2019;

final class TrackDetailsCallback implements DialogCallback {
    final Audio470983 activity;
    final AudioItem item;

    TrackDetailsCallback(Audio470983 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        // stop get-track-info dialog
    	activity.removeDialog(3);
        activity.stopBlinking();

        activity.trackTitle = item.title;
        if (details != null) {
            activity.trackArtist = details.artist;
            activity.trackAlbum = details.album;
            activity.trackYear = details.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.refreshList();
        activity.showingTrackInfo = true;
        activity.stopRefreshing();
        activity.showDialog(2);
    }
}
