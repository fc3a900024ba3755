/*
 * Runnable that closes dialog 3 and shows dialog 2 for an AudioItem with only its title and
 * description, clearing artist, album, year and the Shoutcast field so no earlier track's values
 * remain.
 */
package com.mivorio.dev130378.app157393;

final class TrackInfoRunnable
  implements Runnable
{
  final Radio12726 radio;
  final AudioItem item;

  TrackInfoRunnable(Radio12726 activity, AudioItem audioItem)
  {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.onLoadingDialogClosed();
    radio.prepareTrackInfoDialog();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.onTrackInfoChanged();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
