/*
 * Each request names a map file. The service looks up the map AudioCacheService holds under that
 * name, serializes it to the file and broadcasts the outcome locally. Requests run one at a time
 * on the IntentService worker thread, and the foreground notification goes up in onCreate before
 * any request is handled.
 */
package com.mivorio.dev130378.app157393;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under the FILENAME extra to the file of
 * that name and reports SAVED or ERROR with FILENAME. Started with startForegroundService, it runs in
 * the foreground.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * A service started with startForegroundService must call startForeground soon. The cache
	 * services use their own notification id: stopping them leaves AudioCacheService's download
	 * notification up.
	 */
	static void runInForeground(Service service) {
		// AudioCacheSaver and AudioCacheUpdater use the same notification id, so while both run
		// they show a single notification.
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before the first intent is handled, so the foreground call comes as soon
		// as the service starts.
		runInForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		// ERROR stays unless a registered map was found and written; no map under the name is
		// reported as an error.
		String action = "com.mivorio.dev130378.app157393.AudioCacheSaver.broadcast.ERROR";
		try {
			if (map != null) {
				map.write(this, fileName);
				action = "com.mivorio.dev130378.app157393.AudioCacheSaver.broadcast.SAVED";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Only FILENAME goes back, unlike the loader and the updater, which return all the
		// request's extras.
		broadcast.putExtra("com.mivorio.dev130378.app157393.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
