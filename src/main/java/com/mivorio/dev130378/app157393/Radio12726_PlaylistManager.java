/*
 * An IntentService that loads, expands and saves one playlist on its worker thread. It reports
 * each outcome by local broadcast and records progress as a status in shared preferences, which
 * other components poll through the static helpers. LOAD reads a file through a loader, rejects it
 * if it is older than the max age, stores it as the static current playlist and passes it to
 * AudioService. EXPAND merges four string-array resources into that current playlist, so it needs
 * a prior LOAD or setCurrentPlaylist; SAVE, or EXPAND with the save flag, writes the playlist
 * back. CANCEL is handled on the main thread in onStartCommand, which marks the active loader or
 * expander so the worker thread sees the cancellation.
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

public class Radio12726_PlaylistManager extends IntentService {
	
	/**
	 * Kept in memory as well as in preferences so onDestroy, on the main thread, can check for
	 * SAVING without a preferences read.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy cancel
	 * them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before expanding.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public static String getActionPrefix() {
		return ("com.mivorio.dev130378.app157393.Radio12726.PlaylistManager.");
	}
	
	private static final String STATUS_PREFS_FILE_NAME = "com.mivorio.dev130378.app157393.Radio12726.PlaylistManager";
	private static final String STATUS_PREFS_TAG = "STATUS";
	
	/**
	 * These helpers read the persisted status rather than an instance field, so they work without
	 * a running service and reflect the last setStatus call.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * With no stored entry the result is UNKNOWN; a stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
		SharedPreferences mgrprefs = context.getSharedPreferences(STATUS_PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (mgrprefs != null) {
			if (mgrprefs.contains(STATUS_PREFS_TAG)) {
				status = PlaylistStatus.valueOf(mgrprefs.getString(STATUS_PREFS_TAG, PlaylistStatus.UNKNOWN.name()));
			}
		}
	
		return(status);
	}


	/**
	 * Static so the playlist outlives a service instance, which is destroyed once its queue
	 * empties; EXPAND and SAVE work on whatever LOAD left here.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent("com.mivorio.dev130378.app157393.Radio12726.PlaylistManager.action.LOAD", null, context, Radio12726_PlaylistManager.class);
		i.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
		// onHandleIntent falls back to 86400000 ms, one day.
		i.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		
		return (i);
	}

	public Radio12726_PlaylistManager() {
		super("Radio12726_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running so the file write is not interrupted; only loads and
		// expansions are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app157393.Radio12726.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				Playlist playlist = null;
				// A null or empty file name fails at once with ERROR_LOADING, without creating a
				// loader.
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// A playlist that loadPlaylist already returned is thrown away if a cancel came in
				// meanwhile.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						final Intent i2 = new Intent();
						i2.setAction("com.mivorio.dev130378.app157393.Radio12726.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i2.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;

						i2.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", fileName);
						i2.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);

						broadcastManager.sendBroadcast(i2);
					}
				}
				else {
					// The status extra explains the failure: STALE, NOT_FOUND, ERROR_LOADING, or
					// still LOADING when the loader itself reported cancelled or failed.
					final Intent i3 = new Intent();
					i3.setAction("com.mivorio.dev130378.app157393.Radio12726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i3.addCategory(Intent.CATEGORY_DEFAULT);

					i3.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS", status.name());
					i3.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", fileName);

					broadcastManager.sendBroadcast(i3);
				}
			}
			else if ("com.mivorio.dev130378.app157393.Radio12726.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// A local snapshot, so a concurrent setCurrentPlaylist cannot switch playlists
				// partway through the expansion.
				Playlist workPlaylist = currentPlaylist;
				if (workPlaylist != null) {
					String playlistId = workPlaylist.id;
					
					// The four ids default to 0, which names no resource, so callers must supply
					// all of them for getStringArray to succeed.
					int filesResId = intent.getIntExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		
					final String fileName = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME");
		
					boolean saveAfterExpanding = false;
					// A null file name still reads the flag; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
		
					Playlist playlist = null;
					if (!cancelled) {
						if (workPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(workPlaylist.id, workPlaylist.folder);
								if (expander != null) {
									String[] filesArray = res.getStringArray(filesResId);
									String[] titlesArray = res.getStringArray(titlesResId);
									String[] descriptionsArray = res.getStringArray(descriptionsResId);
									String[] trackTypesArray = res.getStringArray(trackTypesResId);
									
									expander.items = workPlaylist.items;
									expander.items = workPlaylist.items;
									expander.items = workPlaylist.items;
									expander.items = workPlaylist.items;
									
									// expand merges the arrays into the items copied from the
									// current playlist, and build returns a new Playlist that
									// replaces currentPlaylist below.
									playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								}
							}
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, workPlaylist.id);
						return;
					}
		
					// A cancel that arrives during expand discards the result even though the
					// build completed.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
		
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before any broadcast
						// receiver sees PLAYLIST_EXPANDED.
						AudioService.onPlaylistExpanded(playlist);
		
						if (playlist != null) {
							final Intent i4 = new Intent();
							i4.setAction("com.mivorio.dev130378.app157393.Radio12726.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i4.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;
							
							i4.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		
							broadcastManager.sendBroadcast(i4);
						}
		
						// The save runs after the broadcast, so the status then moves from
						// EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
		
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev130378.app157393.Radio12726.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and reports ERROR_SAVING itself if there is no
				// current playlist or no file name.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev130378.app157393.Radio12726.PlaylistManager.action.CANCEL".equals(action)) {
				// do nothing, cancelled flag was already set in onStartCommand()
			}
		}
	}

	/**
	 * The clock is read before load, so age is measured from when the request started. For
	 * example, with maxAge 86400000 and a timestamp 90000000 ms earlier, fileAge is 90000000 and
	 * the file is STALE; a timestamp in the future gives a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
	
				loader.load(this, fileName);
				// If the handler reports cancelled or failed after load, nothing is read, and the
				// status stays LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					return (null);
				}
	
				long fileAge = currentTime - loader.timestamp;
				if (maxAge > 0) {
					if (fileAge < 0 || fileAge > maxAge) {
						// file is too old
						setStatus(PlaylistStatus.STALE);
						return (null);
					}
				}
	
				// Reading happens only after the age check, so a stale file is never parsed.
				playlist = loader.read(this);
	
				setStatus(PlaylistStatus.FRESH);
	
				// communicate playlist to AudioService
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return (playlist);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// commit writes synchronously, so a readStatus on another thread sees the new value as
		// soon as this returns.
		SharedPreferences mgrprefs = getSharedPreferences(STATUS_PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (mgrprefs != null) {
			SharedPreferences.Editor editor = mgrprefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFS_TAG, status.name());
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field makes cancellation and onDestroy act on the saving
			// loader; onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
	
					setStatus(PlaylistStatus.SAVED);
	
					Intent i5 = new Intent();
					i5.setAction("com.mivorio.dev130378.app157393.Radio12726.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i5.addCategory(Intent.CATEGORY_DEFAULT);
	
					i5.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", fileName);
	
					broadcastManager.sendBroadcast(i5);
	
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}

		// Reached when the input is invalid or the save throws; a successful save returns before
		// this point.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent ei = new Intent();
		ei.setAction("com.mivorio.dev130378.app157393.Radio12726.PlaylistManager.broadcast.ERROR");
		ei.addCategory(Intent.CATEGORY_DEFAULT);

		// The status extra takes whatever the last setStatus wrote, so every caller sets the
		// failure status before calling this.
		ei.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			ei.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			ei.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(ei);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.mivorio.dev130378.app157393.Radio12726.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which repeats the cancellation for any
				// loader or expander that is still pending.
				stopSelf();
			}
		}
		
		return (super.onStartCommand(intent, flags, startId));
	}

}
