/*
 * Runnable that opens dialog 2 for one AudioItem on a Radio12821 when no TrackInfo is to be shown,
 * after closing dialog 3 and clearing trackInfoTask and pendingTrackItem, so no pending lookup
 * reference remains.
 */
package com.mivorio.dev130378.app157393;

final class Radio12821TrackInfoEmptyRunnable implements Runnable {
    final Radio12821 radio;
    final AudioItem item;

    Radio12821TrackInfoEmptyRunnable(Radio12821 mediaplayer, AudioItem audioitem) {
        super();
        radio = mediaplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        // This fills the same fields as a null trackinfo, but the pending item is cleared before
        // showingTrackInfo is set, not after.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings, never null.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Reset so dialog 2 shows this item from a zero scroll offset.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
