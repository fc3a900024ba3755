/*
 * Receives the track-info result for one item and copies it into the Radio12714's track-info
 * fields, then shows dialog 2. The title and description always come from the item; only artist,
 * album and year come from the result, and the Shoutcast field is always blanked.
 */
package com.mivorio.dev130378.app157393;

/**
 * Shows track info for an item. A null trackInfo gives empty artist, album and year, keeping the
 * item's title and description.
 */
final class Radio12714TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio12714 owner;
	final AudioItem item;
	Radio12714TrackInfoLoadedCallback(Radio12714 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		// Clearing the task marks the lookup finished; gettingTrackItem is cleared later, after
		// the fields are set.
		owner.trackInfoTask = null;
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
		owner.gettingTrackItem = null;
 
		// Dialog 2 is shown last, after the fields are set and the scroll position reset.
		owner.showDialog(2);
	}
}
