package com.dratezo.blackpinkfullsongsnew2019;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the current track and the play order that the shuffle and repeat
 * modes give.
 */
public class Playlist {

  public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  /**
   * MANUAL is a next or previous from the user; COMPLETED is the end of a track, where repeat one
   * plays the same track again.
   */
  public enum AdvanceReason { MANUAL, COMPLETED }

  public enum PlaylistSource { AUTOMATIC }

  private static final Random random = new Random();

  String id;
  String name;
  // The asset folder of the playlist's asset tracks.
  String folder;
  String description;
  String author;
  String imageName;
  String category;
  PlaylistSource source;
  PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
  RepeatMode repeatMode = RepeatMode.OFF;
  AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
  // When the tracks were built; saving keeps it, so a saved list grows stale a day after it was
  // expanded.
  long timestamp;

  private final List<AudioItem> items;
  private int currentIndex = -1;
  // The shuffled play order, a permutation of the indexes; null until shuffled.
  private int[] order;

  Playlist(List<AudioItem> items) {
    this.items = items;
  }

  /**
   * True when a track is a remote list (type m3u, or a file ending in .m3u) that the playlist
   * manager must expand.
   */
  static boolean isExpandable(Context context, int trackTypesArray, int filesArray) {
    Resources res = context.getResources();
    String[] types = res.getStringArray(trackTypesArray);
    String[] files = res.getStringArray(filesArray);
    for (int i = 0; i < types.length; i++) {
      if (AudioItem.MediaType.fromName(types[i]).isExpandable()
          || (i < files.length && files[i].toLowerCase().endsWith(".m3u"))) {
        return true;
      }
    }
    return false;
  }

  // Nothing global to check: each list is checked as it is built.
  static void validate() {
  }

  int size() {
    return items.size();
  }

  boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  // -1 when there is no current track.
  int getCurrentIndex() {
    return currentIndex;
  }

  void setCurrentIndex(int index) {
    currentIndex = isValidIndex(index) ? index : -1;
  }

  boolean isCurrentIndex(int index) {
    return index != -1 && index == currentIndex;
  }

