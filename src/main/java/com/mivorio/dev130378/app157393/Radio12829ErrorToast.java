/*
 * Runnable that removes dialog 3 from the owning Radio12829 and shows a long toast saying the
 * track info could not be obtained.
 */
package com.mivorio.dev130378.app157393;

import android.widget.Toast;

final class Radio12829ErrorToast implements Runnable {
	final Radio12829 owner;

	Radio12829ErrorToast(Radio12829 _owner) {
		owner = _owner;
	}

	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
		               R.string.unable_to_get_track_info,
		               Toast.LENGTH_LONG).show();
	}
}
