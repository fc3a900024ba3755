package com.mivorio.dev130378.app157393;

/**
 * Fills the radio screen's track info fields from a loaded TrackInfo and then swaps dialog 3 for
 * dialog 2. Title and description always come from the item, and a null info leaves artist, album
 * and year empty.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio5201 radio;
	final AudioItem item;
	TrackInfoLoadedCallback(Radio5201 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
public final void onTrackInfoLoaded(TrackInfo info) {
	radio.removeDialog(3);
	Radio5201.clearTrackInfo(radio);
	radio.trackInfoTitle	= item.title;
	if (info != null) {
		radio.trackInfoArtist	= info.artist;
		radio.trackInfoAlbum	= info.album;
		radio.trackInfoYear	= info.year;
	} else {
		radio.trackInfoArtist	= "";
		radio.trackInfoAlbum	= "";
		radio.trackInfoYear	= "";
	}
	radio.trackInfoShoutcast	= "";
	radio.trackInfoDescription	= item.description;
	Radio5201.refreshTrackInfoViews(radio);
	radio.showingTrackInfo = true;
	Radio5201.resetTrackInfoFlags(radio);
	radio.showDialog(2);
}
} // end class TrackInfoLoadedCallback
