/*
 * Dismisses dialog 3 on the owner and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev130378.app157393;

import android.widget.Toast;

final class Radio12715TrackInfoErrorRunnable implements Runnable {
	final Radio12715 owner;
	
	Radio12715TrackInfoErrorRunnable(Radio12715 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3); 
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