  String getUri(int index) {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).isSame(item)) {
        return i;
      }
    }
    return -1;
  }

  int indexOf(String uri) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).uri.equals(uri)) {
        return i;
      }
    }
    return -1;
  }

  // The same list: the same id.
  boolean isSame(Playlist other) {
    return other != null && id != null && id.equals(other.id);
  }

  // The same list with the same tracks in the same order and the same current track.
  boolean matches(Object other) {
    if (!(other instanceof Playlist)) {
      return false;
    }
    Playlist pl = (Playlist) other;
    if (!isSame(pl) || pl.size() != size() || pl.currentIndex != currentIndex) {
      return false;
    }
    for (int i = 0; i < items.size(); i++) {
      if (!items.get(i).isSame(pl.items.get(i))) {
        return false;
      }
    }
    return true;
  }

  // Both lists would play the same tracks in the same order.
  boolean hasSameOrder(Playlist other) {
    if (other == null || other.size() != size()) {
      return false;
    }
    for (int i = 0; i < items.size(); i++) {
      if (!items.get(orderAt(i)).isSame(other.items.get(other.orderAt(i)))) {
        return false;
      }
    }
    return true;
  }

  /**
   * A new random order that starts with the current track, so that every other track follows
   * before the list ends.
   */
  void shuffle() {
    List<Integer> rest = new ArrayList<Integer>();
    for (int i = 0; i < items.size(); i++) {
      if (i != currentIndex) {
        rest.add(i);
      }
    }
    Collections.shuffle(rest, random);
    int[] newOrder = new int[items.size()];
    int n = 0;
    if (isValidIndex(currentIndex)) {
      newOrder[n++] = currentIndex;
    }
    for (int index : rest) {
      newOrder[n++] = index;
    }
    order = newOrder;
  }

  /**
   * Moves to the next track of the play order and returns its index. At a track's end, repeat one
   * stays on it. After the last track, repeat all goes back to the first; otherwise the index
   * stays and -1 is returned.
   */
  int next(AdvanceReason reason) {
    if (items.isEmpty()) {
      return -1;
    }
    if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
        && isValidIndex(currentIndex)) {
      return currentIndex;
    }
    int position = positionOf(currentIndex) + 1;
    if (position >= items.size()) {
      if (repeatMode != RepeatMode.ALL_TRACKS) {
        return -1;
      }
      position = 0;
    }
    currentIndex = orderAt(position);
    return currentIndex;
  }

  /**
   * Moves to the previous track of the play order. Before the first track, repeat all goes to
   * the last; otherwise the first track stays current.
   */
  int previous() {
    if (items.isEmpty()) {
      return -1;
    }
    int position = positionOf(currentIndex) - 1;
    if (position < 0) {
      position = repeatMode == RepeatMode.ALL_TRACKS && currentIndex != -1 ? items.size() - 1 : 0;
    }
    currentIndex = orderAt(position);
    return currentIndex;
  }

  private int orderAt(int position) {
    if (playlistMode != PlaylistMode.SHUFFLE) {
      return position;
    }
    if (order == null || order.length != items.size()) {
      shuffle();
    }
    return order[position];
  }

  // -1 for no current track.
  private int positionOf(int index) {
    if (index == -1) {
      return -1;
    }
    for (int position = 0; position < items.size(); position++) {
      if (orderAt(position) == index) {
        return position;
      }
    }
    return -1;
  }

  private JSONObject toJson() throws JSONException {
    JSONArray tracks = new JSONArray();
    for (AudioItem item : items) {
      tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
          .put("uri", item.uri).put("type", item.mediaType.name()));
    }
    return new JSONObject().put("id", id).put("name", name).put("folder", folder)
        .put("description", description).put("author", author).put("imageName", imageName)
        .put("category", category).put("playlistMode", playlistMode.name())
        .put("repeatMode", repeatMode.name()).put("currentIndex", currentIndex)
        .put("timestamp", timestamp).put("tracks", tracks);
  }

  private static Playlist fromJson(JSONObject json) throws JSONException {
    JSONArray tracks = json.getJSONArray("tracks");
    List<AudioItem> items = new ArrayList<AudioItem>();
    for (int i = 0; i < tracks.length(); i++) {
      JSONObject track = tracks.getJSONObject(i);
      items.add(new AudioItem(track.optString("title"), track.optString("description"),
          track.getString("uri"), AudioItem.MediaType.valueOf(track.getString("type"))));
    }
    Playlist playlist = new Playlist(items);
    playlist.id = json.getString("id");
    playlist.name = json.optString("name", null);
    playlist.folder = json.optString("folder", null);
    playlist.description = json.optString("description", null);
    playlist.author = json.optString("author", null);
    playlist.imageName = json.optString("imageName", null);
    playlist.category = json.optString("category", null);
    playlist.source = PlaylistSource.AUTOMATIC;
    playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
    playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
    playlist.setCurrentIndex(json.getInt("currentIndex"));
    playlist.timestamp = json.getLong("timestamp");
    return playlist;
  }

  /**
   * Builds a list from the four resource arrays of a screen: files, titles, descriptions and
   * track types.
   */
  static class PlaylistBuilder {
    String id;
    String name;
    PlaylistSource source;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    private final List<AudioItem> items = new ArrayList<AudioItem>();

    PlaylistBuilder(Context context) {
    }

    PlaylistBuilder addTracks(Context context, int filesArray, int titlesArray,
        int descriptionsArray, int typesArray) {
      Resources res = context.getResources();
      String[] files = res.getStringArray(filesArray);
      String[] titles = res.getStringArray(titlesArray);
      String[] descriptions = res.getStringArray(descriptionsArray);
      String[] types = res.getStringArray(typesArray);
      for (int i = 0; i < files.length; i++) {
        items.add(new AudioItem(titles[i], descriptions[i], files[i],
            AudioItem.MediaType.fromName(types[i])));
      }
      return this;
    }

    Playlist build() {
      Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
      playlist.id = id;
      playlist.name = name;
      playlist.folder = name;
      playlist.source = source;
      playlist.playlistMode = playlistMode;
      playlist.repeatMode = repeatMode;
      playlist.timestamp = System.currentTimeMillis();
      if (playlistMode == PlaylistMode.SHUFFLE) {
        playlist.shuffle();
      }
      return playlist;
    }
  }

  /**
   * Reads and writes a playlist as a JSON file in the app's files. state may be set to CANCELLED
   * from another thread; a load then keeps nothing.
   */
  static class PlaylistLoader {
    enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    volatile LoadState state = LoadState.PENDING;
    // When the loaded list was built.
    long timestamp;
    private Playlist playlist;

    PlaylistLoader() {
    }

    PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    // Throws FileNotFoundException when there is no such file, IOException for a bad one.
    void load(Context context, String filename) throws IOException {
      state = LoadState.RUNNING;
      StringBuilder text = new StringBuilder();
      try {
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        try {
          String line;
          while ((line = reader.readLine()) != null && state != LoadState.CANCELLED) {
            text.append(line).append('\n');
          }
        } finally {
          reader.close();
        }
        if (state == LoadState.CANCELLED) {
          return;
        }
        Playlist loaded = fromJson(new JSONObject(text.toString()));
        playlist = loaded;
        timestamp = loaded.timestamp;
        state = LoadState.DONE;
      } catch (JSONException e) {
        state = LoadState.FAILED;
        throw new IOException("Bad playlist file " + filename, e);
      } catch (IOException e) {
        state = LoadState.FAILED;
        throw e;
      }
    }

    Playlist getPlaylist(Context context) {
      return playlist;
    }

    void save(Context context, String filename) throws IOException {
      state = LoadState.RUNNING;
      OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
      try {
        out.write(playlist.toJson().toString().getBytes("UTF-8"));
        state = LoadState.DONE;
      } catch (JSONException e) {
        state = LoadState.FAILED;
        throw new IOException("Cannot write playlist " + filename, e);
      } finally {
        out.close();
      }
    }

    boolean isRunning() {
      return state == LoadState.RUNNING;
    }

    boolean isPending() {
      return state == LoadState.PENDING;
    }

    boolean isCancelled() {
      return state == LoadState.CANCELLED;
    }

    boolean hasFailed() {
      return state == LoadState.FAILED;
    }
  }

  /**
   * Builds a list from the four arrays' entries, fetching each remote list (M3U: #EXTINF titles
   * and one address a line) and putting its tracks in the entry's place. cancel() may come from
   * another thread while build() runs.
   */
  static class PlaylistExpander {
    private enum State { PENDING, RUNNING, DONE, CANCELLED }

    String description;
    String author;
    String imageName;
    String category;
    private final String id;
    private final String name;
    private String[] files = new String[0];
    private String[] titles;
    private String[] descriptions;
    private String[] types;
    private volatile State state = State.PENDING;
    private volatile HttpURLConnection connection;

    PlaylistExpander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
        String[] trackTypes) {
      this.files = files;
      this.titles = titles;
      this.descriptions = descriptions;
      this.types = trackTypes;
      return this;
    }

    // Null when cancelled or when a remote list cannot be read.
    Playlist build() {
      state = State.RUNNING;
      List<AudioItem> items = new ArrayList<AudioItem>();
      try {
        for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
          AudioItem.MediaType type = AudioItem.MediaType.fromName(types[i]);
          if (type.isExpandable() || files[i].toLowerCase().endsWith(".m3u")) {
            items.addAll(fetchList(files[i], descriptions[i]));
          } else {
            items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
        if (state != State.CANCELLED) {
          state = State.DONE;
        }
        return null;
      }
      if (state == State.CANCELLED) {
        return null;
      }
      state = State.DONE;
      Playlist playlist = new Playlist(items);
      playlist.id = id;
      playlist.name = name;
      playlist.folder = name;
      playlist.description = description;
      playlist.author = author;
      playlist.imageName = imageName;
      playlist.category = category;
      playlist.source = PlaylistSource.AUTOMATIC;
      playlist.timestamp = System.currentTimeMillis();
      return playlist;
    }

    /**
     * Each address line is a track, titled by the #EXTINF line before it. A length of -1 there
     * marks a live stream.
     */
    private List<AudioItem> fetchList(String address, String description) throws IOException {
      List<AudioItem> items = new ArrayList<AudioItem>();
      HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(15000);
      connection = conn;
      try {
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new IOException("HTTP " + conn.getResponseCode() + " for " + address);
        }
        InputStream in = conn.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String title = null;
        boolean live = false;
        String line;
        while ((line = reader.readLine()) != null && state != State.CANCELLED) {
          line = line.trim();
          if (line.startsWith("#EXTINF:")) {
            int comma = line.indexOf(',');
            String length = line.substring(8, comma < 0 ? line.length() : comma).trim();
            live = length.startsWith("-");
            title = comma < 0 ? null : line.substring(comma + 1).trim();
          } else if (line.length() > 0 && !line.startsWith("#")) {
            String uri = new URL(new URL(address), line).toString();
            items.add(new AudioItem(title != null ? title : line, description, uri,
                live ? AudioItem.MediaType.STREAM : AudioItem.MediaType.FILE));
            title = null;
            live = false;
          }
        }
      } finally {
        conn.disconnect();
        connection = null;
      }
      return items;
    }

    void cancel() {
      state = State.CANCELLED;
      HttpURLConnection conn = connection;
      if (conn != null) {
        conn.disconnect();
      }
    }

    boolean isRunning() {
      return state == State.RUNNING;
    }

    boolean isPending() {
      return state == State.PENDING;
    }

    boolean isCancelled() {
      return state == State.CANCELLED;
    }
  }
}
