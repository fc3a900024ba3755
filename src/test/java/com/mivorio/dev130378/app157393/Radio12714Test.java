/*
 * Runs the common job walk against Radio12714 and checks that the tags read from a bundled asset
 * appear in its track info under the right headings.
 */
package com.mivorio.dev130378.app157393;

import static com.mivorio.dev130378.app157393.RadioScreenWalk.ASSET;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.media.MediaMetadataRetriever;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Radio12714Test {

	@Rule
	public final RadioScreenWalk walk = new RadioScreenWalk(Radio12714.class);
	private final Application app = walk.app;

	@Test
	public void walksTheJobs() throws Exception {
		walk.walkTheJobs();
	}

	/** Its file-tag listener takes the tags in another order (title, artist, album, year): each still shows under its own heading. */
	@Test
	public void anAssetsTagsShowUnderTheirOwnHeadings() throws Exception {
		// Every asset file descriptor maps to the data source "asset", so the metadata registered
		// below is found whichever asset the screen opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		DataSource asset = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		walk.open();
		// The expected text runs title | artist | album | year | description, whatever order the
		// listener receives the tags in.
		assertEquals("Bundled track | The Artist | The Album | 1999 | A short track that comes with the app", walk.trackInfo(ASSET));
	}
}
