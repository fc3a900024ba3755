/*
 * Applies a finished lookup to a Radio5194: it clears trackInfoTask, fills the trackInfo fields
 * from the item and the TrackInfo, sets showingTrackInfo, clears gettingTrackInfo and opens dialog
 * 2 last. A null TrackInfo leaves artist, album and year as empty strings.
 */
package com.mivorio.dev130378.app157393;

final class Radio5194TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio5194 radio;
  final AudioItem item;

  Radio5194TrackInfoCallback(Radio5194 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.trackInfoTitle = item.title;
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    // Always cleared, whether or not track info arrived.
    radio.trackInfoShoutcast = "";
    // Taken from the item in both branches.
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.gettingTrackInfo = null;
    radio.showDialog(2);
  }
}
