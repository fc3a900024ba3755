package com.mivorio.dev130378.app157393;

import static com.mivorio.dev130378.app157393.RadioScreenWalk.FILE;
import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Radio12713Test {

	@Rule
	public final RadioScreenWalk walk = new RadioScreenWalk(Radio12713.class);

	@Test
	public void walksTheJobs() throws Exception {
		walk.walkTheJobs();
	}

	/** The tags of a file show in its track info (the track's title and description around them). */
	@Test
	public void trackInfoOfAFileShowsItsTags() throws Exception {
		DataSource file = DataSource.toDataSource(StationServer.URL + "/track.mp3", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Band");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stand-ins");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		walk.open();
		assertEquals("Remote track | Stand-in Band | Stand-ins | 1999 | A short track from the station", walk.trackInfo(FILE));
	}
}
