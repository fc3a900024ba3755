/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from resource string arrays, and saving it. Each job records its
 * progress with setStatus, which keeps a volatile field and a "STATUS" preference in step, and
 * reports its result as a local broadcast. A loaded or expanded playlist is kept in a static
 * field, so it stays after the service instance is destroyed and other components read it through
 * getCurrentPlaylist. Cancel requests are handled in onStartCommand on the main thread, which
 * flags volatile fields that the worker checks after loading or expanding. The static readStatus
 * helpers let callers query the persisted status without binding to the service.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio5197_PlaylistManager extends IntentService {
    /**
     * NAMESPACE is also the name of the preferences file that holds the status. Extras use the
     * shorter EXTRA_NAMESPACE, so their names do not start with the prefix that getActionPrefix
     * returns.
     */
    public static final String NAMESPACE = "com.mivorio.dev130378.app157393.Radio5197.PlaylistManager";
    private static final String EXTRA_NAMESPACE = "com.mivorio.dev130378.app157393.PlaylistManager";
    public static final String ACTION_LOAD = NAMESPACE + ".action.LOAD";
    public static final String ACTION_EXPAND = NAMESPACE + ".action.EXPAND";
    public static final String ACTION_SAVE = NAMESPACE + ".action.SAVE";
    public static final String ACTION_CANCEL = NAMESPACE + ".action.CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_NAMESPACE + ".extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MSECS = EXTRA_NAMESPACE + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_NAMESPACE + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_NAMESPACE + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAMESPACE + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAMESPACE + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_NAMESPACE + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_NAMESPACE + ".extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_NAMESPACE + ".extra.STATUS";

    public static final String NEW_PLAYLIST_LOADED_BROADCAST =
            NAMESPACE + ".broadcast.PLAYLIST_LOADED";
    public static final String NEW_PLAYLIST_NOT_LOADED_BROADCAST =
            NAMESPACE + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String NEW_PLAYLIST_EXPANDED_BROADCAST =
            NAMESPACE + ".broadcast.PLAYLIST_EXPANDED";
    public static final String NEW_PLAYLIST_SAVED_BROADCAST =
            NAMESPACE + ".broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST =
            NAMESPACE + ".broadcast.ERROR";
    
    /**
     * Static, so the playlist outlives each short-lived service instance within the process. It is
     * written by the worker thread after a load or expand and by setCurrentPlaylist, with no
     * locking.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Nothing in this class sets the flag back to false. A new service instance starts with false.
     */
    private volatile boolean cancelled;
    
    /**
     * Broadcasts put this in-memory copy into their status extra, so setStatus must run before a
     * broadcast is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio5197_PlaylistManager() {
        super("Radio5197_PlaylistManager");
    }

    public static String getActionPrefix(){
        return NAMESPACE + ".";
    }
    
    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age is read.
     * An intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(final Context context, final String fileName){
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio5197_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MSECS, (long)0);
        return intent;
    }
    
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist playlist){
        currentPlaylist = playlist;
    }
    
    /**
     * Returns UNKNOWN if setStatus has never run. Enum valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context){
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    static boolean isExpanding(final ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || 
                status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || 
                status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(NAMESPACE,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent. The cancel intent is still
        // queued through super and reaches onHandleIntent, where it does nothing.
        if (intent != null){ 
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null){
                    // Marks the loader cancelled. loadPlaylist and the load branch check
                    // isCancelled after load returns.
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null){
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // a running save is left to finish
        if (status != PlaylistStatus.SAVING){
            if (playlistFile != null){
                if (playlistFile.isPending() || playlistFile.isRunning()){
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Unlike the loader, a pending or running expander is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())){
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MSECS,
                        86400000L);
                Playlist playlist = null;
                // A null or empty name gives ERROR_LOADING. A null name also leaves the filename
                // extra out of the error broadcast.
                if (fileName == null || "".equals(fileName)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAge);
                    // A cancel raised in any of three places takes precedence, even when a
                    // playlist was read.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || 
                            (playlistExpander != null && playlistExpander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null){
                        if (playlist != null){
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(NEW_PLAYLIST_LOADED_BROADCAST);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The static field is set before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            
                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                    playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Here the status is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(NEW_PLAYLIST_NOT_LOADED_BROADCAST);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist expandedPlaylist = null;
                // This local shadows the static field, which is why the assignment below has to
                // name the class.
                Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId = null;
                boolean save = false;
                String file = null;
                // A missing extra gives resource id 0, which getStringArray cannot resolve, so
                // callers supply all four ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                file = intent.getStringExtra(EXTRA_FILENAME);
                // A null file passes this test. savePlaylist then rejects it and broadcasts
                // ERROR_SAVING.
                if (!"".equals(file) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)){
                    save = true;
                }
                
                // With nothing loaded there is nothing to expand, so the error broadcast carries
                // neither filename nor id.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = currentPlaylist.id;
                    if (cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else {
                        Resources res = getResources();
                        if (res != null){
                            // The expander takes id, folder and the metadata fields from the
                            // current playlist. The four resource arrays supply the tracks that
                            // expand appends.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id, currentPlaylist.folder);
                            if (playlistExpander != null){
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(trackTypesResId);
             
                                playlistExpander.author = 
                                        currentPlaylist.author;
                                playlistExpander.link = 
                                        currentPlaylist.link;
                                playlistExpander.description = 
                                        currentPlaylist.description;
                                playlistExpander.imageUrl = 
                                        currentPlaylist.imageUrl;
                                // expand uses the four arrays as tracks, and build produces a new
                                // Playlist. The shared current playlist is not modified here.
                                playlist = playlistExpander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    
                    if (playlist != null){
                        expandedPlaylist = playlist;
                    }
                    // A cancel that happens during expansion outranks a built result, so the
                    // expanded playlist is thrown away.
                    if (playlistExpander != null && 
                            playlistExpander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (playlist != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // Receives the expanded playlist. The shared field is
                        // replaced further down.
                        AudioService.onPlaylistExpanded(playlist);
                            
                        if (expandedPlaylist != null){
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(NEW_PLAYLIST_EXPANDED_BROADCAST);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the shared playlist only after the expansion succeeded and
                            // AudioService has been told about it.
                            Radio5197_PlaylistManager.currentPlaylist = playlist;
                            
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so an expand
                        // with save ends on the save's status, not on EXPANDED.
                        if (save) {
                            savePlaylist(expandedPlaylist, file);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is in the static field. A null playlist or a missing name ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                Playlist currentPlaylist = getCurrentPlaylist();
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Reads the file through a new loader that is stored in playlistFile, so onStartCommand and
     * onDestroy can cancel it. Returns null unless the file is read, and sets the status that
     * explains why.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge){
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null){
            try {
                // The time is taken before load, so the age is measured from when the request
                // started, not from when loading finished.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // If the loader is cancelled or failed, the method returns null and leaves the
                // status as the caller set it.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long fileAge = now - playlistFile.timestamp;
                    // a positive maxAge marks older playlists as stale
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)){
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService receives the playlist before the caller stores it in the
                        // static field and sends its broadcast.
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
    
    /**
     * Wraps the playlist in a fresh loader and writes it to the named file. A cancel from
     * onStartCommand reaches this loader too, because it replaces playlistFile.
     */
    private void savePlaylist(final Playlist playlist, final String fileName){
        boolean ok = true;
        // Invalid input skips writing and goes straight to ERROR_SAVING and an error broadcast.
        if (playlist == null || fileName == null || "".equals(fileName)){
            ok = false;
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null){
                return;
            } else {
                try {
                    playlistFile.save(this, fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    ok = false;
                }
            }
        }
        // Only a save with valid input that did not throw gives SAVED. The saved broadcast carries
        // the filename but no playlist id.
        if (ok){
            setStatus(PlaylistStatus.SAVED);
            Intent saveIntent = new Intent();
            saveIntent.setAction(NEW_PLAYLIST_SAVED_BROADCAST);
            saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
            saveIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(saveIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
    
    /**
     * The status extra comes from the in-memory status, so callers set the error status first. A
     * null filename or id leaves that extra out.
     */
    private void broadcastError(final String fileName, final String playlistId){
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null){
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null){
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

}
