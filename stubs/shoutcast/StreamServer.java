// Stand-in, not part of the app: a small live-stream server for runs and tests on this machine, in
// place of the SHOUTcast/Icecast servers the app's live streams point at. It listens on loopback
// only, streams one audio file in a loop, and answers /7.html with the figures of its own
// connections.
package shoutcast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Serves an audio file as an endless MP3 stream at /stream (any path but /7.html), with
 * "Content-Type: audio/mpeg" and icy-name/icy-br headers, paced at the configured bitrate. /7.html
 * gives "<html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE</body></html>": CURRENT is the
 * number of open stream connections now, PEAK the most at once, UNIQUE the distinct client
 * addresses seen, MAX and BITRATE as configured, STATUS 1 and TITLE the configured title. A stream
 * request beyond MAX is refused with 503.
 *
 * From a test: new StreamServer(file, 0, "Title", 128, 8), start(), getPort(), stop(). From the
 * command line: java shoutcast.StreamServer FILE [PORT [TITLE [BITRATE [MAX]]]].
 */
public final class StreamServer {

  public static final int DEFAULT_PORT = 8090;
  public static final int DEFAULT_BITRATE = 128;
  public static final int DEFAULT_MAX_LISTENERS = 32;

  private static final Charset UTF8 = Charset.forName("UTF-8");
  // Files larger than this are not a placeholder; refuse them rather than hold them in memory.
  private static final long MAX_FILE_BYTES = 64L * 1024 * 1024;
  private static final int HEADER_LIMIT = 8192;
  private static final int SOCKET_TIMEOUT_MS = 10000;
  // A new listener gets this much audio at once, so that a player starts without waiting.
  private static final int BURST_SECONDS = 2;

  private final File file;
  private final int port;
  private final String title;
  private final int bitrate;
  private final int maxListeners;

  private byte[] audio;
  private ServerSocket serverSocket;
  private Thread acceptThread;
  private ThreadPoolExecutor workers;
  private volatile boolean running;

  // Guarded by this.
  private final Set<Socket> listeners = new HashSet<Socket>();
  private final Set<String> addresses = new HashSet<String>();
  private int peakListeners;

  /**
   * Port 0 picks a free port (see getPort). Bitrate is in kbit/s, used both for the figures and to
   * pace the stream.
   */
  public StreamServer(File file, int port, String title, int bitrate, int maxListeners) {
    this.file = file;
    this.port = port;
    this.title = title != null ? title : "";
    this.bitrate = bitrate > 0 ? bitrate : DEFAULT_BITRATE;
    this.maxListeners = maxListeners > 0 ? maxListeners : DEFAULT_MAX_LISTENERS;
  }

  // Reads the file and starts listening on 127.0.0.1. Throws when the file or the port fails.
  public synchronized void start() throws IOException {
    if (running) {
      return;
    }
    if (!file.isFile() || file.length() == 0 || file.length() > MAX_FILE_BYTES) {
      throw new IOException("not a usable audio file: " + file);
    }
    audio = Files.readAllBytes(file.toPath());
    ServerSocket socket = new ServerSocket();
    socket.setReuseAddress(true);
    socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    serverSocket = socket;
    // One thread per connection, at most maxListeners streams plus a few page requests.
    workers = new ThreadPoolExecutor(0, maxListeners + 4, 10, TimeUnit.SECONDS,
        new SynchronousQueue<Runnable>());
    running = true;
    acceptThread = new Thread(new Runnable() {
      @Override
      public void run() {
        acceptLoop();
      }
    }, "StreamServer-accept");
    acceptThread.setDaemon(true);
    acceptThread.start();
  }

