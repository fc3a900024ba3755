/*
 * Robolectric tests of the Radio5197 screen, driven by the RadioScreenWalk rule: the shared walk
 * of every screen's jobs, a bare station's track info, and a remote file's tags shown in its track
 * info.
 */
package com.mivorio.dev130378.app157393;

import static com.mivorio.dev130378.app157393.RadioScreenWalk.FILE;
import static com.mivorio.dev130378.app157393.RadioScreenWalk.STREAM;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio5197Test {

	@Rule
	public final RadioScreenWalk walk = new RadioScreenWalk(Radio5197.class);

	@Test
	public void walksTheJobs() throws Exception {
		walk.walkTheJobs();
	}

	@Test
	public void aStationWithoutAStatusPageIsNotAskedAgain() throws Exception {
		String bare = StationServer.BARE_URL + "/stream";
		walk.saveStream("Bare station", bare);
		walk.open();
		assertEquals("Bare station", walk.trackInfo(STREAM));
		// The stream info listener stores the url in lastBadHtml only for error codes -3 and -1.
		assertEquals(bare, ((Radio5197) walk.screen).lastBadHtml);
	}

	/** The tags of a file show in its track info (the track's title and description around them). */
	@Test
	public void trackInfoOfAFileShowsItsTags() throws Exception {
		walk.tagTheStationTrack();
		walk.open();
		// The title, then artist, album and year from the tags, then the description, joined by "
		// | ".
		assertEquals("Remote track | Stand-in Band | Stand-ins | 1999 | A short track from the station", walk.trackInfo(FILE));
	}
}
