package com.mivorio.dev130378.app157393;

/**
 * Callback that fills Radio5186's track info fields for one AudioItem once the lookup finishes.
 */
final class Radio5186$16
	implements TrackInfoCallback {

	final Radio5186 this$0;
	final AudioItem val$item;
	
//==============================================================================================

	Radio5186$16(Radio5186 radio5186, AudioItem audio)
	{
		this$0 = radio5186;
		val$item = audio;
	}

//==============================================================================================

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the downloaders cleaned up before the results are shown.
		this$0.removeDialog(3);
		this$0.cleanupTrackDownloaders();
        this$0.trackInfoTitle = val$item.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
        if(trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.logTrackInfo();
        this$0.showingTrackInfo = true;
        // Runs after every field is filled in, unlike the Runnable in Radio5186$17.
        this$0.setLastTrackInfoSummary();
        // The dialog is shown only after showingTrackInfo is true.
        this$0.showDialog(2);
	}

//==============================================================================================

}
