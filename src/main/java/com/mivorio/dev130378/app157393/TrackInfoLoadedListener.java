/*
 * Fills the owner's track info once a lookup finishes, then shows dialog 2 after removing dialog
 * 3. The title and description always come from the item. Artist, album and year come from the
 * TrackInfo, or are empty strings when it is null, and the shoutcast field is always cleared.
 */
package com.mivorio.dev130378.app157393;

final class TrackInfoLoadedListener implements TrackInfoCallback 
   {
      final Radio33544 owner;
      final AudioItem item;
      
      TrackInfoLoadedListener(Radio33544 owner, AudioItem item) 
      {
         this.owner = owner;
         this.item = item;
      }
      
      @Override
      public final void onTrackInfo(TrackInfo trackInfo) 
      {
         owner.removeDialog(3);
         
         owner.clearTrackInfo();
         
         //update text in the dialog
         owner.trackInfoTitle = this.item.title;
         
         // A null result still opens the dialog, showing only the item's title and description.
         if(trackInfo != null)
         {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
         }
         else
         {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";            
         }
         owner.trackInfoShoutcast = "";
         owner.trackInfoDescription = this.item.description;
         owner.updateTrackInfoText();
         
         //update the editText controls if they were saved off
         owner.showingTrackInfo = true;
         // Called after the fields and showingTrackInfo are set, whereas ShowTrackInfoRunnable
         // calls it right after clearTrackInfo.
         owner.updateTrackInfoControls();
         
         //show the track info dialog
         owner.showDialog(2);
      }
   }
