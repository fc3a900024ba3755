/*
 * Binds one item to a Radio12813 so that a finished stream-info download shows track info for that
 * item; the listener keeps no state beyond its two fields.
 */
package com.mivorio.dev130378.app157393;

final class Radio12813StreamInfoListener implements StreamInfoDownloader.DownloadListener2 {

	final Radio12813 owner;
	final AudioItem item;

	Radio12813StreamInfoListener(Radio12813 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		this.owner.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(String str, int i) {
		// Only codes -3 and -1 store the stream url in lastBadHtml; other codes are ignored.
		if (i == -3 || i == -1) {
			this.owner.lastBadHtml = str;
		}
	}
}
