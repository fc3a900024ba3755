package com.mivorio.dev130378.app157393;

import android.widget.Toast;

final class Radio12814$18
    implements Runnable
{

    Radio12814$18(Radio12814 radio12814)
    {
        this$0 = radio12814;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio12814 this$0;
}
