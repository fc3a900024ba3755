package com.mivorio.dev130378.app157393;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles loading, expanding and saving playlist files.
 * 
 * NOTE: If a playlist has been successfully loaded but fails to expand, the broadcasted ERROR
 * intent will contain the id of the loaded (unexpanded) playlist.
 */
public class Radio12829_PlaylistManager extends IntentService
{
	private android.support.v4.content.LocalBroadcastManager broadcaster;	// broadcaster for playlist status
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
	 * hence volatile. Nothing in this class resets it, so one CANCEL affects every later request
	 * handled by this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static so it outlives a single service instance. It holds the last successful load, or the
	 * expanded result after a successful expand.
	 */
	private static Playlist loadedPlaylist;		// most recently loaded or expanded playlist
	
	
	public Radio12829_PlaylistManager()
	{
		super("Radio12829_PlaylistManager");
	}


	/**
	 * Creates an intent to load a playlist identified by the filename (and which is loaded from
	 * that filename).
	 * 
	 * @param context	context to use to create the Intent
	 * @param filename	name of the file from which a playlist is to be loaded
	 * 
	 * @return	Intent created
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio12829_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist. Without this extra, onHandleIntent falls
		// back to 86400000 ms (24 hours).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// allow unlimited time
		return intent;
	}


	/**
	 * Loads a playlist from a file, records the status and hands a fresh playlist
	 * to the AudioService.
	 * 
	 * @param filename		file
	 * @param maxAgeMillis	max age for file (millisecs), 0 or less for no limit
	 * 
	 * @return	playlist read in from the file or null if not successful
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the load starts, so the file's age is measured against the start
				// time, not the finish time.
				long now = System.currentTimeMillis();	// time at which the load started
				loader.load(this, filename);			// perform the load
				// A load that is still busy or was cancelled returns null without setting any
				// status here.
				if (!loader.hasFailed() && !loader.isCancelled())
				{
					// For example, with maxAgeMillis 86400000 and a file modified 25 hours
					// earlier, age is 90000000, so the status is STALE and no playlist is
					// returned. A negative age (modified after the start) is also stale.
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist is handed to AudioService. Stale and failed loads
						// are not.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * Handles a cancel request as soon as it arrives, before queued intents are processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is acted on here, on the main thread, as soon as it arrives. onHandleIntent only
		// sees intents after the earlier ones finish.
		boolean ok = (intent != null);
		if (ok)
		{
			String action = intent.getAction();
			if (action != null)
			{
				if (ACTION_CANCEL.equals(action))
				{
					cancelled = true;
				
					if (loader != null)
					{
						loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					if (expander != null)
					{
						expander.cancel();
					}
					stopSelf();
				}
			}
		}
        // The CANCEL intent is still queued through super, and onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent,flags,startId);
	}
	

	/**
	 * Saves a playlist to a file.
	 * 
	 * @param playlist	Playlist to be saved
	 * @param filename	name of the file
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename, or no playlist, goes straight to ERROR_SAVING and an error
		// broadcast.
		boolean ok = (playlist != null) && (filename != null) && (!"".equals(filename));
		if (ok)
		{
			setStatus(PlaylistStatus.SAVING);	// replaces previous status
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			boolean saved = false;
			try
			{
				loader.save(this, filename);
				saved = true;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
			
			ok = saved;
			if (saved)
			{
				setStatus(PlaylistStatus.SAVED);	// replaces previous status
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);				// broadcast to any interested parties
			}
		}
		// Reached both for rejected arguments and for a failed save. The filename may be null
		// here.
		if (!ok)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	
	/**
	 * Creates the broadcaster for use by this service (see onHandleIntent()).
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	
	/**
	 * If a playlist is currently being loaded or saved (unless the status is SAVING) then
	 * cancel the loader.  If a playlist is being expanded then try to cancel the expansion.
	 */
	@Override
	public void onDestroy()
	{
		// Leaves a save in progress untouched. Only loading or saving under another status is
		// cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	
	/**
	 * Handles load, expand and save requests one at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		boolean ok = (intent != null);
		if (ok)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
            {
				setStatus(PlaylistStatus.LOADING);					// replaces previous status
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 hours when the extra is absent. createLoadIntent always puts
				// 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				ok = (filename != null && (!"".equals(filename)));
				if (ok)
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The result is discarded if a cancel arrived, the loader is still busy, or an
					// expander was cancelled. That gives CANCELLED_LOADING even when the load
					// itself failed.
					ok = !cancelled && (loader == null || !loader.isCancelled()) && 
						(expander == null || !expander.isCancelled());
					if (ok)
					{
						Intent next = null;
						if (playlist != null)
						{
							next = new Intent();
							next.setAction(BROADCAST_PLAYLIST_LOADED);
							next.addCategory(Intent.CATEGORY_DEFAULT);
							// Only replaced on success, so a failed load keeps the previous
							// playlist available for EXPAND and SAVE.
							loadedPlaylist = playlist;
						}
						else
						{
							next = new Intent();
							next.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							next.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever status loadPlaylist last set, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							next.putExtra(EXTRA_STATUS, status.name());
						}
						if (next != null)
						{
							next.putExtra(EXTRA_FILENAME, filename);
							if (playlist != null)
							{
								next.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							}
							broadcaster.sendBroadcast(next);				// broadcast to any interested parties
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
            {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always works on the static playlist from an earlier LOAD. With none,
				// the error carries no id.
				Playlist workingPlaylist = loadedPlaylist;		// should already have been loaded
				if (workingPlaylist != null)
				{
					Playlist playlist = null;
					String loadedPlaylistId = workingPlaylist.id;
					// getStringArray throws Resources.NotFoundException for id 0, so callers must
					// supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);		// no filenames
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);	// no titles
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);	// no descriptions
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);	// no types
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = 
						!"".equals(saveFilename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, workingPlaylist.id);
					}
					else if (workingPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(workingPlaylist.id, 
								workingPlaylist.folder);
							if (expander != null)
							{
								// string arrays from the resources describing the tracks
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);
								// The expander starts from the loaded playlist's own tracks before
								// the resource arrays are added.
								expander.items = workingPlaylist.items;
								expander.items = workingPlaylist.items;
								expander.items = workingPlaylist.items;
								expander.items = workingPlaylist.items;
								playlist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// Checked after expand, and the method returns before loadedPlaylist is
					// replaced, so the unexpanded playlist stays loaded and its id is reported.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
						return;
					}
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. The
						// broadcast carries the expanded playlist's id.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							// note: playlist id is from expanded playlist
							Intent next = new Intent();
							next.setAction(BROADCAST_PLAYLIST_EXPANDED);
							next.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing it here means a later SAVE writes the expanded version.
							loadedPlaylist = playlist;	// keep the expanded playlist
							next.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(next);		// broadcast to any interested parties
						}
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, saveFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
            {
				setStatus(PlaylistStatus.SAVING);
				// With no loaded playlist this ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
            {
			}
		}
	}
	

	/**
	 * Set the status for the playlist. This is saved via the SharedPreferences so that we 
	 * can always tell what is happening even if the service isn't running.
	 * 
	 * @param updatedStatus		updated status of the playlist
	 */
	private void setStatus(PlaylistStatus updatedStatus)
	{
		status = updatedStatus;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS, updatedStatus.name());
				// commit writes synchronously, so getStatus called from another component sees the
				// new value at once.
				editor.commit();							// persist immediately
			}
		}
		
	}


	/**
	 * broadcast error playlist status
	 * 
	 * @param filename		file that caused the error
	 * @param playlistId	id of playlist that could not be expanded
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status, so callers must set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);				// broadcast to any interested parties
	}


	/**
	 * Get the status of the playlist
	 * 
	 * @param w		object from which the shared preferences can be obtained (such as an Activity)
	 * 
	 * @return	playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper w)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// get preferences (state of playlist)
		SharedPreferences prefs = w.getSharedPreferences(
			Radio12829_PlaylistManager.PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS))
			{
				// valueOf throws IllegalArgumentException if the stored name no longer matches a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	
	/**
	 * Get the prefix used in actions intended by the playlist manager.
	 * 
	 * @return	string prefix for any actions that broadcast items
	 */
	public static String getActionPrefix()
	{
		// Every action and BROADCAST_* name begins with this prefix. The EXTRA_* names do not.
		return PLAYLIST_MANAGER + ".";
	}
	

	/**
	 * Get the playlist loaded by the service so that it can be used elsewhere  
	 * 
	 * @return	playlist loaded by the service
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	
	/**
	 * Set the playlist loaded by the service
	 * 
	 * @param playlist	playlist to set in the service
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		Radio12829_PlaylistManager.loadedPlaylist = playlist;
	}

	
	/**
	 * Get status of the playlist from the most recent actions taken.
	 * 
	 * @return	true if the playlist was expanding
	 */
	static boolean isExpanding(ContextWrapper w)
	{
		return (getStatus(w) == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * Get status of the playlist from the most recent actions taken.
	 * 
	 * @return	true if the playlist was loading or expanding
	 */
	static boolean isLoading(ContextWrapper w)
	{
		PlaylistStatus status = getStatus(w);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}


	/**
	 * Get status of the playlist from the most recent actions taken.
	 * 
	 * @return	true if the playlist was saving or expanding
	 */
	static boolean isSaving(ContextWrapper w)
	{
		PlaylistStatus status = getStatus(w);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	
	/** name of the shared preferences file */
	static final String PLAYLIST_MANAGER = "com.mivorio.dev130378.app157393.Radio12829.PlaylistManager";

	/** preference key for the status of the playlist (uses name of status so that we can recover it) */
	static final String STATUS = "STATUS";
	
	/** actions */
	private static final String ACTION_LOAD = "com.mivorio.dev130378.app157393.Radio12829.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app157393.Radio12829.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app157393.Radio12829.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app157393.Radio12829.PlaylistManager.action.CANCEL";

	// Broadcasts
	/** broadcast fired if a playlist has been successfully loaded */
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app157393.Radio12829.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** broadcast fired if a playlist could not be loaded */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app157393.Radio12829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** broadcast fired if a playlist has been successfully expanded */
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app157393.Radio12829.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** broadcast fired if a playlist has been saved */
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app157393.Radio12829.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** broadcast fired in the case of an error */
	static final String BROADCAST_ERROR = "com.mivorio.dev130378.app157393.Radio12829.PlaylistManager.broadcast.ERROR";
	
	/** extras */
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

}
