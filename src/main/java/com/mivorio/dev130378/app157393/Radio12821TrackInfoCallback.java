/*
 * Applies a finished track info lookup to a Radio12821: it drops trackInfoTask, refills the
 * trackInfo fields from the item and the TrackInfo, sets showingTrackInfo, clears pendingTrackItem
 * and then shows dialog 2. Each call overwrites all seven fields, so nothing from the previous
 * item is left behind.
 */
package com.mivorio.dev130378.app157393;

final class Radio12821TrackInfoCallback implements TrackInfoCallback {
    final Radio12821 radio;
    /**
     * Source of title and description, used even when the TrackInfo is present.
     */
    final AudioItem item;

    Radio12821TrackInfoCallback(Radio12821 mediaplayer, AudioItem audioitem) {
        super();
        radio = mediaplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null trackinfo blanks artist, album and year to empty strings, never null.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Title and description always come from the item, and the shoutcast field is always
        // cleared.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackItem = null;
        radio.showDialog(2);
    }
}
