/*
 * Fills the track-info fields of the Radio5188 from the AudioItem alone, blanking artist, album,
 * year and shoutcast, clears both pending lookup references, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev130378.app157393;

final class TrackInfoFallbackRunnable implements Runnable {
	final Radio5188 radio;
	final AudioItem audioItem;
	
	TrackInfoFallbackRunnable(final Radio5188 aRadio, final AudioItem anAudioItem) {
		radio = aRadio;
		audioItem = anAudioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.gettingTrackInfo = null;
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		
		// The scroll offset is reset so the info opens at the top.
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
