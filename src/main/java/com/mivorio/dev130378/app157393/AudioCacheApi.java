/*
 * Declares what a bound client can do with the audio cache: look entries up by key or uri, switch
 * to or merge saved maps by file name, queue and cancel downloads, delete cached files, and set an
 * entry's state, progress or persistence.
 */
package com.mivorio.dev130378.app157393;

import android.app.PendingIntent;

import com.mivorio.dev130378.app157393.CacheItem.CacheState;

/**
 * What a bound client calls on the audio cache (AudioCacheService, reached through ServiceBinder).
 */
public interface AudioCacheApi {
	CacheItem getCacheItem(String key);

	boolean containsItem(String key);

	boolean isCached(String uri);

	String getCachedPath(String uri);

	void switchTo(String filename);

	void mergeAndDelete(String filename);

	boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean download(String uri);

	void cancelDownload(String uri);

	boolean deleteCached(String uri);

	void setProgress2(String uri, int progress);

	void setStatus(String uri, CacheState state);

	void setPersistent(String uri, boolean persistent);
}
