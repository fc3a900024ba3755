/*
 * Bridges a StreamInfoDownloader request for one AudioItem to a Radio5203: showTrackInfo gets the
 * result with that item, and onError writes only lastBadHtml.
 */
package com.mivorio.dev130378.app157393;

final class Radio5203TrackInfoDownloadListener implements StreamInfoDownloader.DownloadListener2
{
	final Radio5203 radio;
	/**
	 * Fixed at construction and passed with every result.
	 */
	final AudioItem item;

	Radio5203TrackInfoDownloadListener(Radio5203 arg1, AudioItem arg2)
	{
		super();
		radio = arg1;
		item = arg2;
	}

	@Override
	public final void onError(String message, int errorCode)
	{
		// Only codes -3 and -1 keep the stream url. All other errors are ignored.
		if ((errorCode == -3) || (errorCode == -1))
		{
			radio.lastBadHtml = message;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		radio.showTrackInfo(item, streamInfo);
	}
}
