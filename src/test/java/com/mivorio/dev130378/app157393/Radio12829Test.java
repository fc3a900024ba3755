/*
 * Runs the common job walk against Radio12829 and checks that opening it from the notification
 * with AutoPlayTrack plays that row once the list is in.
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
public class Radio12829Test {

	@Rule
	public final RadioScreenWalk walk = new RadioScreenWalk(Radio12829.class);

	@Test
	public void walksTheJobs() throws Exception {
		walk.walkTheJobs();
	}

	/** Opened from the player's notification with a track to play, the screen plays it once the list is there. */
	@Test
	public void aTrackToPlayFromTheNotificationPlays() {
		// The ASSET row is requested, so the title shown must be that row's title from ROWS.
		walk.open(new Intent(walk.app, Radio12829.class).putExtra("fromNotification", true).putExtra("AutoPlayTrack", ASSET));
		assertTrue(walk.service.isPlaying());
		assertEquals(ROWS.get(ASSET), walk.text(R.id.track_title));
	}
}
