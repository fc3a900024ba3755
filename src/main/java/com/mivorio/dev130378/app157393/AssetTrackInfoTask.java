/*
 * Runs a MediaMetadataRetriever over an asset's byte range and builds a TrackInfo from it.
 * onPostExecute hands that TrackInfo, or null on failure, to the callback.
 */
package com.mivorio.dev130378.app157393;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset file; the asset must be stored uncompressed for openFd. */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoCallback callback;

	AssetTrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first descriptor is read; its offset and length pick the asset's bytes out
			// of the larger file that holds it.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// A RuntimeException from setDataSource or from building TrackInfo becomes null, which
			// the callback then receives.
			return null;
		} finally {
			// The retriever is released and the descriptor closed on every path, so the caller
			// must not use the descriptor afterwards.
			try {
				retriever.release();
				files[0].close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
