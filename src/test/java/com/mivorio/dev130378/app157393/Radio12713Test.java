package com.mivorio.dev130378.app157393;

import static com.mivorio.dev130378.app157393.RadioScreenWalk.FILE;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		walk.tagTheStationTrack();
		walk.open();
		assertEquals("Remote track | Stand-in Band | Stand-ins | 1999 | A short track from the station", walk.trackInfo(FILE));
	}
}
