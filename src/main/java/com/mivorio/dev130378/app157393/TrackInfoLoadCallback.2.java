/*
 * Callback that, when track info for an AudioItem arrives, closes dialog 3 and shows dialog 2
 * filled with the item's title and description plus the result's artist, album and year.
 */
package com.mivorio.dev130378.app157393;

final class TrackInfoLoadCallback
  implements TrackInfoCallback
{
  final Radio12726 radio;
  final AudioItem item;

  TrackInfoLoadCallback(Radio12726 activity, AudioItem audioItem)
  {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    radio.onLoadingDialogClosed();
    radio.trackInfoTitle = item.title;
    // A null result clears artist, album and year so no earlier track's values remain.
    if (trackInfo != null)
    {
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
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // All fields are set before this call and showDialog(2), so the dialog shows this item.
    radio.onTrackInfoChanged();
    radio.showingTrackInfo = true;
    radio.prepareTrackInfoDialog();
    radio.showDialog(2);
  }
}
