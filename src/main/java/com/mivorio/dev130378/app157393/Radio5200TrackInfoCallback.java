/*
 * Applies a finished lookup to a Radio5200: it closes dialog 3, clears infoTask, fills the
 * trackInfo fields from the item and the optional TrackInfo, sets showingTrackInfo, clears
 * pendingTrackItem and opens dialog 2 last.
 */
package com.mivorio.dev130378.app157393;

final class Radio5200TrackInfoCallback implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null or an
        // earlier item's values.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }

    Radio5200TrackInfoCallback(Radio5200 radio5200, AudioItem audioitem)
    {
        super();
        owner = radio5200;
        item = audioitem;
    }

    final Radio5200 owner;
    final AudioItem item;
}
