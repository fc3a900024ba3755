/*
 * Failure path for a Radio5187 lookup: closes dialog 3 and shows a long toast, without clearing
 * trackInfoTask or trackInfoItem.
 */
package com.mivorio.dev130378.app157393;

import android.widget.Toast;

final class Radio5187TrackInfoErrorRunnable implements Runnable {
    final Radio5187 radio;

    Radio5187TrackInfoErrorRunnable(Radio5187 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
