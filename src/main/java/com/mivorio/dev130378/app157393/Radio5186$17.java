/*
 * Runnable for one AudioItem that closes dialog 3, releases the track downloaders and shows dialog
 * 2. Only the item's title and description are shown, and every other track field is blank.
 */
package com.mivorio.dev130378.app157393;

final class Radio5186$17
	implements Runnable {

	final Radio5186 radio;
	final AudioItem item;
	
//==============================================================================================

	Radio5186$17(Radio5186 radio5186, AudioItem audio)
	{
		radio = radio5186;
		item = audio;
	}

//==============================================================================================

	@Override
	public final void run() {
		radio.removeDialog(3);
        radio.cleanupTrackDownloaders();
        // Here the summary is set before the track fields are reassigned, which is the reverse of
        // the order in the TrackInfo callback.
        radio.setLastTrackInfoSummary();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.logTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}

//==============================================================================================

}
