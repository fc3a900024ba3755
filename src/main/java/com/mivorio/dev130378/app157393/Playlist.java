/*
 * Holds a list of AudioItem tracks with a current index that advance() and previous() move
 * according to the repeat and shuffle modes. PlaylistExpander gathers tracks from resource arrays,
 * fetching and parsing remote playlist files for PLAYLIST entries, and build() copies its fields
 * into a new Playlist. PlaylistLoader writes a playlist's fields and tracks to a private JSON
 * file; in the other direction, load() must run before read(), since read() uses the JSON that
 * load() parsed. Both helpers keep a volatile LoaderState that is read across threads, and the
 * expander's cancel() can stop a running expand.
 */
package com.mivorio.dev130378.app157393;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * A screen's list of tracks with its current index and play modes. PlaylistExpander builds it from
 * the four parallel resource arrays (fetching the .m3u/.pls entries over HTTP); PlaylistLoader
 * saves it as JSON, with the save time, in the app's files dir and reads it back.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum ExpandMode { AUTOMATIC }

	public enum AdvanceReason { MANUAL, END_OF_TRACK }

	/**
	 * Shared by all playlists for shuffle picks.
	 */
	private static final Random random = new Random();

	/** Class name of the owning screen. */
	public String id;
	/** Asset folder of the asset tracks: their path is folder + "/" + uri. */
	public String folder;
	public String title;
	public String description;
	public String author;
	public String imageUrl;
	public String link;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	/**
	 * Read by PlaylistAdapter to pick the play or pause sign for the current row.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/**
	 * Package-visible so the expander and loader can fill it directly.
	 */
	List<AudioItem> items = new ArrayList<AudioItem>();
	/** -1 = no current track. */
	int currentIndex = -1;

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return items.get(index);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		// Gives null rather than throwing when the index is -1 or past the end, e.g. after the
		// list shrank.
		return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	/** Same playlist: same owner id. */
	public boolean isSameAs(Playlist playlist) {
		// Compares ids only, so two different instances built for the same screen count as the
		// same; TextUtils.equals also treats two null ids as equal.
		return playlist != null && TextUtils.equals(id, playlist.id);
	}

	/** Same instance. */
	public boolean isEqualTo(Object o) {
		return this == o;
	}

	public String getUri(int index) {
		// Throws IndexOutOfBoundsException for an invalid index; check isValidIndex first.
		return items.get(index).uri;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// The first match wins, so with duplicate tracks the lowest index is returned.
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Exact string match; the first track with that uri is returned, or -1.
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track (a random one when shuffling). At the end of a track ONE_TRACK keeps
	 * the current one; past the last track the list wraps unless repeat is OFF.
	 */
	public boolean advance(AdvanceReason reason) {
		// With an empty list there is nothing to move to, and the index is left alone.
		if (items.isEmpty()) {
			return false;
		}
		// Only an end-of-track advance repeats one track; a manual skip still moves on. Without a
		// valid current index it falls through to the normal step.
		if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// Shuffle draws from the whole list and may pick the current track again. Sequential from
		// -1 starts at 0; with 3 tracks at index 2 the next is 3, which wraps to 0 unless repeat
		// is OFF.
		int next = shuffleMode == ShuffleMode.SHUFFLE ? random.nextInt(items.size()) : currentIndex + 1;
		if (next >= items.size()) {
			// With repeat OFF at the end, false is returned and the index stays on the last track.
			if (repeatMode == RepeatMode.OFF) {
				return false;
			}
			next = 0;
		}
		currentIndex = next;
		return true;
	}

	public boolean previous() {
		// Steps back one; from index 0 or -1 it wraps to the last track only when repeat is on,
		// e.g. 4 tracks gives index 3.
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode != RepeatMode.OFF && !items.isEmpty()) {
			currentIndex = items.size() - 1;
		} else {
			return false;
		}
		return true;
	}

	/** True if an entry of the arrays is a playlist that only the manager can fetch. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		// Stops at the first PLAYLIST type. types is read at the files array's positions, so it
		// must be at least as long; an unknown type name makes valueOf throw
		// IllegalArgumentException.
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < files.length; i++) {
			if (AudioItem.Type.valueOf(types[i]) == AudioItem.Type.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	public static boolean isDebugEnabled() {
		return false;
	}

	/**
	 * Turns the parallel arrays (file or URL, title, description, AudioItem.Type name) into a
	 * playlist; a PLAYLIST entry becomes the streams and files its .m3u/.pls file lists.
	 */
	public static class PlaylistExpander {
		public String id;
		/** The asset folder of the built playlist. */
		public String path;
		public String title;
		public String description;
		public String author;
		public String imageUrl;
		public String link;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		List<AudioItem> items = new ArrayList<AudioItem>();
		int currentIndex = -1;
		/**
		 * PENDING until expand() runs; volatile so a cancel() from another thread is seen by the
		 * loop in expand().
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		/**
		 * Holds the open fetch connection so cancel() can disconnect it from another thread; null
		 * between fetches.
		 */
		private volatile HttpURLConnection connection;

		/**
		 * Leaves id and path null; they stay null unless set directly through the public fields.
		 */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String path) {
			this.id = id;
			this.path = path;
		}

		/** Adds the arrays' entries; only for arrays that hold no PLAYLIST entry (no network). */
		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources r = context.getResources();
			// Any PLAYLIST entry here would make expand() fetch over the network on the calling
			// thread.
			return expand(r.getStringArray(filesResId), r.getStringArray(titlesResId), r.getStringArray(descriptionsResId), r.getStringArray(typesResId));
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// a cancel that came before the work started holds
			if (state != PlaylistLoader.LoaderState.CANCELLED) {
				state = PlaylistLoader.LoaderState.RUNNING;
			}
			// a list handed over from another playlist stays as it is
			items = new ArrayList<AudioItem>(items);
			// The loop stops as soon as state leaves RUNNING, so a cancel or a failed fetch ends
			// it. The other arrays are read at the files array's positions and must be at least as
			// long.
			for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
				AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
				if (type != AudioItem.Type.PLAYLIST) {
					// Non-playlist entries are added as they are, with the array's title and
					// description.
					items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
					continue;
				}
				try {
					// The fetched text is parsed into any number of tracks, all added in place of
					// the one entry; a playlist listing none adds nothing.
					items.addAll(parse(fetch(files[i]), titles[i], descriptions[i]));
				} catch (IOException e) {
					// A failure caused by cancel() disconnecting the fetch stays CANCELLED; any
					// other I/O error marks FAILED, which also ends the loop.
					if (state != PlaylistLoader.LoaderState.CANCELLED) {
						state = PlaylistLoader.LoaderState.FAILED;
					}
				}
			}
			// Only a run that was neither cancelled nor failed ends DONE; an empty files array
			// also ends DONE.
			if (state == PlaylistLoader.LoaderState.RUNNING) {
				state = PlaylistLoader.LoaderState.DONE;
			}
			return this;
		}

		/** The playlist, or null if expanding failed or was cancelled. */
		public Playlist build() {
			// A PENDING or RUNNING expander still builds, giving the tracks collected so far.
			if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.folder = path;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.expandMode = expandMode;
			// The list is copied, so later changes to the expander's items don't reach the built
			// playlist.
			playlist.items = new ArrayList<AudioItem>(items);
			playlist.currentIndex = currentIndex;
			return playlist;
		}

		/** Stops the running expand, breaking off a fetch in progress. */
		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		private String fetch(String url) throws IOException {
			HttpURLConnection c = HttpFetcher.openConnection(url, null, null, 15000, 15000);
			// Published before the response is read, so a cancel() during the request can
			// disconnect it.
			connection = c;
			try {
				// Catches a cancel() that came after the connection was opened but before it was
				// published, when cancel() had nothing to disconnect.
				if (isCancelled()) {
					throw new IOException("cancelled");
				}
				// Any status other than 200 becomes an IOException, which expand() turns into
				// FAILED.
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(url + ": HTTP " + c.getResponseCode());
				}
				return HttpFetcher.readText(c.getInputStream());
			} finally {
				// The connection is always closed and cleared, even on error, so cancel() never
				// disconnects a finished fetch.
				c.disconnect();
				connection = null;
			}
		}

		/**
		 * The entries a .pls ("[playlist]", FileN=, TitleN=, LengthN=) or .m3u (one URL a line,
		 * "#EXTINF:length,title") file lists: a length of -1 (or none) is a live stream, others are
		 * files. An entry without a title of its own gets the given one.
		 */
		static List<AudioItem> parse(String text, String title, String description) {
			List<AudioItem> items = new ArrayList<AudioItem>();
			Map<String, String> pls = new HashMap<String, String>();
			// The format is chosen once for the whole text: a leading "[playlist]" in any letter
			// case, after leading whitespace, means .pls; anything else is read as .m3u.
			boolean isPls = text.trim().toLowerCase(Locale.US).startsWith("[playlist]");
			// Carried from an #EXTINF line to the URL line after it, then reset after each URL, so
			// a bare URL gets the given title and counts as live.
			String entryTitle = title;
			boolean live = true;
			// Splits on LF or CRLF line ends.
			for (String line : text.split("\r?\n")) {
				line = line.trim();
				int eq = line.indexOf('=');
				if (isPls) {
					if (eq > 0) {
						// Keys are lower-cased, so File1 and file1 match; a later duplicate key
						// overwrites the earlier one.
						pls.put(line.substring(0, eq).trim().toLowerCase(Locale.US), line.substring(eq + 1).trim());
					}
				} else if (line.startsWith("#EXTINF:")) {
					// Drops the 8-character "#EXTINF:" prefix and splits at the first comma only,
					// so titles may hold commas. E.g. "#EXTINF:-1,Radio, live" gives length "-1"
					// and title "Radio, live", a live stream.
					String[] info = line.substring(8).split(",", 2);
					live = info[0].trim().startsWith("-");
					entryTitle = info.length > 1 ? info[1].trim() : title;
				} else if (line.length() > 0 && !line.startsWith("#")) {
					items.add(new AudioItem(entryTitle, description, line, live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.FILE));
					entryTitle = title;
					live = true;
				}
			}
			// Entries are read from file1 upward and stop at the first missing number, so with
			// file1 and file3 only file1 is added. For .m3u text the map is empty and this adds
			// nothing.
			for (int n = 1; pls.containsKey("file" + n); n++) {
				String length = pls.get("length" + n);
				// A length of "180" gives FILE; "-1" or no length gives LIVE_STREAM.
				items.add(new AudioItem(pls.containsKey("title" + n) ? pls.get("title" + n) : title, description, pls.get("file" + n),
						length == null || length.startsWith("-") ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.FILE));
			}
			return items;
		}
	}

	/**
	 * Saves a playlist as JSON, with the save time, to a file in the app's files dir (SAVE), or
	 * reads one back (LOAD: load() reads the file and its save time, read() makes the playlist).
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Public and volatile so other threads can read or set it; a CANCELLED state set before
		 * load() is kept.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** Save time of the file, ms since the epoch. */
		public long timestamp;
		/**
		 * Null for the no-argument loader, which can only load and read; save() needs a playlist.
		 */
		private final Playlist playlist;
		/**
		 * Set by load(); read() needs a successful load() first.
		 */
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when there is no such file. */
		public void load(Context context, String filename) throws IOException {
			if (state != LoaderState.CANCELLED) {
				state = LoaderState.RUNNING;
			}
			try {
				// The whole file is read as text and parsed.
				json = new JSONObject(HttpFetcher.readText(context.openFileInput(filename)));
				// A file without a numeric timestamp throws JSONException, which is wrapped below
				// as an IOException.
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			// A CANCELLED state set during the read stays; otherwise the load ends DONE.
			if (state == LoaderState.RUNNING) {
				state = LoaderState.DONE;
			}
		}

		public Playlist read(Context context) {
			Playlist p = new Playlist();
			// Missing keys give null fields rather than errors.
			p.id = json.optString("id", null);
			p.folder = json.optString("folder", null);
			p.title = json.optString("title", null);
			p.description = json.optString("description", null);
			p.author = json.optString("author", null);
			p.imageUrl = json.optString("imageUrl", null);
			p.link = json.optString("link", null);
			JSONArray array = json.optJSONArray("items");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject o = array.optJSONObject(i);
				// Each item's type must be present and a valid AudioItem.Type name, or valueOf
				// throws.
				AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null), o.optString("uri", null), AudioItem.Type.valueOf(o.optString("type")));
				item.album = o.optString("album", null);
				item.artist = o.optString("artist", null);
				item.year = o.optString("year", null);
				p.items.add(item);
			}
			// The current index, modes and player state are not stored, so the read playlist
			// starts at index -1 with the default modes.
			return p;
		}

		public void save(Context context, String filename) throws IOException {
			// Unlike load(), save() overwrites a CANCELLED state.
			state = LoaderState.RUNNING;
			try {
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					// Null fields are left out, since JSONObject.put with a null value removes the
					// key; read() gets them back as null.
					array.put(new JSONObject().put("title", item.title).put("description", item.description).put("uri", item.uri)
							.put("type", item.type.name()).put("album", item.album).put("artist", item.artist).put("year", item.year));
				}
				JSONObject o = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", playlist.id)
						.put("folder", playlist.folder).put("title", playlist.title).put("description", playlist.description)
						.put("author", playlist.author).put("imageUrl", playlist.imageUrl).put("link", playlist.link).put("items", array);
				// MODE_PRIVATE replaces an existing file of the same name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(o.toString().getBytes("UTF-8"));
				} finally {
					// Closed in finally, so a failed write doesn't leave the stream open.
					out.close();
				}
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}
}
