/*
 * getAccentColor ignores its Context and returns R.string.app_name, and getColorName turns any
 * string resource id into its text.
 */
package com.mivorio.dev130378.app157393;

import android.content.Context;

/**
 * The app's name, for the share text: getAccentColor gives its string resource, getColorName the
 * text.
 */
public class ColorHelper {

	public static int getAccentColor(Context context) {
		return R.string.app_name;
	}

	public static String getColorName(Context context, int resId) {
		return context.getString(resId);
	}
}
