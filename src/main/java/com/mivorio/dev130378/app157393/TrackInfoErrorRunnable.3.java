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
    // The duration 1 equals Toast.LENGTH_LONG; dialog 3 is removed first.
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
