/*
 * When a track-info lookup finishes, copies its artist, album and year, or blanks if the lookup
 * returned nothing, into the radio's track-info fields. It then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev130378.app157393;

final class ShowTrackInfoCallback implements TrackInfoCallback
{
	final Radio5203 radio;
	final AudioItem item;

	ShowTrackInfoCallback(Radio5203 arg1, AudioItem arg2)
	{
		super();
		radio = arg1;
		item = arg2;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		// Clearing the task marks the lookup as finished.
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared, and the scroll position resets to the top.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		// Set before the pending item is cleared.
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
	}
}
