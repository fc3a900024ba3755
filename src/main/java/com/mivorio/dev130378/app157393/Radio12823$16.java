package com.mivorio.dev130378.app157393;

final class Radio12823$16
implements TrackInfoCallback
{
	final Radio12823 radio;
	final AudioItem item;
	
	Radio12823$16( final Radio12823 r, final AudioItem i )
	{
		radio = r;
		item = i;
	}
	
	@Override
	public final void onTrackInfo( final TrackInfo info )
	{
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog( 3 );
		radio.clearTrackInfoViews();
		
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
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		// All fields are assigned before the views are refreshed, so the dialog shows the new
		// values.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.resetTrackInfoState();
		radio.showDialog( 2 );
	}
}
