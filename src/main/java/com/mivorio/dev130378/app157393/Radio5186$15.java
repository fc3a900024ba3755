/*
 * Download listener tied to one Radio5186 and one AudioItem. Stream info is passed to the radio to
 * show for that item, and some track errors store the supplied text as the radio's last track info
 * HTML.
 */
package com.mivorio.dev130378.app157393;

final class Radio5186$15
	implements Downloader.DownloadListener2 {

	final Radio5186 radio;
	final AudioItem item;
	
//==============================================================================================

	Radio5186$15(Radio5186 radio5186, AudioItem audio)
	{
		radio = radio5186;
		item = audio;
	}

//==============================================================================================

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) 
	{
		radio.showTrackInfoFor(item, streamInfo);
	}

//==============================================================================================

	@Override
	public final void onTrackError(String previousTrackIfItContainedInvalidData, int errorStatus) 
	{
		// Only these two status codes replace lastTrackInfoHtml. Any other code leaves it
		// unchanged.
		if (errorStatus == 0xfffffffd || errorStatus == 0xffffffff)
			radio.lastTrackInfoHtml = previousTrackIfItContainedInvalidData;
	}

//==============================================================================================

}
