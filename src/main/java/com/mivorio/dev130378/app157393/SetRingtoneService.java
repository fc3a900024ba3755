/*
 * Handles one request per intent on the IntentService worker thread. It reads the item, folder and
 * type extras and opens the source: an asset under the folder, or a URL stream. It creates a
 * media-store row with the type's flag set, copies the bytes into it, and makes the row's uri the
 * default for the type. An IOException or RuntimeException anywhere switches the reply to ERROR,
 * and the reply broadcast is sent in every case.
 */
package com.mivorio.dev130378.app157393;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it (an asset of the
 * playlist's folder, or a remote file) into the public folder for that type, adds it to the media
 * store and makes it the default. Replies with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Senders must build the extra keys and the reply actions from this prefix, e.g. PREFIX +
	 * "AUDIO_ITEM".
	 */
	private static final String PREFIX = "com.mivorio.dev130378.app157393.SetRingtoneService.";

	public SetRingtoneService() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// With no type extra the track becomes the ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Starts as the success reply; only the catch below replaces it.
		String reply = PREFIX + "RINGTONE_SET";
		try {
			// An empty or null folder opens item.uri as a top-level asset; otherwise the two are
			// joined, e.g. folder "Radio5187/x" and uri "silence.mp3" open
			// "Radio5187/x/silence.mp3".
			InputStream in = item.isAsset() ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri) : new URL(item.uri).openStream();
			// Any type other than alarm or notification is stored under the ringtones folder.
			String folderName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Each flag is true only when the type matches it, so the three standard types mark
			// exactly one kind.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// scoped storage: the media store makes the file
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
				// From Q on, the insert creates the file, and the bytes go through the content
				// resolver.
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = getContentResolver().openOutputStream(uri);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(folderName);
				// The result is ignored, because mkdirs returns false when the folder already
				// exists.
				dir.mkdirs();
				File file = new File(dir, name);
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// The row is inserted for the file's path before any bytes are written to it.
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				out = new FileOutputStream(file);
			}
			try {
				byte[] buffer = new byte[8192];
				// Copies in 8 KiB chunks until read returns -1 at the end of the source.
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				// Both streams are closed even when the copy fails part way.
				in.close();
				out.close();
			}
			// Reached only after a complete copy; it uses the uri returned by the insert.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			reply = PREFIX + "ERROR";
		}
		// Sent on both paths, so a waiting screen always gets an answer.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(reply));
	}
}
