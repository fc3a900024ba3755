package com.mivorio.dev130378.app157393;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio12716Test {

	private static final List<String> ROWS = Arrays.asList("Live stream", "Stand-in live stream", "Stand-in track", "Bundled track", "Remote track");
	private static final int STREAM = 0, ASSET = 3, FILE = 4;
	private static final String NL = System.getProperty("line.separator");

	@Rule
	public final RadioScreenWalk walk = new RadioScreenWalk(Radio12716.class);
	private final Application app = walk.app;

	@Test
	public void walksTheJobs() throws Exception {
		walk.open();
		assertEquals("Radio 12716", walk.toolbarTitle());
		assertEquals(ROWS, walk.rows());
		Intent fromDrawer = walk.drawerEntry();
		walk.close();
		walk.open(fromDrawer);
		assertEquals(ROWS, walk.rows());
		assertEquals("[LOAD, EXPAND, SAVE, LOAD, SAVE]", walk.managerActions.toString());

		walk.tapRow(FILE);
		assertTrue(walk.service.isPlaying() && walk.shows(R.id.pause) && !walk.shows(R.id.play) && walk.marksCurrent(FILE));
		assertEquals(ROWS.get(FILE), walk.text(R.id.track_title));
		walk.later(Duration.ofSeconds(2));
		assertEquals("0:02", walk.text(R.id.time_current));
		walk.click(R.id.pause);
		assertTrue(walk.service.isPaused() && walk.shows(R.id.play));
		walk.click(R.id.stop);
		assertTrue(walk.service.isStopped());
		assertEquals("", walk.text(R.id.track_title));

		walk.menu(R.id.repeat_mode_single);
		walk.tapRow(ASSET);
		walk.later(Duration.ofMillis(RadioScreenWalk.TRACK_MILLIS));
		assertTrue(walk.service.isPlaying() && walk.marksCurrent(ASSET));
		walk.menu(R.id.repeat_mode_off);
		walk.menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, walk.service.getShuffleMode());

		String stream = walk.trackInfo(STREAM);
		assertTrue(stream, stream.startsWith("Live stream" + NL + NL + "Stand-in Band - First Song | " + app.getString(R.string.metadata_status_online) + NL));
		assertEquals("Bundled track | A short track that comes with the app", walk.trackInfo(ASSET));

		walk.menu(R.id.share);
		assertEquals("Listening to Bundled track", walk.shared());
		walk.managerActions.clear();
		walk.menu(R.id.refresh);
		assertEquals("[EXPAND]", walk.managerActions.toString());
		assertEquals(ROWS, walk.rows());
	}

	/** Its autoplay test (isStopped, once named isActive) plays the requested track once the playlist is in. */
	@Test
	public void aRequestedTrackPlaysWhenThePlayerIsStopped() {
		walk.open(new Intent(app, Radio12716.class).putExtra("AutoPlayTrack", FILE));
		assertTrue(walk.service.isPlaying() && walk.marksCurrent(FILE));
		assertEquals(ROWS.get(FILE), walk.text(R.id.track_title));
	}
}
