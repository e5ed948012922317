package com.dratezo.blackpinkfullsongsnew2019;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream server's statistics from its /7.html page (SHOUTcast v1 style). The page
 * lies at the stream's scheme, host and port: stream "http://host:8000/;stream.mp3" gives
 * "http://host:8000/7.html". Its body holds "CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE", where
 * the title is the rest of the body and may hold commas. Any failure gives StreamStats.empty().
 * The listener gets the result on the main thread, and nothing once the task is cancelled; a
 * failure comes to its onError first.
 */
class StreamInfoTask extends TrackInfoTask<String, StreamStats> {

  public interface OnTaskCompleted {
    void onTaskCompleted(StreamStats stats);

    /**
     * The stream's statistics could not be had: UNREACHABLE when the page could not be fetched,
     * NOT_A_STATS_PAGE when it holds no statistics. Called before onTaskCompleted gets
     * StreamStats.empty().
     */
    default void onError(String streamUri, int errorCode) {
    }
  }

  static final int UNREACHABLE = -1;
  static final int NOT_A_STATS_PAGE = -3;

  private static final int TIMEOUT_MS = 5000;
  // The page is a single short line; more than this is not a 7.html page.
  private static final int MAX_BYTES = 16 * 1024;
  // SHOUTcast v1 sends the stream itself, not the page, to clients that do not look like browsers.
  private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36";

  private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern CHARSET = Pattern.compile("charset=\"?([\\w.:-]+)",
      Pattern.CASE_INSENSITIVE);

  private final OnTaskCompleted listener;
  private String streamUri;
  private int errorCode;

  StreamInfoTask(OnTaskCompleted listener) {
    this.listener = listener;
  }

  @Override
  protected StreamStats doInBackground(String... uris) {
    if (uris == null || uris.length == 0 || uris[0] == null) {
      return StreamStats.empty();
    }
    streamUri = uris[0];
    errorCode = UNREACHABLE;
    HttpURLConnection connection = null;
    try {
      URL stream = new URL(uris[0]);
      String protocol = stream.getProtocol().toLowerCase(Locale.US);
      if (!"http".equals(protocol) && !"https".equals(protocol)) {
        return StreamStats.empty();
      }
      URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
      connection = (HttpURLConnection) page.openConnection();
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      connection.setUseCaches(false);
      connection.setRequestProperty("User-Agent", USER_AGENT);
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || isCancelled()) {
        return StreamStats.empty();
      }
      String charset = "UTF-8";
      String contentType = connection.getContentType();
      if (contentType != null) {
        Matcher m = CHARSET.matcher(contentType);
        if (m.find()) {
          charset = m.group(1);
        }
      }
      InputStream in = connection.getInputStream();
      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int n;
        while (bytes.size() < MAX_BYTES && (n = in.read(buffer)) != -1 && !isCancelled()) {
          bytes.write(buffer, 0, n);
        }
        StreamStats stats = parse(new String(bytes.toByteArray(), charset));
        errorCode = stats == StreamStats.empty() ? NOT_A_STATS_PAGE : 0;
        return stats;
      } finally {
        in.close();
      }
    } catch (Exception e) {
      return StreamStats.empty();
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  @Override
  protected void onPostExecute(StreamStats stats) {
    if (listener != null) {
      if (errorCode != 0) {
        listener.onError(streamUri, errorCode);
      }
      listener.onTaskCompleted(stats);
    }
  }

  /**
   * Parses a 7.html page. Example: "<html><body>3,1,5,32,2,128,Intro, live</body></html>" gives 3
   * listeners, status 1, peak 5, max 32, 2 unique, 128 kbit/s and the title "Intro, live". A page
   * without six leading numbers gives StreamStats.empty().
   */
  static StreamStats parse(String page) {
    if (page == null) {
      return StreamStats.empty();
    }
    Matcher body = BODY.matcher(page);
    String text = body.find() ? body.group(1) : page.replaceAll("<[^>]*>", "");
    String[] parts = text.trim().split(",", 7);
    if (parts.length < 6) {
      return StreamStats.empty();
    }
    int[] figures = new int[6];
    try {
      for (int i = 0; i < 6; i++) {
        figures[i] = Integer.parseInt(parts[i].trim());
      }
    } catch (NumberFormatException e) {
      return StreamStats.empty();
    }
    String title = parts.length > 6 ? unescape(parts[6].trim()) : "";
    return new StreamStats(figures[0], figures[1], figures[2], figures[3], figures[4], figures[5],
        title);
  }

  // The server escapes the title as HTML text; "&amp;" goes last so "&amp;lt;" stays "&lt;".
  private static String unescape(String s) {
    return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
  }
}
