/*
 * Failure path for a Radio5200 lookup: closes dialog 3 and shows a long toast, leaving infoTask,
 * pendingTrackItem and the track fields as they were.
 */
package com.mivorio.dev130378.app157393;

import android.widget.Toast;

final class Radio5200TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio5200TrackInfoErrorRunnable(Radio5200 radio5200)
    {
        super();
        owner = radio5200;
    }

    final Radio5200 owner;
}
