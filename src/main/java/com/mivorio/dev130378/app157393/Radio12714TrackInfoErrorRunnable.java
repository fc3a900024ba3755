/*
 * Runnable for a failed track-info lookup on Radio12714; it leaves the owner's trackInfoTask and
 * gettingTrackItem as they were.
 */
package com.mivorio.dev130378.app157393;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of track info.
 */
final class Radio12714TrackInfoErrorRunnable implements Runnable {
	final Radio12714 owner;
	Radio12714TrackInfoErrorRunnable(Radio12714 o) {
		owner = o;
	}
	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
