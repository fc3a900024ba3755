/*
 * Runs the common job walk against Radio12815 and checks that track info for an asset the app does
 * not ship ends in an error toast.
 */
package com.mivorio.dev130378.app157393;

import static com.mivorio.dev130378.app157393.RadioScreenWalk.ASSET;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio12815Test {

	@Rule
	public final RadioScreenWalk walk = new RadioScreenWalk(Radio12815.class);

	@Test
	public void walksTheJobs() throws Exception {
		walk.walkTheJobs();
	}

	/** This screen tells of an asset it cannot open with a toast (the others close the dialog or show the title). */
	@Test
	public void trackInfoOfAMissingAssetSaysTheTrackCouldNotBeGot() throws Exception {
		// A null folder and a single ASSET entry whose file is not among the app's assets.
		Playlist.PlaylistExpander list = new Playlist.PlaylistExpander(Radio12815.class.getName(), null);
		list.expand(new String[] { "missing.mp3" }, new String[] { "Missing" }, new String[] { "" }, new String[] { "ASSET" });
		// Saved under the screen's own playlist file name so the screen loads this one-row list on
		// open.
		new Playlist.PlaylistLoader(list.build()).save(walk.app, "Radio12815_playlist.json");
		walk.open();
		// Row 0 is the only row.
		walk.itemMenu(0, R.string.audio_context_menu_track_info);
		assertEquals(walk.app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
	}
}
