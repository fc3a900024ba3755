/*
 * Forwards a stream-info download's result for one item to its Radio12714: a result goes to
 * showTrackInfo, and an error with code -3 or -1 keeps the returned html in the owner's
 * lastBadHtml.
 */
package com.mivorio.dev130378.app157393;

/**
 * This downloaded listener is used when trying to get metadata for a specific 
 * track.
 *
 */
final class Radio12714TrackDownloadListener implements StreamInfoDownloader.DownloadListener2 {
	/**
	 * Gets stream metadata for one item and passes the result to the owner.
	 */
	final Radio12714 owner;
	final AudioItem item;
	
	Radio12714TrackDownloadListener(Radio12714 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onStreamInfo(StreamInfo info) {
		owner.showTrackInfo(item, info);
	}
	@Override
	public final void onError(String html, int status) {
		// only these error codes keep the stream url
		if ((status == -3) 
				|| (status == -1)) {
			// Other codes leave lastBadHtml as it was.
			owner.lastBadHtml = html;
		}
	}
}
