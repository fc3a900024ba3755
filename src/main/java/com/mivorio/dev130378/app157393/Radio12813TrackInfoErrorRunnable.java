/*
 * Handles a failed track info lookup by closing the owner's dialog 3 and showing a long toast; no
 * track field or pending reference is touched.
 */
package com.mivorio.dev130378.app157393;

import android.widget.Toast;

final class Radio12813TrackInfoErrorRunnable implements Runnable {
	
	final Radio12813 owner;
	
	Radio12813TrackInfoErrorRunnable(Radio12813 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Removes dialog 3 before reporting the failure with a long toast.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, com.mivorio.dev130378.app157393.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
