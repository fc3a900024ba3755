/*
 * Runs playlist loading, saving and expansion one request at a time on the IntentService worker
 * thread, chosen by the intent action. The static current playlist links the steps: a load sets
 * it, a save writes it to a file, and an expand uses it as a template and then replaces it. Each
 * step writes its status to shared preferences, so other components can query progress through the
 * static read helpers even when the service is not running. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. A cancel request is acted on in
 * onStartCommand rather than on the worker queue.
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

/**
 * Manager for loading, expanding and saving playlists in a background service (intent service actually).
 */
public class Radio5186_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names start with this prefix, while the extra keys use a different one.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev130378.app157393.Radio5186.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String PREFS_FILE = "com.mivorio.dev130378.app157393.Radio5186.PlaylistManager";
	public static final String SHARED_PREF_KEY_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread assigns it in onHandleIntent while onStartCommand and
	 * onDestroy read and cancel it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel request and never cleared in this class, so once set every later load
	 * or expand on this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any single service instance in the process and is shared with callers
	 * of getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates and returns a new intent to load the specified file.
	 * @param context Context used to build the intent.
	 * @param filename Playlist filename to load.
	 * @return New intent to load the specified file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit 0 max age turns off the staleness check in loadPlaylist. Without this
		// extra, onHandleIntent would fall back to a one-day limit.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio5186_PlaylistManager.class);
		intent.putExtra(Radio5186_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio5186_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from the specified file and checks if it's new enough.
     * @param filename Playlist filename to load.
     * @param maxAgeMsecs Maximum age in milliseconds for the playlist to be considered fresh.  Anything
	 *                    older will be considered stale.
     * @return The loaded playlist, or null if there was a problem loading it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
		// Returns null with status unchanged (still LOADING) when the loader was cancelled or
		// failed. It also returns null for a stale file (STALE), a missing file (NOT_FOUND) or an
		// IOException (ERROR_LOADING). The result is non-null only on the FRESH path.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadStart = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: a load started at 10,000 ms with a file timestamp of 4,000 gives an
					// age of 6,000. With a max age of 5,000 that is STALE. A timestamp later than
					// the load start gives a negative age and is also treated as stale.
					long playlistAge = loadStart - loader.timestamp;
					if (maxAgeMsecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMsecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// AudioService is told about the playlist before this method returns, so
						// it learns of it before the loaded broadcast is sent.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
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

    public Radio5186_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Radio5186_PlaylistManager");
    }

	@Override
	public void onCreate() {
		// Every broadcast path relies on this being set before onHandleIntent runs.
		super.onCreate();
		// Get an instance of the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Leaves the loader untouched while status is SAVING, so a save in progress is not cancelled
	 * when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// Cancel any loading or expanding.
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
			(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Reads the persisted status rather than the instance field, so any component with a context
	 * can see the last status written. It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SHARED_PREF_KEY_STATUS)) {
				String statusString = prefs.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the prefix of the actions and broadcasts handled by this service.
	 * @return Action prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the new current playlist.
	 * @param playlist New playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio5186_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Returns the current playlist.
	 * @return Current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return Radio5186_PlaylistManager.currentPlaylist;
	}

	/**
	 * Updates the field and then commits synchronously, so the stored value is already visible to
	 * readStatus when this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name goes with every error, so receivers can tell which step failed. The
	 * filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(result);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Starts as true and is cleared only after a successful save. A null playlist, a null or
		// empty filename, or an IOException all end in ERROR_SAVING plus an error broadcast.
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader here also makes onDestroy see the saving loader, which it
			// leaves running because status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				error = false;
				// Broadcast BROADCAST_PLAYLIST_SAVED to update the UI.
				Intent result = new Intent();
				result.setAction(BROADCAST_PLAYLIST_SAVED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(result);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Called on the worker thread, one queued intent at a time, so the actions never overlap
		// one another.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86,400,000 ms, one day, and it applies only when the extra is
				// absent.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING instead of the not-loaded broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// Broadcast BROADCAST_PLAYLIST_NOT_LOADED to update the UI.
						Intent result = new Intent();
						// Covers stale, missing, unreadable and failed loads alike. The status
						// extra tells receivers which one it was, and for a failed loader it is
						// still LOADING.
						result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						result.putExtra(EXTRA_STATUS, status.name());
						result.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(result);
					} else {
						if (playlist != null) {
							// Broadcast BROADCAST_PLAYLIST_LOADED to update the UI.
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before broadcasting, so receivers calling
							// getCurrentPlaylist already get the new one.
							currentPlaylist = playlist;
							result.putExtra(EXTRA_FILENAME, filename);
							result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(result);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current at the time this intent is handled. With none
				// loaded, it ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Reading the static field once into a local keeps the whole expansion on the same
				// template, even if setCurrentPlaylist is called meanwhile.
				final Playlist template = currentPlaylist;
				if (template != null) {
					String originalId = template.id;
					Playlist playlist = null;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving, but a null one passes this check.
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this point skips expansion entirely and reports
					// the template's id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
					} else {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(template.id, template.folder);
							if (expander != null) {
								// Load new playlist items from the expander.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expander is built with only id and folder, so the remaining
								// metadata is copied over from the template.
								expander.author = template.author;
								expander.link = template.link;
								expander.description = template.description;
								expander.imageUrl = template.imageUrl;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expansion, so a cancel that lands during expand wins even if a
					// playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, and currentPlaylist switches
						// to it just below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// Broadcast BROADCAST_PLAYLIST_EXPANDED to update the UI.
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, as for a load, so the expanded playlist
							// becomes the template for any later expand and the source for later
							// saves.
							currentPlaylist = playlist;
							result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(result);
						}
						if (saveAfterExpanding) {
							// Runs after the expanded broadcast, and savePlaylist then sends its
							// own saved or error broadcast.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is no id to report, so the error carries
					// neither filename nor id.
					broadcastError(null, null);
				}
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// Runs on the main thread as soon as the request arrives. Handling cancel here stops
		// running work at once rather than leaving the request queued behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Cancel any loading or expanding.
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asks the service to stop, which leads to onDestroy. The super call below still
			// queues the intent, and onHandleIntent ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent,flags,startId);
	}
}
