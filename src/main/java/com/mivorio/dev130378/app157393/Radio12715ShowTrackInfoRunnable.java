/*
 * Shows track info for an item from its own title and description: dismisses dialog 3, clears the
 * owner's current task and pending item, blanks the artist, album, year and shoutcast fields,
 * resets the scroll, then shows dialog 2.
 */
package com.mivorio.dev130378.app157393;

final class Radio12715ShowTrackInfoRunnable implements Runnable {
	final Radio12715 owner;
	final AudioItem item;
	
	Radio12715ShowTrackInfoRunnable(Radio12715 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.currentTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2); 
	}
}
