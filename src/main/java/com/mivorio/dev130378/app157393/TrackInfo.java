/*
 * Copies four tags out of a MediaMetadataRetriever at construction time.
 */
package com.mivorio.dev130378.app157393;

import android.media.MediaMetadataRetriever;

/** A file's tags; a tag the file lacks is null. */
final class TrackInfo {

	public String title, artist, album, year;

	/**
	 * The retriever must already have its data source set. The tags are copied here, so it can be
	 * released straight after.
	 */
	TrackInfo(MediaMetadataRetriever retriever) {
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
