/*
 * Runs the shared walk against Radio5194 and checks two more cases. A station url without a status
 * page still shows its saved title and is kept in lastBadHtml. An intent whose AutoPlayTrack extra
 * names a row starts that row while the player is stopped.
 */
package com.mivorio.dev130378.app157393;

import static com.mivorio.dev130378.app157393.RadioScreenWalk.ASSET;
import static com.mivorio.dev130378.app157393.RadioScreenWalk.ROWS;
import static com.mivorio.dev130378.app157393.RadioScreenWalk.STREAM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio5194Test {

	@Rule
	public final RadioScreenWalk walk = new RadioScreenWalk(Radio5194.class);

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
		assertEquals(bare, ((Radio5194) walk.screen).lastBadHtml);
	}

	@Test
	public void theTrackNamedByTheStartingIntentPlaysWhenThePlayerIsStopped() {
		// ASSET is row 3, so the intent names the bundled track, and the player bar must show the
		// ROWS title at that index.
		walk.open(new Intent(walk.app, Radio5194.class).putExtra("AutoPlayTrack", ASSET));
		assertTrue(walk.service.isPlaying());
		assertEquals(ROWS.get(ASSET), walk.text(R.id.track_title));
	}
}
