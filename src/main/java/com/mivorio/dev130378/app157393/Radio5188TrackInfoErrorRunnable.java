/*
 * Error handler bound to one Radio5188; it touches no state on the owner besides dialog 3 and does
 * not open dialog 2.
 */
package com.mivorio.dev130378.app157393;

import android.widget.Toast;

/**
 * Removes dialog 3, then reports the failure in a long toast.
 */
final class Radio5188TrackInfoErrorRunnable implements Runnable {
	final Radio5188 radio;
	
	Radio5188TrackInfoErrorRunnable(final Radio5188 aRadio) {
		radio = aRadio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
