/*
 * Drives the per-screen playlist manager services with EXPAND, LOAD and CANCEL intents and checks
 * the local broadcasts they answer with, the playlist files they leave in app storage and the
 * status they keep in shared preferences. A local station server is started before every test so
 * EXPAND can fetch the playlist entry. Each run registers a receiver for one screen's broadcast
 * names, hands the intents to a Robolectric-built service and polls the main looper until enough
 * broadcasts arrive. The current playlist lives in static state on each manager class: tests set
 * it before EXPAND and read it afterwards.
 */
package com.mivorio.dev130378.app157393;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Extras share one prefix for every screen, while actions and broadcasts carry the screen
	 * number.
	 */
	private static final String EXTRA = "com.mivorio.dev130378.app157393.PlaylistManager.extra.";
	/**
	 * 24 * 60 * 60 * 1000 milliseconds, used as a LOAD age limit that a file saved moments earlier
	 * easily meets.
	 */
	private static final long DAY = 86400000L;

	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void startStation() throws IOException {
		// Runs before every test, because both EXPAND and the asset check fetch from the station.
		StationServer.start();
	}

	/** An intent as the screen RadioNNNN sends it to its manager. */
	private Intent request(String number, String action, String filename) {
		// For number "12713" and action "LOAD" this gives
		// "com.mivorio.dev130378.app157393.Radio12713.PlaylistManager.action.LOAD".
		Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio" + number + ".PlaylistManager.action." + action);
		intent.putExtra(EXTRA + "FILENAME", filename);
		return intent;
	}

	/**
	 * Only the files array varies; titles, descriptions and types always come from the Radio5188
	 * arrays, so a test can swap in a non-URL files array to force an expand error. With
	 * SAVE_AFTER_EXPANDING set, a good expand answers with two broadcasts, EXPANDED then SAVED.
	 */
	private Intent expandRequest(String number, int filesResId) {
		Intent intent = request(number, "EXPAND", "Radio" + number + "_playlist.json");
		intent.putExtra(EXTRA + "FILES_RES_ID", filesResId);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio5188_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio5188_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio5188_track_types);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	/** The unexpanded list a screen hands its manager before EXPAND. */
	private Playlist seed(String number) {
		// The seed has a folder path and an id but no items; the folder must survive EXPAND, SAVE
		// and LOAD for the asset check at the end of the first test.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.path = "Radio" + number + "/radio_playlist_157393_130378_" + number;
		expander.id = "com.mivorio.dev130378.app157393.Radio" + number;
		return expander.build();
	}

	private void writeFile(String filename, long timestamp) throws IOException {
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		// Writes the least JSON a LOAD needs: only the timestamp changes between tests, and
		// whether LOAD answers LOADED or STALE follows from it.
		out.write(("{\"timestamp\":" + timestamp + ",\"id\":\"x\",\"items\":[]}").getBytes("UTF-8"));
		out.close();
	}

	/**
	 * Hands the intents to the manager (its worker thread runs them) and waits for the given
	 * number of broadcasts; returns them as "NAME" or "NAME(STATUS)".
	 */
	private List<String> run(Class<? extends IntentService> manager, String number, int count, Intent... intents) throws InterruptedException {
		final List<String> broadcasts = new ArrayList<String>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Keeps the part after the last dot, e.g. "...broadcast.PLAYLIST_LOADED" becomes
				// "PLAYLIST_LOADED".
				String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				String status = intent.getStringExtra(EXTRA + "STATUS");
				broadcasts.add(status == null ? name : name + "(" + status + ")");
			}
		};
		IntentFilter filter = new IntentFilter();
		// Only this screen number's five broadcasts are counted, so a manager that answered under
		// another number would leave the list short.
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction("com.mivorio.dev130378.app157393.Radio" + number + ".PlaylistManager.broadcast." + name);
		}
		// An IntentFilter matches only if it holds every category the intent carries, so DEFAULT
		// is listed to let broadcasts with that category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		// The service is created but not started through the controller; each intent goes straight
		// to onStartCommand, in order, with startIds 1, 2 and so on.
		ServiceController<? extends IntentService> controller = Robolectric.buildService(manager).create();
		for (int i = 0; i < intents.length; i++) {
			controller.get().onStartCommand(intents[i], 0, i + 1);
		}
		// Sleeps 20 ms per pass and idles the main looper so LocalBroadcastManager delivers what
		// the worker posted. After 10 s it gives up and returns what arrived, so a short list
		// fails the caller's assertion instead of hanging.
		for (long end = System.currentTimeMillis() + 10000; broadcasts.size() < count && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Broadcasts after the awaited count may be missed, which is why the cancel test waits for
		// only one.
		controller.destroy();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		return broadcasts;
	}

	/**
	 * Renders each item as "uri type" so two playlists compare as plain string lists.
	 */
	private static List<String> uris(Playlist playlist) {
		List<String> uris = new ArrayList<String>();
		for (int i = 0; i < playlist.size(); i++) {
			uris.add(playlist.getUri(i) + " " + playlist.getItem(i).type);
		}
		return uris;
	}

	@Test
	public void expandFetchesThePlaylistEntrySavesAndLoadReadsTheSameList() throws Exception {
		// EXPAND reads the static current playlist, so the seed must be set first.
		Radio12713_PlaylistManager.setCurrentPlaylist(seed("12713"));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
				run(Radio12713_PlaylistManager.class, "12713", 2, expandRequest("12713", R.array.Radio5188_track_files)));
		Playlist expanded = Radio12713_PlaylistManager.getCurrentPlaylist();
		// the .pls entry became the stream and the track it lists
		assertEquals(Arrays.asList(StationServer.URL + "/stream LIVE_STREAM", StationServer.URL + "/stream LIVE_STREAM",
				StationServer.URL + "/track.mp3 FILE", "silence.mp3 ASSET", StationServer.URL + "/track.mp3 FILE"), uris(expanded));
		assertEquals("Stand-in track", expanded.getItem(2).title);

		// Clearing the static playlist ensures the list checked next can only have come from the
		// saved file.
		Radio12713_PlaylistManager.setCurrentPlaylist(null);
		Intent load = request("12713", "LOAD", "Radio12713_playlist.json");
		// A day is far more than the moments since the save, so LOAD should accept the file.
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(Radio12713_PlaylistManager.class, "12713", 1, load));
		Playlist loaded = Radio12713_PlaylistManager.getCurrentPlaylist();
		assertEquals(uris(expanded), uris(loaded));
		assertEquals("com.mivorio.dev130378.app157393.Radio12713", loaded.id);
		// A successful LOAD leaves FRESH as the status in the preferences.
		assertEquals(PlaylistStatus.FRESH, Radio12713_PlaylistManager.readStatus(context));
		// the asset folder came through EXPAND, SAVE and LOAD, and the asset opens as a screen opens it
		assertTrue(context.getAssets().openFd(loaded.folder + "/" + loaded.getItem(3).uri).getLength() > 0);
	}

	@Test
	public void loadOfAMissingFileGivesNotFound() throws Exception {
		// No MAX_AGE is given, and an absent file gives NOT_FOUND as the status extra.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED(NOT_FOUND)"),
				run(Radio5200_PlaylistManager.class, "5200", 1, request("5200", "LOAD", "Radio5200_playlist.json")));
	}

	@Test
	public void loadOfAnOldFileGivesStale() throws Exception {
		// Saved 25 hours ago and loaded with no MAX_AGE, so the default limit must be shorter than
		// 25 hours for STALE to come back.
		writeFile("Radio12829_playlist.json", System.currentTimeMillis() - 25 * 3600000L);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED(STALE)"),
				run(Radio12829_PlaylistManager.class, "12829", 1, request("12829", "LOAD", "Radio12829_playlist.json")));
	}

	@Test
	public void maxAgeZeroTakesAnyAgeAndAFutureSaveTimeIsStale() throws Exception {
		writeFile("old.json", System.currentTimeMillis() - 25 * 3600000L);
		Intent anyAge = request("5187", "LOAD", "old.json");
		// A limit of 0 means no limit: the same 25-hour-old file now loads.
		anyAge.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(Radio5187_PlaylistManager.class, "5187", 1, anyAge));

		// A save time an hour in the future counts as STALE even with no limit given.
		writeFile("future.json", System.currentTimeMillis() + 3600000L);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED(STALE)"),
				run(Radio5187_PlaylistManager.class, "5187", 1, request("5187", "LOAD", "future.json")));
	}

	@Test
	public void aPlaylistEntryThatCannotBeFetchedGivesTheErrorBroadcast() throws Exception {
		Radio5205_PlaylistManager.setCurrentPlaylist(seed("5205"));
		// the descriptions stand in for the files: the PLAYLIST entry is then no URL at all
		assertEquals(Arrays.asList("ERROR(ERROR_EXPANDING)"),
				run(Radio5205_PlaylistManager.class, "5205", 1, expandRequest("5205", R.array.Radio5188_track_descriptions)));
		// The failed expand writes no file, even though SAVE_AFTER_EXPANDING was set.
		assertFalse(new java.io.File(context.getFilesDir(), "Radio5205_playlist.json").exists());
	}

	@Test
	public void cancelStopsTheExpand() throws Exception {
		Playlist seed = seed("12823");
		Radio12823_PlaylistManager.setCurrentPlaylist(seed);
		// CANCEL carries a null filename, and the run waits for only the first broadcast.
		List<String> broadcasts = run(Radio12823_PlaylistManager.class, "12823", 1, expandRequest("12823", R.array.Radio5188_track_files),
				request("12823", "CANCEL", null));
		assertEquals("ERROR(CANCELLED_EXPANDING)", broadcasts.get(0));
		assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
		// After the cancel the static playlist is still the seed, which has no items.
		assertEquals(0, Radio12823_PlaylistManager.getCurrentPlaylist().size());
	}

	@Test
	public void theStatusInThePreferencesCountsExpandingAsLoadingAndSaving() {
		// With nothing yet written to the preferences the status reads UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, Radio12713_PlaylistManager.readStatus(context));
		// Preferences are named per screen and keep the status as a string under "STATUS".
		// EXPANDING counts as loading, saving and expanding at once; SAVED counts as neither
		// loading nor saving.
		context.getSharedPreferences("com.mivorio.dev130378.app157393.Radio12713.PlaylistManager", 0).edit()
				.putString("STATUS", "EXPANDING").commit();
		assertTrue(Radio12713_PlaylistManager.isLoading(context)
				&& Radio12713_PlaylistManager.isSaving(context)
				&& Radio12713_PlaylistManager.isExpanding(context));
		context.getSharedPreferences("com.mivorio.dev130378.app157393.Radio12713.PlaylistManager", 0).edit()
				.putString("STATUS", "SAVED").commit();
		assertFalse(Radio12713_PlaylistManager.isLoading(context)
				|| Radio12713_PlaylistManager.isSaving(context));
	}
}
