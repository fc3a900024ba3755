/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a playlist file, can reject it when
 * older than a maximum age, and keeps it in a static slot. An expand builds a fuller playlist from
 * four string-array resources, replaces the slot with it and can then save it, while a save writes
 * the slot to a file. Each step records a PlaylistStatus in a field and in private shared
 * preferences, so static helpers can read progress from any context. Cancel requests are caught in
 * onStartCommand so they can flag the loader or expander already at work.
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

public class Radio5200_PlaylistManager extends IntentService {

	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * EXTRA_STATUS carries the status name on error and not-loaded broadcasts; STATUS is the
	 * preference key that holds the same name.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS";
	private static final String STATUS = "STATUS";

	private static final String PREFS_NAME = "com.mivorio.dev130378.app157393.Radio5200.PlaylistManager";

	private static final String ACTION_LOAD = "com.mivorio.dev130378.app157393.Radio5200.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app157393.Radio5200.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app157393.Radio5200.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app157393.Radio5200.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_EXPANDED = "com.mivorio.dev130378.app157393.Radio5200.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = "com.mivorio.dev130378.app157393.Radio5200.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_LOADED = "com.mivorio.dev130378.app157393.Radio5200.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev130378.app157393.Radio5200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app157393.Radio5200.PlaylistManager.broadcast.ERROR";
	
	/**
	 * All five broadcast actions begin with this prefix, which getActionPrefix exposes so
	 * receivers can filter on it.
	 */
	private static final String BROADCAST_PREFIX = "com.mivorio.dev130378.app157393.Radio5200.PlaylistManager.";
	
	/**
	 * Read by ACTION_EXPAND; each of the four resource-id extras must name a string array.
	 */
	static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String FILES_RES_ID_EXTRA = "com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Applies only when a load intent has no max-age extra; createLoadIntent always puts 0, which
	 * turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it is shared by service instances and outlives a stopped service while the
	 * process lives; load and expand replace it, save writes it out, and other classes can get or
	 * set it.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * A max age of 0 skips the age check, so any readable file is accepted.
	 */
	static Intent createLoadIntent(Context appContext, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, appContext, Radio5200_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	
		return intent;
	}
	
	/**
	 * Returns null when the loader is cancelled or fails (status left as is), when the file is too
	 * old (STALE), missing (NOT_FOUND) or unreadable (ERROR_LOADING); only a fresh read sets
	 * FRESH.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			Playlist playlist = null;
			try {
				// Taken before loading, so the time the load itself takes does not count toward
				// the age.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				// Example: with a 86,400,000 ms limit and a timestamp 90,000,000 ms before now,
				// age exceeds the limit and the result is STALE; a timestamp later than now gives
				// a negative age and is also STALE.
				final long age = now - loader.timestamp;
				if (maxAgeMillis > 0) {
					if ((age < 0) || (age > maxAgeMillis)) {
						// Doesn't match age criteria
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService learns of the playlist before onHandleIntent broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
				
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return null;
	}

	/**
	 * Reads the stored status rather than the field, so it works from any context, even when the
	 * service is not running; UNKNOWN is returned when nothing was stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
        	if (sharedPrefs.contains(STATUS)) {
        		final String statusName = sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
        		status = PlaylistStatus.valueOf(statusName);
        	}
        }
		
		return status;
	}
	
	public static String getActionPrefix() {
		return BROADCAST_PREFIX;
	}

	public Radio5200_PlaylistManager() {
		super("Radio5200_PlaylistManager");
	}

	/**
	 * Handles each queued intent in turn on the worker thread and picks a branch by action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Recorded before the file name is checked, so isLoadingOrExpanding reports true for
			// the whole request.
			setStatus(PlaylistStatus.LOADING);

			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if ((fileName == null) || "".equals(fileName)) {
				// No file name specified
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
			// Any cancel signal outranks the result, so a playlist that loaded is still dropped
			// and reported as CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			if (playlist == null) {
				// Playlist not loaded or not fresh
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}
			
			// Loaded successfully
			if (playlist != null) {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The slot is set before the broadcast, so receivers calling getLoadedPlaylist see
				// the new playlist.
				Radio5200_PlaylistManager.loadedPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}
			
			return;
		}
		
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			boolean saveAfterExpanding = false;
			Playlist expandedPlaylist = null;
			// Expanding needs a playlist already in the slot from an earlier load or
			// setLoadedPlaylist.
			final Playlist playlist = Radio5200_PlaylistManager.loadedPlaylist;
			if (playlist == null) {
				// Nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			// Ids default to 0 when absent, yet getStringArray is called on all four, so callers
			// must supply each one.
			final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
			final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
			final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
			final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes this test too, and savePlaylist then reports ERROR_SAVING.
			if (!"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false)) {
				saveAfterExpanding = true;
			}
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				// Expand the playlist
				if (playlist != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.path = playlist.folder;
							expander.id = playlist.id;
							expander.link = playlist.link;
							expander.title = playlist.title;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			// A cancel that reached the expander throws away whatever it built.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The slot changes before the broadcast and the save runs after it, so
					// receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED.
					Radio5200_PlaylistManager.loadedPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, fileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
			return;
		}
			
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// A null slot or a null or empty file name ends in ERROR_SAVING inside savePlaylist.
			savePlaylist(Radio5200_PlaylistManager.loadedPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			
			return;
		}
		
		// super.onStartCommand still queues the cancel intent, so it arrives here and does
		// nothing.
		if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand()
			return;
		}
	}
	
	/**
	 * Replaces the loader field with one wrapping the playlist, so a cancel or onDestroy acts on
	 * the save; success sends PLAYLIST_SAVED, and a bad argument or IOException sends an error
	 * broadcast with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader	= new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					// Fall through
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * The field is set first because broadcastError reads it; commit writes at once, so getStatus
	 * sees the new value straight away.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
        final SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
        	final SharedPreferences.Editor editor = sharedPrefs.edit();
        	if (editor != null) {
        		editor.putString(STATUS, status.name());
        		editor.commit();
        	}
        }
	}
	
	/**
	 * Always carries the current status; the file name and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		Radio5200_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * These helpers read the stored status, so they reflect the last step recorded, not whether
	 * the service is alive.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
	 * can reach the loader or expander a worker is using right now.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is left alone while SAVING so a save in progress can finish; a pending or running
	 * expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
