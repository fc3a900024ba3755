/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev130378.app157393;

import android.widget.Toast;

final class Radio12814$18
    implements Runnable
{

    Radio12814$18(Radio12814 radio12814)
    {
        radio = radio12814;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio12814 radio;
}
