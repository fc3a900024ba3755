package com.mivorio.dev130378.app157393;

/** Gets the tags read by AssetTrackInfoTask or UrlTrackInfoTask, on the UI thread. */
interface TrackInfoCallback {

	/** info is null when the file's tags could not be read. */
	void onTrackInfo(TrackInfo info);
}
