/*
 * Ends a track info lookup on a Radio12815 by clearing its trackInfoTask and trackInfoItem
 * references and setting showingTrackInfo, so neither reference still points at this lookup when
 * dialog 2 opens.
 */
package com.mivorio.dev130378.app157393;

/**
 * Fills the track info fields from a lookup result and shows dialog 2 in place of dialog 3.
 */
final class Radio12815TrackInfoCallback implements TrackInfoCallback {

	// Bridge
	final Radio12815 radio;
	/**
	 * Supplies title and description regardless of the lookup outcome.
	 */
	final AudioItem item;

	Radio12815TrackInfoCallback(Radio12815 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	// Event
	/* (non-Javadoc)
	 * @see com.mivorio.dev130378.app157393.TrackInfoCallback#onTrackInfo(com.mivorio.dev130378.app157393.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		// Title and description always come from the item. A null info blanks the lookup fields
		// instead.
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
		// Cleared on every result; only artist, album and year are read from the TrackInfo.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The scroll position is reset before showDialog so the dialog opens at the top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
	}
}
