/*
 * Finishes a track info lookup on a Radio5195: it clears trackInfoTask, overwrites every trackInfo
 * field, sets showingTrackInfo and clears pendingTrackItem, and opens dialog 2 only after all of
 * that. The shoutcast field is emptied on every result.
 */
package com.mivorio.dev130378.app157393;

final class Radio5195TrackInfoCallback implements TrackInfoCallback {
    final Radio5195 radio;
    final AudioItem item;

    Radio5195TrackInfoCallback(Radio5195 activity, AudioItem audioItem) {
       radio = activity;
       item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
       // Dialog 3 is removed before dialog 2 is shown.
       radio.removeDialog(3);
       radio.trackInfoTask = null;
       radio.trackInfoTitle = item.title;
       // A null result blanks artist, album and year so values from an earlier track are never
       // shown. The title and description always come from the item.
       if (trackInfo != null) {
          radio.trackInfoArtist = trackInfo.artist;
          radio.trackInfoAlbum = trackInfo.album;
          radio.trackInfoYear = trackInfo.year;
       }
       else {
          radio.trackInfoArtist = "";
          radio.trackInfoAlbum = "";
          radio.trackInfoYear = "";
       }
       radio.trackInfoShoutcast = "";
       radio.trackInfoDescription = item.description;
       // Reset to 0 so the dialog does not open at the previous item's offset.
       radio.trackInfoScrollY = 0;
       radio.showingTrackInfo = true;
       radio.pendingTrackItem = null;
       radio.showDialog(2);
    }
}
