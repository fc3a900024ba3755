package com.mivorio.dev130378.app157393;

/**
 * Hands each retrieved track to the radio, paired with the audio item it was requested for.
 */
final class TrackResultListener implements StreamInfoTask.DownloadListener2 {
	final Radio5188 radio;
	final AudioItem audioItem;
	
	TrackResultListener(final Radio5188 aRadio, final AudioItem anAudioItem) {
		radio = aRadio;
		audioItem = anAudioItem;
	}

	@Override
	public final void onTrackRetrieved(TrackResult result) {
			radio.handleTrackResult(audioItem, result);
	}

	@Override
	public final void onResponse(String url, int responseCode) {
		// Only these two codes store the URL in lastBadHtml. All other codes are ignored.
		if (responseCode == -3
		|| responseCode == -1) {
			radio.lastBadHtml = url;
		}
	}
}
