package com.mivorio.dev130378.app157393;

import android.widget.Toast;

final class Radio5194$18
  implements Runnable
{
  final Radio5194 this$0;

  Radio5194$18(Radio5194 radio)
  {
    this$0 = radio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
