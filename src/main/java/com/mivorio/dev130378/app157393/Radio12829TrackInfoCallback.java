/*
 * Callback that receives fetched track info for an AudioItem, removes dialog 3 and clears the
 * pending task. It takes title and description from the item and artist, album and year from the
 * result, then shows dialog 2.
 */
package com.mivorio.dev130378.app157393;

final class Radio12829TrackInfoCallback implements TrackInfoCallback {
	final Radio12829 owner;
	final AudioItem item;

	Radio12829TrackInfoCallback(Radio12829 context, AudioItem audioItem) {
		owner = context;
		item = audioItem;
	}

	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;

		owner.trackInfoTitle = item.title;

		// A null result blanks artist, album and year instead of keeping values left over from an
		// earlier lookup.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;

		// The scroll position is reset before showingTrackInfo is set and the pending item
		// cleared.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(2);
	}
}
