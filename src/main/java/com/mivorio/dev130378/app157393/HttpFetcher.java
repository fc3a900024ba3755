/*
 * Static helpers around an HttpURLConnection made by openConnection. Settings are applied before
 * the request, hasUnacceptableContentType triggers the request and reads its header, and
 * downloadToFile streams the body into a file with progress reports. After the copy,
 * downloadToFile closes the stream, disconnects and deletes the file unless the copy finished.
 */
package com.mivorio.dev130378.app157393;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP requests made with HttpURLConnection: opening one, checking its content type and copying its
 * body into a file with progress reports.
 */
public class HttpFetcher {

	/**
	 * Told the expected length first, then the bytes copied so far every getProgressInterval() bytes
	 * and at the end. onProgress returning true cancels the transfer.
	 */
	interface TransferListener {
		int getProgressInterval();

		boolean onProgress(long bytes);

		void setTotalBytes(long length);
	}

	/**
	 * Timeouts are in milliseconds; the connection is only configured, not connected, so callers
	 * can still set more properties.
	 */
	static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (accept != null)
			connection.setRequestProperty("Accept", accept);
		if (headers != null)
			for (Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
		return connection;
	}

	/** Reads the whole stream as UTF-8 text and closes it. */
	static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			// The bytes are decoded only at the end, so a multi-byte character split between two
			// reads still decodes whole.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Makes the request if it is not made yet. The parameters after ';' are left out, so
	 * "text/html; charset=utf-8" counts as "text/html".
	 */
	static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
		String type = connection.getContentType();
		// Example: "Text/HTML; charset=utf-8" becomes "text/html". The collection must hold
		// lower-case types, and a missing header never counts as unacceptable.
		return type != null && mimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US));
	}

	/**
	 * An HTTP error status throws (getInputStream). A cancelled transfer ends quietly; a cancelled or
	 * broken one leaves no partial file.
	 */
	static void downloadToFile(HttpURLConnection connection, File file, TransferListener listener) throws IOException {
		// An unknown length (-1) is told as 0.
		listener.setTotalBytes(Math.max(0, connection.getContentLength()));
		boolean cancelled = false;
		boolean complete = false;
		// getInputStream throws on an error status before the try, so none of the cleanup below
		// runs and no file is created or deleted.
		InputStream in = connection.getInputStream();
		try {
			// Opening the file truncates it; if opening throws, complete stays false and the
			// finally deletes the file.
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				long reported = 0;
				// cancelled is checked before each read, so once onProgress asks to cancel, no
				// more bytes are read.
				for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, count);
					bytes += count;
					// Example: with an interval of 65536 and 8192-byte reads, reports come at
					// 65536, 131072 and so on; an interval of 0 or less reports after every read.
					if (bytes - reported >= listener.getProgressInterval()) {
						cancelled = listener.onProgress(bytes);
						reported = bytes;
					}
				}
				// A final report covers the bytes after the last interval, so a finished copy of a
				// non-empty body ends with a report of its full length; the listener can still
				// cancel here.
				if (!cancelled && reported < bytes)
					cancelled = listener.onProgress(bytes);
			} finally {
				out.close();
			}
			// Reached only when the copy and the close succeeded without a cancel; an exception
			// skips it and leaves complete false.
			complete = !cancelled;
		} finally {
			in.close();
			connection.disconnect();
			if (!complete)
				file.delete();
		}
	}
}
