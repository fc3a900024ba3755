/*
 * Runs the shared walk against Radio5195 and checks that a starting intent carrying a row index in
 * AutoPlayTrack makes the stopped player play that row, with its title shown in the player bar.
 */
package com.mivorio.dev130378.app157393;

import static com.mivorio.dev130378.app157393.RadioScreenWalk.ASSET;
import static com.mivorio.dev130378.app157393.RadioScreenWalk.ROWS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio5195Test {

	@Rule
	public final RadioScreenWalk walk = new RadioScreenWalk(Radio5195.class);

	@Test
	public void walksTheJobs() throws Exception {
		walk.walkTheJobs();
	}

	@Test
	public void theTrackNamedByTheStartingIntentPlaysWhenThePlayerIsStopped() {
		walk.open(new Intent(walk.app, Radio5195.class).putExtra("AutoPlayTrack", ASSET));
		// The service is the instance the rule bound to the screen, so its play state reflects the
		// screen's own start command.
		assertTrue(walk.service.isPlaying());
		assertEquals(ROWS.get(ASSET), walk.text(R.id.track_title));
	}
}
