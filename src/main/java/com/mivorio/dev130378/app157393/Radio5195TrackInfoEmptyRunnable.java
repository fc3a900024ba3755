/*
 * Runnable that shows dialog 2 for one AudioItem on a Radio5195 without waiting for a TrackInfo,
 * after closing dialog 3 and clearing both pending references, trackInfoTask and pendingTrackItem.
 */
package com.mivorio.dev130378.app157393;

final class Radio5195TrackInfoEmptyRunnable implements Runnable {
   final Radio5195 radio;
   final AudioItem item;

   Radio5195TrackInfoEmptyRunnable(Radio5195 activity, AudioItem audioItem) {
      radio = activity;
      item = audioItem;
   }

   @Override
   public final void run() {
      // Same fields as a lookup with no result: only the title and description are filled, from
      // the item.
      radio.removeDialog(3);
      // Unlike the track info callback, this clears the pending item before the fields are set.
      radio.trackInfoTask = null;
      radio.pendingTrackItem = null;
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      // Reset to 0 as in the callback, so every item opens at the same scroll offset.
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
