/*
 * Finishes a track info lookup on a Radio12823: it clears trackInfoTask, fills title and
 * description from the item and artist, album and year from the TrackInfo, then sets
 * showingTrackInfo and clears trackInfoItem before showDialog(2).
 */
package com.mivorio.dev130378.app157393;

final class Radio12823TrackInfoCallback
implements TrackInfoCallback
{
	final Radio12823 radio;
	final AudioItem item;
	
	Radio12823TrackInfoCallback( final Radio12823 r, final AudioItem i )
	{
		radio = r;
		item = i;
	}
	
	@Override
	public final void onTrackInfo( final TrackInfo info )
	{
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog( 3 );
		radio.trackInfoTask = null;
		
		radio.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blanked so that values from an earlier
		// track are not shown.
		if( info != null )
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		// Cleared on every result; the TrackInfo supplies only artist, album and year.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		// The scroll position is reset before the dialog is shown, so it opens at the
		// top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog( 2 );
	}
}
