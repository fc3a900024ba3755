/*
 * Runnable that opens dialog 2 for one AudioItem on a Radio5200 with no TrackInfo, filling only
 * title and description from the item and blanking artist, album, year and shoutcast.
 */
package com.mivorio.dev130378.app157393;

final class Radio5200TrackInfoEmptyRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        // Cleared here before the fields are set, while the callback clears it just before
        // showDialog(2).
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Radio5200TrackInfoEmptyRunnable(Radio5200 radio5200, AudioItem audioitem)
    {
        super();
        owner = radio5200;
        item = audioitem;
    }

    final Radio5200 owner;
    final AudioItem item;
}
