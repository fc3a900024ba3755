/*
 * Runs the common job walk against Radio12833 and checks track info for a station without a status
 * page and for an asset it cannot open.
 */
package com.mivorio.dev130378.app157393;

import static com.mivorio.dev130378.app157393.RadioScreenWalk.ASSET;
import static com.mivorio.dev130378.app157393.RadioScreenWalk.STREAM;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio12833Test {

	@Rule
	public final RadioScreenWalk walk = new RadioScreenWalk(Radio12833.class);

	@Test
	public void walksTheJobs() throws Exception {
		walk.walkTheJobs();
	}

	/** A station without a status page is remembered (lastBadHtml); its track info then shows without asking it. */
	@Test
	public void aStationWithoutStatusPageIsRemembered() throws Exception {
		// Saves a one-stream list pointing at the station that answers without a status page.
		walk.saveStream("Bare station", StationServer.BARE_URL + "/stream");
		walk.open();
		assertEquals("Bare station", walk.trackInfo(STREAM));
		assertEquals(StationServer.BARE_URL + "/stream", ((Radio12833) walk.screen).lastBadHtml);
		// The repeated request must answer the same way, using the URL remembered in lastBadHtml.
		assertEquals("Bare station", walk.trackInfo(STREAM));
	}

	/**
	 * Saves a one-row list whose ASSET entry the app does not ship, under Radio12833's playlist
	 * file name.
	 */
	private void saveMissingAsset() throws Exception {
		Playlist.PlaylistExpander list = new Playlist.PlaylistExpander(Radio12833.class.getName(), null);
		list.expand(new String[] { "missing.mp3" }, new String[] { "Missing" }, new String[] { "Gone from the app" }, new String[] { "ASSET" });
		new Playlist.PlaylistLoader(list.build()).save(walk.app, "Radio12833_playlist.json");
	}

	/** An asset this screen cannot open shows the track's own title and description. */
	@Test
	public void trackInfoOfAMissingAssetShowsTheTitleAndDescription() throws Exception {
		saveMissingAsset();
		walk.open();
		// Without tags, track info is the row's title and description joined by " | ".
		assertEquals("Missing | Gone from the app", walk.trackInfo(0));
	}
}
