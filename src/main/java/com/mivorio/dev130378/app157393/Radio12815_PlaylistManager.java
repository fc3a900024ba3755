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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs as an {@link IntentService} to load, expand, or save a playlist.
 */
public class Radio12815_PlaylistManager extends IntentService {

	/**
	 * The default maximum age in milliseconds that a playlist's file can be
	 * before it counts as stale.
	 */
	private final static long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day in millisecs

	private final static String PREFS_NAME = "com.mivorio.dev130378.app157393.Radio12815.PlaylistManager";
	private final static String STATUS_PREFS_KEY = "STATUS";

	// These are the Actions which might be specified with the Intent.
	public static final String ACTION_LOAD = "com.mivorio.dev130378.app157393.Radio12815.PlaylistManager.action.LOAD";

	public static final String ACTION_SAVE = "com.mivorio.dev130378.app157393.Radio12815.PlaylistManager.action.SAVE";

	public static final String ACTION_EXPAND = "com.mivorio.dev130378.app157393.Radio12815.PlaylistManager.action.EXPAND";
	
	public static final String ACTION_CANCEL = "com.mivorio.dev130378.app157393.Radio12815.PlaylistManager.action.CANCEL";
	
	// name of the broadcast actions
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app157393.Radio12815.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app157393.Radio12815.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app157393.Radio12815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app157393.Radio12815.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = "com.mivorio.dev130378.app157393.Radio12815.PlaylistManager.broadcast.ERROR";
	
		
	// names of the keys in the Intent extra to specify various params or to
	// return results.
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS";

	
	/**
	 * This is static so the playlist outlives each service instance between intents. It is never
	 * persisted, so it is null again in a new process.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * onStartCommand runs on the main thread and onHandleIntent on the worker thread. These fields
	 * are volatile so each thread sees the other's writes.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	

	private LocalBroadcastManager broadcastManager; 
	
	/**
	 * Convenience method which returns the Intent to be used to start
	 * PlaylistManager with the ACTION_LOAD action
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio12815_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means no age limit in loadPlaylist, so loads started here never come back
		// STALE. The one-day default applies only when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	
	/**
	 * Loads playlist data from the file specified by filename param. If the
	 * file exists and is younger than maxAgeMilliSecs, the playlist is loaded
	 * and returned. Otherwise, the status is set to STALE, NOT_FOUND or
	 * ERROR_LOADING and null is returned.
	 * 
	 * @param filename
	 * @param maxAgeMilliSecs
	 * @return the loaded playlist or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from when the load began.
				// For example, with the one-day limit of 86,400,000 ms, a file written 2 hours ago
				// has age 7,200,000 and is FRESH. A timestamp later than now gives a negative age,
				// which counts as STALE unless the limit is 0 or less.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
 
				// age of the loaded file
				long age = now - loader.timestamp;
				// if max age of 0 is passed in, there is NO age limit
				if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs))) {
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
	 * Reads the status from preferences
	 * 
	 * @param wrapper
	 * @return the status
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS_PREFS_KEY)) {
				String statusName = settings.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException for a name that matches no constant.
				// Renaming a PlaylistStatus constant makes names already stored under this key
				// unreadable.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	/**
	 * @return the playlist manager's preferences name followed by a dot
	 */
	public static String getPreferencesName() {
		// Callers get the name with a trailing dot, for building prefixed keys.
		return PREFS_NAME + ".";
	}

	
	public Radio12815_PlaylistManager() {
		super("Radio12815_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// While a save is running, the loader is not marked cancelled, so destroying the service
		// does not cut a save short.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null ) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if ((filename != null) && !"".equals(filename)) {
			
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					
					// Cancellation is seen three ways: the flag set by onStartCommand, or the
					// loader or expander marked cancelled. Any of them reports CANCELLED_LOADING,
					// even when a playlist was loaded.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
					
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on a successful load. Stale,
								// missing or failed loads keep the previous one.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
					
							return;
						}
					
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carries the reason the load failed, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
					
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The static is copied into a local so a concurrent setCurrentPlaylist cannot swap
				// the base mid-expansion.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					// The id is kept so error broadcasts can name the base playlist.
					final String baseplaylistId = basePlaylist.id;
					// All four array ids are required. 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it, which nothing here
					// catches.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off. A null filename with the save flag
					// set still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean save = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist playlist = null;
					
					// check for cancel state before we start expanding
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						
					} else if (basePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(basePlaylist.id, basePlaylist.folder);
							if (expander != null) { 
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
								
								// carry the base playlist's settings over to the expander
								expander.author = basePlaylist.author;
								expander.title = basePlaylist.title;
								expander.imageUrl = basePlaylist.imageUrl;
								expander.description = basePlaylist.description;
								
								playlist = expander.expand(files, titles, descriptions, trackTypeStrings).build();
							}
						}
					}
					
					// Cancellation is checked before the null result, so a cancelled expansion
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseplaylistId);
						
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseplaylistId);

					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before any save, so
							// this save and any later ACTION_SAVE write the expanded list.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					
						if (save) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// Setting SAVING here also keeps onDestroy from cancelling the loader during this
				// save.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing has been loaded or expanded, currentPlaylist is null and the result
				// is ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Saves the playlist to the specified filename. If the playlist or the
	 * filename is missing, or saving fails, reports ERROR_SAVING.
	 * 
	 * @param playlist - the playlist to be saved.
	 * @param filename - the playlist will be written to this file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced so that a cancel arriving during the save reaches this
			// loader.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This is reached on a missing playlist, a null or empty filename, or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the status to the new status and saves this to preferences
	 * 
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFS_KEY, newStatus.name());
				// commit writes synchronously, so once setStatus returns, readStatus and the
				// static is*() checks see the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an ERROR intent. Puts the STATUS in the Intent and optionally 
	 * the filename and/or the baseplaylistId 
	 * 
	 * @param filename - the filename, may be null
	 * @param baseplaylistId - the baseplaylistId, may be null
	 */
	private void broadcastError(String filename, String baseplaylistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the status field, so callers must call setStatus before calling this method.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (baseplaylistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, baseplaylistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Returns true if status is EXPANDING
	 * 
	 * @param wrapper
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if status is LOADING or EXPANDING
	 * 
	 * @param wrapper
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus currentStatus = readStatus(wrapper);
		return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if status is SAVING or EXPANDING
	 * 
	 * @param wrapper
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus currentStatus = readStatus(wrapper);
		return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Sets the current playlist, DOES NOT store it in preferences
	 *  
	 * @param playlist - the new playlist assigned to the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist; 
	}
	
	
	/**
	 * Handles ACTION_CANCEL by cancelling any running load or expansion and
	 * stopping the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// check for the ACTION_CANCEL intent and cancel all associated
		// background tasks if it is specified
		if (intent != null) {
			// This runs on the main thread as soon as the intent arrives. Cancellation does not
			// wait behind work already queued. The cancelled flag is never cleared, so every later
			// load or expand in this instance also reports cancelled.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by super. onHandleIntent ignores it because no action
		// branch matches.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
