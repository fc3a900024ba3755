/*
 * Receives the result of a track info lookup for one AudioItem and writes it into the owning
 * Radio12813's track fields, then swaps dialog 3 for dialog 2 and clears the owner's pendingTask
 * and pendingTrackItem references.
 */
package com.mivorio.dev130378.app157393;

final class Radio12813TrackInfoCallback implements TrackInfoCallback {
	
	final Radio12813 owner;
	/**
	 * The item whose title and description fill the dialog, whatever the lookup returns.
	 */
	final AudioItem item;
	
	Radio12813TrackInfoCallback(Radio12813 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Every track field is refilled, and a null trackInfo blanks artist, album and year, so no
		// value from an earlier track remains.
		this.owner.removeDialog(3);
		this.owner.pendingTask = null;
		this.owner.trackTitle = item.title;
		if (trackInfo != null) {
			this.owner.trackArtist = trackInfo.artist;
			this.owner.trackAlbum = trackInfo.album;
			this.owner.trackYear = trackInfo.year;
		} else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = item.description;
		// Each new item starts with trackInfoScrollY at 0 rather than the previous item's offset.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		// The fields are set before the pending item is cleared and the dialog shown, so it picks
		// up the new values.
		this.owner.pendingTrackItem = null;
		this.owner.showDialog(2);
	}
}
