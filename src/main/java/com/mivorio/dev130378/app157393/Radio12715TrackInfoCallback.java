/*
 * Fills the owner's track info fields from a looked-up TrackInfo and shows it. It dismisses dialog
 * 3, clears the current task and pending item, and takes artist, album and year from trackInfo, or
 * blanks them when it is null. The title and description come from the item, then dialog 2 opens.
 */
package com.mivorio.dev130378.app157393;

final class Radio12715TrackInfoCallback implements TrackInfoCallback {
	final Radio12715 owner;
	final AudioItem item;

	Radio12715TrackInfoCallback(Radio12715 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.currentTask = null;
		owner.trackInfoTitle = item.title;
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
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2); 
	}
}
