/*
 * Background service that loads, expands and saves a playlist, one request at a time on the
 * IntentService worker thread, choosing the work by the intent's action. Each step records a
 * PlaylistStatus in a field and in private SharedPreferences, so static helpers such as getStatus
 * and isLoadingOrExpanding can read progress without a service instance. Results go out as local
 * broadcasts carrying the file name, the playlist id or the status. The loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND and SAVE take as their input. A
 * CANCEL intent is acted on in onStartCommand, ahead of the queue, by flagging and cancelling the
 * running loader or expander.
 */
package com.mivorio.dev130378.app157393;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio5205_PlaylistManager extends IntentService {


	/**
	 * The loader and expander of the job in progress are volatile because onStartCommand and
	 * onDestroy cancel them on the main thread while onHandleIntent uses them on the worker
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status passed to setStatus; it matches the persisted value and is the status sent in
	 * ERROR and PLAYLIST_NOT_LOADED broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Shared across instances: it holds the output of the last successful LOAD or EXPAND and is
	 * the input of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

    public Radio5205_PlaylistManager() {
        super("Radio5205_PlaylistManager");
    }


	/**
	 * Builds a LOAD request whose max age of 0 turns off the staleness check in loadPlaylist,
	 * unlike the 24-hour default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent(
				"com.mivorio.dev130378.app157393.Radio5205.PlaylistManager.action.LOAD",
				null,
				context,
				Radio5205_PlaylistManager.class
		);

		loadIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", fileName);
		loadIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return loadIntent;
	}

	/**
	 * Loads the file through a fresh PlaylistLoader and returns the playlist, or null on cancel,
	 * failure, staleness or I/O error. It sets the status to STALE, FRESH, NOT_FOUND or
	 * ERROR_LOADING; on cancel or loader failure it leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

		Playlist newPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		//noinspection ConstantConditions
		if (loader != null) {
			try {
				long nowMillis = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}

				long openedMillis = loader.timestamp;
				// The age check runs only for a positive limit, and a timestamp later than now
				// (negative age) also counts as stale. Example: a limit of 86400000 and a file
				// opened 90000000 ms ago gives STALE.
				if (maxAgeMillis > 0) {
					long ageMillis = nowMillis - openedMillis;
					if ((ageMillis < 0) || (ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				newPlaylist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told before onHandleIntent stores the playlist in
				// currentPlaylist and sends PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(newPlaylist);

			} catch (FileNotFoundException notFoundEx) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status was ever written. valueOf throws if the stored text is not an
	 * enum constant name, and setStatus only ever stores names.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences shp = context.getSharedPreferences("com.mivorio.dev130378.app157393.Radio5205.PlaylistManager", Context.MODE_PRIVATE);
		if ((shp != null) && shp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(shp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Common start of the action and broadcast names; the extra keys use a different prefix
	 * without Radio5205.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev130378.app157393.Radio5205.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist to fileName and broadcasts PLAYLIST_SAVED. A null playlist, a null or
	 * empty file name, or an IOException ends in ERROR_SAVING plus an ERROR broadcast that carries
	 * only the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;

		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			// The loader built from the playlist replaces the field, so a CANCEL reaches this
			// save, while onDestroy leaves it alone as long as the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			//noinspection ConstantConditions
			if (loader != null) {
				try {
					loader.save(this, fileName);
					saved = true;
					setStatus(PlaylistStatus.SAVED);

					// send broadcast
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev130378.app157393.Radio5205.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(intent);

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Updates the field and persists the name synchronously with commit, so getStatus called
	 * elsewhere sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences shp = getSharedPreferences("com.mivorio.dev130378.app157393.Radio5205.PlaylistManager", MODE_PRIVATE);
		if (shp != null) {
			SharedPreferences.Editor editor = shp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
                editor.commit();
			}
		}
	}

	/**
	 * Sends an ERROR broadcast with the current status; the file name and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app157393.Radio5205.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
        broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they work from any component without a reference
	 * to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (
			(status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING)
		);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (
			(status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING)
		);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, and IntentService calls
		// onCreate before any intent reaches onHandleIntent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel loading, but not saving
		if ((status != PlaylistStatus.SAVING)) {

			//noinspection ConstantConditions
			if (loader != null) {
                // Stopping the service cancels a pending or running load by forcing the loader
                // state, but it skips this while a save is in progress; an active expansion is
                // always cancelled.
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the single worker thread, so LOAD, EXPAND and SAVE never overlap; each action
		// sets its starting status first.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app157393.Radio5205.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours; intents from createLoadIntent always
				// carry 0 instead.
				long maxAge = intent.getLongExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);

					// Cancellation is tested before the result because a cancelled load also
					// returns null. The expander test also catches an expander left cancelled by
					// an earlier EXPAND in this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);

					} else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev130378.app157393.Radio5205.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // playlist was not loaded
                        Intent failIntent = new Intent();
                        failIntent.setAction("com.mivorio.dev130378.app157393.Radio5205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        failIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status tells receivers why loading failed, for example STALE,
                        // NOT_FOUND or ERROR_LOADING, or still LOADING when the loader itself
                        // failed.
                        failIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS", status.name());

                        if (fileName != null) {
                            failIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", fileName);
                        }

                        broadcastManager.sendBroadcast(failIntent);
                    }
				} else {
					// filename not provided
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}

			} else if ("com.mivorio.dev130378.app157393.Radio5205.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on whatever LOAD or a previous EXPAND left in currentPlaylist; with
				// none, it ends in ERROR_EXPANDING with no ids in the broadcast.
				Playlist inputPlaylist = currentPlaylist;
				String basePlaylistId = null;
				Playlist outputPlaylist = null;

				if (inputPlaylist != null) {
					basePlaylistId = inputPlaylist.id;
					// The four string-array resource ids default to 0, and getStringArray(0)
					// throws Resources.NotFoundException, so callers must supply all four.
					int filesRes = intent.getIntExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID", 0);
					int fileTitlesRes = intent.getIntExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID", 0);
					int fileDescRes = intent.getIntExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesRes = intent.getIntExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME");
					// A null file name passes the empty-string test, so with the flag set
					// savePlaylist is still called and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						outputPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
					} else if (inputPlaylist != null) {
						Resources res = getResources();
						//noinspection ConstantConditions
						if (res != null) {
							// The new expander replaces any earlier one in the field so that
							// CANCEL and onDestroy reach the current job.
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.folder);
							//noinspection ConstantConditions
							if (expander != null) {
								// get resources
								String[] files = res.getStringArray(filesRes);
								String[] fileTitles = res.getStringArray(fileTitlesRes);
								String[] fileDesc = res.getStringArray(fileDescRes);
								String[] trackTypes = res.getStringArray(trackTypesRes);

								// set variables
								expander.description = inputPlaylist.description;
								expander.imageUrl = inputPlaylist.imageUrl;
								expander.author = inputPlaylist.author;
								expander.description = inputPlaylist.description;

								// expand runs on this worker thread. A CANCEL arriving meanwhile
								// calls expander.cancel on the main thread, and the isCancelled
								// check below picks that up.
								outputPlaylist = expander.expand(files, fileTitles, fileDesc, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else {
						// success
						if (outputPlaylist != null) {
							// On success AudioService gets the playlist first, then
							// currentPlaylist is replaced so that a following SAVE or EXPAND uses
							// the expanded list.
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the expanded playlist.
							AudioService.onPlaylistExpanded(outputPlaylist);

							// send expanded broadcast
							if (outputPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction("com.mivorio.dev130378.app157393.Radio5205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = outputPlaylist;
								expandedIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}

							if (saveAfterExpanding) {
								savePlaylist(outputPlaylist, fileName);
							}
						} else {
							// not expanded
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, basePlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev130378.app157393.Radio5205.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes currentPlaylist; savePlaylist turns a missing playlist or file name
				// into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.mivorio.dev130378.app157393.Radio5205.PlaylistManager.action.CANCEL".equals(action)) {
				// do nothing
			}
		}
	}

	/**
	 * CANCEL is handled here because onStartCommand runs on the main thread when the intent is
	 * delivered, whereas onHandleIntent would see it only after the running job ends. super still
	 * queues the intent, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app157393.Radio5205.PlaylistManager.action.CANCEL".equals(action)) {
				// cancel the action
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which again cancels a loader or
				// expander that is still pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
