/*
 * Runnable counterpart of Radio12815TrackInfoCallback for the case with no TrackInfo: it writes
 * the same fields a null result would, but clears trackInfoItem before filling them rather than
 * just before showDialog(2).
 */
package com.mivorio.dev130378.app157393;

/**
 * Shows the item's own title and description without waiting for a lookup. It leaves the other
 * fields blank and clears the pending request first.
 */
final class Radio12815TrackInfoEmptyRunnable implements Runnable {

	// Bridge
	final Radio12815 radio;
	final AudioItem item;

	Radio12815TrackInfoEmptyRunnable(Radio12815 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	// Event
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		// Blanked as well, so no field from an earlier item survives.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
