/*
 * Adapts StreamInfoDownloader callbacks for one AudioItem to a Radio12815: a delivered StreamInfo
 * goes to showTrackInfo with the captured item, while onError touches nothing but lastBadHtml.
 */
package com.mivorio.dev130378.app157393;

/**
 * Download listener bound to one radio screen and the item being fetched.
 */
final class Radio12815StreamInfoListener implements StreamInfoDownloader.DownloadListener2 {

	// Bridge
	final Radio12815 radio;
	/**
	 * Fixed at construction, so each result is passed on with the item this listener was created
	 * for.
	 */
	final AudioItem item;

	Radio12815StreamInfoListener(Radio12815 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	// Event
	/* (non-Javadoc)
	 * @see com.mivorio.dev130378.app157393.StreamInfoDownloader.DownloadListener2#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(String url, int errorCode) {
		switch (errorCode) {
	    // Only error codes -3 and -1 keep the stream url in lastBadHtml; other codes are ignored.
	    case -3:
	    case -1:
			radio.lastBadHtml = url;
			break;
		}
	}
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}
}
