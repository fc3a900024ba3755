/*
 * Completes a track info lookup for one AudioItem on a Radio5205: it removes dialog 3, clears
 * pendingTask, fills the trackInfo fields from the item and the optional TrackInfo, sets
 * showingTrackInfo and clears pendingTrack before opening dialog 2.
 */
package com.mivorio.dev130378.app157393;

final class Radio5205TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio5205 radio;
	final AudioItem item;
	
	Radio5205TrackInfoLoadedCallback(final Radio5205 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is the spinner, dialog 2 the track info
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.trackInfoTitle = item.title;
		// A null result clears artist, album and year, so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Emptied on every result; only artist, album and year are read from the TrackInfo.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrack = null;		
		// Shown last, after every field has been set, so the dialog reads the values for this
		// item.
		radio.showDialog(2);
	}
}
