package com.mivorio.dev130378.app157393;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio5203Test {

	// the expanded list: the live stream, the .m3u's stream and track, the asset, the remote file
	private static final List<String> ROWS = Arrays.asList("Live stream", "Stand-in live stream", "Stand-in track", "Bundled track", "Remote track");
	private static final int STREAM = 0, ASSET = 3, FILE = 4;
	private static final Duration TRACK = Duration.ofMillis(RadioScreenWalk.TRACK_MILLIS);
	private static final String NL = System.getProperty("line.separator");

	@Rule
	public final RadioScreenWalk walk = new RadioScreenWalk(Radio5203.class);

	@Test
	public void theScreensJobs() throws Exception {
		walk.open();
		assertEquals("Radio 5203", walk.toolbarTitle());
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
		assertEquals(Radio5203.class.getName(), opened.getComponent().getClassName());
		walk.close();
		walk.managerActions.clear();
		walk.open(opened);
		assertEquals(ROWS, walk.rows());
		assertEquals("[LOAD, SAVE]", walk.managerActions.toString());
	}

	@Test
	public void aStationWithoutAStatusPageIsNotAskedAgain() throws Exception {
		String bare = StationServer.BARE_URL + "/stream";
		walk.saveStream("Bare station", bare);
		walk.open();
		assertEquals("Bare station", walk.trackInfo(STREAM));
		// its helper keeps the stream's url (the first commit kept a 503 page's body, which never matches a url)
		assertEquals(bare, ((Radio5203) walk.screen).lastBadHtml);
	}

	@Test
	public void anAssetThatCannotBeOpenedIsToldAndTheProgressCloses() throws Exception {
		Playlist.PlaylistExpander list = new Playlist.PlaylistExpander(Radio5203.class.getName(), null);
		list.expand(new String[] { "missing.mp3" }, new String[] { "Missing" }, new String[] { "" }, new String[] { "ASSET" });
		new Playlist.PlaylistLoader(list.build()).save(walk.app, "Radio5203_playlist.json");
		walk.open();
		walk.itemMenu(0, R.string.audio_context_menu_track_info);
		assertEquals(walk.app.getString(R.string.error_get_info_could_not_open_asset, "missing.mp3"), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(walk.screen).getDialogById(3));
	}

	@Test
	public void theTrackNamedByTheStartingIntentPlaysWhenThePlayerIsStopped() {
		walk.open(new Intent(walk.app, Radio5203.class).putExtra("AutoPlayTrack", ASSET));
		assertTrue(walk.service.isPlaying());
		assertEquals(ROWS.get(ASSET), walk.text(R.id.track_title));
	}
}
