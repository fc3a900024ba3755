/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a named playlist file, EXPAND
 * builds a new playlist from string-array resources around the current one, and SAVE writes the
 * current playlist. Each step records its progress through setStatus, which keeps the status in a
 * field and also persists it in shared preferences, so the static getStatus helpers can answer
 * from any component. Results go out as local broadcasts, and a loaded or expanded playlist is
 * kept in the static currentPlaylist. A CANCEL intent is acted on at once in onStartCommand, ahead
 * of queued work, by flagging and cancelling the active loader and expander.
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

public class Radio12716_PlaylistManager extends IntentService
{
	/**
	 * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
	 * hence volatile; broadcastError and the not-loaded broadcast send its current value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Static, so it outlives each service instance and is what getCurrentPlaylist returns; LOAD
	 * and EXPAND replace it only on success, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast paths
	 * find it set.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Set by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND before
	 * expanding.
	 */
	private volatile boolean cancelled;

	public Radio12716_PlaylistManager()
	{
		super("Radio12716_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent lacking the
	 * extra gets the one-day default from onHandleIntent.
	 */
	static Intent newLoadIntent(Context c, String filename)
	{
		Intent i = new Intent("com.mivorio.dev130378.app157393.Radio12716.PlaylistManager.action.LOAD", null, c,
				Radio12716_PlaylistManager.class);

		i.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", filename);

		i.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return i;
	}

	/**
	 * Returns null when the loader is cancelled or fails, or the file is stale, missing or
	 * unreadable; the last three set their own status. On success AudioService is told before the
	 * caller sees the result.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader == null)
		{
			return loadedPlaylist;
		}

		try
		{
			// Taken before loading, so the age is measured from when the load began.
			long now = System.currentTimeMillis();

			playlistLoader.load(this, filename);

			if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
			{
				return loadedPlaylist;
			}

			long age = now - playlistLoader.timestamp;

			// Example: maxAgeMillis 86,400,000 (one day) and a file stamped 90,000,000 ms before
			// now gives STALE; a future timestamp (negative age) is also stale, and maxAgeMillis 0
			// skips the check.
			if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			loadedPlaylist = playlistLoader.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(loadedPlaylist);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status, so it works without a service instance; UNKNOWN when nothing is
	 * stored. The stored text must be a PlaylistStatus name, which setStatus keeps by writing
	 * status.name().
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = cw.getSharedPreferences(
				"com.mivorio.dev130378.app157393.Radio12716.PlaylistManager", MODE_PRIVATE);

		if (settings != null)
		{
			if (settings.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev130378.app157393.Radio12716.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}

	/**
	 * Reports by broadcast: PLAYLIST_SAVED with the filename, or ERROR with status ERROR_SAVING
	 * when the playlist is null, the filename null or empty, or the write throws.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		Intent i = null;

		if (pl == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(pl);

		if (playlistLoader == null)
		{
			return;
		}

		try
		{
			playlistLoader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			i = new Intent();
			i.setAction("com.mivorio.dev130378.app157393.Radio12716.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", filename);
			localBroadcastManager.sendBroadcast(i);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Persists with commit(), which writes synchronously, so a getStatus call made after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev130378.app157393.Radio12716.PlaylistManager", MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is the current status field, so callers set the error status first; a null
	 * filename or plId is left out of the intent.
	 */
	private void broadcastError(String filename, String plId)
	{
		Intent i;

		i = new Intent();
		i.setAction("com.mivorio.dev130378.app157393.Radio12716.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			i.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", filename);
		}

		if (plId != null)
		{
			i.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.PLAYLIST_ID", plId);
		}

		localBroadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus s = getStatus(cw);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus s = getStatus(cw);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left running rather than marked cancelled; loads and expansions
		// still pending or running are cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null)
		{
			if (playlistLoader.isPending() || playlistLoader.isRunning())
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the IntentService worker thread, one intent at a time in arrival order.
		if (intent == null)
		{
			return;
		}

		final String action = intent.getAction();

		if ("com.mivorio.dev130378.app157393.Radio12716.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME");
			// Defaults to 1000*60*60*24 = 86,400,000 ms, one day, when the intent has no max-age
			// extra.
			final long maxAgeMillis = intent.getLongExtra(
					"com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60
					* 24);

			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist pl = loadPlaylist(filename, maxAgeMillis);

			// Cancellation is tested first, so a cancelled load reports CANCELLED_LOADING even if
			// loadPlaylist returned a playlist.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			else if (pl == null)
			{
				// The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or
				// still LOADING when the loader failed without throwing.
				Intent i = new Intent();
				i.setAction("com.mivorio.dev130378.app157393.Radio12716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS", status.name());
				i.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(i);
				return;
			}
			else
			{
				if (pl != null)
				{
					Intent i = new Intent();
					i.setAction("com.mivorio.dev130378.app157393.Radio12716.PlaylistManager.broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, so a receiver calling getCurrentPlaylist gets
					// the new playlist.
					currentPlaylist = pl;
					i.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", filename);
					i.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.PLAYLIST_ID", pl.id);
					localBroadcastManager.sendBroadcast(i);
				}
			}
		}
		else if ("com.mivorio.dev130378.app157393.Radio12716.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Resources r;
			int filesResId;
			int titlesResId;
			int descsResId;
			int trackTypesResId;
			String filename;
			boolean saveFlag;
			Playlist exPl = null;
			Playlist pl = currentPlaylist;

			if (pl == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Captured before expanding so that later error broadcasts name the source playlist.
			final String plId = pl.id;

			filesResId = intent.getIntExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID", 0);
			titlesResId = intent.getIntExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID", 0);
			descsResId = intent.getIntExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					0);
			filename = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME");

			// An empty filename turns saving off; a null one still reads the flag, and
			// savePlaylist then rejects it with ERROR_SAVING.
			if ("".equals(filename))
			{
				saveFlag = false;
			}
			else
			{
				saveFlag =
						intent.getBooleanExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
			}

			// A cancelled expansion falls through and is reported once more below.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
			}
			else if (pl != null)
			{
				r = getResources();

				if (r != null)
				{
					// The expander takes the source playlist's id and folder, then its shuffle
					// mode, repeat mode and current index, and builds the new playlist from the
					// four resource arrays.
					playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.folder);
					if (playlistExpander != null)
					{
						String[] files;
						String[] titles;
						String[] descs;
						String[] trackTypes;

						files = r.getStringArray(filesResId);
						titles = r.getStringArray(titlesResId);
						descs = r.getStringArray(descsResId);
						trackTypes = r.getStringArray(trackTypesResId);
						playlistExpander.shuffleMode = pl.shuffleMode;
						playlistExpander.currentIndex = pl.currentIndex;
						playlistExpander.repeatMode = pl.repeatMode;
						playlistExpander.currentIndex = pl.currentIndex;
						exPl = playlistExpander.expand(files, titles, descs, trackTypes).build();
					}
				}
			}

			// Cancellation of the expander by onStartCommand or onDestroy wins over any result, so
			// exPl is dropped.
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plId);
				return;
			}
			else if (exPl != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// Receives exPl, the expanded playlist; currentPlaylist is switched to exPl just
				// below.
				AudioService.onPlaylistExpanded(exPl);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, plId);
				return;
			}

			if (exPl != null)
			{
				Intent i = new Intent();
				i.setAction("com.mivorio.dev130378.app157393.Radio12716.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = exPl;
				i.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.PLAYLIST_ID", exPl.id);
				localBroadcastManager.sendBroadcast(i);
			}

			// Saving comes after the EXPANDED broadcast, so a SAVED or ERROR broadcast follows it.
			if (saveFlag)
			{
				savePlaylist(exPl, filename);
				return;
			}
		}
		else if ("com.mivorio.dev130378.app157393.Radio12716.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME");
			// Saves whatever the last LOAD or EXPAND left in currentPlaylist; null leads to
			// ERROR_SAVING.
			Playlist pl = currentPlaylist;
			savePlaylist(pl, filename);
			return;
		}
		else if ("com.mivorio.dev130378.app157393.Radio12716.PlaylistManager.action.CANCEL".equals(action))
		{
			// No need to do anything here.
		}
	}

	/**
	 * Handles CANCEL on the main thread as soon as it arrives, not after queued intents; the
	 * intent still goes to super, which queues it, and that queued copy does nothing in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev130378.app157393.Radio12716.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;

				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
