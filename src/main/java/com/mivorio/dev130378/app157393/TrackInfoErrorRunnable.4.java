/*
 * Removes dialog 3 from the owner and shows a long toast with the unable-to-get-track-info
 * message.
 */
package com.mivorio.dev130378.app157393;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable 
   {
      final Radio33544 owner;
      
      TrackInfoErrorRunnable(Radio33544 owner) 
      {
         this.owner = owner;
      }
      
      @Override
      public final void run() 
      {
         owner.removeDialog(3);
         
         Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
   }
