/*
 * Callback that fills the Radio12814 instance's track-info fields for one audio item and then
 * shows dialog 2, after removing dialog 3. Title and description always come from the item;
 * artist, album and year come from trackinfo, or are set to empty strings when it is null. The
 * shoutcast field is always cleared, and showingTrackInfo is set before the dialog is shown.
 */
package com.mivorio.dev130378.app157393;

final class Radio12814$16
    implements TrackInfoCallback
{

    Radio12814$16(Radio12814 radio12814, AudioItem audioitem)
    {
        radio = radio12814;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio12814.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio12814.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio12814.access$5400(radio);
        radio.showDialog(2);
    }

    final Radio12814 radio;
    final AudioItem item;
}
