package com.mivorio.dev130378.app157393;

final class Radio12829DownloadListener implements Downloader.DownloadListener2 {
	final Radio12829 owner;
	final AudioItem item;

	Radio12829DownloadListener(Radio12829 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	public final void onStreamInfo(StreamInfo streamInfo) {
		owner.parseAndShowTrackInfoAsync(item, streamInfo);
	}

	public final void onFailed(String html, int errorId) {
		// Only error ids -3 and -1 keep the returned HTML; every other id is ignored.
		switch (errorId) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
