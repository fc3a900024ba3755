/*
 * Forwards a stream-info download for one item to Radio12716: a result goes to showTrackInfo, and
 * the error string goes to lastBadHtml when the code is -3 or -1.
 */
package com.mivorio.dev130378.app157393;

/**
 * Downloader callback bound to one activity and item. Results go to showTrackInfo for that item.
 */
final class Radio12716StreamInfoListener implements
		StreamInfoDownloader.DownloadListener2 {
	final Radio12716 radio;
	final AudioItem item;

	Radio12716StreamInfoListener(Radio12716 activity, AudioItem item) {
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String downloadName,
			int errorCode) {
		// Only error codes -3 and -1 record the stream url.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		// Overwrites any earlier value; other codes leave it untouched.
		radio.lastBadHtml = downloadName;
	}
}
