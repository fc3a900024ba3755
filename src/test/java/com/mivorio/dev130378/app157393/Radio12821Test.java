package com.mivorio.dev130378.app157393;

import static com.mivorio.dev130378.app157393.RadioScreenWalk.ASSET;
import static com.mivorio.dev130378.app157393.RadioScreenWalk.FILE;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio12821Test {

	@Rule
	public final RadioScreenWalk walk = new RadioScreenWalk(Radio12821.class);

	@Test
	public void walksTheJobs() throws Exception {
		walk.walkTheJobs();
	}

	private void saveMissingAsset() throws Exception {
		Playlist.PlaylistExpander list = new Playlist.PlaylistExpander(Radio12821.class.getName(), null);
		list.expand(new String[] { "missing.mp3" }, new String[] { "Missing" }, new String[] { "Gone from the app" }, new String[] { "ASSET" });
		new Playlist.PlaylistLoader(list.build()).save(walk.app, "Radio12821_playlist.json");
	}

	/** An asset this screen cannot open shows the track's own title and description. */
	@Test
	public void trackInfoOfAMissingAssetShowsTheTitleAndDescription() throws Exception {
		saveMissingAsset();
		walk.open();
		assertEquals("Missing | Gone from the app", walk.trackInfo(0));
	}

	/** The tags of a file show in its track info (the track's title and description around them). */
	@Test
	public void trackInfoOfAFileShowsItsTags() throws Exception {
		walk.tagTheStationTrack();
		walk.open();
		assertEquals("Remote track | Stand-in Band | Stand-ins | 1999 | A short track from the station", walk.trackInfo(FILE));
	}
}
