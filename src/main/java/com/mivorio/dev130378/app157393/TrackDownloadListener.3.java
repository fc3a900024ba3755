/*
 * Takes stream-info download results for one track item: a failure with status -3 or -1 stores the
 * returned content on the radio screen, and success opens its track info dialog.
 */
package com.mivorio.dev130378.app157393;

final class TrackDownloadListener implements StreamInfoDownloader.DownloadListener2 {
	final Radio5201 radio;
	final AudioItem item;
	TrackDownloadListener(Radio5201 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
public final void onLoadFailed(String content, int statusCode) {
	if (statusCode == -3 || statusCode == -1) {
		radio.lastBadHtml = content;
	}
}

	@Override
	public final void onStreamInfoLoaded(StreamInfo info) {
		Radio5201.showTrackInfoDialog(radio, item, info);
	}
} // end class TrackDownloadListener
