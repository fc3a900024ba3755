/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static helpers such as getStatus and
 * isLoadingOrExpanding can check progress from any context without a service instance. A
 * successful load or expand stores its result in the static currentPlaylist, which later expand
 * and save requests read, and AudioService is told of the new playlist before the broadcast goes
 * out. A cancel intent is caught in onStartCommand before it is queued, so it can flag the running
 * loader and expander and stop the service while another request is still being handled.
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
 * An {@link android.app.IntentService} subclass for handling playlist loading, expanding and saving
 * requests in a background thread.
 */
public class Radio5187_PlaylistManager extends IntentService {
    /**
     * Obtained in onCreate and used for every broadcast, so results are delivered only to
     * receivers registered inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Base for the action and broadcast names; getPrefix hands it to receivers that build matching
     * filters.
     */
    private static final String PREFIX = "com.mivorio.dev130378.app157393.Radio5187.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev130378.app157393.Radio5187.PlaylistManager";
    // Extras use a prefix without the "Radio5187." part.
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app157393.PlaylistManager.";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String PREF_STATUS = "STATUS";
    /**
     * Last value given to setStatus. It is volatile because the worker thread writes it while
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced for each load and save request. It is volatile so the main thread, in
     * onStartCommand and onDestroy, sees the instance the worker is using and can cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives a single service instance. It is set by a successful load or expand,
     * or by setCurrentPlaylist, and it is the input for expand and save requests.
     */
    private static Playlist currentPlaylist;

    public Radio5187_PlaylistManager() {
        super("Radio5187_PlaylistManager");
    }

    /**
     * Builds an intent that makes this service load the given playlist file,
     * regardless of its age.
     *
     * @see android.app.IntentService
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio5187_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 skips the staleness check in loadPlaylist, which runs only when the value
        // is above 0. It also overrides the one-day default that onHandleIntent uses when this
        // extra is absent.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS,(long)0);
        return result;
    }

    /**
     * Returns null when the loader is cancelled or fails, when the file is stale, or when an
     * exception is caught. The stale and exception cases set their own status; cancel and failure
     * leave the status set by the caller (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        PlaylistStatus tempStatus;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();


                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return null;
                }

                // For example, with the one-day default of 86,400,000 ms, a timestamp 90,000,000
                // ms old gives an age above the maximum, so the result is STALE. A timestamp in
                // the future gives a negative age and is also treated as stale.
                long age = (now - playlistLoader.timestamp);

                if ( (maxAgeMillisecs > 0)
                && (age < 0 || age > maxAgeMillisecs) ) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // The contents are read only after the age check passes, so a stale file is never
                // read.
                result = playlistLoader.read(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException fne) {
                tempStatus = PlaylistStatus.NOT_FOUND;
                setStatus(tempStatus);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                tempStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(tempStatus);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status instead of the instance field, so callers need no running
     * service. It gives UNKNOWN when the key is absent, and valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Replaces the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends at once with ERROR_SAVING and an error
     * broadcast. Otherwise the status moves SAVING → SAVED with a PLAYLIST_SAVED broadcast
     * carrying the filename, or to ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The saving loader goes into the shared field, where onDestroy sees the SAVING status and
        // leaves it uncancelled.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                localBroadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

    }

    /**
     * The field is updated first because broadcastError reads it. commit() writes synchronously,
     * so the static status helpers see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus _status) {
        status = _status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_STATUS, _status.name());
                ed.commit();
            }
        }
    }

    /**
     * The status extra is taken from the current field, so each caller sets the status before
     * calling this. Null filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other status helpers, this reads the persisted value, so it answers the same from
     * any context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus tempStatus = Radio5187_PlaylistManager.getStatus(context);
        return tempStatus == PlaylistStatus.LOADING
                || tempStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus tempStatus = Radio5187_PlaylistManager.getStatus(context);
        return tempStatus == PlaylistStatus.SAVING
                || tempStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up here because every broadcasting path runs only after the service has been
        // created.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is never flagged as cancelled here. A load is stopped by setting its
        // state directly, and an expander is cancelled in any status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before any checks, so isLoadingOrExpanding reports true for the
                // whole request. The default max age is 24*60*60*1000 = 86,400,000 ms.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,24*60*60*1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist result = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked after loadPlaylist returns. Any of the cancel flag, a
                // cancelled loader or a cancelled expander turns the outcome into
                // CANCELLED_LOADING, even if a playlist was read.
                if (cancelled
                || ((playlistLoader != null) && playlistLoader.isCancelled())
                || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (result != null) {
                    if (result != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is stored before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist get the new playlist.
                        currentPlaylist = result;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart; a
                    // loader that failed without an exception leaves it as LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                // The expansion works on a snapshot, so a setCurrentPlaylist call during the work
                // does not change its input. originalId names the playlist in error broadcasts.
                Playlist tempCurrentPlaylist = currentPlaylist;

                String originalId = null;
                if (tempCurrentPlaylist != null) {
                    originalId = tempCurrentPlaylist.id;

                    // Missing ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that names no string-array resource.
                    final int descriptionsResId
                            = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int filesResId
                            = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId
                            = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int trackTypesResId
                            = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String tempFilename
                            = intent.getStringExtra(EXTRA_FILENAME);

                    // A saving pass needs the flag and a filename that is not empty. A null
                    // filename passes this test, but savePlaylist then ends with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(tempFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tempCurrentPlaylist.id);
                    } else if (tempCurrentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander
                                    = new Playlist.PlaylistExpander(tempCurrentPlaylist.id, tempCurrentPlaylist.folder);

                            if (playlistExpander != null) {
                                String[] descriptions
                                        = resources.getStringArray(descriptionsResId);
                                String[] files
                                        = resources.getStringArray(filesResId);
                                String[] titles
                                        = resources.getStringArray(titlesResId);
                                String[] trackTypes
                                        = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = tempCurrentPlaylist.description;
                                playlistExpander.imageUrl = tempCurrentPlaylist.imageUrl;
                                playlistExpander.author = tempCurrentPlaylist.author;
                                playlistExpander.author = tempCurrentPlaylist.author;

                                // The arrays are passed in the order files, titles, descriptions,
                                // trackTypes, which differs from the order they are read above.
                                result = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // An expander cancelled during its run gives CANCELLED_EXPANDING even if it
                    // returned a result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                        return;
                    }

                    if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, and currentPlaylist
                        // is replaced only after this call.
                        AudioService.onPlaylistExpanded(result);

                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers get a
                        // PLAYLIST_SAVED or error broadcast after it.
                        if (saveAfterExpanding) {
                            savePlaylist(result, tempFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                } else {
                    // With no current playlist, originalId is still null, so the error broadcast
                    // carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // The playlist is read from the static field at this moment, so a null playlist or
                // empty filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, so it is
     * volatile.
     */
    private volatile boolean cancelled = false;
    /**
     * onStartCommand runs on the main thread before IntentService queues the intent, which lets a
     * cancel reach a request that is already running. The cancel intent still goes to super, and
     * onHandleIntent ignores it later.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    // The loader is flagged by setting its state directly; the isCancelled checks
                    // in loadPlaylist and onHandleIntent then turn the load into a cancel.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
