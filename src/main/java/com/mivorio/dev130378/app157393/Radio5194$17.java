package com.mivorio.dev130378.app157393;

final class Radio5194$17
  implements Runnable
{
  final Radio5194 this$0;
  final AudioItem val$item;

  Radio5194$17(Radio5194 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    // Called before the fields are set, unlike the callback that receives track info.
    this$0.gettingTrackInfo = null;
    this$0.trackInfoTitle = val$item.title;
    // Only the item's own title and description are shown, and all other fields are empty.
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
