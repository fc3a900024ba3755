package com.mivorio.dev130378.app157393;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad. The screens' ad layout (contentAdLayout) stays
 * empty.
 */
public class AdHelper {

	public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdPosition position) {
	}

	public static void loadAd(Activity activity, LinearLayout layout) {
		loadAd(activity, layout, AdConfig.AdPosition.DEFAULT);
	}

	/**
	 * Called when a screen comes back (onRestart); there is nothing to reset.
	 */
	public static void reset() {
	}
}
