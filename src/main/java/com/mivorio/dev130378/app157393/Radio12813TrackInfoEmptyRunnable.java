/*
 * Runnable that shows dialog 2 for one AudioItem without lookup data, writing the item's own title
 * and description into the owner's track fields after closing dialog 3 and dropping the owner's
 * pending task and item.
 */
package com.mivorio.dev130378.app157393;

final class Radio12813TrackInfoEmptyRunnable implements Runnable {

	final Radio12813 owner;
	final AudioItem item;
	
	Radio12813TrackInfoEmptyRunnable(Radio12813 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Used when no track info is available: only the item's title and description are shown,
		// and all other fields are blanked.
		this.owner.removeDialog(3);
		this.owner.pendingTask = null;
		this.owner.pendingTrackItem = null;
		this.owner.trackTitle = item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackYear = "";
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
