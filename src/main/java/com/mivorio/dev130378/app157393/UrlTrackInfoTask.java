/*
 * Runs as an AsyncTask. doInBackground points a MediaMetadataRetriever at the URL and copies its
 * tags into a TrackInfo, or returns null on failure. onPostExecute hands the result to the
 * callback on the UI thread.
 */
package com.mivorio.dev130378.app157393;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote audio file. */
final class UrlTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

	private final TrackInfoCallback callback;

	UrlTrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The headers map is empty, so the request carries none beyond the player's own.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// The retriever is released on every path. release is declared to throw
				// IOException, which is ignored here.
				retriever.release();
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// Runs on the UI thread, and is also called with null.
		callback.onTrackInfo(info);
	}
}
