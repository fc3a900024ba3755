/*
 * Shows the track info dialog for an item that has no looked-up details. It removes dialog 3,
 * clears the owner's track info and updates its controls, fills only the title and description
 * from the item with the other fields empty, refreshes the text, and opens dialog 2.
 */
package com.mivorio.dev130378.app157393;

final class ShowTrackInfoRunnable implements Runnable 
   {
      final Radio33544 owner;
      final AudioItem item;
      
      ShowTrackInfoRunnable(Radio33544 owner, AudioItem item) 
      {
         this.owner = owner;
         this.item = item;
      }
      
      @Override
      public final void run() 
      {
         owner.removeDialog(3);
         
         owner.clearTrackInfo();
         owner.updateTrackInfoControls();

         //update text in the dialog
         owner.trackInfoTitle = this.item.title;
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
         owner.trackInfoShoutcast = "";
         owner.trackInfoDescription = this.item.description;
         owner.updateTrackInfoText();
         
         //show the track info dialog
         owner.showingTrackInfo = true;
         owner.showDialog(2);
      }
   }
