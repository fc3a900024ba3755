package com.mivorio.dev130378.app157393;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
public class Radio12823Test {

	// the expanded list: the live stream, the .pls's stream and track, the asset, the remote file
	private static final List<String> ROWS = Arrays.asList("Live stream", "Stand-in live stream", "Stand-in track", "Bundled track", "Remote track");
	private static final int STREAM = 0, ASSET = 3, FILE = 4;
	private static final String NL = System.getProperty("line.separator");

	@Rule
	public final RadioScreenWalk walk = new RadioScreenWalk(Radio12823.class);

	@Test
	public void walksTheJobs() throws Exception {
		walk.open();
		assertEquals("Radio 12823", walk.toolbarTitle());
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
		int entry = Arrays.asList(walk.app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(Radio12823.class.getName());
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
		DataSource file = DataSource.toDataSource(StationServer.URL + "/track.mp3", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Band");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stand-ins");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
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
