package com.mivorio.dev130378.app157393;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio12713Test {

	// the expanded list: the live stream, the .m3u's stream and track, the asset, the remote file
	private static final List<String> ROWS = Arrays.asList("Live stream", "Stand-in live stream", "Stand-in track", "Bundled track", "Remote track");
	private static final int STREAM = 0, ASSET = 3, FILE = 4;
	private static final Duration TRACK = Duration.ofMillis(RadioScreenWalk.TRACK_MILLIS);
	private static final String NL = System.getProperty("line.separator");

	@Rule
	public final RadioScreenWalk walk = new RadioScreenWalk(Radio12713.class);

	@Test
	public void theScreensJobs() throws Exception {
		walk.open();
		assertEquals("Radio 12713", walk.toolbarTitle());
		assertEquals(ROWS, walk.rows());
		assertEquals("[LOAD, EXPAND]", walk.managerActions.toString());

		walk.tapRow(STREAM);
		assertTrue(walk.service.isPlaying() && walk.shows(R.id.pause) && !walk.shows(R.id.play) && walk.marksCurrent(STREAM));
		assertEquals(ROWS.get(STREAM), walk.text(R.id.track_title));
		walk.later(Duration.ofSeconds(2));
		assertEquals("0:02", walk.text(R.id.time_current));
		walk.menu(R.id.share);
		assertEquals("Listening to Live stream " + StationServer.URL + "/stream", walk.shared());
		walk.click(R.id.pause);
		assertTrue(walk.service.isPaused() && walk.shows(R.id.play));
		walk.click(R.id.stop);
		assertTrue(walk.service.isStopped() && walk.shows(R.id.play));
		assertEquals("", walk.text(R.id.track_title));

		walk.menu(R.id.repeat_mode_single);
		walk.tapRow(ASSET);
		walk.later(TRACK);
		assertEquals(ROWS.get(ASSET), walk.text(R.id.track_title));
		walk.menu(R.id.repeat_mode_off);
		walk.menu(R.id.shuffle_mode_on);
		walk.tapRow(FILE);
		walk.later(TRACK);
		assertTrue(walk.service.isPlaying());

		String stream = walk.trackInfo(STREAM);
		assertTrue(stream, stream.startsWith("Live stream" + NL + NL + "Stand-in Band - First Song | " + walk.app.getString(R.string.metadata_status_online) + NL));
		assertEquals("Bundled track | A short track that comes with the app", walk.trackInfo(ASSET));

		walk.managerActions.clear();
		walk.menu(R.id.refresh);
		assertEquals("[EXPAND]", walk.managerActions.toString());
		// its drawer entry opens it again, and the playlist is read from the saved file
		Intent opened = walk.drawerEntry();
		assertEquals(Radio12713.class.getName(), opened.getComponent().getClassName());
		walk.close();
		walk.managerActions.clear();
		walk.open(opened);
		assertEquals(ROWS, walk.rows());
		assertEquals("[LOAD, SAVE]", walk.managerActions.toString());
	}
}
