/*
 * Turns a millisecond position into minutes and two-digit seconds.
 */
package com.mivorio.dev130378.app157393;

import java.util.Locale;

/**
 * Formats a playback position for the screens' time view.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** Milliseconds as "m:ss", e.g. 65000 gives "1:05" and 0 gives "0:00". */
	public static String format(int milliseconds) {
		// Integer division drops the milliseconds, e.g. 65999 gives 65 seconds, "1:05". Minutes
		// are not capped, so 3725000 gives "62:05".
		int seconds = milliseconds / 1000;
		// Locale.US keeps the digits ASCII whatever the device's language.
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
