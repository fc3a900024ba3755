/*
 * Runnable for a Radio5187 that needs no lookup result: it ends the pending request by clearing
 * trackInfoTask and trackInfoItem, then leaves the fields as a null TrackInfo would in
 * Radio5187TrackInfoCallback.
 */
package com.mivorio.dev130378.app157393;

final class Radio5187TrackInfoEmptyRunnable implements Runnable {
    final Radio5187 radio;
    final AudioItem item;

    Radio5187TrackInfoEmptyRunnable(Radio5187 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows only the item's title and description, with every other track field blank, then
        // opens dialog 2.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Reset so the new item is not shown at the previous item's offset.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
