/*
 * Failure path for a Radio5195 lookup; it leaves trackInfoTask, pendingTrackItem and the track
 * fields untouched and reports the failure only through a long toast.
 */
package com.mivorio.dev130378.app157393;

import android.widget.Toast;

final class Radio5195TrackInfoErrorRunnable implements Runnable {
   final Radio5195 radio;

   Radio5195TrackInfoErrorRunnable(Radio5195 activity) {
      radio = activity;
   }

   @Override
   public final void run() {
      radio.removeDialog(3);
      // Dialog 3 is removed before the toast.
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
