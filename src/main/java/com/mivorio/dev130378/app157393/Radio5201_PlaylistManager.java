/*
 * Runs playlist load, expand, save and cancel requests on a background service and reports each
 * outcome to the app through local broadcasts. Every step records a PlaylistStatus both in a field
 * and in shared preferences, so other components can query progress through the static isLoading,
 * isExpanding and isSaving helpers. The loaded or expanded playlist is kept in a static field that
 * later EXPAND and SAVE requests read, so an EXPAND or SAVE request only works after a successful
 * LOAD or EXPAND. CANCEL is caught in onStartCommand, before queueing, so that it can flag or
 * cancel the loader and expander currently at work.
 */
package com.mivorio.dev130378.app157393;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio5201_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and callers; it is replaced only after a successful load or expand,
	 * and an expand takes it as its abbreviated input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader store;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread between steps.
	 */
	private volatile boolean cancelled;

	public static String getActionPrefix() {
		return ("com.mivorio.dev130378.app157393.Radio5201.PlaylistManager.");
	}

	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
		        Radio5201_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", path);
		// A max age of 0 turns off the age check in loadPlaylist, so any cached copy is accepted.
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return (intent);
	}

	/**
	 * Load the specified playlist file. Returns null if file not found in cache
	 * or is too old
	 *
	 * @param path
	 *            path of file to load
	 * @param maxAgeMillis
	 *            maximum age of file (cached copy) if it's to be loaded
	 *
	 * @return loaded playlist or null if file not found in cache or is too old
	 */
	private Playlist loadPlaylist(String path, long maxAgeMillis) {
		// When the loader is cancelled or fails, this returns null without setting a status, so
		// the status stays LOADING.
		Playlist playlist = null;
		this.store = new Playlist.PlaylistLoader();
		if (this.store != null) {
			try {
				// The time is taken before the load, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				this.store.load(this, path);
				if ((this.store.isCancelled()) || (this.store.hasFailed())) {
					return (playlist);
				}
				long ageMillis = now - this.store.timestamp;
				// Example: with a one-day limit of 86400000 and a copy stamped two days ago, the
				// age is 172800000, which exceeds the limit, so the result is STALE and null. A
				// negative age, meaning a timestamp in the future, is treated the same way.
				if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
					// Too old or invalid age so no cached copy available
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					playlist = this.store.read(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service gets the playlist before the static currentPlaylist is set
					// by onHandleIntent.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (playlist);
	}

	/**
	 * Read the status of the playlist manager from shared preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper
		        .getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')), Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return (status);
	}

	static Playlist getCurrentPlaylist() {
		return (Radio5201_PlaylistManager.currentPlaylist);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		expanding = (status == PlaylistStatus.EXPANDING);
		return (expanding);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		boolean loading = false;
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as both loading and saving, so isLoading and isSaving both return true
		// during an expand.
		loading = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		return (loading);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		boolean saving = false;
		PlaylistStatus status = readStatus(contextWrapper);
		saving = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		return (saving);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio5201_PlaylistManager.currentPlaylist = playlist;
	}

	public Radio5201_PlaylistManager() {
		super("Radio5201_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish, and only a pending or running load is marked
		// cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (this.store != null)
		        && ((this.store.isPending()) || (this.store.isRunning()))) {
			this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String path = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours; it is used only when the intent carries
				// no age extra, and createLoadIntent always sets 0.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS",
				        86400000L);

				if ((path == null) || ("".equals(path))) {
					// The load failed without doing anything
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
				} else {
					Playlist playlist = loadPlaylist(path, maxAgeMillis);
					// Cancellation is checked before the result, so a partly loaded playlist is
					// discarded and reported as an error.
					if ((this.cancelled) || ((this.store != null) && (this.store.isCancelled()))
					        || ((this.expander != null) && (this.expander.isCancelled()))) {
						// We got cancelled but managed to do some of the load
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intent1 = new Intent();
							intent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							// Make it available through getCurrentPlaylist()
							Radio5201_PlaylistManager.currentPlaylist = playlist;
							intent1.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", path);
							intent1.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(intent1);
						}
					} else {
						// The STATUS extra tells receivers why nothing was loaded: STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING if the loader failed.
						Intent intent1 = new Intent();
						intent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						intent1.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS", status.name());
						intent1.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", path);
						broadcastManager.sendBroadcast(intent1);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist abbreviated = Radio5201_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (abbreviated != null) {
					playlistId = abbreviated.id;
					// Resource IDs default to 0 when the extra is missing; they name the string
					// arrays that expand reads.
					int filesResId = intent.getIntExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent
					        .getIntExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String path = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME");
					// A null path passes this check because "".equals(null) is false, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(path))
					        && (intent.getBooleanExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist playlist;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, abbreviated.id);
						playlist = null;
					} else {
						playlist = expand(abbreviated, filesResId, titlesResId, descriptionsResId,
						        trackTypesResId);
					}
					// This check follows expand, so a cancel that arrives during expansion
					// overrides a non-null result.
					if ((this.expander != null) && (this.expander.isCancelled())) {
						// We got cancelled but managed to do some of the
						// expand of a valid playlist
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						// Signal success
						if (playlist != null) {
							Intent intent1 = new Intent();
							intent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							// Make it available through getCurrentPlaylist()
							Radio5201_PlaylistManager.currentPlaylist = playlist;
							intent1.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(intent1);
						}
						// The save runs after currentPlaylist is updated and the success broadcast
						// is sent, so listeners learn of the expansion even if the save fails.
						if (saveAfterExpanding) {
							savePlaylist(playlist, path);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last load or expand left in the static field; if that is
				// null, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = Radio5201_PlaylistManager.currentPlaylist;
				final String path = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, path);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it can interrupt work
		// already running in onHandleIntent. The CANCEL intent itself is still queued, and it does
		// nothing there.
		if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.store != null) {
				this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf(); // quit service ASAP
		}
		return (super.onStartCommand(intent, flags, startId));
	}

	private void broadcastError(String path, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra comes from the status field, so callers set the failure status before calling
		// this method.
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS", status.name());
		if (path != null) {
			intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", path);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void savePlaylist(Playlist playlist, String path) {
		if ((playlist == null) || (path == null) || "".equals(path)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing store with a saving loader means onDestroy sees status SAVING and leaves
			// it running.
			this.store = new Playlist.PlaylistLoader(playlist);
			if (this.store != null) {
				try {
					store.save(this, path);
					setStatus(PlaylistStatus.SAVED);

					// Signal success
					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", path);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(path, null);
				}
			}
		}
	}

	private Playlist expand(Playlist abbreviated, int filesResId, int titlesResId, int descriptionsResId,
	        int trackTypesResId) {
		Playlist expanded = null;
		// Returns null when there is no abbreviated playlist or no resources, and onHandleIntent
		// then reports ERROR_EXPANDING.
		if ((abbreviated != null) && (getResources() != null)) {
			this.expander = new Playlist.PlaylistExpander(abbreviated.id, abbreviated.folder);
			if (expander != null) {
				// The four arrays are read from the resource IDs passed in the EXPAND intent.
				String[] files = getResources().getStringArray(filesResId);
				String[] titles = getResources().getStringArray(titlesResId);
				String[] descriptions = getResources().getStringArray(descriptionsResId);
				String[] trackTypes = getResources().getStringArray(trackTypesResId);
				expander.description = abbreviated.description;
				expander.author = abbreviated.author;
				expander.imageUrl = abbreviated.imageUrl;
				expander.description = abbreviated.description;
				expanded = expander.expand(files, titles, descriptions,
				        trackTypes).build();
			}
		}

		return (expanded);
	}

	/**
	 * Set internal status and persist in shared preferences
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Mode 0 is the value of Context.MODE_PRIVATE and matches readStatus; commit writes
		// synchronously, so a readStatus call from another component sees the new value at once.
		SharedPreferences prefs = getSharedPreferences(
		        getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')), 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
}
