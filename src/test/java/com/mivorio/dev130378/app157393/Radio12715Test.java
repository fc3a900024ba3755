/*
 * Runs the common job walk against Radio12715 and checks how it handles a station whose status
 * page does not exist.
 */
package com.mivorio.dev130378.app157393;

import static com.mivorio.dev130378.app157393.RadioScreenWalk.STREAM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio12715Test {

	@Rule
	public final RadioScreenWalk walk = new RadioScreenWalk(Radio12715.class);
	private final Application app = walk.app;

	@Test
	public void walksTheJobs() throws Exception {
		walk.walkTheJobs();
	}

	/** Its stream listener (Radio12715TrackDownloadListener) keeps a station without a status page, which is then not asked again. */
	@Test
	public void aStationWithoutStatusPageIsKeptAndNotAskedAgain() throws Exception {
		String bare = StationServer.BARE_URL + "/stream";
		walk.saveStream("Bare station", bare);
		walk.open();
		assertEquals("Bare station", walk.trackInfo(STREAM));
		// lastBadHtml holds the bare station's stream URL after the first track-info request.
		assertEquals(bare, ((Radio12715) walk.screen).lastBadHtml);
		walk.itemMenu(STREAM, R.string.audio_context_menu_track_info);
		// A second track-info request leaves currentTask null, so no new fetch was started for
		// that station.
		assertNull(((Radio12715) walk.screen).currentTask);
	}
}
