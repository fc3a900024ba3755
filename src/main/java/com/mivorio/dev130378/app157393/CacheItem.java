/*
 * A Serializable record that AudioCacheMap stores and changes in place. A new item is in state
 * NONE, not persistent, with no file name and progress 0.
 */
package com.mivorio.dev130378.app157393;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the state of a track, whether its downloaded file is kept
 * (persistent), the file's name in the cache directory and the progress saved for it.
 */
public class CacheItem implements Serializable {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	public boolean persistent;
	public String fileName;
	public int progress;

	public static CacheItem empty() {
		// Always a new object, so a caller may change it without touching any map.
		return new CacheItem();
	}
}
