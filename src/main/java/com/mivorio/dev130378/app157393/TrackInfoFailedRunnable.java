/*
 * When a track-info lookup fails, removes dialog 3 and shows a long toast saying track info is
 * unavailable.
 */
package com.mivorio.dev130378.app157393;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
	final Radio5203 radio;

	TrackInfoFailedRunnable(Radio5203 radio)
	{
		super();
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
