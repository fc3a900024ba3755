/*
 * Ends a failed Radio12716 track-info lookup with a toast; trackInfoTask, gettingTrackItem and
 * dialog 2 are not touched.
 */
package com.mivorio.dev130378.app157393;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure with a long toast.
 */
final class Radio12716TrackInfoErrorRunnable implements Runnable {
	final Radio12716 radio;

	Radio12716TrackInfoErrorRunnable(Radio12716 activity) {
		this.radio = activity;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
