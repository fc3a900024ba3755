/*
 * Runnable that shows track info for one audio item without any looked-up data: it removes dialog
 * 3, sets title and description from the item, clears artist, album, year and shoutcast to empty
 * strings, marks showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev130378.app157393;

final class Radio12814$17
    implements Runnable
{

    Radio12814$17(Radio12814 radio12814, AudioItem audioitem)
    {
        radio = radio12814;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio12814.access$5200(radio);
        Radio12814.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio12814.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio12814 radio;
    final AudioItem item;
}
