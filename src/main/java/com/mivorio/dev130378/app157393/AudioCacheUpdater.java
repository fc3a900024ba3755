/*
 * Handles the one action SET_DOWNLOADED. It looks for the map named by AUDIO_CACHE_FILENAME,
 * taking the registered instance first, then the saved file, then a new empty map. It marks the
 * key's entry as downloaded and persistent, writes the whole map back and broadcasts the result.
 */
package com.mivorio.dev130378.app157393;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app157393.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY = uri, PATH) in the map saved under the
 * AUDIO_CACHE_FILENAME extra, the registered one or else the one read from its file, saves it and
 * reports SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started
 * with startForegroundService, it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.runInForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped with no broadcast.
		if (!"com.mivorio.dev130378.app157393.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		final String fileName = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.KEY");
		String action = "com.mivorio.dev130378.app157393.AudioCacheUpdater.broadcast.ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, fileName);
				} catch (FileNotFoundException e) {
					// A missing file starts a new map that holds only this entry; that map is
					// saved but not registered with AudioCacheService.
					map = new AudioCacheMap(null);
				}
			}
			// setPath keeps only the file name from PATH. setStatus comes last, so a listener on a
			// registered map sees the path and persistence already in place.
			map.setPath(key, intent.getStringExtra("com.mivorio.dev130378.app157393.extra.PATH"));
			map.setPersistent(key, true);
			map.setStatus(key, CacheState.DOWNLOADED);
			map.write(this, fileName);
			action = "com.mivorio.dev130378.app157393.AudioCacheUpdater.broadcast.SAVED";
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All extras go back, the autoplay ones included, so the receiver has what it needs to act
		// on the finished download.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
