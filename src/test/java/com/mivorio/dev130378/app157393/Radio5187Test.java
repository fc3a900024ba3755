/*
 * Walks Radio5187 through its playlist life cycle and its player controls, using RadioScreenWalk
 * to open and close the screen, tap rows, use menus and advance time. The walk's playlist has a
 * STREAM, an ASSET and a FILE row, whose titles are in ROWS, and the walk records which actions
 * the screen sends its playlist manager. Playback goes through the walk's AudioService, so each
 * test checks both the service's state and the views that follow it.
 */
package com.mivorio.dev130378.app157393;

import static com.mivorio.dev130378.app157393.RadioScreenWalk.ASSET;
import static com.mivorio.dev130378.app157393.RadioScreenWalk.FILE;
import static com.mivorio.dev130378.app157393.RadioScreenWalk.NL;
import static com.mivorio.dev130378.app157393.RadioScreenWalk.ROWS;
import static com.mivorio.dev130378.app157393.RadioScreenWalk.STREAM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.IOException;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Radio5187Test {

	/**
	 * One full track's length, so advancing by it reaches the end of the track and the repeat or
	 * shuffle rule decides what plays next.
	 */
	private static final Duration TRACK = Duration.ofMillis(RadioScreenWalk.TRACK_MILLIS);

	@Rule
	public final RadioScreenWalk walk = new RadioScreenWalk(Radio5187.class);
	private final Application app = walk.app;

	@Test
	public void playlistIsExpandedFromTheArraysThenReadFromTheSavedFile() {
		// On the first open no saved file exists, so the screen sends LOAD and then EXPAND.
		walk.open();
		assertEquals(ROWS, walk.rows());
		assertEquals("[LOAD, EXPAND]", walk.managerActions.toString());
		walk.close();
		// Cleared so the second list shows only the second open's actions: LOAD, then SAVE.
		walk.managerActions.clear();
		walk.open();
		assertEquals(ROWS, walk.rows());
		assertEquals("[LOAD, SAVE]", walk.managerActions.toString());
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollow() {
		walk.open();
		// All three kinds of row must start playback, switch the controls to pause and mark their
		// row; two seconds later the time reads "0:02".
		for (int row : new int[] { STREAM, ASSET, FILE }) {
			walk.tapRow(row);
			assertTrue(walk.service.isPlaying());
			assertEquals(ROWS.get(row), walk.text(R.id.track_title));
			assertTrue(walk.shows(R.id.pause) && !walk.shows(R.id.play) && walk.marksCurrent(row));
			walk.later(Duration.ofSeconds(2));
			assertEquals("0:02", walk.text(R.id.time_current));
		}
	}

	@Test
	public void pauseAndStopFromTheControlsAndTheMenu() {
		walk.open();
		walk.tapRow(FILE);
		walk.click(R.id.pause);
		// Paused, play shows instead of pause, and half a second on the time is hidden as part of
		// the blink.
		assertTrue(walk.service.isPaused() && walk.shows(R.id.play) && !walk.shows(R.id.pause));
		walk.later(Duration.ofMillis(500));
		assertFalse(walk.shows(R.id.time_current));
		walk.click(R.id.play);
		assertTrue(walk.service.isPlaying() && walk.shows(R.id.time_current));
		walk.click(R.id.stop);
		assertTrue(walk.service.isStopped() && walk.shows(R.id.play));
		// Stop clears the title and resets the time to "0:00".
		assertEquals("", walk.text(R.id.track_title));
		assertEquals("0:00", walk.text(R.id.time_current));

		walk.tapRow(STREAM);
		// Stop from the options menu must leave the same state as the stop button.
		walk.menu(R.id.stop);
		assertTrue(walk.service.isStopped() && walk.shows(R.id.play));
		walk.menu(R.id.goto_current_track);
		// With nothing playing there is no current track to scroll to, so a toast says so.
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repeatAndShuffleFromTheMenuPickTheNextTrack() {
		walk.open();
		// Repeat single: at the end of ASSET the same row plays again.
		walk.menu(R.id.repeat_mode_single);
		walk.tapRow(ASSET);
		walk.later(TRACK);
		assertEquals(ROWS.get(ASSET), walk.text(R.id.track_title));
		assertTrue(walk.service.isPlaying());
		walk.menu(R.id.repeat_mode_all);
		// Repeat all: after FILE, the last row, playback wraps to STREAM, the first.
		walk.tapRow(FILE);
		walk.later(TRACK);
		assertEquals(ROWS.get(STREAM), walk.text(R.id.track_title));
		walk.menu(R.id.repeat_mode_off);
		// Repeat off: the end of FILE, the last row, stops the player.
		walk.tapRow(FILE);
		walk.later(TRACK);
		assertTrue(walk.service.isStopped());
		// shuffled, the last track is followed by a random one
		walk.menu(R.id.shuffle_mode_on);
		walk.tapRow(FILE);
		walk.later(TRACK);
		assertTrue(walk.service.isPlaying());
		// With shuffle off again, the last row's end stops the player as before.
		walk.menu(R.id.shuffle_mode_off);
		walk.tapRow(FILE);
		walk.later(TRACK);
		assertTrue(walk.service.isStopped());
	}

	@Test
	public void trackInfoShowsTheStationsStatusOrTheTracksText() throws Exception {
		walk.open();
		String stream = walk.trackInfo(STREAM);
		// Stream info starts with its title, a blank line, then the station's "artist - song" and
		// its online status. It ends with the bitrate (128) and the row's description.
		assertTrue(stream, stream.startsWith("Live stream" + NL + NL + "Stand-in Band - First Song | " + app.getString(R.string.metadata_status_online) + NL));
		assertTrue(stream, stream.endsWith(app.getString(R.string.metadata_bitrate, 128) + " | The station on air"));
		// An asset gives only its title and description.
		assertEquals("Bundled track | A short track that comes with the app", walk.trackInfo(ASSET));
		walk.close();

		// A one-stream list pointing at the station without a status page; its info is just the
		// title.
		walk.saveStream("Bare station", StationServer.BARE_URL + "/stream");
		walk.open();
		assertEquals("Bare station", walk.trackInfo(STREAM));
	}

	@Test
	public void shareSendsTheNowPlayingText() {
		walk.open();
		walk.menu(R.id.share);
		// With nothing yet played, share sends a fixed default text.
		assertEquals("Listening to Mivorio Radio", walk.shared());
		walk.tapRow(STREAM);
		walk.menu(R.id.share);
		// For a playing stream the shared text has its title followed by its URL; from a row's
		// menu an asset shares only its title.
		assertEquals("Listening to Live stream " + StationServer.URL + "/stream", walk.shared());
		walk.itemMenu(ASSET, R.string.audio_context_menu_share);
		assertEquals("Listening to Bundled track", walk.shared());
	}

	@Test
	public void refreshExpandsThePlaylistAgain() {
		walk.open();
		// Shuffle is turned on before refresh to show that refresh keeps it.
		walk.menu(R.id.shuffle_mode_on);
		walk.managerActions.clear();
		walk.menu(R.id.refresh);
		// Refresh sends only EXPAND, with no LOAD first.
		assertEquals("[EXPAND]", walk.managerActions.toString());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, walk.service.getShuffleMode());
		assertEquals(ROWS, walk.rows());
		walk.refreshMovesThePlayingTrack();
	}

	@Test
	public void leavingAndComingBackKeepsThePlayingTrack() {
		walk.open();
		walk.tapRow(FILE);
		// Both the service's state and the screen's controls and row marker must come back as they
		// were.
		walk.leaveAndComeBack();
		assertTrue(walk.service.isPlaying());
		assertEquals(ROWS.get(FILE), walk.text(R.id.track_title));
		assertTrue(walk.shows(R.id.pause) && walk.marksCurrent(FILE));
	}

	@Test
	public void aTrackThatFailsToOpenShowsTheErrorAsItsTitle() throws Exception {
		String gone = StationServer.URL + "/gone";
		// The player shadow throws for this URL, so opening the track fails as a missing page
		// would.
		ShadowMediaPlayer.addException(DataSource.toDataSource(gone), new IOException("HTTP 404"));
		walk.saveStream("Gone", gone);
		walk.open();
		walk.tapRow(0);
		// The failure shows as the title, with the URL filled into failed_to_open_url, and the
		// play button returns.
		assertEquals(app.getString(R.string.failed_to_open_url, gone), walk.text(R.id.track_title));
		assertTrue(walk.shows(R.id.play));
	}

	@Test
	public void anotherPlaylistPlayingIsLeftAloneUntilARowIsTapped() {
		// A playlist with a different owner id, started in the service before the screen opens.
		Playlist other = new Playlist.PlaylistExpander("other", null)
				.expand(new String[] { StationServer.URL + "/stream" }, new String[] { "Other" }, new String[] { "" }, new String[] { "LIVE_STREAM" }).build();
		walk.service.setPlaylist(other);
		app.startService(new Intent(walk.service.getPlayAction(), null, app, AudioService.class));
		// The service's start command is handled before open, so the other playlist is already
		// playing when the screen appears.
		walk.run();
		walk.open();
		// Opening the screen neither stops nor replaces the other playlist, and shows no title.
		assertTrue(walk.service.isPlaying() && walk.service.getPlaylist() == other);
		assertEquals("", walk.text(R.id.track_title));
		assertTrue(walk.shows(R.id.play));
		// Tapping a row hands the service this screen's list, and the title follows.
		walk.tapRow(STREAM);
		assertEquals(ROWS.get(STREAM), walk.text(R.id.track_title));
	}
}
