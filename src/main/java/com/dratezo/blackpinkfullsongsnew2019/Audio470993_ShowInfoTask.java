/*
 * Runnable that resets the activity's track info to the item's title and description, with empty
 * artist, album, year and shoutcast values. It starts the refresh spinner, refreshes the adapter
 * and shows dialog 2 in place of dialog 3.
 */
package com.dratezo.blackpinkfullsongsnew2019;

final class Audio470993_ShowInfoTask implements Runnable {
    final Audio470993 activity;
    final AudioItem item;

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.startRefreshSpin();
        activity.resetTitleBlink();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshAdapter();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio470993_ShowInfoTask(Audio470993 audio470993, AudioItem audioitem) {
        activity = audio470993;
        item = audioitem;
    }
}
