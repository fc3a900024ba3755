/*
 * Shows an item's info without fetched details: it clears the running task and the pending item,
 * takes the title and description from the item, blanks the other fields and opens dialog 2.
 */
package com.mivorio.dev130378.app157393;

final class Radio12833ShowInfoTask implements Runnable {
    final Radio12833 radio;
    final AudioItem item;

    Radio12833ShowInfoTask(Radio12833 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        // Cleared before the fields change, unlike the callback, which does it after setting
        // them.
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll offset goes back to 0 for each item shown.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
