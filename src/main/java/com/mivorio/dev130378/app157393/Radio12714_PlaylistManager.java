/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus in a field
 * and also persisted to SharedPreferences, so the static query helpers can read it without a
 * service instance. A load fills the process-wide loadedPlaylist. An expand rebuilds that playlist
 * from four string-array resources and can chain into a save, and a save writes loadedPlaylist to
 * a file. ACTION_CANCEL is handled in onStartCommand on the main thread; it sets volatile flags
 * that the worker checks after each load or expansion.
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

public class Radio12714_PlaylistManager extends IntentService {
	// ---- ACTIONS properties ----
	private static final String BROADCAST_PREFIX = "com.mivorio.dev130378.app157393.Radio12714.PlaylistManager";
	private static final String ACTION_LOAD = BROADCAST_PREFIX + ".action.LOAD";
	
	private static final String ACTION_EXPAND = BROADCAST_PREFIX + ".action.EXPAND";
	
	private static final String ACTION_SAVE = BROADCAST_PREFIX + ".action.SAVE";
	
	private static final String ACTION_CANCEL = BROADCAST_PREFIX + ".action.CANCEL";
	// ---- end ACTIONS properties ----
	
	// ---- BROADCASTS properties ----
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".broadcast.ERROR";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_SAVED";
	// ---- end BROADCASTS properties ----
	
	// ---- EXTRAS properties ----
	// Extras use a prefix without the "Radio12714" part
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app157393.PlaylistManager";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING"; 
	// ---- end EXTRAS properties ----
	
	// ---- SharedPreferences properties ----
	private static final String SHARED_PREFERENCES = BROADCAST_PREFIX;
	
	/**
	 * Preference key whose value is a PlaylistStatus name; getStatus passes it back through
	 * valueOf.
	 */
	private static final String SHARED_PREFERENCES_STATUS = "STATUS";
	// ---- end SharedPreferences properties ----
	
	// Actual playlist data - only need one for any PlaylistManager running in this process
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;  
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Only ever set to true, in onStartCommand, so a later expand handled by the same instance
	 * reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last setStatus call; error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager playlistBroadcaster; 
	
	public Radio12714_PlaylistManager() {
		super("Radio12714_PlaylistManager");
	}
	
	/**
	 * A max age of 0 disables the freshness check in loadPlaylist; an intent without this extra
	 * falls back to 86400000 ms in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio12714_PlaylistManager.class);
		intent.putExtra(Radio12714_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio12714_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Captures the time before loading and subtracts the loader's timestamp to get the file's age.
	 * For example, with a start time of 1,000,000, a timestamp of 400,000 and a max age of
	 * 500,000, the age is 600,000, so the result is STALE and null. A negative age, meaning a
	 * timestamp in the future, also counts as stale, and a max age of zero or less accepts any
	 * age. A null return covers stale, not found, IO error, cancelled and failed loads; the last
	 * two leave the status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMilliseconds) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				long ageOfFile = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed())) {
					ageOfFile = ageOfFile - playlistLoader.timestamp;
					if ((maxAgeMilliseconds > 0) && ((ageOfFile < 0) || (ageOfFile > maxAgeMilliseconds))) {
						// playlist is not fresh enough
						setStatus(PlaylistStatus.STALE);
					} else {
						// playlist is fresh
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService receives the playlist before onHandleIntent stores it and
						// broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one, because FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it works from any component even when no service is running;
	 * returns UNKNOWN when the key is absent.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SHARED_PREFERENCES_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return BROADCAST_PREFIX + ".";
	}
	
	/**
	 * Replaces the static playlist shared by every manager in the process; ACTION_EXPAND and
	 * ACTION_SAVE both work on it.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
	 * broadcast, and an IOException ends the same way. On success the method broadcasts
	 * PLAYLIST_SAVED and returns before reaching those lines.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);

					playlistBroadcaster.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFERENCES_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers learn which failure happened from the status extra; the filename and playlist id
	 * are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		playlistBroadcaster.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading as well, so callers see one busy phase from LOADING through
	 * expansion.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster must exist before any intent is handled, because every outcome path
		// sends through it.
		playlistBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish, so the file write is not abandoned; an
		// expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) { // Don't cancel saving
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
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

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are processed serially. An ACTION_CANCEL intent is still queued by
		// super.onStartCommand, but it matches no branch here.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked after loading and takes precedence, so a playlist
					// that did load is dropped and reported as CANCELLED_LOADING.
					if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							playlistBroadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						// Reached for stale, not found, IO error or failed loads; the status extra
						// tells receivers which one occurred.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

						playlistBroadcaster.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) { 
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy so that a setLoadedPlaylist call during expansion cannot
				// change the playlist being expanded.
				final Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					
					// The caller must supply all four array resource ids; the 0 default is not a
					// valid resource id, and getStringArray would throw for it.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty; a null filename
					// passes this test, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					final Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
					} else {
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The expander starts from the source id and folder, then copies
								// the title, description and image URL so the built playlist keeps
								// them.
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
								if (playlistExpander != null) {
									final String[] files;
									final String[] titles;
									final String[] descriptions;
									final String[] trackTypes;
									
									files = resources.getStringArray(filesId);
									titles = resources.getStringArray(titlesId);
									descriptions = resources.getStringArray(descriptionsId);
									trackTypes = resources.getStringArray(trackTypesId);
									
                                    playlistExpander.title = playlist.title;
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.imageUrl = playlist.imageUrl;

									// The four arrays are passed as parallel lists of file, title,
									// description and track type, and build returns a new
									// Playlist.
									expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								} else {
									expandedPlaylist = null;
								}
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					}
					// A cancelled expander wins over a built result, just as cancellation does for
					// loading.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Order matters: AudioService is told first, then loadedPlaylist is
						// replaced and the broadcast is sent, and only then does the optional save
						// run.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							playlistBroadcaster.sendBroadcast(expandedIntent);
						}
						
						// see if we've been asked to save the playlist
						if (saveAfterExpanding) {
							// Status moves from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else { // Playlist didn't load successfully
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
	
			} else if (ACTION_SAVE.equals(action)) {
				// If loadedPlaylist is still null, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
		}
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancelling here, on the main thread, takes effect while the worker is busy instead of
		// waiting in the queue behind the running intent.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
