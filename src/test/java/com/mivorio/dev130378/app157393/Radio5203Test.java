/*
 * Covers Radio5203 with the shared walk and three cases of its own. The first saves a station
 * whose url has no status page and checks lastBadHtml. The second saves an asset row that cannot
 * be opened and checks that track info gives a toast and leaves no dialog open. The third opens
 * with an AutoPlayTrack intent. Each case saves its file or opens its screen through the rule, so
 * the station server and the bound AudioService are already running.
 */
package com.mivorio.dev130378.app157393;

import static com.mivorio.dev130378.app157393.RadioScreenWalk.ASSET;
import static com.mivorio.dev130378.app157393.RadioScreenWalk.ROWS;
import static com.mivorio.dev130378.app157393.RadioScreenWalk.STREAM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio5203Test {

	@Rule
	public final RadioScreenWalk walk = new RadioScreenWalk(Radio5203.class);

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
		// the stream's url is remembered as one without a status page, so the next track info shows at once
		assertEquals(bare, ((Radio5203) walk.screen).lastBadHtml);
	}

	@Test
	public void anAssetThatCannotBeOpenedIsToldAndTheProgressCloses() throws Exception {
		// The file name follows the same pattern saveStream uses, the screen's simple name plus
		// _playlist.json, so the screen that opens next reads this one-row list.
		Playlist.PlaylistExpander list = new Playlist.PlaylistExpander(Radio5203.class.getName(), null);
		// These are parallel arrays with one entry each, and the row is typed ASSET under a name
		// that no bundled asset has.
		list.expand(new String[] { "missing.mp3" }, new String[] { "Missing" }, new String[] { "" }, new String[] { "ASSET" });
		new Playlist.PlaylistLoader(list.build()).save(walk.app, "Radio5203_playlist.json");
		walk.open();
		walk.itemMenu(0, R.string.audio_context_menu_track_info);
		// The toast text is the error string formatted with the asset's name.
		assertEquals(walk.app.getString(R.string.error_get_info_could_not_open_asset, "missing.mp3"), ShadowToast.getTextOfLatestToast());
		// The screen's dialog with id 3 must be gone once the error is shown.
		assertNull(shadowOf(walk.screen).getDialogById(3));
	}

	@Test
	public void theTrackNamedByTheStartingIntentPlaysWhenThePlayerIsStopped() {
		// ASSET is row 3, so the player bar must show the title of that row.
		walk.open(new Intent(walk.app, Radio5203.class).putExtra("AutoPlayTrack", ASSET));
		assertTrue(walk.service.isPlaying());
		assertEquals(ROWS.get(ASSET), walk.text(R.id.track_title));
	}
}
