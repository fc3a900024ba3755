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
 * Handles one intent at a time on a worker thread. onStartCommand runs on the main thread before
 * an intent is queued, so a CANCEL can take effect while a LOAD or EXPAND is still running.
 */
public class Radio33544_PlaylistManager
extends IntentService
{
	/**
	 * Name of the shared preferences file whose "STATUS" key holds the last PlaylistStatus.
	 * getPreferencesPrefix also builds on it.
	 */
	public static final String PREFERENCES = "com.mivorio.dev130378.app157393.Radio33544.PlaylistManager";
	
	// Actions codes (for Intents received by the PlaylistManager).
	public static final String ACTION_LOAD = "com.mivorio.dev130378.app157393.Radio33544.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev130378.app157393.Radio33544.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev130378.app157393.Radio33544.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev130378.app157393.Radio33544.PlaylistManager.action.CANCEL";

	// Parameters (for Intents received by the PlaylistManager).
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS";

	// Broadcast codes (by the PlaylistManager for broadcasting Intents).
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app157393.Radio33544.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app157393.Radio33544.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app157393.Radio33544.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app157393.Radio33544.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app157393.Radio33544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	// The currently loaded playlist, or null if no playlist has been loaded.
	private static Playlist lastPlaylist = null;

	/**
	 * Set in onCreate, so it is non-null before any onHandleIntent call sends a broadcast.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// Current loader/expander.
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
	 * read them on the main thread to cancel the work.
	 */
	private volatile Playlist.PlaylistExpander expander;

	// Current status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Set this to true to indicate to this service that we should stop loading/expanding and shut down.
	private volatile boolean cancelled;
	
	//==============================================================================================
	
	public Radio33544_PlaylistManager() 
	{
		// Name given to the worker thread.
		super("Radio33544_PlaylistManager");
	}
	
	//==============================================================================================
	
	// Creates an intent that is suitable for asking the Radio33544_PlaylistManager to load the playlist from the data file.
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent loadIntent = new Intent(Radio33544_PlaylistManager.ACTION_LOAD, null, context, Radio33544_PlaylistManager.class);
		loadIntent.putExtra(Radio33544_PlaylistManager.EXTRA_FILENAME, fileName);
		// A max age of 0 means any stored age is accepted, because loadPlaylist treats a value of
		// 0 or less as no limit. Without this extra, onHandleIntent falls back to one day.
		loadIntent.putExtra(Radio33544_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return loadIntent;
	}
	
	//==============================================================================================

	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The clock is read before the load, so the age is measured from the start of the
				// read and not after slow I/O.
				long nowMilliSecs = System.currentTimeMillis();

				loader.load(this, fileName);
				// On cancel or failure the status is left as it was (LOADING) and null is
				// returned.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with a max age of 86,400,000 ms, a file saved 90,000,000 ms ago is
					// STALE. A negative age (saved time later than now) is also STALE unless the
					// limit is 0 or less.
					long ageMilliSecs = nowMilliSecs - loader.timestamp;
					if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs))
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before the LOADED broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// The stored playlist is too old.
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay ahead of the IOException catch because
				// FileNotFoundException is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	//==============================================================================================
	
	// Reads and returns the current status of the PlaylistManager from persistent storage. 
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = contextWrapper.getSharedPreferences(Radio33544_PlaylistManager.PREFERENCES, Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored text is not the name of a current
		// enum constant.
		if (preferences != null && preferences.contains("STATUS"))
			playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}

	//==============================================================================================
	
	public static String getPreferencesPrefix()
	{
		// Returns PREFERENCES followed by a dot.
		return PREFERENCES + ".";
	}
	
	//==============================================================================================
	
	static void setLastPlaylist(Playlist playlist)
	{
		Radio33544_PlaylistManager.lastPlaylist = playlist;
	}
	
	//==============================================================================================
	
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null or empty file name gives ERROR_SAVING. The error broadcast then leaves out the
		// filename extra when it is null.
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			// SAVING must be set before writing, because onDestroy skips cancelling the loader
			// only while the status is SAVING.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast a message to any receivers so that they know the playlist is saved.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Radio33544_PlaylistManager.EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	//==============================================================================================
	
	// Stores the status in memory and in the shared preferences.
	private void setStatus(PlaylistStatus playlistStatus)
	{
		// The in-memory status is set first. commit() writes synchronously, so readStatus in other
		// components sees the new value at once.
		status = playlistStatus;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// This key must match the one read in readStatus.
				editor.putString("STATUS", playlistStatus.name());
				// FIXME: Should this commit happen in the background?
				editor.commit();

			}
		}
	}
	
	//==============================================================================================
	
	private void broadcastError(String fileName, String playlistId)
	{
		// Broadcast an error message, along with the reason.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio33544_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers set the reason with setStatus before
		// calling this.
		broadcastIntent.putExtra(Radio33544_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcastIntent.putExtra(Radio33544_PlaylistManager.EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(Radio33544_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	//==============================================================================================
	
	// Returns the current contents of the playlist, or null if no playlist has been loaded.
	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	//==============================================================================================
	
	// Returns true if the specified context wrapper indicates that the playlist is being expanded.
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	//==============================================================================================
	
	// Returns true if the specified context wrapper indicates that the playlist is being loaded (or expanded).
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		// EXPANDING counts as loading here, and as saving in isSavingOrExpanding.
		return playlistStatus == PlaylistStatus.LOADING ||
			playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	//==============================================================================================
	
	// Returns true if the specified context wrapper indicates that the playlist is being saved (or expanded).
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING ||
			playlistStatus == PlaylistStatus.EXPANDING;
	}

	//==============================================================================================
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	//==============================================================================================
	
	@Override
	public void onDestroy() 
	{
		// If this service is destroyed, we must stop loading and/or expanding.
		// But don't stop saving.

		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// The expander is cancelled whatever the status is, even while saving.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		// Called only after the loader and expander have been told to stop.
		super.onDestroy();
	}
	
	//==============================================================================================
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				// LOADING is set first so isLoading reports true for the whole load, including the
				// file name check.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default is 1*24*60*60*1000 = 86,400,000 ms (one day). It fits in an int and is
				// widened to long.
				final long maxAgeMilliSecs = intent.getLongExtra(Radio33544_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);
				if (fileName == null || "".equals(fileName)) 
				{
					// Broadcast an error. 
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

					// Cancellation is checked before the result and wins over it, so even a loaded
					// playlist is dropped.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						// Load/expansion was cancelled.

						// Broadcast an error. The receivers should not assume that this was due to an error, but should reset
						// themselves as if there were an error.
						// Although the status message says CANCELLED, we don't send a BROADCAST_CANCELLED.

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else
					{
						// The status now tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING if the loader failed without throwing.
						if (playlist == null)
						{
							// The playlist probably could not be loaded. 

							// Broadcast a "not loaded" message.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio33544_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(Radio33544_PlaylistManager.EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(Radio33544_PlaylistManager.EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							// Broadcast a message to any receivers so that they know the playlist is loaded.
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Radio33544_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers calling getLastPlaylist
								// get the new playlist.
								setLastPlaylist(playlist);
								broadcastIntent.putExtra(Radio33544_PlaylistManager.EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(Radio33544_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion needs a playlist from an earlier load or expand in this process.
				Playlist oldPlaylist = getLastPlaylist();
				if (oldPlaylist == null)
				{
					// Broadcast an error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String playlistId = oldPlaylist.id;

					// All four resource ids must be supplied. A missing extra gives 0, which
					// getStringArray cannot resolve.
					final int filesResId = intent.getIntExtra(Radio33544_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Radio33544_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Radio33544_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Radio33544_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(Radio33544_PlaylistManager.EXTRA_FILENAME);
					// An empty file name turns saving off. A null one still passes and then ends
					// in ERROR_SAVING inside savePlaylist.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(Radio33544_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					// Do the file expansion.
					Playlist playlist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);		
					}
					else if (oldPlaylist == null)
					{
						// This shouldn't happen.
					}
					else 
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Assigned to the field before expand runs so that a CANCEL arriving
							// meanwhile can reach it.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
							if (expander != null)
							{
								final String[] filesStringArray = resources.getStringArray(filesResId);
								final String[] titlesStringArray = resources.getStringArray(titlesResId);
								final String[] descriptionsStringArray = resources.getStringArray(descriptionsResId);
								final String[] trackTypesStringArray = resources.getStringArray(trackTypesResId);
								expander.description = oldPlaylist.description;
								expander.imageUrl = oldPlaylist.imageUrl;
								expander.author = oldPlaylist.author;
								expander.author = oldPlaylist.author;
								playlist = expander.expand(filesStringArray, titlesStringArray, descriptionsStringArray, trackTypesStringArray).build();
							}
						}
					}
					// Cancellation is checked before success, so an expanded playlist is discarded
					// if the expander was cancelled.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);		
					}
					else if (playlist != null)
					{
						// Playlist was successfully expanded.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							// Broadcast a message to any receivers so that they know the playlist is expanded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio33544_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast for the same reason as in LOAD.
							setLastPlaylist(playlist);
							broadcastIntent.putExtra(Radio33544_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Save the expanded playlist if requested.
						if (saveAfterExpanding) 
							savePlaylist(playlist, fileName);
					}
					else
					{
						// Broadcast an error.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);		
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getLastPlaylist(), intent.getStringExtra(Radio33544_PlaylistManager.EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) 
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Runs on the main thread for every start request, before the intent reaches onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// If a Cancel command comes in while we're loading/expanding, we have to bail to exit as soon as possible.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) 
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// This leads to onDestroy, which cancels the loader and expander again if they are
				// still active.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, but its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
