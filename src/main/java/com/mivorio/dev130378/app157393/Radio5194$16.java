package com.mivorio.dev130378.app157393;

final class Radio5194$16
  implements TrackInfoCallback
{
  final Radio5194 this$0;
  final AudioItem val$item;

  Radio5194$16(Radio5194 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.trackInfoTitle = val$item.title;
    if (trackInfo != null) {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // Always cleared, whether or not track info arrived.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.gettingTrackInfo = null;
    this$0.showDialog(2);
  }
}
