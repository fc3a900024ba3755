/*
 * Runs as an AsyncTask. doInBackground rewrites the stream URL to the server's /7.html, fetches it
 * with a browser User-Agent and 15-second timeouts, and parses it. On failure it records a code in
 * error. onPostExecute runs on the UI thread: when no info came back, it passes url and error to a
 * DownloadListener2 and substitutes StatusInfo's empty instance, then always calls onStreamInfo.
 * The url and error fields carry state from the background step to the UI step.
 */
package com.mivorio.dev130378.app157393;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

/** Fetches and parses the SHOUTcast 7.html status page at a stream's host and port. */
final class StreamInfoDownloader extends TrackInfoTask<String, StreamInfo> {

	interface Listener {
		/** Always called, with StreamInfo.empty() after an error, so the dialog closes. */
		void onStreamInfo(StreamInfo info);
	}

	/**
	 * An optional extension: a plain Listener is told nothing about the cause of a failure.
	 */
	interface DownloadListener2 extends Listener {
		/** code -1: no status page; -2: network error; -3: a page that does not parse. */
		void onError(String url, int code);
	}

	private final Listener listener;
	/**
	 * Both fields are written in doInBackground and read only in onPostExecute.
	 */
	private String url;
	private int error;

	StreamInfoDownloader(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		url = urls[0];
		try {
			URL stream = new URL(url);
			// A SHOUTcast 1.x server serves the page only to a browser.
			HttpURLConnection connection = HttpFetcher.openConnection(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString(),
					null, Collections.singletonMap("User-Agent", "Mozilla/5.0"), 15000, 15000);
			try {
				// Any status other than 200 counts as no status page.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = -1;
					return null;
				}
				StreamInfo info = StreamInfo.parse(HttpFetcher.readText(connection.getInputStream()));
				// Set on every parsed reply, but onPostExecute reads it only when info is null,
				// which here means the parse failed.
				error = -3;
				return info;
			} finally {
				// The connection is released on every path out of the try, including the early
				// return.
				connection.disconnect();
			}
		} catch (IOException e) {
			// This also covers a malformed stream URL, because MalformedURLException is an
			// IOException.
			error = -2;
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		// Null means one of the three error codes was recorded.
		if (info == null) {
			if (listener instanceof DownloadListener2) {
				((DownloadListener2) listener).onError(url, error);
			}
			info = StreamInfo.empty();
		}
		listener.onStreamInfo(info);
	}
}
