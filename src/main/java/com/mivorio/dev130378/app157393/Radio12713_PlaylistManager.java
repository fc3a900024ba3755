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

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. The status is saved
 * to shared preferences so that other components can query it through the static readers. CANCEL
 * is handled in onStartCommand because the worker is busy while a request runs.
 */
public class Radio12713_PlaylistManager extends IntentService {
	private static final String ACTION_BROADCAST_PREFIX = "com.mivorio.dev130378.app157393.Radio12713.PlaylistManager.broadcast.";
	
	/**
	 * If a load is currently in progress, cancel it. This is handled in 
	 * <code>onStartCommand()</code>, not in onHandleIntent.
	 */
	static final String ACTION_CANCEL = "com.mivorio.dev130378.app157393.Radio12713.PlaylistManager.action.CANCEL";
	
	private static final String PREFERENCES_FILE = "com.mivorio.dev130378.app157393.Radio12713.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus status = null;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains(PREF_STATUS))) {
            String statusName = preferences.getString(PREF_STATUS, defaultStatus.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        
        if (status == null) {
            status = defaultStatus;
        }
        
        return status;
    }
	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true during
	 * an expand.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or set them on the main
	 * thread while onHandleIntent runs on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set, nothing here clears it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * This is static and shared by every instance. It is replaced after a successful load or
	 * expand, and SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null if the playlist is stale, missing, unreadable, cancelled or the loader reports
	 * an error. In the last two cases the status is left as it was (LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		
		// Create a Playlist Loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the read itself does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// a positive maximum age rejects playlists saved too long ago
					long timeSinceLastSave = now - loader.timestamp;
					// A negative age (saved in the future) is treated as stale too. With the
					// one-day maximum of 86,400,000 ms, a save 25 h old (90,000,000 ms) is STALE.
					if (maxAgeMillis > 0 && ((timeSinceLastSave < 0) || (timeSinceLastSave > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					playlist = loader.read(this);

					setStatus(PlaylistStatus.FRESH);

					// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}

			} catch (FileNotFoundException ex) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException ex) {
	        	ex.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename yields ERROR_SAVING plus an error broadcast,
	 * with no write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING has to be stored before the write: onDestroy skips cancelling the loader while
		// the status is SAVING.
		setStatus(PlaylistStatus.SAVING);
		
		// Create a Playlist Loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED");
				intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				intent.putExtra(Radio12713_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
		}
	}
	
	/**
	 * ACTION_CANCEL and the broadcast actions also start with this prefix, so getActionPrefix
	 * matches all of them.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app157393.Radio12713.PlaylistManager.";
	
	/**
	 * Unlike the action prefix, this one has no Radio12713 part, so senders must use these
	 * constants rather than build keys by hand.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app157393.PlaylistManager.extra.";
	
	/**
	 * Get the prefix for all actions this {@link IntentService} can process.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	
	/**
	 * Broadcast this when an error occurs loading or saving the playlist or 
	 * expanding a virtual playlist.  Add the following extras to the intent: <ul>
	 * <li>EXTRA_STATUS</li> 
	 * <li>EXTRA_FILENAME or EXTRA_PLAYLIST_ID (only one required)</li></ul>
	 */
	public static final String ACTION_BROADCAST_ERROR = 
		ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Load the playlist from a file. 
	 * Available extras:<ul>
	 * <li><code>CATEGORY_DEFAULT</code> Category to add.</li>
	 * <li><code>PlaylistManager.action.LOAD</code> Action to perform, 
	 * identifies this as a load request.</li>
	 * <li><code>EXTRA_FILENAME</code> Absolute path to load from (required).</li>
	 * <li><code>EXTRA_MAX_AGE_MILLISECS</code> Maximum age allowed since last 
	 * save. Set to zero to load from disk regardless of age.</li></ul>
	 */
	public static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	
    /**
	 * Broadcast this if a playlist has been loaded. Add the following extras to 
	 * the intent:<ul>
	 * <li>EXTRA_FILENAME</li> 
	 * <li>EXTRA_PLAYLIST_ID</li></ul>
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = 
		ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	/**
	 * Broadcast this if a playlist could not be loaded. Add the following 
	 * extras to the intent: <ul>
	 * <li>EXTRA_STATUS</li> 
	 * <li>EXTRA_FILENAME</li></ul>
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = 
		ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
    /**
	 * Expand the virtual playlist from internal resources. Available 
	 * extras:<ul>
	 * <li><code>CATEGORY_DEFAULT</code> Category to add.</li>
	 * <li><code>PlaylistManager.action.EXPAND</code> Action to perform, 
	 * identifies this as an expand request.</li>
	 * <li><code>EXTRA_FILES_RES_ID</code> String array resource listing the 
	 * files to expand.</li>
	 * <li><code>EXTRA_FILENAME</code> Absolute path to save to (optional).
	 * <li><code>EXTRA_TITLES_RES_ID</code> String array resource containing the 
	 * titles to use for the tracks.</li> 
	 * <li><code>EXTRA_DESCRIPTIONS_RES_ID</code> String array resource 
	 * containing the descriptions to use for the tracks.</li>
	 * <li><code>EXTRA_TRACK_TYPES_RES_ID</code> String array resource 
	 * containing the track types.</li>
	 * <li><code>EXTRA_SAVE_AFTER_EXPANDING</code> Indicates if the playlist 
	 * should be saved after it is done being created.</li></ul>
	 */
	public static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Save the current playlist to a file.<br/>
	 * Required extra: EXTRA_FILENAME
	 */
	public static final String ACTION_SAVE = 
		ACTION_PREFIX + "action.SAVE";
	
	/**
	 * The Playlist Manager has saved the playlist to a file.<br/>
	 * Extra containing the filename will be <code>EXTRA_FILENAME</code>.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = 
		ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Add this category to all of the above broadcasts. 
	 */
	public static final String CATEGORY_DEFAULT = 
		android.content.Intent.CATEGORY_DEFAULT;
	
	/**
	 * Required extra for 'ACTION_BROADCAST_ERROR' action, contains the 
	 * name of the current <code>PlaylistStatus</code>.
	 */
	public static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";
	
	/**
	 * Extra containing the filename for the ACTION_LOAD, ACTION_EXPAND, and  
	 * ACTION_SAVE intents.
	 */
	public static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";
	
	/**
	 * Maximum age in milliseconds of the saved playlist for a Load intent. 
	 * Zero or less loads regardless of age; defaults to one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * Extra containing the ID for the ACTION_BROADCAST_ERROR action when an 
	 * error occurs during an expand.
	 */
	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Resource ID for the list of files to expand when manually expanding.
	 */
	public static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	
	/**
	 * Resource ID for the list of titles to use when manually expanding.
	 */
	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	
	/**
	 * Resource ID for the list of descriptions to use when manually expanding.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	/**
	 * Resource ID for the list of track types to use when manually expanding.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * Indicate whether to save the playlist after expanding it.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	public Radio12713_PlaylistManager() {
		// This name is given to the worker thread.
		super("Radio12713_PlaylistManager");
	}
	
	/**
	 * Create a Load intent for the given file that ignores the age of the 
	 * saved playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio12713_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// The value must be a long (0L). Bundle's typed getters return the default for a value of
		// another type, so an int 0 would leave the one-day limit in force.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * The field is set first, then written with commit(), which writes synchronously. Once this
	 * returns, readStatus from another component sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(Radio12713_PlaylistManager.PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(Radio12713_PlaylistManager.PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS comes from the current status field, so call setStatus before this method.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
    	intent.setAction(ACTION_BROADCAST_ERROR);
    	intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio12713_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Radio12713_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(Radio12713_PlaylistManager.EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through this local manager, so receivers must register with
		// LocalBroadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// A save that is in progress is left to finish. A pending or busy load and any expander
		// are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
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

    	Playlist outputPlaylist = null;
    	String filename = "";
    	
    	if (intent != null) {
	    	String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	
	        	// LOADING is stored before the filename is checked, and an error below replaces
	        	// it.
	        	setStatus(PlaylistStatus.LOADING);
	        	
	        	filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// The default applies when the extra is absent: 1000*60*60*24 = 86,400,000 ms, one
	        	// day, which fits in an int.
	        	long maxAgeMillisecs = intent.getLongExtra(
	        			EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
	        	
	        	if (filename == null || "".equals(filename)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}
	        	outputPlaylist = loadPlaylist(filename, maxAgeMillisecs);
	        	
	        	// The expander may remain from an earlier EXPAND on this instance. Its
	        	// cancellation also counts here.
	        	if (cancelled 
	        			|| ((loader != null) && loader.isCancelled()) 
	        			|| ((expander != null) && expander.isCancelled())) {
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	} else {
	        		if (outputPlaylist != null) {
	        			Intent broadcastIntent = new Intent();
	        			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
	        			broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	        			// The playlist is published before the broadcast, so receivers calling
	        			// getCurrentPlaylist see the new one.
	        			currentPlaylist = outputPlaylist;
	        			broadcastIntent.putExtra(Radio12713_PlaylistManager.EXTRA_FILENAME, filename);
	        			broadcastIntent.putExtra(Radio12713_PlaylistManager.EXTRA_PLAYLIST_ID, outputPlaylist.id);
	        			broadcastManager.sendBroadcast(broadcastIntent);
	        		} else {
	                	Intent broadcastIntent = new Intent();
		            	broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		            	broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		            	// The status here is STALE, NOT_FOUND or ERROR_LOADING. It is still
		            	// LOADING if the loader stopped without throwing.
		            	broadcastIntent.putExtra(Radio12713_PlaylistManager.EXTRA_STATUS, status.name());
		        		broadcastIntent.putExtra(Radio12713_PlaylistManager.EXTRA_FILENAME, filename);
		        		broadcastManager.sendBroadcast(broadcastIntent);
		        		return;
	        		}
	        	}
	        	
	        } else if (ACTION_EXPAND.equals(action)) {
	        	
	        	// EXPAND needs a current playlist loaded first. Its id, folder and other metadata
	        	// are carried onto the expanded playlist.
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	Playlist simpleFeed = currentPlaylist;
	        	String simpleFeedId = null;
            	if (simpleFeed != null) {
            		simpleFeedId = simpleFeed.id;
            	} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	int filesResId = 0; 
            	int titlesResId = 0;
            	int descriptionsResId = 0;
            	int typesResId = 0;
            	boolean shouldSave = false;
            	
            	filesResId = intent.getIntExtra(
                		Radio12713_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(
                		Radio12713_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(
                		Radio12713_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                typesResId = intent.getIntExtra(
                		Radio12713_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(
                		Radio12713_PlaylistManager.EXTRA_FILENAME);
                // Only an empty filename is excluded here. A null filename with the flag set
                // reaches savePlaylist, which reports ERROR_SAVING.
                shouldSave = (!"".equals(filename)) && intent.getBooleanExtra(
                		Radio12713_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
	        	
	        	if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, simpleFeed.id);
	        		outputPlaylist = null;
	        	} else {        	

		        	Resources resources = null;
		        	if (simpleFeed != null) {
			        	resources = getResources();
		        	}
		        	
	        		if (resources != null) {
	        			expander = new Playlist.PlaylistExpander(
	        					simpleFeed.id, simpleFeed.folder);
	        			if (expander != null) {
	        				// All four resource ids are needed. A missing extra stays 0, and
	        				// getStringArray then throws Resources.NotFoundException.
	        				String[] files = resources.getStringArray(filesResId);
	        				String[] titles = resources.getStringArray(titlesResId);
	        				String[] descriptions = resources.getStringArray(
	        						descriptionsResId);
	        				String[] types = resources.getStringArray(typesResId);
	        				
	        				expander.description = simpleFeed.description;
	        				expander.author = simpleFeed.author;
	        				expander.imageUrl = simpleFeed.imageUrl;
	        				expander.link = simpleFeed.link;
			        		outputPlaylist = expander.expand(files, titles,
			        				descriptions, types).build();
			        			
	        			}
	        		}
	        	}
        	
	        	if ((expander != null) && expander.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, simpleFeedId);
	        		return;
	        	} else {
        			if (outputPlaylist != null) {
        				setStatus(PlaylistStatus.EXPANDED);
        				// AudioService receives the expanded playlist.
        				AudioService.onPlaylistExpanded(outputPlaylist);
        				Intent broadcastIntent = new Intent();
        				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
        				broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        				// currentPlaylist is replaced before the broadcast so receivers read the
        				// expanded playlist.
        				currentPlaylist = outputPlaylist;
        				broadcastIntent.putExtra(Radio12713_PlaylistManager.EXTRA_PLAYLIST_ID, outputPlaylist.id);
        				broadcastManager.sendBroadcast(broadcastIntent);
        			} else {
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, simpleFeedId);
        				return;
        			}
	        	}
	        	
	        	// A save runs only after a successful expand, and it sets its own SAVING/SAVED
	        	// status.
	        	if (shouldSave) {
	        		savePlaylist(outputPlaylist, filename);
	        		return;
	        	}
	        	
	        } else if (ACTION_SAVE.equals(action)) {
	        	// SAVE uses whatever currentPlaylist holds. A null one is reported as
	        	// ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
	    		savePlaylist(
	    				currentPlaylist, 
	    				intent.getStringExtra(EXTRA_FILENAME));
	        	return;
	        } else if (Radio12713_PlaylistManager.ACTION_CANCEL.equals(action)) {
	        	// This action is handled in onStartCommand()
	        }
    	}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		
		// Cancel is handled here, not in onHandleIntent
    	if (intent != null) {
    		if (Radio12713_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
    			this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
    			this.stopSelf();
    		}
    	}
		
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Broadcast this after the playlist has been expanded. Add the following 
	 * extra to the intent:<ul>
	 * <li>EXTRA_PLAYLIST_ID</li></ul>
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = 
		ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
}
