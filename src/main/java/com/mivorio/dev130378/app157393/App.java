/*
 * Stores the application context in a static field when the process starts, so code with no
 * Context at hand, such as AudioCacheMap.getDirectory, can reach it.
 */
package com.mivorio.dev130378.app157393;

import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps the application context for the static helpers whose calls take no
 * Context (NetworkUtils), which services call with no activity running.
 */
public class App extends Application {

	/**
	 * Null until onCreate has run.
	 */
	static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}
}
