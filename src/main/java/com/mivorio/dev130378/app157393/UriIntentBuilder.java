/*
 * Passes every uri through unchanged, whatever code it is given.
 */
package com.mivorio.dev130378.app157393;

import android.net.Uri;

/**
 * The uris handed to other apps. The link codes (5432 tel/sms/market, 5418 mailto/geo, 5383
 * vnd.youtube) leave the uri as it is.
 */
public class UriIntentBuilder {

	/**
	 * The code argument is not used.
	 */
	public static Uri buildIntent(Uri uri, int code) {
		return uri;
	}

	public static Uri toIntentUri(Uri uri) {
		return uri;
	}
}
