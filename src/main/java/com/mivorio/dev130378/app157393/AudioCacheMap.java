/*
 * Keeps one entry per track uri in a ConcurrentHashMap. Reads return a fresh CacheItem.empty() for
 * unknown keys and add nothing, while every setter goes through item(), which creates the entry.
 * Files live under the app's external files directory with names built from the uri's hash, and
 * entries store only those names. write saves a HashMap copy of the entries, and read rebuilds a
 * map with no listeners. setStatus is the only setter that notifies itemListener.
 */
package com.mivorio.dev130378.app157393;

import android.content.Context;
import android.webkit.URLUtil;

import com.mivorio.dev130378.app157393.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's index: a CacheItem per track uri, whose file lies in getDirectory(). A setter
 * adds the entry it names. AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater write and read
 * it as a file of the app's own files; the cache services change it on several threads.
 */
public class AudioCacheMap {

	interface MapListener {
		void onDeleteFinished(String from, String path, boolean deleted);
	}

	/**
	 * One map for the whole process, created with no MapListener; its listener fields can be set
	 * later.
	 */
	static final AudioCacheMap defaultMap = new AudioCacheMap(null);

	MapListener mapListener;
	/**
	 * Set by the owner after construction; while it is null, setStatus notifies nobody.
	 */
	AudioCacheListener itemListener;
	/**
	 * Concurrent because the cache services change it from several threads; its values are mutable
	 * CacheItems that the setters change in place.
	 */
	private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	AudioCacheMap(MapListener mapListener) {
		this.mapListener = mapListener;
	}

	boolean contains(String key) {
		return items.containsKey(key);
	}

	CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A new empty item on every call, so changing what comes back has no effect on the map.
		return item != null ? item : CacheItem.empty();
	}

	boolean isCached(String key) {
		// Reports the persistent flag only, not whether the file exists or the state is
		// DOWNLOADED.
		return getItem(key).persistent;
	}

	CacheState getState(String key) {
		return getItem(key).state;
	}

	void setStatus(String key, CacheState state) {
		item(key).state = state;
		// The listener runs on the caller's thread, after the new state is stored.
		if (itemListener != null)
			itemListener.onStatusChanged(key, state);
	}

	void setPersistent(String key, boolean persistent) {
		item(key).persistent = persistent;
	}

	void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	/**
	 * Keeps only the file's name; getPath puts it back in getDirectory().
	 */
	void setPath(String key, String path) {
		item(key).fileName = new File(path).getName();
	}

	/**
	 * A key gives the path of its entry's file ("" when it has none); anything else is taken as a
	 * file name in the directory, since the screens pass CacheItem.fileName.
	 */
	String getPath(String keyOrFileName) {
		CacheItem item = items.get(keyOrFileName);
		String name = item != null ? item.fileName : keyOrFileName;
		// Example: an entry whose fileName is "a.mp3" gives <dir>/a.mp3, an entry with a null
		// fileName gives "", and an unknown "b.mp3" gives <dir>/b.mp3.
		return name != null ? new File(getDirectory(), name).getAbsolutePath() : "";
	}

	/**
	 * The uri's hash keeps apart files of the same name from different places.
	 */
	String generatePath(String uri) {
		// Example: a uri whose hashCode is 255 and whose guessed name is "song.mp3" gives
		// "ff_song.mp3"; a negative hash gives eight hex digits.
		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getAbsolutePath();
	}

	String getDirectory() {
		// Depends on App.context having been set in App.onCreate; the directory is not created
		// here.
		return new File(App.context.getExternalFilesDir(null), "audio_cache").getAbsolutePath();
	}

	/**
	 * The other map's entries replace this map's entries under the same keys.
	 */
	void mergeFrom(AudioCacheMap other) {
		// The CacheItem objects are shared, not copied, so both maps then hold the same items and
		// a change through one shows in the other.
		items.putAll(other.items);
	}

	void write(Context context, String fileName) throws IOException {
		// MODE_PRIVATE replaces any earlier file of the same name in the app's files.
		ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
		try {
			// A HashMap copy of the entries is written, and read casts whatever it finds back to a
			// Map of String to CacheItem.
			out.writeObject(new HashMap<String, CacheItem>(items));
		} finally {
			out.close();
		}
	}

	/**
	 * A missing file throws FileNotFoundException.
	 */
	@SuppressWarnings("unchecked")
	static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
		try {
			AudioCacheMap map = new AudioCacheMap(null);
			// A file that holds some other object type makes this cast throw ClassCastException.
			map.items.putAll((Map<String, CacheItem>) in.readObject());
			return map;
		} finally {
			in.close();
		}
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			// another thread may add the same key meanwhile: keep the one that got in first
			CacheItem added = new CacheItem();
			item = items.putIfAbsent(key, added);
			// putIfAbsent returns null only when the new item is the one that got in.
			if (item == null)
				item = added;
		}
		return item;
	}
}
