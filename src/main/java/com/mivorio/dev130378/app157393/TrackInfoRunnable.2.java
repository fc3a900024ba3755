/*
 * Shows the track info dialog with no fetched details: closes dialog 3, clears and resets track
 * info state, takes only title and description from the item, leaves the other fields empty, and
 * shows dialog 2.
 */
package com.mivorio.dev130378.app157393;

final class TrackInfoRunnable implements Runnable {
	final Radio5201 radio;
	final AudioItem item;
	TrackInfoRunnable(Radio5201 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
public final void run() {
	radio.removeDialog(3);
	Radio5201.clearTrackInfo(radio);
	Radio5201.resetTrackInfoFlags(radio);
	radio.trackInfoTitle	= item.title;
	radio.trackInfoArtist	= "";
	radio.trackInfoAlbum	= "";
	radio.trackInfoYear	= "";
	radio.trackInfoShoutcast	= "";
	radio.trackInfoDescription	= item.description;
	Radio5201.refreshTrackInfoViews(radio);
	radio.showingTrackInfo = true;
	radio.showDialog(2);
}
} // end class TrackInfoRunnable
