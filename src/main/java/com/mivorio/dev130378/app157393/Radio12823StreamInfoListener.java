/*
 * Carries one AudioItem through a StreamInfoDownloader request for a Radio12823: a result goes to
 * showTrackInfoDialog together with that item, and an error only updates lastBadHtml.
 */
package com.mivorio.dev130378.app157393;

final class Radio12823StreamInfoListener
implements StreamInfoDownloader.DownloadListener2
{
	final Radio12823 radio;
	/**
	 * Fixed at construction and paired with every result.
	 */
	final AudioItem item;
	
	Radio12823StreamInfoListener( final Radio12823 r, final AudioItem i )
	{
		radio = r;
		item = i;
	}
	
	
	@Override
	public final void onStreamInfo( final StreamInfo info )
	{
		radio.showTrackInfoDialog( item, info );
	}
	
	@Override
	public final void onError( final String url, final int httpCode )
	{
		// Only failure codes -3 and -1 keep the stream url in lastBadHtml. Any other failure is
		// ignored here; the downloader then delivers the empty info.
		if( httpCode == -3 ||
			httpCode == -1 )
		{
			radio.lastBadHtml = url;
		}
	}
}
