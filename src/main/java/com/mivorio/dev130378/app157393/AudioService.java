package com.mivorio.dev130378.app157393;

import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder for the player service (replaced by the player's own code): the playback states and
 * the two hooks the playlist managers call.
 */
public class AudioService extends android.app.Service {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void onPlaylistLoaded(Playlist p) {}

	public static void onPlaylistExpanded(Playlist p) {}
}
