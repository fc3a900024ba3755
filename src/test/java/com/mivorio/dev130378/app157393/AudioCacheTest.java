/*
 * Robolectric tests of AudioCacheService and the services it starts, against the local
 * StationServer. The test plays the system's part. startServices delivers every started intent to
 * one lazily created instance per class. await repeats that, then drains the main looper, until a
 * condition holds or 20 seconds pass. A local receiver records every cache and progress broadcast
 * in order. tearDown destroys the services and unregisters every map file name used here, so no
 * test sees a map left over from another.
 */
package com.mivorio.dev130378.app157393;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app157393.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * Prefix for the service's actions, extras and broadcasts.
	 */
	private static final String P = "com.mivorio.dev130378.app157393.";
	/**
	 * A downloadable file served by StationServer.
	 */
	private static final String TRACK = StationServer.URL + "/track.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, so repeat intents reach the same instance, as they would on a device.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Every intent handed to a service, in order; started() counts from it.
	 */
	private final List<Intent> delivered = new ArrayList<>();
	/**
	 * Every broadcast that matched the filter, in arrival order; tests clear it where they need a
	 * fresh view.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	/**
	 * Incremented per delivery, so each onStartCommand gets its own start id.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		// The server must be running before any service makes a request.
		StationServer.start();
		IntentFilter filter = new IntentFilter(FileDownloader.ACTION_PROGRESS_BROADCAST);
		// The four cache results, each as P + "AudioCache.broadcast." + name.
		for (String action : new String[] {"DOWNLOADED", "DELETED", "SAVED", "ERROR"})
			filter.addAction(P + "AudioCache.broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (ServiceController<? extends Service> controller : services.values())
			controller.destroy();
		// The map registry is static and outlives the test, so each file name used in these tests
		// is unregistered.
		for (String fileName : new String[] {"audio_cache.dat", "a.dat", "b.dat"})
			AudioCacheService.registerCacheMap(fileName, null);
	}

	// The system's part: each service started so far is created once and handed its intents.
	private void startServices() throws Exception {
		Intent intent;
		// Keeps looping until the queue is empty, so services started by a service in this round
		// are delivered too.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (!services.containsKey(name))
				services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
			// Called directly with flags 0.
			services.get(name).get().onStartCommand(intent, 0, ++startId);
			delivered.add(intent);
		}
	}

	// IntentServices and AsyncTasks run on real threads; their results wait on the main looper.
	private void await(BooleanSupplier done) throws Exception {
		// Each round waits 20 ms, then delivers new starts before idling the looper, so queued
		// results reach the services and receivers before done is checked. After the 20-second
		// deadline the assertion fails the test.
		for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(20)) {
			startServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	private void send(String action, String extra, String value) {
		// Queues only. For example send("DOWNLOAD", "FROM_URI", url) starts P +
		// "AudioCache.action.DOWNLOAD" with the extra P + "extra.FROM_URI"; nothing runs until
		// startServices.
		app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra." + extra, value));
	}

	private List<Intent> received(String action) {
		// Matches the action exactly.
		List<Intent> found = new ArrayList<>();
		for (Intent intent : broadcasts)
			if (intent.getAction().equals(action))
				found.add(intent);
		return found;
	}

	private int started(Class<?> type) {
		int count = 0;
		// Counts deliveries rather than instances, so two intents to one service count as 2.
		for (Intent intent : delivered)
			count += intent.getComponent().getClassName().equals(type.getName()) ? 1 : 0;
		return count;
	}

	private <T extends Service> T service(Class<T> type) {
		// Throws a NullPointerException if the service was never created.
		return type.cast(services.get(type.getName()).get());
	}

	private AudioCacheService cache() {
		return service(AudioCacheService.class);
	}

	private void download(String url) throws Exception {
		send("DOWNLOAD", "FROM_URI", url);
		// Returns as soon as any DOWNLOADED broadcast has been recorded, including one from
		// earlier in the test.
		await(() -> !received(P + "AudioCache.broadcast.DOWNLOADED").isEmpty());
	}

	@Test
	public void downloadLandsInTheCacheDirectoryMarkedDownloaded() throws Exception {
		download(TRACK);
		File file = new File(cache().getCachedPath(TRACK));
		assertEquals(cache().cacheMap.getDirectory(), file.getParent());
		assertEquals(file.getPath(), received(P + "AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(FileDownloader.EXTRA_TO_PATH));
		// The first progress broadcast already reports the whole file, and its byte count and
		// total both equal the file's length.
		Intent progress = received(FileDownloader.ACTION_PROGRESS_BROADCAST).get(0);
		assertTrue(file.length() > 0);
		assertEquals(file.length(), progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
		assertEquals(file.length(), progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
		assertTrue(cache().isCached(TRACK));
		assertEquals(CacheState.DOWNLOADED, cache().getCacheItem(TRACK).state);
	}

	@Test
	public void savedMapIsLoadedBack() throws Exception {
		download(TRACK);
		send("SAVE_CACHE", "FILENAME", "audio_cache.dat");
		await(() -> !received(P + "AudioCache.broadcast.SAVED").isEmpty());
		// Saving goes through AudioCacheSaver, which must have shown a foreground notification.
		assertNotNull(shadowOf(service(AudioCacheSaver.class)).getLastForegroundNotification());
		// Unregistering makes getCacheMap return null until LOAD_CACHE has read the file back,
		// which is the condition the await below waits for.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		send("LOAD_CACHE", "FILENAME", "audio_cache.dat");
		await(() -> AudioCacheService.getCacheMap("audio_cache.dat") != null);
		AudioCacheMap loaded = AudioCacheService.getCacheMap("audio_cache.dat");
		assertTrue(loaded.isCached(TRACK));
		assertEquals(CacheState.DOWNLOADED, loaded.getState(TRACK));
		assertEquals(cache().getCachedPath(TRACK), loaded.getPath(TRACK));
	}

	@Test
	public void deleteRemovesTheFileAndTheEntry() throws Exception {
		download(TRACK);
		File file = new File(cache().getCachedPath(TRACK));
		send("DELETE", "FROM_URI", TRACK);
		await(() -> !received(P + "AudioCache.broadcast.DELETED").isEmpty());
		assertFalse(file.exists());
		assertFalse(cache().isCached(TRACK));
	}

	@Test
	public void failingOrHtmlUrlGivesTheErrorBroadcast() throws Exception {
		// The two failures are an address the server does not have and an HTML page given where
		// audio is expected. Both must leave the ERROR state and no file.
		for (String url : new String[] {StationServer.URL + "/missing.mp3", StationServer.URL + "/page.html"}) {
			// Cleared so each URL waits for its own ERROR broadcast.
			broadcasts.clear();
			send("DOWNLOAD", "FROM_URI", url);
			await(() -> !received(P + "AudioCache.broadcast.ERROR").isEmpty());
			assertEquals(CacheState.ERROR, cache().getCacheItem(url).state);
			assertFalse(new File(cache().getCachedPath(url)).exists());
			assertTrue(received(P + "AudioCache.broadcast.DOWNLOADED").isEmpty());
		}
	}

	@Test
	public void secondRequestWhileDownloadingIsNotDownloadedTwice() throws Exception {
		send("DOWNLOAD", "FROM_URI", TRACK);
		// Both requests are queued before any delivery, and download() adds a third. All three
		// reach the service, yet only one FileDownloader start and one DOWNLOADED may follow.
		send("DOWNLOAD", "FROM_URI", TRACK);
		download(TRACK);
		assertEquals(1, started(FileDownloader.class));
		assertEquals(1, received(P + "AudioCache.broadcast.DOWNLOADED").size());
	}

	@Test
	public void offlineDownloadStartsNothing() throws Exception {
		// Without an active network, the request must be refused before any downloader starts.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		send("DOWNLOAD", "FROM_URI", TRACK);
		// Delivers without idling the looper, so the refusal and the end of the foreground must
		// happen inside onStartCommand.
		startServices();
		assertEquals(0, started(FileDownloader.class));
		assertFalse(cache().containsItem(TRACK));
		assertTrue(shadowOf(cache()).isForegroundStopped());
	}

	@Test
	public void requestForACachedItemDownloadsNothingAndLeavesTheForeground() throws Exception {
		download(TRACK);
		// A request for a file already cached must neither start another download nor leave the
		// service in the foreground.
		send("DOWNLOAD", "FROM_URI", TRACK);
		startServices();
		assertEquals(1, started(FileDownloader.class));
		assertTrue(shadowOf(cache()).isForegroundStopped());
	}

	@Test
	public void loadingAMissingMapFileGivesTheErrorBroadcast() throws Exception {
		// This map file was never saved in this test, so loading it must fail with ERROR.
		send("LOAD_CACHE", "FILENAME", "b.dat");
		await(() -> !received(P + "AudioCache.broadcast.ERROR").isEmpty());
	}

	@Test
	public void downloadFinishingAfterASwitchIsRecordedInTheFileItStartedFor() throws Exception {
		// The empty FILENAME starts the service without naming a map.
		send("START", "FILENAME", "");
		startServices();
		// The download below is requested while a.dat is the current map.
		cache().switchTo("a.dat");
		send("DOWNLOAD", "FROM_URI", TRACK);
		startServices();
		// The download's results wait on the main looper until the switch is made.
		cache().switchTo("b.dat");
		await(() -> !received(P + "AudioCache.broadcast.DOWNLOADED").isEmpty());
		// b.dat, now current, must lack the track, while the a.dat file on disk has it.
		// AudioCacheUpdater writes it there, in the foreground.
		assertFalse(cache().containsItem(TRACK));
		assertTrue(AudioCacheMap.read(app, "a.dat").isCached(TRACK));
		assertNotNull(shadowOf(service(AudioCacheUpdater.class)).getLastForegroundNotification());
	}

	@Test
	public void cancelledTransferLeavesNoFile() throws Exception {
		File file = new File(app.getCacheDir(), "partial.mp3");
		// Connect and read timeouts are 30 and 60 seconds. The listener asks for progress at
		// interval 1 and returns true from every onProgress, and the test expects the transfer to
		// stop and the partial file to be deleted.
		HttpFetcher.downloadToFile(HttpFetcher.openConnection(TRACK, null, null, 30000, 60000), file, new HttpFetcher.TransferListener() {
			@Override
			public int getProgressInterval() {
				return 1;
			}

			@Override
			public boolean onProgress(long bytes) {
				return true;
			}

			@Override
			public void setTotalBytes(long length) {
			}
		});
		assertFalse(file.exists());
	}

	@Test
	public void screensFindAFileByItsKeyOrByItsStoredName() {
		// The map is built with null and never saved, so only the in-memory lookups are tested.
		AudioCacheMap map = new AudioCacheMap(null);
		map.setPath(TRACK, map.generatePath(TRACK));
		assertEquals(map.generatePath(TRACK), map.getPath(TRACK));
		// getPath answers for the stored file name as well as for the item's key.
		assertEquals(map.getPath(TRACK), map.getPath(map.getItem(TRACK).fileName));
	}
}
