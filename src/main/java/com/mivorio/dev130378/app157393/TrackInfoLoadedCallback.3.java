package com.mivorio.dev130378.app157393;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio5205 radio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(final Radio5205 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is the spinner, dialog 2 the track info
		radio.removeDialog(3);
		radio.updateTrackInfoTextColors();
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
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateExpandCollapseButtonState();
		radio.showingTrackInfo = true;
		radio.updateCurrentTimeAndDuration();		
		// Shown last, after every field has been set, so the dialog reads the values for this
		// item.
		radio.showDialog(2);
	}
}
