/*
 * Runnable that swaps the spinner dialog for the track-info dialog of one audio item. It fills the
 * activity's track-info fields from the item's title and description, blanks the other fields and
 * clears the pending task and track.
 */
package com.mivorio.dev130378.app157393;

final class ShowTrackInfoTask implements Runnable {
    final Radio5205 radio;
    final AudioItem item;

    ShowTrackInfoTask(final Radio5205 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is the spinner, dialog 2 the track info
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
