/*
 * An IntentService that handles load, expand, save and cancel requests for one playlist on its
 * worker thread. It keeps the current playlist in a static field and reports progress in two ways:
 * a status enum written to SharedPreferences, and local broadcasts. A load reads a file through
 * PlaylistLoader, checks its age and hands the result to AudioService. An expand takes the
 * playlist from an earlier load or from setLoadedPlaylist, plus four string-array resource ids,
 * builds a larger playlist through PlaylistExpander and can save it. A cancel arrives through
 * onStartCommand, which sets flags that onHandleIntent checks after each long step.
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

public class Radio5195_PlaylistManager extends IntentService {

	/**
	 * Mirrors the value last stored by setStatus. broadcastError and the NOT_LOADED broadcast read
	 * it, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance. A successful load or expand replaces it,
	 * and expand and save read it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy change its state on the main thread while the
	 * worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel request. Nothing in this class sets it back to false, so later load and
	 * expand requests handled by the same instance end as cancelled.
	 */
	private volatile boolean cancelled;

	public Radio5195_PlaylistManager() {
		super("Radio5195_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age. Intents built without
	 * MAX_AGE_EXTRA fall back to 24 hours instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Radio5195_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_EXTRA, 0L);
		return intent;
	}
	
	/**
	 * Returns null on cancel, failure, stale data, a missing file or an I/O error, and the caller
	 * tells these apart by the status. After a cancel or failure without an exception, the status
	 * stays LOADING. Example: with maxAge 86,400,000 and a file timestamp 25 hours old, the age is
	 * 90,000,000, so the status becomes STALE. A timestamp later than now gives a negative age,
	 * which also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the time spent reading does not add to the playlist's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) return playlist;
				long playlistAge = now - loader.timestamp;
				if (maxAge <= 0L || (playlistAge >= 0L && playlistAge <= maxAge)) {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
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
	 * Reads the persisted enum name, so any Activity or other ContextWrapper can query the state
	 * without binding. It gives UNKNOWN if nothing was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PLAYLIST_MANAGER_PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(settings.getString(
						PLAYLIST_MANAGER_PREFS_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Lets other classes build action and broadcast names that match PREFIX.
	 */
	public static String getPrefix() {
		return PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlistToLoad) {
		loadedPlaylist = playlistToLoad;
    }

	/**
	 * On success it broadcasts ACTION_SAVED and returns. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
		        	broadcast.setAction(ACTION_SAVED);
		        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(FILENAME_EXTRA, filename);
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
	
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
		// commit writes synchronously, so a getStatus call made just after this method sees the
		// new value.
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
    }

    /**
     * The broadcast carries the current status name, which tells receivers which step failed or
     * was cancelled.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
    	broadcast.setAction(ACTION_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) broadcast.putExtra(FILENAME_EXTRA, filename);
		if (playlistId != null) broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
    	broadcastManager.sendBroadcast(broadcast);
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	// EXPANDING also counts as loading.
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	// EXPANDING also counts as saving, because an expand may end with a save.
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

	@Override
    public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it must be set before any
		// intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
    /**
     * Called on the UI thread when the service is destroyed; cancels any
     * loading or expanding that is still in progress.
     */
	@Override
    public void onDestroy() {
		// The loader is left alone while saving, because savePlaylist reuses this field for the
		// writer and that write should not be flagged cancelled.
		if (status!=PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
     * Called on a worker thread.
     */
	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (LOAD_ACTION.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			long maxAge = 
					intent.getLongExtra(MAX_AGE_EXTRA, DEFAULT_MAX_AGE_MILLISECS);
			if (filename != null && !"".equals(filename)) {
				final Playlist playlist = loadPlaylist(filename, maxAge);
		    	// Checked whatever the load returned. A cancel can come from the service flag, the
		    	// loader's state, or an expander left from an earlier expand.
		    	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
			    	setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
		    	}
				if (playlist != null) {
					if (playlist == null) return;
					Intent broadcast = new Intent();
			    	broadcast.setAction(ACTION_LOADED);
			    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    	// Stored before the broadcast, so receivers that call getLoadedPlaylist see
			    	// the new playlist.
			    	loadedPlaylist = playlist;
			    	broadcast.putExtra(FILENAME_EXTRA, filename);
			    	broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			    	broadcastManager.sendBroadcast(broadcast);
				} else {
					Intent broadcast = new Intent();
			    	broadcast.setAction(ACTION_NOT_LOADED);
			    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
					// the loader failed or was cancelled without an exception.
					broadcast.putExtra(STATUS_EXTRA, status.name());
					broadcast.putExtra(FILENAME_EXTRA, filename);
			    	broadcastManager.sendBroadcast(broadcast);
			    	return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (EXPAND_ACTION.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion needs a playlist from a prior load or from setLoadedPlaylist. Otherwise it
			// ends with ERROR_EXPANDING.
			Playlist playlistToExpand = loadedPlaylist;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlistToExpand.id;
			int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
			int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
			int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
			int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			// Saving happens only when the filename is not empty and SAVE_AFTER_EXPANDING is true.
			// For example, "a.json" with the flag false gives no save. A missing filename (null)
			// passes the empty check, and savePlaylist then reports ERROR_SAVING.
			boolean savePlaylist = !"".equals(filename);
			boolean saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
			savePlaylist&=saveAfterExpanding;
			Playlist expandedPlaylist = null;
	        if (cancelled) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, playlistToExpand.id);
	        } else if (playlistToExpand != null) {
		        Resources resources = getResources();
		        if (resources != null) {
			        // The loaded playlist's metadata is copied onto the expander before expand, so
			        // the built playlist keeps it.
			        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
		        	if (expander != null) {
		    	        String[] files = resources.getStringArray(filesResId);
		    	        String[] titles = resources.getStringArray(titlesResId);
		    	        String[] descriptions = resources.getStringArray(descriptionsResId);
		    	        String[] trackTypes = resources.getStringArray(trackTypesResId);
				        expander.description = playlistToExpand.description;
				        expander.author = playlistToExpand.author;
				        expander.title = playlistToExpand.title;
				        expander.imageUrl = playlistToExpand.imageUrl;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		        	}
		        }
	        }
	        
	    	// Catches a cancel that onStartCommand or onDestroy made during expansion, after the
	    	// expander has returned.
	    	if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
	    	}
	    	
			if (expandedPlaylist != null) { 
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told first. Then the static playlist is replaced and
				// ACTION_EXPANDED is sent.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
			    	broadcast.setAction(ACTION_EXPANDED);
			    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    	loadedPlaylist = expandedPlaylist;
			    	broadcast.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
			    	broadcastManager.sendBroadcast(broadcast);
				}
		    	// The save uses the expanded playlist. Its SAVED or ERROR broadcast follows the
		    	// EXPANDED one.
		    	if (savePlaylist) {
		    		savePlaylist(expandedPlaylist, filename);
		    		return;
		    	}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (SAVE_ACTION.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the static field holds. When it is null, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlistToSave = loadedPlaylist;
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			
			savePlaylist(playlistToSave, filename);

		} else if (CANCEL_ACTION.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued, so a cancel takes effect while
    	// the worker is still busy with an earlier intent. The cancel intent itself is still
    	// queued, and onHandleIntent ignores it.
    	if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
    		cancelled = true;
    		if (loader != null) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    private static final String PREFIX =
    		"com.mivorio.dev130378.app157393.Radio5195.PlaylistManager.";
    /**
     * Extras use this prefix, which differs from the one used for actions and broadcasts.
     */
    private static final String EXTRA_PREFIX =
    		"com.mivorio.dev130378.app157393.PlaylistManager.";

    /**
     * The preferences file that holds the status, as an enum name under the STATUS key.
     */
    private static final String PLAYLIST_MANAGER_PREFS_FILE_NAME =
    		"com.mivorio.dev130378.app157393.Radio5195.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";
    
	private static final String LOAD_ACTION =
			PREFIX + "action.LOAD";
	private static final String ACTION_LOADED =
			PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_NOT_LOADED =
			PREFIX + "broadcast.PLAYLIST_NOT_LOADED";


	static final String FILENAME_EXTRA =
			EXTRA_PREFIX + "extra.FILENAME";
	static final String PLAYLIST_ID_EXTRA =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String MAX_AGE_EXTRA =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String STATUS_EXTRA =
			EXTRA_PREFIX + "extra.STATUS";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS =
			24 /* hours */ * 60 /* minutes */ * 60 /* seconds */ * 1000;
	
	private static final String EXPAND_ACTION =
			PREFIX + "action.EXPAND";
	private static final String ACTION_EXPANDED =
			PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String DESCRIPTIONS_RES_ID_EXTRA =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String TITLES_RES_ID_EXTRA =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String FILES_RES_ID_EXTRA =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	private static final String SAVE_ACTION =
			PREFIX + "action.SAVE";
	private static final String ACTION_SAVED =
			PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String SAVE_AFTER_EXPANDING_EXTRA
			= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	static final String ACTION_ERROR =
			PREFIX + "broadcast.ERROR";
	
	static final String CANCEL_ACTION =
			PREFIX + "action.CANCEL";
}
