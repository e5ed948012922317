package com.dratezo.blackpinkfullsongsnew2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import shoutcast.StreamServer;

/**
 * The host's part under Robolectric, which stands for the device: serves the remote tracks
 * (src/test/resources/www on port 8089) and the live stream (the stream stand-in on port 8090) on
 * this machine; tells Robolectric's MediaPlayer and MediaMetadataRetriever what a device's decoder
 * would read from each media file (its duration and tags, read from the real file); and runs the
 * services that the app starts and binds, as a device would.
 */
final class Host {

  static final File WWW = new File("src/test/resources/www");
  static final File ASSETS = new File("src/main/assets");
  static final String FILES = "http://localhost:8089/";
  static final String STREAM = "http://localhost:8090/stream";
  static final String STREAM_TITLE = "Live Radio Song";

  private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
  private static final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
  private static int startId;
  /**
   * How often each path was asked for, the paths that answer 404 and those that answer after two
   * seconds (for this test).
   */
  static final Map<String, Integer> requests = new java.util.concurrent.ConcurrentHashMap<>();
  static final Set<String> unreachable = java.util.concurrent.ConcurrentHashMap.newKeySet();
  static final Set<String> slow = java.util.concurrent.ConcurrentHashMap.newKeySet();
  private static HttpServer files;
  private static StreamServer stream;

  private Host() {
  }

