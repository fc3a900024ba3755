/*
 * Closes dialog 3, then shows the unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev130378.app157393;

import android.widget.Toast;

final class Radio5186$18
	implements Runnable {

	final Radio5186 radio;
	
//==============================================================================================

	Radio5186$18(Radio5186 radio5186)
	{
		radio = radio5186;
	}

//==============================================================================================

	@Override
	public final void run() {
		// Unlike the other track info paths, this one cleans up no downloaders and changes no
		// track fields.
		radio.removeDialog(3);
        // The Radio5186 instance serves as the context.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

//==============================================================================================

}
