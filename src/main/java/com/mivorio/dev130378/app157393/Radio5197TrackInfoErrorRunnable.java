/*
 * Failure path for a Radio5197 track info request: after dialog 3 is removed, the
 * unable_to_get_track_info string appears as a long toast, and no field on the owner is changed.
 */
package com.mivorio.dev130378.app157393;

import android.widget.Toast;

        /**
         * Drops dialog 3 and reports that track info could not be fetched.
         */
        final class Radio5197TrackInfoErrorRunnable implements Runnable
        {

            final Radio5197 radio;

            @Override
            public final void run()
            {
                radio.removeDialog(3);
                Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }

                Radio5197TrackInfoErrorRunnable(Radio5197 radio)
                {
                    this.radio = radio;
                }
        }
