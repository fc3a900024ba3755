package com.mivorio.dev130378.app157393;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass that downloads files on a separate handler thread and reports the results through local broadcasts.
 */
public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}


	// Helpers
	// ------------------------------------------------------------------------------------------------------------------------------------


	private volatile String sourceUri;
	/**
	 * A value of 0 means the intent gave no timestamp, which turns off the outdated check in
	 * onStartCommand.
	 */
	private volatile long timestamp;
	/**
	 * Written by onStartCommand and onDestroy on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced at the start of each download, so a cancel flags the transfer that is in progress.
	 */
	DownloadProgressListener progressListener;
	android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Downloads the given <code>fromUri</code> to the given <code>toPath</code>. If <code>overwrite</code> is false and the destination file
	 * already exists, it is returned without downloading.
	 *
	 * @param fromUri The URI to download from.
	 * @param toPath  The file to copy to. May be a directory.
	 * @return the downloaded file, or null on error.
	 */
	private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent originalIntent) {
		if (fromUri == null || toPath == null) {
			return null;
		}
		File toFile = new File(toPath);
		// A directory destination gets a file name guessed from the URI. For example, a URI ending
		// in /a.pdf is saved as a.pdf inside it.
		if (toFile.isDirectory()) {
			String fileName = URLUtil.guessFileName(fromUri, null, null);
			if (fileName == null) {
				// Only IOException is caught below, so this exception reaches the caller instead
				// of becoming an error broadcast.
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, fileName);
		}
		// With overwrite off, an existing file counts as success. No request is made and no
		// DOWNLOADING broadcast is sent.
		if (!overwrite && toFile.exists()) {
			return toFile;
		}
		WifiManager wm = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
		WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wl != null) {
				// The lock is not reference counted, so the single release in finally frees it.
				wl.setReferenceCounted(false);
				try {
					wl.acquire();
				} catch (UnsupportedOperationException uoe) {
					// If the lock cannot be acquired, the download continues without it.
					uoe.printStackTrace();
				}
			}
			final String toPathName = toFile.getAbsolutePath();
			{
				Intent intent = new Intent();
				intent.setAction(ACTION_DOWNLOADING_BROADCAST);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// The starting intent's extras are copied first, so FROM_URI and TO_PATH, put
				// afterwards, replace any extras with the same names.
				if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, toPathName);
				broadcastManager.sendBroadcast(intent);
			}
			// Stored in a field so that onStartCommand and onDestroy can flag it during the
			// transfer.
			progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
			DownloadProgressListener listener = progressListener;
			if (fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection connection = HttpFetcher.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				if (unacceptableMimeTypes != null && HttpFetcher.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
					// Thrown as an IOException so it takes the same error-broadcast path as
					// network failures.
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpFetcher.downloadToFile(connection, toFile, listener);
			}
			return toFile;
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), originalIntent);
		} finally {
			// The isHeld check skips release when acquire did not take the lock.
			if (wl != null && wl.isHeld()) wl.release();
		}
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Also flags the current listener, so its next progress callback returns true.
		this.cancelled = true;
		if (progressListener != null) progressListener.cancelled = true;
		super.onDestroy();
	}

	private void broadcastCancelled(final String fromUri, final Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String fromUri, final String errorMessage, final Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Kept in fields so that a cancel arriving through onStartCommand can match this
		// download's URI and timestamp.
		sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (sourceUri == null || toPath == null) {
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		File file = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Cancellation wins. Even a finished download reports CANCELLED instead of DOWNLOADED.
		if (cancelled) {
			broadcastCancelled(sourceUri, intent);
			return;
		}
		// The parameters were checked above, so a null file here means downloadFile has already
		// broadcast the error.
		if (file != null) {
			final String fromUri = sourceUri;
			final String toPathName = file.getAbsolutePath();
			{
				Intent intent1 = new Intent();
				intent1.setAction(ACTION_DOWNLOADED_BROADCAST);
				intent1.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) intent1.putExtras(intent.getExtras());
				intent1.putExtra(EXTRA_FROM_URI, fromUri);
				intent1.putExtra(EXTRA_TO_PATH, toPathName);
				broadcastManager.sendBroadcast(intent1);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// A cancel is handled here, on the main thread, because onHandleIntent runs queued
			// intents one at a time and would only see it after the current download ends.
			if (action != null && action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long commandTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A cancel command older than the current download is ignored
				boolean notOutdated = !(commandTimestamp != 0 && timestamp != 0 && commandTimestamp < timestamp);
				// A null URI cancels whatever is running. An empty URI never matches. Any other
				// URI must equal the current source and must not be outdated.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && notOutdated)) {
					cancelled = true;
					if (progressListener != null) progressListener.cancelled = true;
					broadcastCancelled(sourceUri, intent);
					stopSelf();
				}
			}
		}
		// Every intent, including a cancel, is still passed to super and so is queued for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	// Constants
	// ------------------------------------------------------------------------------------------------------------------------------------


	/**
	 * Cancel a download. Parameters:
	 *
	 * <ul>
	 * <li><em>EXTRA_FROM_URI</em> (Optional) -- Source URI of a download to cancel. If it doesn't match an ongoing download, no action is
	 * performed.</li>
	 * <li><em>EXTRA_TIMESTAMP</em> (Optional) -- Associate a timestamp with a command. If older than the timestamp of the ongoing download, it will
	 * not work. The intent extras from this command are also added to the cancel broadcast.</li>
	 * </ul>
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev130378.app157393.FileDownloader.action.CANCEL";

	/**
	 * One of the possible results of trying to download a file.
	 */
	public static final String ACTION_CANCELLED_BROADCAST = "com.mivorio.dev130378.app157393.FileDownloader.broadcast.CANCELLED";

	public static final String ACTION_DOWNLOADED_BROADCAST = "com.mivorio.dev130378.app157393.FileDownloader.broadcast.DOWNLOADED";

	public static final String ACTION_DOWNLOADING_BROADCAST = "com.mivorio.dev130378.app157393.FileDownloader.broadcast.DOWNLOADING";

	public static final String ACTION_ERROR_BROADCAST = "com.mivorio.dev130378.app157393.FileDownloader.broadcast.ERROR";

	public static final String ACTION_PROGRESS_BROADCAST = "com.mivorio.dev130378.app157393.FileDownloader.broadcast.PROGRESS";

	/**
	 * An optional extra on an intent. Value should be a String containing the accept header to use while downloading a file.
	 */
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev130378.app157393.extra.ACCEPT_HEADER";
	/**
	 * An extra on an error broadcast intent. Value is a String containing the error message.
	 */
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev130378.app157393.extra.ERROR_MESSAGE";
	/**
	 * An extra on an intent. Value should be a String containing the source URI, if any.
	 */
	public static final String EXTRA_FROM_URI = "com.mivorio.dev130378.app157393.extra.FROM_URI";
	/**
	 * An extra on a progress broadcast intent. Value should be a Long containing the total number of bytes downloaded so far.
	 */
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev130378.app157393.extra.PROGRESS_BYTES";
	/**
	 * An optional extra on an intent. Value should be a Boolean indicating whether or not to overwrite an existing file. Defaults to true.
	 */
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev130378.app157393.extra.OVERWRITE";
	/**
	 * An extra on a progress broadcast intent. Value should be a Long containing the total number of bytes to be downloaded.
	 */
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev130378.app157393.extra.TOTAL_BYTES";
	/**
	 * An extra on an intent. Value should be a String containing the destination path.
	 */
	public static final String EXTRA_TO_PATH = "com.mivorio.dev130378.app157393.extra.TO_PATH";
	/**
	 * An optional extra on a command. Value should be a Long containing a timestamp for a command. A cancel command older than the ongoing
	 * download will not work.
	 */
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev130378.app157393.extra.TIMESTAMP";
	/**
	 * An optional extra on an intent. Value should be a String ArrayList containing MIME types. If an HTTP request returns content of one of
	 * these types, it will be treated as an error.
	 */
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev130378.app157393.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * onProgress returns the cancelled flag, and once the flag is set no further PROGRESS
	 * broadcasts are sent.
	 */
	private final class DownloadProgressListener implements HttpFetcher.TransferListener {

		boolean cancelled;
		private long totalBytes;
		private String fromUri;
		private Intent originalIntent;

		DownloadProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getProgressInterval() {
			// Reports every 5% of the total, but at least every 2 MiB. For example, 100 MiB
			// reports every 5 MiB and 10 MiB reports every 2 MiB. An unknown total of 0 gives 2
			// MiB.
			return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(final long bytesDownloaded) {
			if (!cancelled) {
				broadcastProgress(fromUri, bytesDownloaded, totalBytes, originalIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(final long length) {
			this.totalBytes = length;
		}

		private void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent originalIntent) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PROGRESS_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
			intent.putExtra(EXTRA_FROM_URI, fromUri);
			intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
			intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
			broadcastManager.sendBroadcast(intent);
		}
	}
}
