/*
 * Runnable that removes the spinner dialog and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev130378.app157393;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Radio5205 radio;
	
	TrackInfoErrorTask(final Radio5205 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is the spinner
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
