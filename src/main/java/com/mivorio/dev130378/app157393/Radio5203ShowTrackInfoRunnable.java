/*
 * Runnable that shows dialog 2 for one AudioItem on a Radio5203 without lookup data: it closes
 * dialog 3, clears trackInfoTask and trackInfoItem, and fills only title and description from the
 * item.
 */
package com.mivorio.dev130378.app157393;

final class Radio5203ShowTrackInfoRunnable implements Runnable
{

	final Radio5203 radio;
	final AudioItem item;

	Radio5203ShowTrackInfoRunnable(Radio5203 radio, AudioItem audioItem)
	{
		super();
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		// The pending item is cleared before showingTrackInfo is set, unlike ShowTrackInfoCallback.
		// Artist, album and year are always blank.
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		// Blanked too, so no field keeps an earlier item's value.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
