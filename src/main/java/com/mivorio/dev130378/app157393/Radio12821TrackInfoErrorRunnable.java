/*
 * Failure path for a Radio12821 lookup: closes dialog 3 and shows a long toast, leaving
 * trackInfoTask, pendingTrackItem and the track fields as they were.
 */
package com.mivorio.dev130378.app157393;

import android.widget.Toast;

final class Radio12821TrackInfoErrorRunnable implements Runnable {
    final Radio12821 radio;

    Radio12821TrackInfoErrorRunnable(Radio12821 mediaplayer) {
        super();
        radio = mediaplayer;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
