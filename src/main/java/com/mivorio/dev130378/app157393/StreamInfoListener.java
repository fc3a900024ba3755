package com.mivorio.dev130378.app157393;

/**
 * Downloader callback bound to one activity and item. Results go to showTrackInfo for that item.
 */
final class StreamInfoListener implements
		Downloader.DownloadListener2 {
	final Radio12716 radio;
	final AudioItem item;

	StreamInfoListener(Radio12716 activity, AudioItem item) {
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String downloadName,
			int errorCode) {
		// Only error codes -3 and -1 record the download name.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		radio.lastBadHtml = downloadName;
	}
}
