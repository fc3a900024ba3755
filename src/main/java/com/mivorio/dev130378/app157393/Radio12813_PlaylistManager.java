/*
 * Runs playlist work on a background worker thread in response to load, expand, save and cancel
 * intents, and reports each outcome through local broadcasts. onHandleIntent picks the action:
 * loading goes through loadPlaylist; expansion builds a new playlist from string-array resources
 * on top of the currently held one; saving goes through savePlaylist, which expansion can also
 * trigger. The status lives both in a volatile field and in private shared preferences, so other
 * components can read it through the static helpers without a service instance. The current
 * playlist is kept in a static field shared by the whole process, and cancel intents are acted on
 * in onStartCommand, ahead of the queued work.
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

public class Radio12813_PlaylistManager extends IntentService
{
    private static final String PACKAGE_PREFIX = "com.mivorio.dev130378.app157393.Radio12813.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app157393.PlaylistManager.extra.";
    /**
     * Preferences file that setStatus writes the status into under the STATUS key and getStatus
     * reads back.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app157393.Radio12813.PlaylistManager";
    // prefs
    private static final String STATUS = "STATUS";
    // broadcasts
    private static final String PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
    // extras
    private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
    // actions
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    /**
     * Applies only when a load intent has no MAX_AGE_MILLISECS extra; createLoadIntent always puts
     * 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 1 day

    /**
     * Static so it outlives each service instance; the expand and save actions read it, and load
     * and expand replace it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * These volatile fields are written on the main thread by onStartCommand and onDestroy and
     * read on the worker thread running onHandleIntent.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on every load or save, so cancelling reaches only the most recent loader.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

	public Radio12813_PlaylistManager()
    {
        super("Radio12813_PlaylistManager");
    }

    public static String getPackagePrefix()
    {
        return PACKAGE_PREFIX;
    }

    static boolean isLoading(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        // Counts expansion as loading too, so callers treat both as busy.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the persisted value rather than the field, which works from any component; a
        // missing key gives UNKNOWN, and a stored name matching no PlaylistStatus constant makes
        // valueOf throw.
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null && prefs.contains(STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio12813_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness test, so a cached file of any age
        // is accepted.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns a playlist only on the FRESH path, which is also the only path that notifies
     * AudioService; stale, cancelled, failed, missing and unreadable files all give null, and the
     * caller works out which from the status and loader state.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        store = new Playlist.PlaylistLoader();
        if(store != null)
        {
            try
            {
                // Taken before loading so the age is measured from when the load began; e.g.
                // maxAge 86400000 and a timestamp two days earlier give timeAgo 172800000, which
                // is over the limit, so the status becomes STALE and null is returned.
                long startTime = System.currentTimeMillis();
                store.load(this, filename);
                // When the loader was cancelled or failed, the status stays LOADING and null is
                // returned.
                if(!store.isCancelled() && !store.hasFailed())
                {
                    long timeAgo = startTime - store.timestamp;
                    // A negative timeAgo means the stored timestamp is later than the start time,
                    // which is also treated as stale.
                    if(maxAge > 0 && (timeAgo < 0 || timeAgo > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch(FileNotFoundException e)
            {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips the write and reports ERROR_SAVING
        // through an error broadcast.
        if(playlist != null && filename != null && !"".equals(filename))
        {
            // Setting SAVING before the write makes onDestroy leave this loader running instead of
            // cancelling it.
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if(store != null)
            {
                try
                {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // playlist saved, now broadcast
                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is updated first because broadcastError and the NOT_LOADED broadcast read it
        // right after; commit writes synchronously, so getStatus elsewhere sees the new value once
        // this returns.
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null)
            {
                prefsEditor.putString(STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name so receivers can tell which failure happened; the
        // filename and id extras are added only when non-null.
        intent.putExtra(STATUS_EXTRA, status.name());
        if(filename != null)
        {
            intent.putExtra(FILENAME, filename);
        }
        if(playlistId != null)
        {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast goes through it and
        // reaches only receivers registered with LocalBroadcastManager in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // cancel unfinished work, except while saving
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning()))
        {
            // The loader is stopped by setting its state directly, while the expander is stopped
            // through its own cancel method.
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent)
    {
		// IntentService calls this on one worker thread, one intent at a time, so load, expand and
		// save never overlap.
		if (intent != null)
        {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist newLoadedPlaylist = null;
                if(filename != null && !"".equals(filename))
                {
                    newLoadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked from three sources: the flag set in onStartCommand,
                    // the loader's state, and the state of an expander left from an earlier
                    // expansion.
                    if(cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(newLoadedPlaylist != null)
                    {
                        // playlist loaded, now broadcast
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before broadcasting, so receivers that
                        // call getLoadedPlaylist get the new one.
                        loadedPlaylist = newLoadedPlaylist;
                        broadcastIntent.putExtra(FILENAME, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID, newLoadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        // no playlist loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader failed on its own.
                        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                        broadcastIntent.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
			}
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from an earlier load; with none held,
                // ERROR_EXPANDING is broadcast with neither filename nor id.
                Playlist playlistToExpand = loadedPlaylist;
                if(playlistToExpand != null)
                {
                    String playlistToExpandId = playlistToExpand.id;
                    Playlist expandedPlaylist = null;
                    // All four arrays are fetched by resource id, so an expand intent needs all
                    // four id extras.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filenameToSave = intent.getStringExtra(FILENAME);
                    // Saving happens only when the flag is set and the filename is not empty; a
                    // null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filenameToSave) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false)) ? true : false;

                    if(!cancelled)
                    {
                        Resources resources;
                        if(playlistToExpand != null && (resources = getResources()) != null)
                        {
                            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
                            if(this.expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // carry over the existing playlist data
                                expander.items = playlistToExpand.items;
                                expander.items = playlistToExpand.items;
                                expander.items = playlistToExpand.items;
                                expander.items = playlistToExpand.items;
                                // Builds a new playlist object from the expander instead of
                                // changing playlistToExpand in place.
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        expandedPlaylist = null;
                    }
                    // Checked after expand because a cancel arriving in onStartCommand can stop
                    // the expander while it runs.
                    if(this.expander != null && this.expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    }
                    else if(expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if(expandedPlaylist != null)
                        {
                            // playlist expanded, now broadcast
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the static playlist makes later save and expand actions
                            // use the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the expansion broadcast, so receivers get PLAYLIST_EXPANDED
                        // before PLAYLIST_SAVED or the save error.
                        if(saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filenameToSave);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    }
                }
                else
                {
                    // no playlist loaded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently held; with none held, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlistToSave = loadedPlaylist;
                String filenameToSave = intent.getStringExtra(FILENAME);

                savePlaylist(playlistToSave, filenameToSave);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
		}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                // This runs on the main thread before the intent is queued, so the cancel reaches
                // work already in progress instead of waiting behind it.
                cancelled = true;
                if(store != null)
                {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null)
                {
                    expander.cancel();
                }
                // The cancel intent is still passed on to the superclass below, which queues it;
                // onHandleIntent then does nothing with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
