/*
 * Failure path for a Radio5194 lookup: dialog 3 is closed and a long toast shown; trackInfoTask
 * and gettingTrackInfo keep their values.
 */
package com.mivorio.dev130378.app157393;

import android.widget.Toast;

final class Radio5194TrackInfoErrorRunnable
  implements Runnable
{
  final Radio5194 radio;

  Radio5194TrackInfoErrorRunnable(Radio5194 radio)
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
