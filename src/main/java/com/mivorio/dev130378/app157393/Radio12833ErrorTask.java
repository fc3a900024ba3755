/*
 * Runnable for the radio that closes dialog 3 and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev130378.app157393;

import android.widget.Toast;

final class Radio12833ErrorTask implements Runnable {
    final Radio12833 radio;

    Radio12833ErrorTask(Radio12833 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
