package com.mivorio.dev130378.app157393;

/**
 * Shows only the item's title and description. Unlike the loaded callback, the dialog is prepared
 * before the fields are filled.
 */
final class TrackInfoEmptyRunnable implements Runnable {
	final Radio12714 owner;
	final AudioItem item;
	TrackInfoEmptyRunnable(Radio12714 o, AudioItem i) {
		owner = o;
		item = i;
	}
	@Override
	public void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
    	owner.showingTrackInfo = true;
 
		owner.showDialog(2);
	}
}
