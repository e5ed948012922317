package com.dratezo.blackpinkfullsongsnew2019;

/**
 * A live stream server's statistics, as its /7.html page gives them. The instance that empty()
 * returns stands for "no statistics"; callers compare with it by reference.
 */
public class StreamStats {

  private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

  public final int currentListeners;
  // Non-zero while the server has a source (is on the air).
  public final int serverStatus;
  public final int peakListeners;
  public final int maxListeners;
  public final int uniqueListeners;
  // In kbit/s.
  public final int bitrate;
  private final String songTitle;

  StreamStats(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
      int uniqueListeners, int bitrate, String songTitle) {
    this.currentListeners = currentListeners;
    this.serverStatus = serverStatus;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.songTitle = songTitle != null ? songTitle : "";
  }

  // The one shared instance that means no statistics.
  public static StreamStats empty() {
    return EMPTY;
  }

  // The title the server streams now; empty, never null, when it gives none.
  public String getSongTitle() {
    return songTitle;
  }

  @Override
  public String toString() {
    return "StreamStats[" + currentListeners + "," + serverStatus + "," + peakListeners + ","
        + maxListeners + "," + uniqueListeners + "," + bitrate + "," + songTitle + "]";
  }
}
