package com.mivorio.dev130378.app157393;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Radio12821Test {

	// the expanded list: the live stream, the .m3u's stream and track, the asset, the remote file
	private static final List<String> ROWS = Arrays.asList("Live stream", "Stand-in live stream", "Stand-in track", "Bundled track", "Remote track");
	private static final int STREAM = 0, ASSET = 3, FILE = 4;
	private static final String NL = System.getProperty("line.separator");

	@Rule
	public final RadioScreenWalk walk = new RadioScreenWalk(Radio12821.class);

	@Test
	public void walksTheJobs() throws Exception {
		walk.open();
		assertEquals("Radio 12821", walk.toolbarTitle());
		assertEquals(ROWS, walk.rows());
		walk.tapRow(STREAM);
		assertTrue(walk.service.isPlaying() && walk.shows(R.id.pause) && walk.marksCurrent(STREAM));
		assertEquals(ROWS.get(STREAM), walk.text(R.id.track_title));
		walk.later(Duration.ofSeconds(2));
		assertEquals("0:02", walk.text(R.id.time_current));
		walk.click(R.id.pause);
		assertTrue(walk.service.isPaused() && walk.shows(R.id.play));
		walk.click(R.id.stop);
		assertTrue(walk.service.isStopped() && "0:00".equals(walk.text(R.id.time_current)));

		walk.menu(R.id.repeat_mode_single);
		walk.menu(R.id.shuffle_mode_on);
		walk.tapRow(FILE);
		walk.later(Duration.ofMillis(RadioScreenWalk.TRACK_MILLIS));
		assertEquals(ROWS.get(FILE), walk.text(R.id.track_title));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, walk.service.getShuffleMode());

		String stream = walk.trackInfo(STREAM);
		assertTrue(stream, stream.startsWith("Live stream" + NL + NL + "Stand-in Band - First Song | " + walk.app.getString(R.string.metadata_status_online)));
		assertEquals("Bundled track | A short track that comes with the app", walk.trackInfo(ASSET));
		walk.menu(R.id.share);
		assertEquals("Listening to Remote track " + StationServer.URL + "/track.mp3", walk.shared());
		walk.menu(R.id.refresh);
		assertEquals("[LOAD, EXPAND, EXPAND]", walk.managerActions.toString());

		// its drawer entry opens it again, and the playlist is read from the saved file
		RecyclerView drawer = (RecyclerView) walk.screen.findViewById(R.id.navigation_list);
		int entry = Arrays.asList(walk.app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(Radio12821.class.getName());
		drawer.scrollToPosition(entry);
		drawer.measure(View.MeasureSpec.makeMeasureSpec(drawer.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(drawer.getHeight(), View.MeasureSpec.EXACTLY));
		drawer.layout(drawer.getLeft(), drawer.getTop(), drawer.getRight(), drawer.getBottom());
		drawer.findViewHolderForAdapterPosition(entry).itemView.performClick();
		Intent opened = shadowOf(walk.app).getNextStartedActivity();
		walk.close();
		walk.managerActions.clear();
		walk.open(opened);
		assertEquals("[LOAD, SAVE]", walk.managerActions.toString());
		assertEquals(ROWS, walk.rows());
	}


	private void saveMissingAsset() throws Exception {
		Playlist.PlaylistExpander list = new Playlist.PlaylistExpander(Radio12821.class.getName(), null);
		list.expand(new String[] { "missing.mp3" }, new String[] { "Missing" }, new String[] { "Gone from the app" }, new String[] { "ASSET" });
		new Playlist.PlaylistLoader(list.build()).save(walk.app, "Radio12821_playlist.json");
	}

	/** An asset this screen cannot open shows the track's own title and description. */
	@Test
	public void trackInfoOfAMissingAssetShowsTheTitleAndDescription() throws Exception {
		saveMissingAsset();
		walk.open();
		assertEquals("Missing | Gone from the app", walk.trackInfo(0));
	}

	/** The tags of a file show in its track info (the track's title and description around them). */
	@Test
	public void trackInfoOfAFileShowsItsTags() throws Exception {
		DataSource file = DataSource.toDataSource(StationServer.URL + "/track.mp3", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Band");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stand-ins");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		walk.open();
		assertEquals("Remote track | Stand-in Band | Stand-ins | 1999 | A short track from the station", walk.trackInfo(FILE));
	}
}
