package com.mivorio.dev130378.app157393;

final class ShowTrackInfoRunnable implements Runnable
{

	final Radio5203 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio5203 radio, AudioItem audioItem)
	{
		super();
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.hideLoadingState();
		// Runs before showingTrackInfo is set, unlike ShowTrackInfoCallback. Artist, album and
		// year are always blank.
		radio.refreshTrackInfoMenu();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
