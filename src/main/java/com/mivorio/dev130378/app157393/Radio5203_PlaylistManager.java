/*
 * Loads a playlist file, expands the current playlist from string-array resources, or saves it,
 * handling one queued intent at a time on the IntentService worker thread. Each step records a
 * PlaylistStatus in the volatile field and in private SharedPreferences, so any component with a
 * context can query progress through the static getStatus and is... helpers. Results go out as
 * local broadcasts: loaded, not loaded, expanded, saved or error. The loaded or expanded playlist
 * is kept in a static field shared with callers. A CANCEL intent is caught in onStartCommand on
 * the main thread, because onHandleIntent would only reach it after the running load or expand had
 * finished.
 */
package com.mivorio.dev130378.app157393;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio5203_PlaylistManager extends IntentService {

    // Constants
    private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app157393.Radio5203.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app157393.Radio5203.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app157393.Radio5203.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app157393.Radio5203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app157393.Radio5203.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PREVIOUS_STATUS_KEY = "STATUS";
    private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev130378.app157393.Radio5203.PlaylistManager";

    // The currently loaded or expanded playlist (accessable outside the IntentService)
    private static Playlist currentPlaylist;

    // PlaylistLoader and PlaylistExpander for the playlist currently being loaded
    private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

    // Broadcaster
    private LocalBroadcastManager broadcaster;

	// Set once a cancel request has been received
	private volatile boolean cancelled;

    // PlaylistStatus for the previous playlist operation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio5203_PlaylistManager() {
		// The name given to super names the worker thread.
		super("Radio5203_PlaylistManager");
	}

	// Actions
	private static final String ACTION_LOAD = "com.mivorio.dev130378.app157393.Radio5203.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app157393.Radio5203.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app157393.Radio5203.PlaylistManager.action.SAVE";	
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app157393.Radio5203.PlaylistManager.action.CANCEL";

	// Parameters
	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.PLAYLIST_ID";	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Only honoured when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //  Maximum cache age (in milliseconds)
    private static final long MAX_CACHE_AGE = DateUtils.DAY_IN_MILLIS * 1;


    // *******  Broadcaster Methods

    public static String getActionPrefix() {
        // Every action and broadcast name in this class starts with this prefix, so receivers can
        // match on it.
        return "com.mivorio.dev130378.app157393.Radio5203.PlaylistManager.";
    }

    // *******  Loading/Expanding/Saving Playlists

    // Create a LOAD intent with no cache age limit
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio5203_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
        // A zero age disables the staleness check in loadPlaylistFile, which tests maxCacheAge >
        // 0. Intents without this extra fall back to the one-day MAX_CACHE_AGE in onHandleIntent.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns the read playlist, or null when the file is stale, missing, unreadable, or the
	 * loader was cancelled or failed. In the cancelled or failed case the status is left as the
	 * caller set it.
	 */
	private Playlist loadPlaylistFile(final String filename, long maxCacheAge) {
        Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
                // Taken before the load so the age is measured from when the request started. For
                // example, with a one-day limit (86,400,000 ms), a file stamped 90,000,000 ms
                // earlier is stale.
                final long timeStamp = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // A negative age means the stored timestamp lies in the future.
                    long loadedCacheAge = timeStamp - playlistLoader.timestamp;
                    // Bad timestamp is also stale cache file
                    if (maxCacheAge > 0 && (loadedCacheAge < 0 || loadedCacheAge > maxCacheAge)) {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    } else {
                        result = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the freshly read playlist before the caller
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
				}
			} catch (FileNotFoundException e) {
					// Caught before IOException because FileNotFoundException is its subclass; the
					// reverse order would not compile.
					setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
        return result;
	}

    /**
     * Reads the persisted status, so it survives the service being destroyed. Returns UNKNOWN when
     * nothing has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREVIOUS_STATUS_KEY)){
            result = PlaylistStatus.valueOf(preferences.getString(PREVIOUS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast. A successful save broadcasts SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the playlistLoader field, which is why onDestroy leaves it alone while the
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent responseIntent = new Intent(BROADCAST_PLAYLIST_SAVED);
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                responseIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(responseIntent);
                // Returning here skips the error path below; an IOException falls through to it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so the stored status is in place before any broadcast that
        // follows reports it.
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREVIOUS_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name so receivers can tell which failure or cancellation
        // occurred.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = Radio5203_PlaylistManager.getStatus(context);
        // All three helpers read the persisted status, not the instance field, because callers
        // have no service instance.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = Radio5203_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every result path sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
        // Marks the loader cancelled only when no save is in progress, so a save is never
        // interrupted. The expander is cancelled regardless.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
			    if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    // Status="cancel" and exit
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			    }
            }
        }
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
        super.onDestroy();
	}

	// Background processing of intents
	@Override
	protected void onHandleIntent(Intent intent) {
		// Stays null unless a load or expansion succeeds; the later branches decide what to
		// broadcast from it.
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit; createLoadIntent sends 0 for no limit.
				long maxCacheAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_CACHE_AGE);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylistFile(filename, maxCacheAge);
					// Cancellation is checked first, so even a successfully read playlist is
					// discarded. Once set, cancelled stays true for this service instance, and
					// later queued loads are reported as cancelled too.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled() ||
							(playlistExpander != null && playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
                        if (playlist != null) {
                            final Intent intent2 = new Intent(BROADCAST_PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(intent2);
                        }
					} else {
                        // Reached for stale, missing, unreadable, cancelled-by-loader-state or
                        // failed files. The status extra tells receivers which of these applied.
                        final Intent intent2 = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(EXTRA_STATUS, status.name());
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(intent2);
                    }
				} else {
                    // A missing or empty filename is treated as a load error without touching the
                    // file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                // Stays empty for error broadcasts when no current playlist exists.
                String playlistId = "";
				if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename still enables it, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Catches a cancel that arrived before expansion started.
					if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
						playlist = null;
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id and folder, then
							// copies its metadata before expanding from the four arrays.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								final String[] types = resources.getStringArray(trackTypesResourceId);
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.link = currentPlaylist.link;
								playlist = playlistExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// Checked after expand, so a cancel during expansion discards the result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
					} else if (playlist != null) {
                        // Status is set before the audio service and receivers learn of the new
                        // playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is given the newly expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent intent2 = new Intent(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared current playlist.
                            Radio5203_PlaylistManager.currentPlaylist = playlist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(intent2);
                        }
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so receivers see the expansion
							// before the save result.
							savePlaylist(playlist, filename);
						}
					} else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
				} else {
                    // No current playlist to expand, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the shared current playlist holds at this moment, which may be
                // null.
                savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the load or
		// expansion already running. stopSelf ends the service once queued work drains, and super
		// still queues the cancel intent, which onHandleIntent ignores.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	
}
