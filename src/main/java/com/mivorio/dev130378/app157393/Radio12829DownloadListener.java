package com.mivorio.dev130378.app157393;

final class Radio12829DownloadListener implements StreamInfoDownloader.DownloadListener2 {
	final Radio12829 owner;
	final AudioItem item;

	Radio12829DownloadListener(Radio12829 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	public final void onStreamInfo(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	public final void onError(String url, int errorId) {
		// Only error ids -3 and -1 keep the stream url in lastBadHtml; every other id is ignored.
		switch (errorId) {
		case -3:
		case -1:
			owner.lastBadHtml = url;
			break;
		}
	}
}
