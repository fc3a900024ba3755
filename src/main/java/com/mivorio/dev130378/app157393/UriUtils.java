/*
 * Static tests on a uri's scheme and text that decide where a link goes, plus display strings.
 */
package com.mivorio.dev130378.app157393;

import android.net.Uri;

/**
 * Tests and display forms of the links the web pages follow.
 */
public class UriUtils {

	/**
	 * A link to one of the app's own screens (scheme mivorio).
	 */
	public static boolean isAppLink(Uri uri) {
		// Comparing from the constant means a uri with no scheme, whose getScheme is null, gives
		// false.
		return "mivorio".equals(uri.getScheme());
	}

	/**
	 * A page the WebView shows itself: http, https and the app's asset pages.
	 */
	public static boolean isWebUri(Uri uri) {
		// The asset case checks the whole string's prefix, because its scheme is file.
		return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme()) || uri.toString().startsWith("file:///android_asset/");
	}

	public static Uri getTelUri(Uri uri) {
		// The scheme is swapped for tel while the rest is kept, e.g. "sms:12345" gives
		// "tel:12345".
		return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
	}

	public static String getDisplayString(Uri uri) {
		// Percent escapes are decoded for display, e.g. "%20" shows as a space.
		return Uri.decode(uri.toString());
	}

	/**
	 * The text without its http:// or https:// prefix.
	 */
	public static String formatForDisplay(String text) {
		return text.replaceFirst("^https?://", "");
	}
}
