/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist from a file,
 * expanding the current playlist from string-array resources, and saving it back to a file. Each
 * step records a PlaylistStatus in a volatile field and in shared preferences, so other components
 * can poll it through readStatus and the is* helpers. Outcomes go out as local broadcasts carrying
 * the filename, the playlist id or the status name. The loaded or expanded playlist is kept in the
 * static currentPlaylist, which EXPAND and SAVE read, so they need an earlier successful LOAD or a
 * setCurrentPlaylist call. Cancellation arrives on the main thread through onStartCommand and sets
 * flags that the worker checks after loading and around expanding.
 */
package com.mivorio.dev130378.app157393;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app157393.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app157393.Playlist.PlaylistLoader;
import com.mivorio.dev130378.app157393.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio12715_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and cleared nowhere in this class, so every later LOAD or EXPAND
	 * that reaches its cancel check in this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in fields so that onStartCommand and onDestroy, running on the main thread, can mark
	 * the running loader or expander as cancelled.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Static, so it outlives the service instance, and EXPAND and SAVE in later instances within
	 * the same process still see it.
	 */
	private static Playlist currentPlaylist;

	private static final String BASE_PACKAGE = "com.mivorio.dev130378.app157393.Radio12715.PlaylistManager.";
	/**
	 * Extras use a different prefix from actions and broadcasts, so receivers must use these
	 * constants rather than rebuild the keys.
	 */
	private static final String EXTRA_PACKAGE = "com.mivorio.dev130378.app157393.PlaylistManager.";

	private static final String SHARED_PREFS_NAME = "com.mivorio.dev130378.app157393.Radio12715.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String ACTION_LOAD = BASE_PACKAGE + "action.LOAD";
	private static final String ACTION_SAVE = BASE_PACKAGE + "action.SAVE";
	private static final String ACTION_EXPAND = BASE_PACKAGE + "action.EXPAND";
	private static final String ACTION_CANCEL = BASE_PACKAGE + "action.CANCEL";
	static final String BROADCAST_NOT_LOADED = BASE_PACKAGE + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_LOADED = BASE_PACKAGE + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_EXPANDED = BASE_PACKAGE + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = BASE_PACKAGE + "broadcast.ERROR";
	static final String BROADCAST_SAVED = BASE_PACKAGE + "broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILENAME = EXTRA_PACKAGE + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE + "extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PACKAGE + "extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE + "extra.MAX_AGE_MILLISECS";

	public Radio12715_PlaylistManager() {
		super("Radio12715_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
	 * extra gets the 86400000 ms default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Context _c = context;
		Intent i = new Intent(ACTION_LOAD, null, _c, Radio12715_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename fails at once with ERROR_LOADING, before any loader is
				// created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// This check runs after the load, so a cancel that arrives mid-load discards the
				// result, even though loadPlaylist may already have passed it to AudioService.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
				// ERROR_LOADING. It is still LOADING if the loader reported failure, because
				// loadPlaylist returns null then without changing the status.
				if (playlist == null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				} else {
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on a successful load. A failed load
						// leaves the previous playlist in place.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				int filesResId;
				int titlesResId;
				int descrResId;
				int typesResId;
				boolean saveAfterExpand;
				setStatus(PlaylistStatus.EXPANDING);
				// Reads a snapshot of the shared playlist, so a concurrent setCurrentPlaylist does
				// not change what gets expanded.
				Playlist unexpanded = currentPlaylist;
				Playlist expanded = null;
				if (unexpanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = unexpanded.id;
				// Each missing id defaults to 0, so callers must supply all four resource ids for
				// the getStringArray calls below.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. In that case savePlaylist later reports
				// ERROR_SAVING after the expansion has succeeded.
				saveAfterExpand = ! "".equals(filename) && intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpanded.id);
				} else if (unexpanded != null) {
					Resources rsrcs = getResources();
					if (rsrcs != null) {
						// Kept in the field so onStartCommand and onDestroy can cancel it during
						// expand.
						expander = new PlaylistExpander(unexpanded.id, unexpanded.folder);
						if(expander != null) {
							final String[] files = rsrcs.getStringArray(filesResId);
							final String[] titles = rsrcs.getStringArray(titlesResId);
							final String[] descr = rsrcs.getStringArray(descrResId);
							final String[] types = rsrcs
									.getStringArray(typesResId);
							// The expander is built from only the id and folder, so the remaining
							// metadata is copied over to carry it into the expanded playlist.
							expander.description = unexpanded.description;
							expander.imageUrl = unexpanded.imageUrl;
							expander.author = unexpanded.author;
							expander.link = unexpanded.link;
							expanded = expander.expand(files, titles, descr, types).build();
						}
					}
				}
				
				// Catches a cancel that arrived through onStartCommand or onDestroy while expand
				// was running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// Also covers the case where getResources returned null, because expanded then
				// stays null.
				if (expanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first; receivers of the broadcast then find the new
					// playlist in currentPlaylist.
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(i);
					}
					// Saving happens only after the EXPANDED broadcast, so the status moves on
					// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpand) savePlaylist(expanded, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist the static field holds, which may be null if nothing has
				// been loaded or expanded.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Storing the saving loader in the field lets a CANCEL mark it cancelled, while
			// onDestroy leaves it alone because the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached only after an IOException; a successful save returns above.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so a readStatus from another component sees the new status
		// as soon as this returns.
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the field, so callers set the error status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		loader = new PlaylistLoader();
		
		Playlist playlist = null;
		if (loader != null) {
			long started;
			try {
				started = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				// For example, started 1000000 and timestamp 900000 give 100000 ms, which is fresh
				// under the one-day default. A negative age means the stored timestamp is later
				// than now and is treated as stale.
				long loadedAgo = started - loader.timestamp;
				if (maxAgeMilliSecs > 0
						&& (loadedAgo < 0 || loadedAgo > maxAgeMilliSecs) ) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish so the file write is not cut short. The
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.isPending() || loader.isRunning())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/* Handles cancellation right away, before queued intents are processed. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread before the queued intent is handled, so the worker
				// sees the flag at its next check.
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if(expander != null) expander.cancel();

				stopSelf();
			}
		}

		// The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				retVal = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retVal;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Intended for polling from other components, since it reads the persisted value rather than
	 * the service's field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING
				|| s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING
				|| s == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the shared playlist that the next EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist currentListSaved) {
		currentPlaylist = currentListSaved;
	}

	public static String getBasePackage() {
		return BASE_PACKAGE;
	}

}
