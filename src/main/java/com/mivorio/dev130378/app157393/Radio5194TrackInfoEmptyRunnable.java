/*
 * Runnable that opens dialog 2 on a Radio5194 for one AudioItem without lookup data, first closing
 * dialog 3 and clearing trackInfoTask and gettingTrackInfo so no pending lookup reference remains.
 */
package com.mivorio.dev130378.app157393;

final class Radio5194TrackInfoEmptyRunnable
  implements Runnable
{
  final Radio5194 radio;
  final AudioItem item;

  Radio5194TrackInfoEmptyRunnable(Radio5194 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    // Called before the fields are set, unlike the callback that receives track info.
    radio.gettingTrackInfo = null;
    radio.trackInfoTitle = item.title;
    // Only the item's own title and description are shown, and all other fields are empty.
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    // Set just before showDialog(2), in the same order as the callback.
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
