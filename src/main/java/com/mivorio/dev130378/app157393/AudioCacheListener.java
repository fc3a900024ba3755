/*
 * A one-method callback that AudioCacheMap.setStatus calls with the key and the state it has just
 * stored.
 */
package com.mivorio.dev130378.app157393;

import com.mivorio.dev130378.app157393.CacheItem.CacheState;

/**
 * Told by an AudioCacheMap each time an entry's state is set.
 */
public interface AudioCacheListener {
	void onStatusChanged(String key, CacheState state);
}
