package com.mivorio.dev130378.app157393;

final class Radio12823$15
implements Downloader.DownloadListener2
{
	final Radio12823 radio;
	final AudioItem item;
	
	Radio12823$15( final Radio12823 r, final AudioItem i )
	{
		radio = r;
		item = i;
	}
	
	
	@Override
	public final void onSuccess( final StreamInfo info )
	{
		radio.showTrackInfoDialog( item, info );
	}
	
	@Override
	public final void onFailed( final String html, final int httpCode )
	{
		// Only failure codes -3 and -1 keep the returned HTML. Any other failure is ignored, and
		// no dialog is shown.
		if( httpCode == -3 ||
			httpCode == -1 )
		{
			radio.lastBadHtml = html;
		}
	}
}
