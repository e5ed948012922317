package com.dratezo.blackpinkfullsongsnew2019;

/**
 * The tags of a track that the info dialog shows besides its title.
 */
class TrackDetails {
  final String artist;
  final String album;
  final String year;

  TrackDetails(String artist, String album, String year) {
    this.artist = artist;
    this.album = album;
    this.year = year;
  }
}
