/*
 * Runs the app's track-info tasks under Robolectric and checks what reaches their callbacks.
 * StreamInfoDownloader runs against the loopback StationServer, the asset and URL tag tasks run
 * against the shadow metadata retriever, and StreamInfo.parse is given fixed pages. Every
 * assertion must come after finish, which waits on the task and then drains the main looper.
 * StationServer state is static and shared by the whole process, so tests that change it restore
 * it in finally.
 */
package com.mivorio.dev130378.app157393;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * Fields that are never set stay null or 0, which the cancel test relies on.
	 */
	static final class StreamListener implements StreamInfoDownloader.DownloadListener2 {
		StreamInfo info;
		String badUrl;
		int code;

		@Override
		public void onStreamInfo(StreamInfo info) {
			this.info = info;
		}

		@Override
		public void onError(String url, int code) {
			badUrl = url;
			this.code = code;
		}
	}

	static final class TagCallback implements TrackInfoCallback {
		/**
		 * Kept apart from info so that a delivered null can be told from no call at all.
		 */
		boolean called;
		TrackInfo info;

		@Override
		public void onTrackInfo(TrackInfo info) {
			called = true;
			this.info = info;
		}
	}

	// The background runs on AsyncTask's real executor; its result then waits on the main looper.
	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// Rethrows a background failure, and the timeout stops a hung request from stalling the
		// run.
		task.get(20, TimeUnit.SECONDS);
		// Without this the listener fields would still be empty, because the delivery is still
		// queued on the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static StreamListener fetch(String streamUrl) throws Exception {
		StreamListener listener = new StreamListener();
		finish(new StreamInfoDownloader(listener).execute(streamUrl));
		return listener;
	}

	@Test
	public void liveStreamInfoComesBackParsedFromTheStatusPage() throws Exception {
		StationServer.start();
		// The status body reads n,0,p,32,u,128,Band, The - Rock &amp; Roll, so this checks that
		// the entity comes back unescaped and that the comma inside the title survives.
		StationServer.setSongTitle("Band, The - Rock &amp; Roll");
		StationServer.setOnAir(false);
		try {
			StreamListener listener = fetch(StationServer.URL + "/stream");
			assertEquals("Band, The - Rock & Roll", listener.info.getSongTitle());
			assertEquals(0, listener.info.streamStatus);
			assertEquals(StationServer.MAX_LISTENERS, listener.info.maxListeners);
			assertEquals(StationServer.BITRATE, listener.info.bitrate);
			assertNull(listener.badUrl);
		} finally {
			// Restores StationServer's initial values so that later tests see them.
			StationServer.setSongTitle("Stand-in Band - First Song");
			StationServer.setOnAir(true);
		}
	}

	@Test
	public void aMissingStatusPageOrAnUnreachableServerGivesItsCodeThenEmpty() throws Exception {
		StationServer.start();
		// This station answers /7.html with a 404, which is expected to come back as the requested
		// URL with code -1.
		String bare = StationServer.BARE_URL + "/stream";
		StreamListener listener = fetch(bare);
		assertEquals(bare, listener.badUrl);
		assertEquals(-1, listener.code);
		assertSame(StreamInfo.empty(), listener.info);

		// This is expected to fail to connect at all, giving -2, and both failures hand over the
		// shared empty instance rather than null.
		listener = fetch("http://localhost:1/stream");
		assertEquals(-2, listener.code);
		assertSame(StreamInfo.empty(), listener.info);
	}

	@Test
	public void statusPageParse() {
		// The fields are 3 current, 1 on air, 7 peak, 32 max, 2 unique and 128 bitrate, then an
		// empty title after the last comma.
		StreamInfo info = StreamInfo.parse("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,1,7,32,2,128,</body></html>");
		assertEquals(3, info.currentListeners);
		assertEquals(7, info.peakListeners);
		assertEquals(2, info.uniqueListeners);
		assertEquals("", info.getSongTitle());
		// a short page, and a page that is no status page
		assertNull(StreamInfo.parse("<html><body>3,1,7,32,2,128</body></html>"));
		assertNull(StreamInfo.parse("<html><body>Not, a, status, page, at, all, here</body></html>"));
		assertEquals("", StreamInfo.empty().getSongTitle());
	}

	@Test
	public void anAssetsTagsComeBackAndAnUnreadableFileGivesNull() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		file.deleteOnExit();
		new FileOutputStream(file).close();
		AssetFileDescriptor asset = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
		// The shadow retriever returns the metadata registered for an equal DataSource, so the key
		// uses the asset's descriptor, offset 0 and length 0.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 0);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		TagCallback callback = new TagCallback();
		finish(new AssetTrackInfoTask(callback).execute(asset));
		assertEquals("Song", callback.info.title);
		assertEquals("Artist", callback.info.artist);
		assertEquals("Album", callback.info.album);
		assertEquals("1999", callback.info.year);

		String url = StationServer.URL + "/page.html";
		// Makes the URL task's retrieval throw, and the callback is still expected to run, with
		// null info.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()), new IllegalArgumentException());
		callback = new TagCallback();
		finish(new UrlTrackInfoTask(callback).execute(url));
		assertTrue(callback.called);
		assertNull(callback.info);
	}

	@Test
	public void aCancelledTaskDeliversNothing() throws Exception {
		StationServer.start();
		StreamListener listener = new StreamListener();
		TrackInfoTask<String, StreamInfo> task = new StreamInfoDownloader(listener);
		task.execute(StationServer.URL + "/stream");
		// The background work is done here, so the result is posted but not yet delivered.
		task.get(20, TimeUnit.SECONDS);
		// the dialog is cancelled while the result waits for the main thread
		task.cancel(true);
		// AsyncTask calls onCancelled instead of onPostExecute once it is cancelled, so nothing
		// reaches the listener.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(listener.info);
	}
}
