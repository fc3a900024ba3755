/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent's action. Each step records a PlaylistStatus both in a volatile field and
 * in private shared preferences under "STATUS", so the static helpers can report progress to other
 * components through any ContextWrapper. Results go out as local broadcasts and as AudioService
 * callbacks. The latest playlist is held in a static field that EXPAND and SAVE read, so a
 * successful LOAD or a setLoadedPlaylist call must come before them. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the loader and expander and stops the service;
 * onDestroy does the same unless a save is in progress.
 */
package com.mivorio.dev130378.app157393;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app157393.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app157393.Playlist.PlaylistLoader;
import com.mivorio.dev130378.app157393.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio12833_PlaylistManager extends IntentService
{
   private LocalBroadcastManager broadcastManager;
   /**
    * Replaced by a new loader for every load or save; volatile because onStartCommand and
    * onDestroy cancel it from the main thread while onHandleIntent uses it on the worker thread.
    */
   private volatile PlaylistLoader playlistStore;
   /**
    * Static, so it outlives a single service instance; written after a successful load or expand
    * and read by EXPAND and SAVE.
    */
   private static Playlist loadedPlaylist;
   private volatile PlaylistExpander playlistExpander;
   /**
    * Last value passed to setStatus; error and not-loaded broadcasts report it.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set only by a CANCEL in onStartCommand and never cleared in this instance.
    */
   private volatile boolean cancelled;

   public Radio12833_PlaylistManager()
   {
      super("Radio12833_PlaylistManager");
   }
   
   /**
    * A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAge > 0; the
    * one-day default in onHandleIntent applies only when the extra is absent.
    */
   static Intent createLoadIntent(Context context, String playlistName)
   {
      Intent load = new Intent(ACTION_LOAD, null, context, Radio12833_PlaylistManager.class);
      load.putExtra(EXTRA_FILENAME, playlistName);
      long maxAge = 0L;
         
      load.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
      
      return load;
   }

   /**
    * Returns the parsed playlist or null. If the loader ends cancelled or failed without an
    * exception, the status stays LOADING and onHandleIntent decides what to report. Example:
    * maxAge 86400000 and a stored timestamp two days old gives age 172800000 > maxAge, so the
    * status becomes STALE and null is returned; a timestamp in the future (age < 0) is also stale.
    */
   private Playlist loadPlaylist(String filename, long maxAge)
   {
      Playlist playlist = null;
      this.playlistStore = new PlaylistLoader();
      if(this.playlistStore != null)
      {
         PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
         
         try
         {
            // Taken before loading so the time spent reading the file does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            
            //load unprocessed playlist into playlistStore
            this.playlistStore.load(this, filename);
            if(!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed())
            {
               long age = now - this.playlistStore.timestamp;
               
               if(maxAge > 0 && (age < 0 || age > maxAge))
               {
                  //playlist is too old, so mark it as stale
                  setStatus(PlaylistStatus.STALE);
                  return null;
               }
               else
               {
                  playlist = this.playlistStore.read(this);
                  
                  setStatus(PlaylistStatus.FRESH);
                  
                  // AudioService hears of the playlist before onHandleIntent broadcasts it to the
                  // user interface.
                  AudioService.onPlaylistLoaded(playlist);
                  
                  return playlist;
               }
            }
            
            //cancelled or failed: no status change
            return playlist;
         }
         catch(FileNotFoundException e)
         {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND; other I/O errors keep ERROR_LOADING.
            errorStatus = PlaylistStatus.NOT_FOUND;
         }
         catch(IOException e)
         {
            e.printStackTrace();
         }
         // Reached only from the catch blocks, because every path through the try returns.
         setStatus(errorStatus);
      }
      return playlist;
   }

   /**
    * Reads the persisted status, so callers outside the worker thread see the value from the last
    * setStatus, even after the service has stopped. Returns UNKNOWN when the key is missing;
    * Enum.valueOf throws IllegalArgumentException for a stored string that is not a constant name.
    */
   static PlaylistStatus readStatus(ContextWrapper app)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      
      SharedPreferences settings = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if(settings != null && settings.contains("STATUS"))
      {
         status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      
      return status;
   }

   public static String getKeyPrefix()
   {
      return KEY_PREFIX;
   }

   static void setLoadedPlaylist(Playlist loadedPlaylist)
   {
      Radio12833_PlaylistManager.loadedPlaylist = loadedPlaylist;
   }

   /**
    * A null or empty filename or a null playlist goes straight to ERROR_SAVING plus an error
    * broadcast. saved becomes true only after save returns, so an IOException also falls through
    * to that error path.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      boolean saved = false;
      if(playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         
         this.playlistStore = new PlaylistLoader(playlist);
         if(this.playlistStore == null)
            return;
         
         try
         {
            this.playlistStore.save(this, filename);
            saved = true;
            
            setStatus(PlaylistStatus.SAVED);
         
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_SAVED);
            i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(i);
         }
         catch(IOException e)
         {
            e.printStackTrace();
         }
      }
      if(!saved)
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }
   
   /**
    * The field is updated first, then commit() writes synchronously, so a readStatus call made
    * after this returns sees the new value; the blocking write happens on the worker thread.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      
      SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if(settings != null)
      {
         SharedPreferences.Editor editor = settings.edit();
         if(editor != null)
         {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }
   
   /**
    * The current status name tells receivers which failure occurred; the filename and playlist id
    * are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent i;
      i = new Intent();
      i.setAction(BROADCAST_ERROR);
      i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      i.putExtra(EXTRA_STATUS, status.name());
      if(filename != null)
         i.putExtra(EXTRA_FILENAME, filename);
      if(playlistId != null)
         i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      this.broadcastManager.sendBroadcast(i);
   }

   static Playlist getLoadedPlaylist()
   {
      return loadedPlaylist;
   }
   
   /**
    * These checks use the stored status, which stays as written until the next setStatus, even
    * across service restarts.
    */
   static boolean isExpanding(ContextWrapper application)
   {
      return readStatus(application) == PlaylistStatus.EXPANDING;
   }
   
   static boolean isLoadingOrExpanding(ContextWrapper application)
   {
      PlaylistStatus status = readStatus(application); 
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }
   
   static boolean isSavingOrExpanding(ContextWrapper application)
   {
      PlaylistStatus status = readStatus(application); 
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }
   
   @Override
   public void onCreate() 
   {
      super.onCreate();
      
      // Every broadcast in this class goes through this manager, so it must be set before
      // onHandleIntent runs.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() 
   {
      //shut off any reading or writing of files
      //unless this is a SAVE
      if(this.status != PlaylistStatus.SAVING &&  
            this.playlistStore != null && 
            (this.playlistStore.isPending() || this.playlistStore.isRunning()))
      {
         // Marking the loader CANCELLED lets loadPlaylist and onHandleIntent see the cancellation
         // through isCancelled.
         this.playlistStore.state = LoaderState.CANCELLED;
      }
      
      //stop the expander if it is running
      if( this.playlistExpander != null &&
            (this.playlistExpander.isRunning() || this.playlistExpander.isPending()))
      {
         this.playlistExpander.cancel();
      }
      
      super.onDestroy();
   }
   
   @Override
   protected void onHandleIntent(Intent intent) 
   {
      if (intent != null) 
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) 
         {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is 24 × 60 × 60 × 1000, one day, used only when the intent has no
            // max-age extra.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            Playlist playlist = null;

            if(filename != null && !"".equals(filename))
            {
               // The cancellation test right after this covers a CANCEL from onStartCommand, a
               // cancelled loader, or an expander left cancelled by an earlier request.
               playlist = loadPlaylist(filename, maxAge);
            
               //if loading or expanding was cancelled, stop here
               if(this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || 
                     (this.playlistExpander!= null && this.playlistExpander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
                  return;
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            
            if(playlist != null)
            {
               //tell the user interface about the newly loaded playlist
               if(playlist != null)
               {
                  Intent i = new Intent();
                  i.setAction(BROADCAST_PLAYLIST_LOADED);
                  i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                  // The static field is set before broadcasting, so receivers that call
                  // getLoadedPlaylist see the new playlist.
                  loadedPlaylist = playlist;
                  i.putExtra(EXTRA_FILENAME, filename);
                  i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  this.broadcastManager.sendBroadcast(i);
               }
            }
            else
            {
               //failure
               Intent i = new Intent();
               i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
               // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the
               // loader failed without throwing.
               i.putExtra(EXTRA_STATUS, status.name());
               i.putExtra(EXTRA_FILENAME, filename);
               this.broadcastManager.sendBroadcast(i);
            }
         } 
         else if (ACTION_EXPAND.equals(action)) 
         {
            setStatus(PlaylistStatus.EXPANDING);
       
            // EXPAND works only on a playlist already held in the static field; without one it
            // reports ERROR_EXPANDING with no filename or id.
            final Playlist original = loadedPlaylist != null ? loadedPlaylist : null;
            if(original == null)
            {
               //nothing to expand
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            
            final String playlistId = original.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag set and a non-empty filename; a null filename passes this
            // test, and savePlaylist then rejects it with ERROR_SAVING.
            final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
            Playlist expanded = null;
            
            if(this.cancelled)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, original.id);
            }
            else if(original != null)
            {
               //expand it into a new playlist
               Resources r = getResources();
               if(r != null)
               {
                  // The expander starts from the original's id and folder, takes its items, and
                  // then expand merges the four parallel resource string arrays before build
                  // produces the new playlist.
                  this.playlistExpander = new PlaylistExpander(original.id, original.folder);
                  if(this.playlistExpander != null)
                  {
                     String files[] = r.getStringArray(filesResId);
                     String titles[] = r.getStringArray(titlesResId);
                     String descriptions[] = r.getStringArray(descriptionsResId);
                     String trackTypes[] = r.getStringArray(trackTypesResId);
              
                     //configure the playlist expander
                     PlaylistExpander expander = this.playlistExpander;
                     
                     //copy over the playlist for expansion
                     expander.path = original.folder;
                     expander.items = original.items;
                     expander.items = original.items;
                     expander.items = original.items;
                           
                     expanded = expander
                        .expand(files, titles, descriptions, trackTypes)
                        .build();
                  }
               }
            }

            // Catches a CANCEL that arrived through onStartCommand while expand was running.
            if(this.playlistExpander != null && this.playlistExpander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
               return;
            }
            
            if(expanded != null)
            {
               setStatus(PlaylistStatus.EXPANDED);
               
               // AudioService is told first, and the static field is then replaced, so a later
               // SAVE writes the expanded version.
               AudioService.onPlaylistExpanded(expanded);
               
               //communicate that the operation completed successfully 
               //to any current user interfaces
               if(expanded != null)
               {
                  Intent i = new Intent();
                  i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                  loadedPlaylist = expanded;
                  i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                  this.broadcastManager.sendBroadcast(i);
               }
               
               // Runs on the same worker thread, so SAVING and then SAVED or ERROR_SAVING replace
               // EXPANDED in the stored status.
               if(savePlaylist)
                  savePlaylist(expanded, filename);
            }
            else
            {
               //broadcast a message indicating failure
               setStatus(PlaylistStatus.ERROR_EXPANDING); 
               broadcastError(null, playlistId);
            }
         }
         else if (ACTION_SAVE.equals(action)) 
         {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the static field currently holds; if it is null, savePlaylist reports
            // ERROR_SAVING.
            final Playlist playlist = loadedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
         }
         else if(ACTION_CANCEL.equals(action))
         {
            //handled in onStartCommand
         }
      }
   }
   
   /**
    * Runs on the main thread before the intent is queued, so a cancel takes effect while the
    * worker is busy. The CANCEL intent is still passed to super and queued, and onHandleIntent
    * ignores it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if(intent != null)
      {
         String action = intent.getAction();
         if(ACTION_CANCEL.equals(action))
         {  
            //cancel any pending activities
            this.cancelled = true;
            if(this.playlistStore != null)
               this.playlistStore.state = LoaderState.CANCELLED;
            if(this.playlistExpander != null)
               this.playlistExpander.cancel();
            
            //stop this service
            stopSelf();
         }
      }
      
      //everything else is processed by default as usual
      return super.onStartCommand(intent, flags, startId);
   }

   
   /**
    * Names the preferences file and serves as the prefix of the action and broadcast strings; the
    * extras use their own literal prefix.
    */
   private final static String PREFS_NAME = "com.mivorio.dev130378.app157393.Radio12833.PlaylistManager";
   /**
    * Returned by getKeyPrefix for callers that build keys in this namespace.
    */
   private final static String KEY_PREFIX = PREFS_NAME + ".";

   
   //actions
   private final static String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
   /**
    * LOAD, EXPAND and SAVE are dispatched in onHandleIntent, and CANCEL in onStartCommand.
    */
   private final static String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
   private final static String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
   private final static String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL"; 

   
   //extras
   private final static String EXTRA_FILENAME = "com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME";
   private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.PLAYLIST_ID";
   private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID";
   private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID";
   private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   /**
    * Milliseconds; 0 or a negative value disables the staleness check.
    */
   private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS";
   /**
    * Ignored when the filename extra is empty.
    */
   private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   /**
    * Carries a PlaylistStatus name, readable with PlaylistStatus.valueOf.
    */
   private final static String EXTRA_STATUS = "com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS";
   
   //broadcasts
   private final static String BROADCAST_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
   /**
    * Sent with the status and filename when a load yields no playlist without being cancelled.
    */
   private final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
   private final static String BROADCAST_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
   private final static String BROADCAST_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
   /**
    * Carries the status and, when known, the filename or playlist id.
    */
   private final static String BROADCAST_ERROR = PREFS_NAME + ".broadcast.ERROR";
}
