/*
 * Runs the common job walk against Radio12813 and checks that the current-time view blinks while
 * paused but stays shown while playing.
 */
package com.mivorio.dev130378.app157393;

import static com.mivorio.dev130378.app157393.RadioScreenWalk.FILE;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio12813Test {

	@Rule
	public final RadioScreenWalk walk = new RadioScreenWalk(Radio12813.class);
	private final Application app = walk.app;

	@Test
	public void walksTheJobs() throws Exception {
		walk.walkTheJobs();
	}

	/** Its time display blinks while paused and stays while playing. */
	@Test
	public void theTimeBlinksOnlyWhilePaused() {
		walk.open();
		walk.tapRow(FILE);
		// Each check comes 500 ms after the last step; during playback the time is still shown
		// then, while after a pause it has been hidden.
		walk.later(Duration.ofMillis(500));
		assertTrue(walk.shows(R.id.time_current));
		walk.click(R.id.pause);
		walk.later(Duration.ofMillis(500));
		assertFalse(walk.shows(R.id.time_current));
		walk.click(R.id.play);
		walk.later(Duration.ofMillis(500));
		assertTrue(walk.shows(R.id.time_current));
	}
}
