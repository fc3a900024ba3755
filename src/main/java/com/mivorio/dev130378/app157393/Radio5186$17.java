package com.mivorio.dev130378.app157393;

/**
 * Fallback that shows the item's own title and description with no looked-up track data.
 */
final class Radio5186$17
	implements Runnable {

	final Radio5186 this$0;
	final AudioItem val$item;
	
//==============================================================================================

	Radio5186$17(Radio5186 radio5186, AudioItem audio)
	{
		this$0 = radio5186;
		val$item = audio;
	}

//==============================================================================================

	@Override
	public final void run() {
		this$0.removeDialog(3);
        this$0.cleanupTrackDownloaders();
        // Called before the fields below are reset, so it sees the values they held beforehand.
        this$0.setLastTrackInfoSummary();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.logTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
	}

//==============================================================================================

}