  /**
   * Starts the servers once, registers every media file with the shadows and the bound services'
   * binders (both are reset for each test).
   */
  static void setUp(Context context) throws Exception {
    startServers();
    services.clear();
    media.clear();
    requests.clear();
    unreachable.clear();
    slow.clear();
    // A new test is a new device: what the last one left in static fields goes.
    Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
    broadcasts.setAccessible(true);
    broadcasts.set(null, null);
    Field caches = AudioCacheService.class.getDeclaredField("cacheMaps");
    caches.setAccessible(true);
    caches.set(null, null);
    ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    // Robolectric hands out a binder by the bind intent's action and component.
    String audio = "com.dratezo.blackpinkfullsongsnew2019.audio.action.";
    bind(context, AudioService.class, audio + "START", audio + "PLAY");
    // Robolectric also records a bind as a start, which pump delivers: the screens bind the cache
    // with its START action, which it takes as a start.
    bind(context, AudioCacheService.class, null,
        "com.dratezo.blackpinkfullsongsnew2019.AudioCache.action.START");
    for (File file : list(WWW)) {
      register(DataSource.toDataSource(FILES + path(WWW, file)), read(file));
    }
    // A live stream does not end: a day is longer than any test.
    media.put(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(86400000, 100));
    ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
    // A file descriptor is known by its asset's offset, which differs for each asset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    for (File file : list(ASSETS)) {
      String asset = path(ASSETS, file);
      AssetFileDescriptor afd = context.getAssets().openFd(asset);
      byte[] bytes = read(file);
      register(DataSource.toDataSource(afd), bytes);
      register(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), bytes);
      afd.close();
    }
  }

  private static void bind(Context context, Class<? extends Service> type, String... actions) {
    for (String action : actions) {
      shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
          new Intent(action, null, context, type), new ComponentName(context, type),
          service(type).onBind(new Intent()));
    }
  }

  /** The running instance of a service, created on its first start or bind. */
  static <T extends Service> T service(Class<T> type) {
    ServiceController<?> controller = services.get(type);
    if (controller == null) {
      controller = Robolectric.buildService(type).create();
      services.put(type, controller);
    }
    return type.cast(controller.get());
  }

  /**
   * Delivers the services' start intents that the app sent, and runs the main thread, until
   * nothing is left to do.
   */
  static void pump() throws ClassNotFoundException {
    Application app = RuntimeEnvironment.getApplication();
    for (Intent intent; ; ) {
      shadowOf(Looper.getMainLooper()).idle();
      intent = shadowOf(app).getNextStartedService();
      if (intent == null) {
        return;
      }
      Class<? extends Service> type =
          Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      service(type);
      services.get(type).withIntent(intent).startCommand(0, ++startId);
    }
  }

  /** Pumps until the condition holds, for work on other threads; fails after ten seconds. */
  static void waitFor(String what, BooleanSupplier condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    for (pump(); !condition.getAsBoolean(); pump()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("Timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }

  private static synchronized void startServers() throws IOException {
    try {
      if (files == null) {
        files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 8);
        files.createContext("/", exchange -> {
          String path = exchange.getRequestURI().getPath();
          requests.merge(path, 1, Integer::sum);
          File file = new File(WWW, path);
          if (unreachable.contains(path)) {
            file = WWW;
          }
          if (slow.contains(path)) {
            try {
              Thread.sleep(2000);
            } catch (InterruptedException e) {
              Thread.currentThread().interrupt();
            }
          }
          byte[] body = file.isFile() ? read(file) : new byte[0];
          exchange.getResponseHeaders().set("Content-Type",
              file.getName().endsWith(".m3u") ? "audio/x-mpegurl" : "audio/mpeg");
          exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
          try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
          }
        });
        files.start();
      }
      if (stream == null) {
        stream = new StreamServer(new File(WWW, "Audio470912/tone2.mp3"), 8090, STREAM_TITLE, 32, 8);
        stream.start();
      }
    } catch (BindException e) {
      // Another Robolectric sandbox of this run already serves these ports.
    }
  }

  static void stopServers() {
    if (files != null) {
      files.stop(0);
    }
    if (stream != null) {
      stream.stop();
    }
  }

  /** What the player learns of a source: registered, or read from a file on this device. */
  private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
    ShadowMediaPlayer.MediaInfo info = media.get(source);
    try {
      Field name = DataSource.class.getDeclaredField("dataSource");
      name.setAccessible(true);
      File file = new File((String) name.get(source));
      if (info == null && file.isFile()) {
        info = new ShadowMediaPlayer.MediaInfo(durationMillis(read(file)), 100);
      }
    } catch (ReflectiveOperationException | IOException e) {
      throw new AssertionError(e);
    }
    return info;
  }

  private static void register(DataSource source, byte[] mp3) {
    media.put(source, new ShadowMediaPlayer.MediaInfo(durationMillis(mp3), 100));
    HashMap<Integer, String> tags = tags(mp3);
    for (Integer key : tags.keySet()) {
      ShadowMediaMetadataRetriever.addMetadata(source, key, tags.get(key));
    }
  }

  // The size of the ID3v2 tag at the start of an MP3 file, 0 without one.
  private static int tagSize(byte[] mp3) {
    if (mp3.length < 10 || mp3[0] != 'I' || mp3[1] != 'D' || mp3[2] != '3') {
      return 0;
    }
    return 10 + ((mp3[6] & 0x7f) << 21 | (mp3[7] & 0x7f) << 14 | (mp3[8] & 0x7f) << 7 | (mp3[9] & 0x7f));
  }

  /**
   * The frame count of the Xing/Info header that encoders put in the first frame, times the
   * samples of a frame, over the sample rate; without that header, the audio bytes over the first
   * frame's bitrate.
   */
  static int durationMillis(byte[] mp3) {
    int start = tagSize(mp3);
    boolean mpeg1 = (mp3[start + 1] >> 3 & 1) == 1;
    int rate = (mpeg1 ? new int[] {44100, 48000, 32000} : new int[] {22050, 24000, 16000})
        [(mp3[start + 2] >> 2) & 3];
    String head = new String(mp3, start, Math.min(200, mp3.length - start), Charset.forName("ISO-8859-1"));
    int xing = Math.max(head.indexOf("Xing"), head.indexOf("Info"));
    if (xing >= 0 && (mp3[start + xing + 7] & 1) == 1) {
      long frames = readInt(mp3, start + xing + 8) & 0xffffffffL;
      return (int) (frames * (mpeg1 ? 1152 : 576) * 1000 / rate);
    }
    int[] kbps = mpeg1
        ? new int[] {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
        : new int[] {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    return (int) ((mp3.length - start) * 8L / kbps[(mp3[start + 2] & 0xff) >> 4]);
  }

  private static int readInt(byte[] b, int i) {
    return (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
  }

  // Title, artist, album and year from the ID3v2.3 text frames.
  private static HashMap<Integer, String> tags(byte[] mp3) {
    HashMap<Integer, String> tags = new HashMap<>();
    int end = tagSize(mp3);
    for (int i = 10; i + 10 < end && mp3[i] != 0; ) {
      String id = new String(mp3, i, 4, Charset.forName("ISO-8859-1"));
      int size = readInt(mp3, i + 4);
      int encoding = mp3[i + 10];
      String text = new String(mp3, i + 11, size - 1, Charset.forName(
          encoding == 1 ? "UTF-16" : encoding == 3 ? "UTF-8" : "ISO-8859-1")).replace("\0", "");
      int key = id.equals("TIT2") ? MediaMetadataRetriever.METADATA_KEY_TITLE
          : id.equals("TPE1") ? MediaMetadataRetriever.METADATA_KEY_ARTIST
          : id.equals("TALB") ? MediaMetadataRetriever.METADATA_KEY_ALBUM
          : id.equals("TYER") ? MediaMetadataRetriever.METADATA_KEY_YEAR : -1;
      if (key != -1) {
        tags.put(key, text);
      }
      i += 10 + size;
    }
    return tags;
  }

  private static java.util.List<File> list(File dir) throws IOException {
    java.util.List<File> result = new java.util.ArrayList<>();
    try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
      paths.filter(p -> p.toString().endsWith(".mp3")).forEach(p -> result.add(p.toFile()));
    }
    return result;
  }

  private static String path(File root, File file) {
    return root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
  }

  static byte[] read(File file) throws IOException {
    return Files.readAllBytes(file.toPath());
  }
}
