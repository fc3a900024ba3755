package com.mivorio.dev130378.app157393;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Radio5186$18
	implements Runnable {

	final Radio5186 this$0;
	
//==============================================================================================

	Radio5186$18(Radio5186 radio5186)
	{
		this$0 = radio5186;
	}

//==============================================================================================

	@Override
	public final void run() {
		this$0.removeDialog(3);
        // The Radio5186 instance serves as the context.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

//==============================================================================================

}
