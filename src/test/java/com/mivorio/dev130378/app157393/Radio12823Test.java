package com.mivorio.dev130378.app157393;

import static com.mivorio.dev130378.app157393.RadioScreenWalk.ASSET;
import static com.mivorio.dev130378.app157393.RadioScreenWalk.FILE;
import static com.mivorio.dev130378.app157393.RadioScreenWalk.ROWS;
import static com.mivorio.dev130378.app157393.RadioScreenWalk.STREAM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio12823Test {

	@Rule
	public final RadioScreenWalk walk = new RadioScreenWalk(Radio12823.class);

	@Test
	public void walksTheJobs() throws Exception {
		walk.walkTheJobs();
	}

	/** The time blinks while paused and stays while playing. */
	@Test
	public void theTimeBlinksWhilePaused() {
		walk.open();
		walk.tapRow(FILE);
		walk.click(R.id.pause);
		walk.later(Duration.ofMillis(500));
		assertFalse(walk.shows(R.id.time_current));
		walk.click(R.id.play);
		walk.later(Duration.ofMillis(500));
		assertTrue(walk.shows(R.id.time_current));
	}

	/** A station without a status page is remembered (lastBadHtml); its track info then shows without asking it. */
	@Test
	public void aStationWithoutStatusPageIsRemembered() throws Exception {
		walk.saveStream("Bare station", StationServer.BARE_URL + "/stream");
		walk.open();
		assertEquals("Bare station", walk.trackInfo(STREAM));
		assertEquals(StationServer.BARE_URL + "/stream", ((Radio12823) walk.screen).lastBadHtml);
		assertEquals("Bare station", walk.trackInfo(STREAM));
	}

	/** The tags of a file show in its track info (the track's title and description around them). */
	@Test
	public void trackInfoOfAFileShowsItsTags() throws Exception {
		walk.tagTheStationTrack();
		walk.open();
		assertEquals("Remote track | Stand-in Band | Stand-ins | 1999 | A short track from the station", walk.trackInfo(FILE));
	}

	/** Opened from the player's notification with a track to play, the screen plays it once the list is there. */
	@Test
	public void aTrackToPlayFromTheNotificationPlays() {
		walk.open(new Intent(walk.app, Radio12823.class).putExtra("fromNotification", true).putExtra("AutoPlayTrack", ASSET));
		assertTrue(walk.service.isPlaying());
		assertEquals(ROWS.get(ASSET), walk.text(R.id.track_title));
	}
}
