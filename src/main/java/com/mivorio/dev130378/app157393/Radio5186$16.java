/*
 * Track info callback that closes dialog 3 and releases the track downloaders. It fills the
 * radio's track info fields from the item and the returned TrackInfo, then shows dialog 2.
 */
package com.mivorio.dev130378.app157393;

final class Radio5186$16
	implements TrackInfoCallback {

	final Radio5186 radio;
	final AudioItem item;
	
//==============================================================================================

	Radio5186$16(Radio5186 radio5186, AudioItem audio)
	{
		radio = radio5186;
		item = audio;
	}

//==============================================================================================

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.cleanupTrackDownloaders();
        radio.trackInfoTitle = item.title;
        // A null TrackInfo blanks artist, album and year rather than failing, so dialog 2 still
        // shows the item's title and description.
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared whichever branch ran above.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.logTrackInfo();
        radio.showingTrackInfo = true;
        radio.setLastTrackInfoSummary();
        radio.showDialog(2);
	}

//==============================================================================================

}
