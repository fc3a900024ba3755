/*
 * Radio12716's runnable for showing item-only track info: it closes dialog 3 and clears the
 * pending task and item first, then fills the fields and opens dialog 2.
 */
package com.mivorio.dev130378.app157393;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and Shoutcast
 * fields are blanked.
 */
final class Radio12716ShowTrackInfoRunnable implements Runnable {
	final Radio12716 radio;
	final AudioItem item;

	Radio12716ShowTrackInfoRunnable(Radio12716 activity, AudioItem item) {
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.gettingTrackItem = null;

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Reset so the dialog opens scrolled to the top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
