/*
 * Each request is handled on the IntentService worker thread. It loads one saved map by file name,
 * hands the map to AudioCacheService and answers with a local broadcast whose action tells the
 * outcome.
 */
package com.mivorio.dev130378.app157393;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap saved under the FILENAME extra, registers it with AudioCacheService under
 * that name and reports LOADED, FILE_NOT_FOUND or ERROR with the request's extras (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.FILENAME");
		// LOADED is the default and is replaced only when reading fails.
		String action = "com.mivorio.dev130378.app157393.AudioCacheLoader.broadcast.LOADED";
		try {
			AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(this, fileName));
		} catch (FileNotFoundException e) {
			action = "com.mivorio.dev130378.app157393.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
			action = "com.mivorio.dev130378.app157393.AudioCacheLoader.broadcast.ERROR";
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request is copied, so the receiver gets FILENAME and MERGE_AND_DELETE
		// back and can tell which request the reply answers.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