  // Closes the port and every open connection, and waits briefly for the threads to end.
  public void stop() {
    Thread accept;
    synchronized (this) {
      if (!running) {
        return;
      }
      running = false;
      closeQuietly(serverSocket);
      for (Socket s : listeners) {
        closeQuietly(s);
      }
      workers.shutdownNow();
      accept = acceptThread;
    }
    try {
      accept.join(2000);
      workers.awaitTermination(2, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public boolean isRunning() {
    return running;
  }

  // The port bound; differs from the one given when that was 0.
  public synchronized int getPort() {
    return serverSocket != null ? serverSocket.getLocalPort() : port;
  }

  // The /7.html body text, from the current figures.
  public synchronized String statsLine() {
    return listeners.size() + ",1," + peakListeners + "," + maxListeners + "," + addresses.size()
        + "," + bitrate + "," + title;
  }

  private void acceptLoop() {
    while (running) {
      final Socket client;
      try {
        client = serverSocket.accept();
      } catch (IOException e) {
        // Closed by stop(), or a failed accept; either way the loop checks running.
        continue;
      }
      try {
        workers.execute(new Runnable() {
          @Override
          public void run() {
            handle(client);
          }
        });
      } catch (RejectedExecutionException e) {
        closeQuietly(client);
      }
    }
  }

  private void handle(Socket client) {
    try {
      client.setSoTimeout(SOCKET_TIMEOUT_MS);
      String[] request = readRequestLine(client.getInputStream());
      OutputStream out = client.getOutputStream();
      if (request == null) {
        return;
      }
      String path = request[1];
      int query = path.indexOf('?');
      if (query >= 0) {
        path = path.substring(0, query);
      }
      if ("/7.html".equals(path)) {
        byte[] body = ("<html><body>" + escape(statsLine()) + "</body></html>").getBytes(UTF8);
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Length: "
            + body.length + "\r\nConnection: close\r\n\r\n").getBytes(UTF8));
        if (!"HEAD".equals(request[0])) {
          out.write(body);
        }
        out.flush();
        return;
      }
      if (!addListener(client)) {
        out.write("HTTP/1.0 503 Server Full\r\nConnection: close\r\n\r\n".getBytes(UTF8));
        out.flush();
        return;
      }
      try {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + title
            + "\r\nicy-br: " + bitrate + "\r\nicy-pub: 0\r\nCache-Control: no-cache\r\n"
            + "Connection: close\r\n\r\n").getBytes(UTF8));
        out.flush();
        if (!"HEAD".equals(request[0])) {
          stream(out);
        }
      } finally {
        removeListener(client);
      }
    } catch (IOException e) {
      // The client went away, or stop() closed the socket.
    } finally {
      closeQuietly(client);
    }
  }

  /**
   * Writes the file over and over, no faster than the bitrate after the first burst, until the
   * client leaves or the server stops. Example: 128 kbit/s is 16000 bytes a second.
   */
  private void stream(OutputStream out) throws IOException {
    long bytesPerSecond = bitrate * 1000L / 8;
    long started = System.nanoTime();
    long sent = 0;
    int offset = 0;
    int chunk = (int) Math.max(512, bytesPerSecond / 10);
    while (running && !Thread.currentThread().isInterrupted()) {
      long elapsedMs = (System.nanoTime() - started) / 1000000L;
      long allowed = bytesPerSecond * BURST_SECONDS + bytesPerSecond * elapsedMs / 1000;
      if (sent >= allowed) {
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
          return;
        }
        continue;
      }
      int n = Math.min(chunk, audio.length - offset);
      out.write(audio, offset, n);
      out.flush();
      sent += n;
      offset = (offset + n) % audio.length;
    }
  }

  private synchronized boolean addListener(Socket client) {
    if (!running || listeners.size() >= maxListeners) {
      return false;
    }
    listeners.add(client);
    addresses.add(client.getInetAddress().getHostAddress());
    peakListeners = Math.max(peakListeners, listeners.size());
    return true;
  }

  private synchronized void removeListener(Socket client) {
    listeners.remove(client);
  }

  // Reads "METHOD PATH VERSION" and skips the headers; null when it is not a request.
  private static String[] readRequestLine(InputStream in) throws IOException {
    StringBuilder head = new StringBuilder();
    int c;
    while (head.length() < HEADER_LIMIT && (c = in.read()) != -1) {
      head.append((char) c);
      int n = head.length();
      if (n >= 4 && head.charAt(n - 1) == '\n' && head.charAt(n - 2) == '\r'
          && head.charAt(n - 3) == '\n' && head.charAt(n - 4) == '\r') {
        break;
      }
      if (n >= 2 && head.charAt(n - 1) == '\n' && head.charAt(n - 2) == '\n') {
        break;
      }
    }
    int end = head.indexOf("\n");
    String[] parts = (end >= 0 ? head.substring(0, end) : head.toString()).trim().split(" ");
    return parts.length >= 2 ? parts : null;
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private static void closeQuietly(java.io.Closeable c) {
    try {
      if (c != null) {
        c.close();
      }
    } catch (IOException e) {
      // Ignored.
    }
  }

  /**
   * Runs until killed. Arguments: FILE [PORT [TITLE [BITRATE [MAX]]]]; the title defaults to the
   * file name without its extension.
   */
  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("usage: java shoutcast.StreamServer FILE [PORT [TITLE [BITRATE [MAX]]]]");
      System.exit(2);
    }
    File file = new File(args[0]);
    int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
    String name = file.getName();
    String title = args.length > 2 ? args[2]
        : name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
    int bitrate = args.length > 3 ? Integer.parseInt(args[3]) : DEFAULT_BITRATE;
    int max = args.length > 4 ? Integer.parseInt(args[4]) : DEFAULT_MAX_LISTENERS;
    final StreamServer server = new StreamServer(file, port, title, bitrate, max);
    server.start();
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
      @Override
      public void run() {
        server.stop();
      }
    }));
    System.out.println("streaming " + file + " as \"" + title + "\" at http://127.0.0.1:"
        + server.getPort() + "/stream (stats at /7.html)");
    server.acceptThread.join();
  }
}
