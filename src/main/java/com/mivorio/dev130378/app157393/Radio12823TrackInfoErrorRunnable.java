/*
 * Failure path for a Radio12823 track info lookup that reports unable_to_get_track_info in a long
 * toast; trackInfoTask and trackInfoItem are not cleared here.
 */
package com.mivorio.dev130378.app157393;

import android.widget.Toast;

final class Radio12823TrackInfoErrorRunnable
implements Runnable
{
	final Radio12823 radio;
	
	Radio12823TrackInfoErrorRunnable( final Radio12823 r )
	{
		radio = r;
	}
	
	@Override
	public final void run()
	{
		// The track info fields are left unchanged. Only dialog 3 is closed and a toast is shown.
		radio.removeDialog( 3 );
		Toast.makeText(
			radio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
			)
		.show();
	}
}
