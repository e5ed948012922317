package com.dratezo.blackpinkfullsongsnew2019;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and tells the callback on the main thread whether
 * all of them are gone. A file that does not exist counts as deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface FileDeleteCallback {
		void onDeleted(boolean success);
	}

	private final FileDeleteCallback callback;

	FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			if (file.exists() && !file.delete()) {
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) {
			callback.onDeleted(success);
		}
	}
}
