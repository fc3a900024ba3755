/*
 * Links a StreamInfoDownloader request for one AudioItem to a Radio5205: results go to
 * showStreamInfo with that item, and errors touch nothing but lastBadHtml.
 */
package com.mivorio.dev130378.app157393;

final class Radio5205TrackInfoDownloadListener implements StreamInfoDownloader.DownloadListener2 {
	final Radio5205 radio;
	final AudioItem item;
	
	Radio5205TrackInfoDownloadListener(final Radio5205 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showStreamInfo(item, streamInfo);
	}

	@Override
	public final void onError(String url, int statusCode) {
		// Only codes -1 and -3 record the URL in lastBadHtml. Every other code is ignored.
		switch (statusCode) {
		case -1:
		case -3:
			radio.lastBadHtml = url;
			// Shared by both cases; with no matching case the switch changes nothing.
			break;
		}		
	}
}
