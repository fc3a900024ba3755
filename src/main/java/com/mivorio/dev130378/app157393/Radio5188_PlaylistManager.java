/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a saved playlist, EXPAND adds
 * tracks from string-array resources to the current playlist and can save it, and SAVE writes the
 * current playlist to a file. Each job records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through the static readStatus helpers.
 * Results go out as local broadcasts whose actions start with getActionPrefix. The loaded or
 * expanded playlist is kept in a static field shared with callers. CANCEL is intercepted in
 * onStartCommand so it can flag the running loader or expander at once.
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

public class Radio5188_PlaylistManager extends IntentService {
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Static so it outlives a single service instance; LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the last value written by setStatus; broadcastError and the not-loaded broadcast read
	 * it, so the status must be set before they are called.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Written by onStartCommand on the main thread while onHandleIntent reads it on the worker
	 * thread, hence volatile along with the loader and expander fields.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio5188_PlaylistManager() {
		super("Radio5188_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Prefix for both requests (prefix plus "action.LOAD", "action.EXPAND", "action.SAVE",
	 * "action.CANCEL") and results (prefix plus "broadcast.PLAYLIST_LOADED" and the like).
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app157393.Radio5188.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio5188_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept the stored playlist however old it is.
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the status persisted by setStatus, so it can be called from any context without a
	 * service instance; with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		String key = STATUS_KEY;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences properties;

		properties = context.getSharedPreferences("com.mivorio.dev130378.app157393.Radio5188.PlaylistManager", Context.MODE_PRIVATE);
		if (properties != null && properties.contains(key)) {
			String statusValue;

			statusValue = properties.getString(key, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusValue);
		}

		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in use for saving is left alone; a loading loader or any pending or running
		// expander is cancelled when the service goes away.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time. Each branch sets its in-progress status
	 * first, then ends in a success broadcast, a PLAYLIST_NOT_LOADED broadcast or broadcastError.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 86400000 ms, that is 24 × 60 × 60 × 1000, one
				// day.
				final long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked before the result, so a CANCEL that arrives after
				// loading finished still reports CANCELLED_LOADING and leaves currentPlaylist
				// unchanged.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();

						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					return;
				} else {
					// A null playlist here means loadPlaylist set STALE, NOT_FOUND or
					// ERROR_LOADING, or the loader failed without an exception and the status
					// stayed LOADING; the STATUS extra tells receivers which.
					Intent broadcast = new Intent();

					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId;
				Playlist playlistToExpand;
				Playlist expandedPlaylist = null;
				final String filename;
				final boolean saveAfterExpanding;

				playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					final int filesResId;
					final int titlesResId;
					final int descriptionsResId;
					final int trackTypesResId;

					playlistId = playlistToExpand.id;
					filesResId = intent.getIntExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null one keeps the extra's value and
					// savePlaylist then reports ERROR_SAVING.
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					} else {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if (playlistToExpand != null) {
						Resources resources = getResources();

						if (resources != null) {
							String[] files;
							String[] titles;
							String[] descriptions;
							String[] trackTypeNames;

							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
							if (expander != null) {
								// The four arrays come from resource IDs passed as extras, each
								// defaulting to 0 when its extra is absent.
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypeNames = resources.getStringArray(trackTypesResId);
								// Defaults are copied before expand so the added tracks can use
								// them.
								expander.author = playlistToExpand.author;
								expander.imageUrl = playlistToExpand.imageUrl;
								expander.title = playlistToExpand.title;
								expander.description = playlistToExpand.description;

								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypeNames).build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// An expander cancelled during expand takes priority over its result, even if
				// build returned a playlist.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist; currentPlaylist is replaced only below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();

						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving comes after the broadcast, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds; if it is null or the filename is null or
				// empty, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand.
				;
			}
		}
	}
	
	/**
	 * Writes through a PlaylistLoader wrapping the playlist and sends PLAYLIST_SAVED on success. A
	 * rejected argument or an IOException falls through to ERROR_SAVING, with the filename in the
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onStartCommand can cancel it while the save runs.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();

					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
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
	 * Returns a playlist only when the load succeeded and is fresh enough; every other outcome
	 * returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so the load's own duration is not counted in the
				// age.
				long currentTime = System.currentTimeMillis();

				loader.load(this, filename);
				if (!loader.isCancelled()  && !loader.hasFailed()) {
					// Example: with a max age of 86400000 and a timestamp 3600000 ms before
					// currentTime, age is 3600000 and the playlist is FRESH; a timestamp after
					// currentTime gives a negative age, which is STALE unless the max age is 0 or
					// less.
					long age = currentTime - loader.timestamp;
					// A non-positive max age accepts a playlist of any age.
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for
						// cancellation, stores the playlist in currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Sends the ERROR broadcast with the current status name; the filename and playlist ID extras
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();

		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences properties;
		SharedPreferences.Editor editor;

		properties = getSharedPreferences("com.mivorio.dev130378.app157393.Radio5188.PlaylistManager", Context.MODE_PRIVATE);
		if (properties != null) {
			editor = properties.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while
	 * onHandleIntent is still busy with an earlier job. The intent is still passed to super and
	 * queued, where onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((Radio5188_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which again cancels any loader or
				// expander still pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
