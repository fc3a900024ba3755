/*
 * IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action, while a cancel
 * intent is caught earlier in onStartCommand on the main thread, so it can reach a job that is
 * already running. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, which lets the static query helpers read progress without a service instance.
 * The last loaded or expanded playlist sits in a static field shared through getCurrentPlaylist
 * and setCurrentPlaylist. Expanding and saving both work on that playlist, so one must be loaded
 * or set first.
 */
package com.mivorio.dev130378.app157393;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio12823_PlaylistManager extends IntentService {
	private static final String ACTION_BASE = "com.mivorio.dev130378.app157393.Radio12823.PlaylistManager.";
	private static final String ACTION_PREFIX = ACTION_BASE;

	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app157393.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * The preference file name is ACTION_BASE without its trailing dot.
	 */
	private static final String SHARED_PREFERENCES = ACTION_BASE.substring(0, ACTION_BASE.length() - 1);

	private LocalBroadcastManager bm;
	/**
	 * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String KEY_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives a single service instance and is reachable from the static
	 * accessors below.
	 */
	private static Playlist currentPlaylist;

	public Radio12823_PlaylistManager() {
		super("Radio12823_PlaylistManager");
	}

	/**
	 * These helpers read the persisted status, so they work from any component that has a context,
	 * even when the service is not running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			String temp = prefs.getString(KEY_STATUS, status.name());
			status = PlaylistStatus.valueOf(temp);
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		bm = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. A cancel therefore
		// takes effect while the worker is still busy with an earlier load or expand.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}

		// The cancel intent is still queued; onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// One day: 1000 × 60 × 60 × 24 = 86,400,000 ms, used when the intent carries no
			// max-age extra.
			final long defaultMaxAgeMs = 1000l * 60 * 60 * 24;
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMs);

			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked only after loadPlaylist returns. A cancelled load
				// broadcasts an error rather than a not-loaded result.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			String filename = null;
			String playlistId = null;
			Playlist expandedPlaylist = null;
			boolean saveAfterExpanding = false;

			// Without a current playlist there is nothing to expand, so the job ends with
			// ERROR_EXPANDING.
			Playlist loader = getCurrentPlaylist();
			if (loader == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = loader.id;

			// Missing resource-id extras default to 0.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResIds = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename also passes this test. savePlaylist then rejects the null and
			// reports ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			if (cancelled) {
				// Cancelled before expanding started
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loader.id);
			} else if (loader != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(loader.id, loader.folder);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResIds);
						String[] trackTypes = res.getStringArray(trackTypesResId);
	
						expander.title = loader.title;
						expander.items = loader.items;
						expander.description = loader.description;
						expander.items = loader.items;
	
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// This checks cancellation during expand() itself, after the early check above.
			if (expander != null && expander.isCancelled()) {
				// Cancelled while expanding
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist. The broadcast
				// that follows replaces currentPlaylist with the expanded one.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				broadcastPlaylistExpanded(expandedPlaylist);
				// The expanded playlist is saved under the same filename extra, after the expanded
				// broadcast has gone out.
				if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// A null current playlist or an empty filename makes savePlaylist report ERROR_SAVING.
			Playlist currentPlaylist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
			// Nothing to do; cancelling is handled in onStartCommand.
		}
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saving loader. It is left alone so that tearing
		// the service down does not cancel a save in progress.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Returns a playlist only when the file loads and is fresh; every other path returns null. A
	 * cancelled or failed load returns null with the status left unchanged. Example: with maxAge
	 * 86,400,000 and a timestamp two days old, age is 172,800,000, so the status becomes STALE and
	 * null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			Playlist playlist = null;

			try {
				// The time is taken before loading, so time spent reading the file does not add to
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					boolean expired = true;
					long age = now - loader.timestamp;
					// A negative age, meaning the timestamp is later than now, counts as stale just
					// like one older than maxAge.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						expired = false;
						// AudioService receives the playlist here, before onHandleIntent
						// broadcasts that it loaded.
						AudioService.onPlaylistLoaded(playlist);
					}

					if (expired) {
						playlist = null;
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}

			return playlist;
		}

		return null;
	}

	/**
	 * On success the status becomes SAVED and a saved broadcast follows. A null playlist, an empty
	 * or null filename, or an IOException leads to ERROR_SAVING and an error broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// The saving loader replaces the loader field, so onStartCommand and onDestroy act on
			// it from now on.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a readStatus call made straight after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell a cancel from a loading, expanding or saving error,
		// since all of them share this one action.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		bm.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// currentPlaylist is replaced before sending, so a receiver that calls
			// getCurrentPlaylist gets the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			bm.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// As with loading, the expanded playlist becomes current before receivers hear of it.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			bm.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		bm.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		bm.sendBroadcast(intent);
	}

	/**
	 * The max age of 0 disables the staleness check in loadPlaylist, so a readable file is treated
	 * as fresh whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio12823_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
