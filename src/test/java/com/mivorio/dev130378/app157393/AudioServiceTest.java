/*
 * Robolectric tests of AudioService's playback and notifications, with ShadowMediaPlayer standing
 * in for the player. setUp gives each StationServer path and the asset a 1000 ms length and no
 * preparation delay, and makes missing.mp3 fail to open. It builds a four-track playlist (0 live
 * stream, 1 remote file, 2 asset, 3 missing), binds the service and hands it the playlist. send
 * delivers an intent and drains the main looper, so each test reads the recorded broadcasts and
 * the service state straight after. The last test drives SetRingtoneService on the same asset.
 */
package com.mivorio.dev130378.app157393;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String PREFIX = "com.mivorio.dev130378.app157393.";
	/**
	 * The screen class that the playing notification must reopen.
	 */
	private static final String OWNER = PREFIX + "Radio5187";
	/**
	 * The playlist's asset folder; ASSET is looked up inside it.
	 */
	private static final String FOLDER = "Radio5187/radio_playlist_157393_130378_5187";
	private static final String ASSET = "silence.mp3";
	/**
	 * Every registered source lasts this long; finishTrack runs the clock 100 ms past it.
	 */
	private static final int DURATION = 1000;

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() throws IOException {
		StationServer.start();
		for (String path : new String[] { "/stream", "/track.mp3", "/playlist.m3u" }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StationServer.URL + path), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		}
		// Opening this source throws, which drives the error test.
		ShadowMediaPlayer.addException(DataSource.toDataSource(StationServer.URL + "/missing.mp3"), new IOException("HTTP 404"));
		// asset files reach the player as file descriptors
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// The key "asset" matches what the transform above returns for any descriptor.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(DURATION, 0));

		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
			filter.addAction(PREFIX + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(OWNER, FOLDER);
		// The order fixes the indexes that the tests pass to play().
		playlist = expander.expand(
				new String[] { StationServer.URL + "/stream", StationServer.URL + "/track.mp3", ASSET, StationServer.URL + "/missing.mp3" },
				new String[] { "Live", "Remote", "Asset", "Missing" }, new String[] { "", "", "", "" },
				new String[] { "LIVE_STREAM", "FILE", "ASSET", "FILE" }).build();

		// bound as the screens bind it, then handed the screen's playlist
		Intent bind = new Intent(PREFIX + "audio.action.START", null, context, AudioService.class);
		// Created with the screens' START intent, then bound. The service is taken from the
		// binder's weak reference, and the field here keeps it reachable.
		controller = Robolectric.buildService(AudioService.class, bind).create();
		service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceReference.get();
		service.setPlaylist(playlist);
		// send passes the same value as PLAYER_TYPE, and the stream test expects it back in
		// STATE_CHANGED.
		service.playerType = 3;
		// With autoplay off, nothing plays until a test sends a play action.
		service.setAutoPlay(false);
	}

	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, context, AudioService.class);
		// A negative index sends no extras, as pause, stop, next and previous do.
		if (trackIndex >= 0) {
			intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex).putExtra(PREFIX + "extra.PLAYER_TYPE", 3);
		}
		// Idling afterwards runs what the command posted to the main looper, including preparation
		// and the broadcasts.
		controller.withIntent(intent).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void play(int trackIndex) {
		// Cleared so states() lists only what this play caused.
		broadcasts.clear();
		send(service.getPlayAction(), trackIndex);
	}

	private List<String> states() {
		List<String> states = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith("STATE_CHANGED")) {
				states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
			}
		}
		return states;
	}

	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(PREFIX + "broadcast." + action)) {
				found = intent;
			}
		}
		return found;
	}

	private void finishTrack() {
		broadcasts.clear();
		// Advances the clock past the end of a 1000 ms track, so the completion handling runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
	}

	@Test
	public void playsStreamAndItsNotificationReopensTheOwningScreen() {
		play(0);
		// A stream passes through Preparing before Playing.
		assertEquals("[Preparing, Playing]", states().toString());
		assertEquals("Live", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
		assertEquals(3, last("STATE_CHANGED").getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0));
		assertTrue(last("TRACK_CHANGED") != null && service.isPlaying() && service.isStreaming());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The notification's content intent must name OWNER, carry fromNotification true and
		// AutoPlayTrack -1.
		Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(OWNER, screen.getComponent().getClassName());
		assertTrue(screen.getBooleanExtra("fromNotification", false));
		assertEquals(-1, screen.getIntExtra("AutoPlayTrack", 0));
	}

	@Test
	public void playsRemoteFileFromTheStation() {
		play(1);
		assertEquals("[Preparing, Playing]", states().toString());
		assertEquals("Remote", service.getNowPlayingText());
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void playsAssetFromThePlaylistFolder() {
		play(2);
		assertEquals("[Preparing, Playing]", states().toString());
		assertTrue(service.isActive() && !service.isStreaming());
	}

	@Test
	public void trackThatFailsToOpenBroadcastsTheErrorAndStops() {
		play(3);
		// A source that fails to open goes straight from Preparing to Stopped, with an ERROR whose
		// message names the URL.
		assertEquals("[Preparing, Stopped]", states().toString());
		assertEquals(context.getString(R.string.failed_to_open_url, StationServer.URL + "/missing.mp3"), last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
		assertTrue(service.isStopped());
		// After the failure, the position reads -1.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void pauseResumesAtThePositionAndStopDropsTheTrack() {
		play(1);
		// After 400 ms of play, pause must report position 400, and the next play resumes there
		// with only Playing and no new Preparing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		assertEquals(400, last("POSITION_CHANGED").getIntExtra(PREFIX + "extra.SEEK_POSITION", 0));
		play(1);
		assertEquals("[Playing]", states().toString());
		assertEquals(400, service.getPosition());
		send(service.getStopAction(), -1);
		assertFalse(service.isActive());
		// After stop, no foreground notification remains.
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist() {
		play(0);
		// Next moves 0 to 1. Previous then moves 1 to 0, and a second previous stays on 0.
		send(service.getNextAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Remote", service.getNowPlayingText());
		send(service.getPreviousAction(), -1);
		send(service.getPreviousAction(), -1);
		// before the first track, with repeat off, previous stays on it
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void endOfTrackFollowsRepeatAndShuffle() {
		play(2);
		// ONE_TRACK replays track 2, which prepares again. With repeat OFF, track 2 moves on to 3.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		finishTrack();
		assertEquals("[Preparing, Playing]", states().toString());
		assertEquals(2, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		finishTrack();
		assertEquals(3, playlist.getCurrentIndex());

		play(2);
		// Dropping the missing track makes the asset last, so with repeat OFF its end stops
		// playback.
		playlist.items.remove(3);
		finishTrack();
		assertEquals("[Stopped]", states().toString());

		// ALL_TRACKS wraps from the last track to index 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(2);
		finishTrack();
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		play(2);
		finishTrack();
		// shuffle keeps playing past the last track
		assertTrue(service.isActive());
	}

	@Test
	public void playForAnotherPlaylistWaitsUntilItsManagerHasLoadedIt() {
		Intent intent = new Intent(service.getPlayAction(), null, context, AudioService.class);
		// The play names another playlist's id while that playlist is not loaded, so the service
		// must stay stopped.
		intent.putExtra(PREFIX + "extra.TRACK_INDEX", 1).putExtra(PREFIX + "extra.PLAYLIST_ID", PREFIX + "Radio5188");
		controller.withIntent(intent).startCommand(0, 1);
		assertTrue(service.isStopped());

		Playlist other = new Playlist.PlaylistExpander(PREFIX + "Radio5188", "")
				.expand(new String[] { StationServer.URL + "/stream", StationServer.URL + "/track.mp3" }, new String[] { "A", "B" },
						new String[] { "", "" }, new String[] { "LIVE_STREAM", "FILE" }).build();
		// Loading the service's own playlist must not trigger the pending play; loading the named
		// one switches to it and plays index 1, "B".
		AudioService.onPlaylistLoaded(playlist);
		AudioService.onPlaylistLoaded(other);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.getPlaylist() == other && service.isPlaying());
		assertEquals("B", service.getNowPlayingText());
	}

	@Test
	public void setRingtoneServiceCopiesTheAssetAndMakesItTheDefaultSound() throws IOException {
		Intent intent = new Intent(context, SetRingtoneService.class);
		// Keys use the SetRingtoneService prefix. With playlist.folder as the folder, the asset is
		// opened at FOLDER + "/" + ASSET.
		intent.putExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM", playlist.getItem(2));
		intent.putExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
		List<Intent> replies = new ArrayList<Intent>();
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent reply) {
				replies.add(reply);
			}
		}, new IntentFilter(PREFIX + "SetRingtoneService.RINGTONE_SET"));
		// handleIntent runs onHandleIntent directly on the test thread, so the reply is waiting
		// once the looper idles.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, replies.size());
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
		// The stored alarm sound must hold as many bytes as the source asset.
		assertEquals(context.getAssets().open(FOLDER + "/" + ASSET).available(), context.getContentResolver().openInputStream(sound).available());
	}
}
