/*
 * Applies a finished lookup to Radio5188: title and description always come from the AudioItem,
 * and artist, album and year come from the TrackInfo, or are empty strings when the result is
 * null.
 */
package com.mivorio.dev130378.app157393;

final class TrackInfoSuccessCallback implements TrackInfoCallback {
	final Radio5188 radio;
	final AudioItem audioItem;
	
	TrackInfoSuccessCallback(final Radio5188 aRadio,
			final AudioItem anAudioItem) {
		radio = aRadio;
		audioItem = anAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = audioItem.title;
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		
		radio.trackInfoScrollY = 0;

		// The flags are set before showDialog, so the shown dialog reads the filled fields.
		radio.showingTrackInfo = true;
		radio.gettingTrackInfo = null;
		radio.showDialog(2);
	}
}
