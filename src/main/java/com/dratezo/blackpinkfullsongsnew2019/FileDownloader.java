package com.dratezo.blackpinkfullsongsnew2019;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads one url at a time, in the order requested, to the request's TO_PATH. A request is an
 * intent without action carrying FROM_URI, TO_PATH, ACCEPT_HEADER, OVERWRITE and
 * UNACCEPTABLE_MIME_TYPES. Every broadcast carries all extras of its request (so
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT come back) plus its own: PROGRESS has
 * PROGRESS_BYTES and TOTAL_BYTES (longs, total 0 when unknown), ERROR has ERROR_MESSAGE.
 *
 * The file is written next to TO_PATH as TO_PATH + ".part" and renamed when complete, so a file
 * at TO_PATH is always whole. With OVERWRITE false an existing file is reported DOWNLOADED
 * without fetching it again.
 *
 * The action CANCEL with FROM_URI stops the running download of that url, or drops a queued one;
 * either way CANCELLED follows. A cancel for a url neither queued nor running is ignored.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.dratezo.blackpinkfullsongsnew2019.FileDownloader.action.CANCEL";

	private static final String BROADCAST = "com.dratezo.blackpinkfullsongsnew2019.FileDownloader.broadcast.";

	private static final String EXTRA = "com.dratezo.blackpinkfullsongsnew2019.extra.";

	/** Requests not yet started, by url; guarded by this. */
	private final Map<String, Intent> queued = new HashMap<>();

	/** The request being downloaded, or null; guarded by this. */
	private Intent running;

	private volatile boolean cancelRunning;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String url = intent.getStringExtra(EXTRA + "FROM_URI");
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancel(url);
			}
			else if (url != null) {
				synchronized (this) {
					queued.put(url, intent);
				}
			}
		}
		// A cancel goes through the queue too, as a no-op, so that the service stops only after
		// the last start.
		return super.onStartCommand(intent, flags, startId);
	}

	private void cancel(String url) {
		Intent request;
		synchronized (this) {
			if (running != null && url != null && url.equals(running.getStringExtra(EXTRA + "FROM_URI"))) {
				cancelRunning = true;
				return;
			}
			request = queued.remove(url);
		}
		if (request != null) {
			send(reply("CANCELLED", request));
		}
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null || ACTION_CANCEL.equals(request.getAction())) {
			return;
		}
		String url = request.getStringExtra(EXTRA + "FROM_URI");
		synchronized (this) {
			// Gone from the queue: cancelled, or replaced by a later request for the same url.
			if (queued.get(url) != request) {
				return;
			}
			queued.remove(url);
			running = request;
			cancelRunning = false;
		}
		try {
			download(request, url);
		}
		finally {
			synchronized (this) {
				running = null;
			}
		}
	}

	private void download(Intent request, String url) {
		File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			send(reply("DOWNLOADED", request));
			return;
		}
		send(reply("DOWNLOADING", request));
		File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			URLConnection opened = new URL(url).openConnection();
			if (!(opened instanceof HttpURLConnection)) {
				throw new IOException("Not an HTTP address: " + url);
			}
			connection = (HttpURLConnection)opened;
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				sendError(request, getString(R.string.download_error_http, code, connection.getResponseMessage()));
				return;
			}
			String type = connection.getContentType();
			if (isUnacceptable(type, request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
				sendError(request, getString(R.string.download_error_type, type));
				return;
			}
			long total = Math.max(connection.getContentLength(), 0);
			if (!copy(connection.getInputStream(), part, request, total)) {
				part.delete();
				send(reply("CANCELLED", request));
				return;
			}
			if (target.exists() && !target.delete() || !part.renameTo(target)) {
				throw new IOException("Unable to write " + target.getPath());
			}
			send(reply("DOWNLOADED", request));
		}
		catch (IOException e) {
			part.delete();
			sendError(request, e.toString());
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Copies the body to part, sending PROGRESS at most twice a second. Returns false when the
	 * download was cancelled meanwhile.
	 */
	private boolean copy(InputStream in, File part, Intent request, long total) throws IOException {
		OutputStream out = null;
		try {
			out = new FileOutputStream(part);
			byte[] buffer = new byte[16384];
			long done = 0;
			long lastReport = 0;
			int count;
			while ((count = in.read(buffer)) > 0) {
				if (cancelRunning) {
					return false;
				}
				out.write(buffer, 0, count);
				done += count;
				long now = SystemClock.elapsedRealtime();
				if (now - lastReport >= 500) {
					lastReport = now;
					send(reply("PROGRESS", request)
						.putExtra(EXTRA + "PROGRESS_BYTES", done)
						.putExtra(EXTRA + "TOTAL_BYTES", total));
				}
			}
			return !cancelRunning;
		}
		finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}

	/** True when the content type, without its parameters, is one of the refused types. */
	private static boolean isUnacceptable(String contentType, List<String> refused) {
		if (contentType != null && refused != null) {
			String type = contentType.split(";")[0].trim();
			for (String each : refused) {
				if (each.equalsIgnoreCase(type)) {
					return true;
				}
			}
		}
		return false;
	}

	private Intent reply(String name, Intent request) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}

	private void sendError(Intent request, String message) {
		send(reply("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
