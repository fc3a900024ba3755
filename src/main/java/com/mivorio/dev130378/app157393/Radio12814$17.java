package com.mivorio.dev130378.app157393;

final class Radio12814$17
    implements Runnable
{

    Radio12814$17(Radio12814 radio12814, AudioItem audioitem)
    {
        this$0 = radio12814;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio12814.access$5200(this$0);
        // Called here before the fields are set, unlike the callback in Radio12814$16.
        Radio12814.access$5400(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio12814.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Radio12814 this$0;
    final AudioItem item;
}
