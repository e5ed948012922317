package com.dratezo.blackpinkfullsongsnew2019;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is a file name in the playlist's asset folder for an asset, else
 * the address of a remote file, a live stream or a remote list.
 */
public class AudioItem implements Parcelable {

  /**
   * The track types that the resource arrays name: asset, file (a remote file), stream (a live
   * stream) and m3u (a remote list that the playlist manager expands into its tracks).
   */
  public enum MediaType {
    ASSET, FILE, STREAM, M3U;

    public boolean isLiveStream() {
      return this == STREAM;
    }

    public boolean isExpandable() {
      return this == M3U;
    }

    // An unknown or missing name counts as a remote file.
    public static MediaType fromName(String name) {
      for (MediaType type : values()) {
        if (type.name().equalsIgnoreCase(name)) {
          return type;
        }
      }
      return FILE;
    }
  }

  private static final AudioItem EMPTY = new AudioItem("", "", "", MediaType.FILE);

  public String title;
  public String description;
  public String uri;
  public MediaType mediaType;
  public String stationName;
  public String artistName;
  public String songName;

  public AudioItem(String title, String description, String uri, MediaType mediaType) {
    this.title = title;
    this.description = description;
    this.uri = uri;
    this.mediaType = mediaType;
  }

  // Matches no row: its uri is empty.
  public static AudioItem empty() {
    return EMPTY;
  }

  public static boolean same(AudioItem a, AudioItem b) {
    return a == b || (a != null && a.isSame(b));
  }

  public boolean isAsset() {
    return mediaType == MediaType.ASSET;
  }

  public boolean isDownloadable() {
    return mediaType == MediaType.FILE;
  }

  // An asset's name means nothing outside the app, so only remote addresses are shared.
  public boolean showsUri() {
    return !isAsset();
  }

  public boolean isSame(AudioItem other) {
    return other != null && mediaType == other.mediaType && uri != null && uri.equals(other.uri);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(title);
    out.writeString(description);
    out.writeString(uri);
    out.writeString(mediaType.name());
    out.writeString(stationName);
    out.writeString(artistName);
    out.writeString(songName);
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
          MediaType.valueOf(in.readString()));
      item.stationName = in.readString();
      item.artistName = in.readString();
      item.songName = in.readString();
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
