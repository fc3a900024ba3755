/*
 * Runnable that removes dialog 3 and clears the pending track-info task and item. It fills the
 * track-info fields from the AudioItem's title and description only, blanking the rest, then shows
 * dialog 2.
 */
package com.mivorio.dev130378.app157393;

final class Radio12829ShowTrackInfoTask implements Runnable {
	final Radio12829 owner;
	final AudioItem item;

	Radio12829ShowTrackInfoTask(Radio12829 context, AudioItem audioItem) {
		owner = context;
		item = audioItem;
	}

	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;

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
