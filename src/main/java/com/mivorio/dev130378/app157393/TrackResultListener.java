/*
 * Passes stream info for its AudioItem to Radio5188.showTrackInfo. On error it only stores the URL
 * in lastBadHtml, and only for response codes -3 and -1; other codes are ignored.
 */
package com.mivorio.dev130378.app157393;

final class TrackResultListener implements StreamInfoDownloader.DownloadListener2 {
	final Radio5188 radio;
	final AudioItem audioItem;
	
	TrackResultListener(final Radio5188 aRadio, final AudioItem anAudioItem) {
		radio = aRadio;
		audioItem = anAudioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {
			radio.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onError(String url, int responseCode) {
		if (responseCode == -3
		|| responseCode == -1) {
			radio.lastBadHtml = url;
		}
	}
}
