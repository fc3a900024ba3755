/*
 * Runnable that shows dialog 2 for one AudioItem on a Radio12823 without any TrackInfo, after
 * closing dialog 3 and dropping trackInfoTask; the fields end up as a null lookup result would
 * leave them in Radio12823TrackInfoCallback.
 */
package com.mivorio.dev130378.app157393;

final class Radio12823TrackInfoEmptyRunnable
implements Runnable
{
	final Radio12823 radio;
	final AudioItem item;
	
	Radio12823TrackInfoEmptyRunnable( final Radio12823 r, final AudioItem i )
	{
		radio = r;
		item = i;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog( 3 );
		radio.trackInfoTask = null;
		
		// No lookup data is available here. Only the item's title and description are shown, and
		// every other field is cleared.
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog( 2 );
	}
}
