/*
 * Runs the common job walk against Radio12716 and checks that a track named in the opening intent
 * starts playing once the playlist has loaded.
 */
package com.mivorio.dev130378.app157393;

import static com.mivorio.dev130378.app157393.RadioScreenWalk.FILE;
import static com.mivorio.dev130378.app157393.RadioScreenWalk.ROWS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio12716Test {

	@Rule
	public final RadioScreenWalk walk = new RadioScreenWalk(Radio12716.class);
	private final Application app = walk.app;

	@Test
	public void walksTheJobs() throws Exception {
		walk.walkTheJobs();
	}

	/** Its autoplay test (isStopped, once named isActive) plays the requested track once the playlist is in. */
	@Test
	public void aRequestedTrackPlaysWhenThePlayerIsStopped() {
		// AutoPlayTrack holds a row index; FILE names the remote-file row in the walk's playlist.
		walk.open(new Intent(app, Radio12716.class).putExtra("AutoPlayTrack", FILE));
		// Both the player state and the row marker must follow the requested row.
		assertTrue(walk.service.isPlaying() && walk.marksCurrent(FILE));
		assertEquals(ROWS.get(FILE), walk.text(R.id.track_title));
	}
}
