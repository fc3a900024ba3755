/*
 * Runnable that removes dialog 3 from the Radio12726 activity and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev130378.app157393;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Radio12726 radio;

  TrackInfoErrorRunnable(Radio12726 activity)
  {
    radio = activity;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
