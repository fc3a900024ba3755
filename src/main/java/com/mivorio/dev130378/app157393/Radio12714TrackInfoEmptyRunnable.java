/*
 * Runs on a Radio12714 to show track info without fetched metadata: it drops dialog 3, clears the
 * pending task and item, fills the owner's track-info fields from the item alone and shows dialog
 * 2.
 */
package com.mivorio.dev130378.app157393;

/**
 * Shows only the item's title and description. Unlike the loaded callback, the pending item is
 * cleared before the fields are filled.
 */
final class Radio12714TrackInfoEmptyRunnable implements Runnable {
	final Radio12714 owner;
	final AudioItem item;
	Radio12714TrackInfoEmptyRunnable(Radio12714 o, AudioItem i) {
		owner = o;
		item = i;
	}
	@Override
	public void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.gettingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Starts the info text at the top.
		owner.trackInfoScrollY = 0;
    	owner.showingTrackInfo = true;
 
		// Shown last, so the dialog reads the fields already set.
		owner.showDialog(2);
	}
}
