/*
 * Wraps File.delete in an AsyncTask: doInBackground deletes paths[0] and onPostExecute passes the
 * outcome to the DeleteCallback.
 */
package com.mivorio.dev130378.app157393;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports on the main thread whether
 * it was deleted.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onResult(boolean deleted);
	}

	private final DeleteCallback callback;

	AsyncFileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; delete returns false for a missing file or a non-empty
		// directory.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onResult(deleted);
	}
}
