package com.mivorio.dev130378.app157393;

/**
 * Shows track info for an item. A null trackInfo gives empty artist, album and year, keeping the
 * item's title and description.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio12714 owner;
	final AudioItem item;
	TrackInfoLoadedCallback(Radio12714 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoState();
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
		owner.refreshTrackInfoViews();
    	owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
 
		// Dialog 2 is shown last, after the fields are set and the views refreshed.
		owner.showDialog(2);
	}
}
