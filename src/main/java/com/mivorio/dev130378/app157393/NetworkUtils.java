/*
 * Two static checks that read system state through App.context and the Environment class; they
 * hold no state and may be called in any order.
 */
package com.mivorio.dev130378.app157393;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Checks made before the audio cache downloads or looks for its files, on the application context.
 */
public class NetworkUtils {

	/**
	 * True when a network is connected, so a download can start.
	 */
	public static boolean isOnline() {
		NetworkInfo info = ((ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * True when the external storage that holds the cache directory is mounted, so the cached
	 * files can be looked for.
	 */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
