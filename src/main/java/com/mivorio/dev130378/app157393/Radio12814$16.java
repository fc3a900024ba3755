package com.mivorio.dev130378.app157393;

final class Radio12814$16
    implements TrackInfoCallback
{

    Radio12814$16(Radio12814 radio12814, AudioItem audioitem)
    {
        this$0 = radio12814;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Radio12814.access$5200(this$0);
        this$0.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, whether or not track info was found.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio12814.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio12814.access$5400(this$0);
        this$0.showDialog(2);
    }

    final Radio12814 this$0;
    final AudioItem item;
}
