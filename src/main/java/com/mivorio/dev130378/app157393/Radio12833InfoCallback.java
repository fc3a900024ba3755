/*
 * Receives track info for one item and fills the radio's track-info fields before opening dialog
 * 2; it also clears the running task and the pending item.
 */
package com.mivorio.dev130378.app157393;

final class Radio12833InfoCallback implements TrackInfoCallback {
    final Radio12833 radio;
    final AudioItem item;

    Radio12833InfoCallback(Radio12833 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null info still shows the dialog, with only the item's title and description filled in
        // and artist, album and year blank.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is blanked whatever info holds.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackInfoItem = null;
        radio.showDialog(2);
    }
}
