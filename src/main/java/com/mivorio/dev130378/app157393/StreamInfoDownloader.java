package com.mivorio.dev130378.app157393;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches and parses the SHOUTcast 7.html status page at a stream's host and port. */
final class StreamInfoDownloader extends TrackInfoTask<String, StreamInfo> {

	interface Listener {
		/** Always called, with StreamInfo.empty() after an error, so the dialog closes. */
		void onStreamInfo(StreamInfo info);
	}

	interface DownloadListener2 extends Listener {
		/** code -1: no status page; -2: network error; -3: a page that does not parse. */
		void onError(String url, int code);
	}

	private final Listener listener;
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
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// A SHOUTcast 1.x server serves the page only to a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = -1;
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					body.write(buffer, 0, n);
				}
				in.close();
				StreamInfo info = StreamInfo.parse(body.toString("UTF-8"));
				error = -3;
				return info;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = -2;
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (info == null) {
			if (listener instanceof DownloadListener2) {
				((DownloadListener2) listener).onError(url, error);
			}
			info = StreamInfo.empty();
		}
		listener.onStreamInfo(info);
	}
}
