/*
 * Copies the result of a Radio12716 track-info lookup for one item into the activity: artist,
 * album and year come from the result, or are empty when it is null, while title and description
 * come from the item.
 */
package com.mivorio.dev130378.app157393;

/**
 * Removes dialog 3, fills the activity's track-info fields, then shows dialog 2.
 */
final class Radio12716TrackInfoLoadCallback implements TrackInfoCallback {
	final Radio12716 radio;
	final AudioItem item;

	Radio12716TrackInfoLoadCallback(Radio12716 activity, AudioItem item) {
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;

		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		// Cleared only after the fields are set, just before dialog 2 is shown so it reads the new
		// values.
		radio.gettingTrackItem = null;
		radio.showDialog(2);
	}
}
