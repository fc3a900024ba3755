package com.mivorio.dev130378.app157393;

final class Radio12715TrackDownloadListener implements
		StreamInfoDownloader.DownloadListener2 {
	final Radio12715 owner;
	final AudioItem item;

	Radio12715TrackDownloadListener(Radio12715 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo trackStreamInfo) {
		owner.loadTrackInfo(item, trackStreamInfo);
	}

	@Override
	public final void onError(String badContent, int errorCode) {
		// Only error codes -3 and -1 keep the stream url in lastBadHtml; any other code is
		// ignored.
		if ((errorCode == -3) || (errorCode == -1)) {
			owner.lastBadHtml = badContent;
		} 
	}
}
