/*
 * Failure path for a Radio12815 track info lookup; unlike the callback and empty runnable it
 * leaves trackInfoTask, trackInfoItem and every track field unchanged and never opens dialog 2.
 */
package com.mivorio.dev130378.app157393;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Radio12815TrackInfoErrorRunnable implements Runnable {

	// Bridge
	final Radio12815 radio;

	Radio12815TrackInfoErrorRunnable(Radio12815 radio) {
		this.radio = radio;
	}

	// Event
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
