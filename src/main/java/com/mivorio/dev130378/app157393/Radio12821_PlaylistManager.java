/*
 * Runs playlist work on an IntentService worker thread: loading from a file, expanding the current
 * playlist from string-array resources, and saving it, chosen by actions built on getActionPrefix.
 * Each step records a PlaylistStatus both in the status field and in private shared preferences,
 * so the static queries can read progress from any component. Results go out as local broadcasts
 * carrying filename, playlist id or status extras. The static currentPlaylist links the actions: a
 * successful load or expand replaces it, and EXPAND and SAVE act on it, so one of those or
 * setCurrentPlaylist must come first. CANCEL is caught in onStartCommand on the main thread, hence
 * the volatile fields.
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

public class Radio12821_PlaylistManager extends IntentService
{
	public static String getActionPrefix()
	{
		return "com.mivorio.dev130378.app157393.Radio12821.PlaylistManager.";
	}
	 
	
	/**
	 * The extra keys are built from the class's package name, so they equal the literal keys
	 * onHandleIntent reads.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent intent = new Intent(
				getActionPrefix() + "action.LOAD",
				null,
				context,
				Radio12821_PlaylistManager.class
				);
		
		intent.putExtra(
				Radio12821_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.FILENAME",
				filename
				);
		
		// Do not limit age of local playlist
		intent.putExtra(
				Radio12821_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L
				);
		
		return intent;
	}
	
	
	/**
	 * Reads the last status written by setStatus; a missing preferences file or key gives UNKNOWN.
	 */
	static PlaylistStatus getStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    
	    SharedPreferences preferences = context.getSharedPreferences( "com.mivorio.dev130378.app157393.Radio12821.PlaylistManager", Context.MODE_PRIVATE );
	    if( preferences != null )
	    {
	    	if( preferences.contains( "STATUS" ) )
	    	{
	    		String statusStr = preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
	    		status = PlaylistStatus.valueOf( statusStr );
	    	}
	    }
	    
	    return status;
	}
	
	
	/**
	 * Shared by every instance and by callers of the static accessors; EXPAND and SAVE read it,
	 * and successful LOAD and EXPAND overwrite it.
	 */
	private static Playlist currentPlaylist = null;
	
	
	static void setCurrentPlaylist( Playlist pl )
	{
		currentPlaylist = pl;
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	/**
	 * Returns null on cancellation, failure, staleness or a missing file; only a full read sets
	 * FRESH and tells AudioService.
	 */
	private Playlist loadPlaylist( final String filename, final long maxAgeInMS )
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if( loader != null )
		{
			try
			{
				long startLoadingTime = System.currentTimeMillis();
				
				loader.load( this, filename );
				// Returns before any status change, so onHandleIntent checks loader.isCancelled
				// itself to pick CANCELLED_LOADING.
				if( loader.isCancelled() || loader.hasFailed() )
					return playlist;
				
				// The time is taken before load so loading time does not count toward the age; a
				// timestamp after that start makes age negative and counts as stale.
				long age = startLoadingTime - loader.timestamp;
				// With maxAgeInMS 86400000 and a file stamped two days earlier, age is 172800000,
				// which exceeds the limit, so STALE is set and the file is never read.
				if( maxAgeInMS > 0 && ( age < 0 || age > maxAgeInMS ) )
				{
					setStatus( PlaylistStatus.STALE );
					return null;
				}
				
				playlist = loader.read( this );
				
				// Everything was successful - new playlist is therefore fresh
				setStatus( PlaylistStatus.FRESH );
				// Notify AudioService that the playlist has been loaded
				AudioService.onPlaylistLoaded( playlist );
			}
			catch( FileNotFoundException fnfe )
			{
				// Playlist file does not exist
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException ioe )
			{
				// Error reading playlist file
				ioe.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Only a non-null playlist with a non-empty filename is written; anything else, or an
	 * IOException, falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist( final Playlist playlist, final String filename )
	{
		if( playlist != null && filename != null && !"".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );
			
			loader = new Playlist.PlaylistLoader( playlist );
			if( loader == null )
				return ;
			
			try
			{
				loader.save( this, filename );
				
				// New playlist has been saved
				setStatus( PlaylistStatus.SAVED );
				
				//
				// The playlist was saved.
				// Broadcast an intent that announces it.
				// 
				Intent savedIntent = new Intent();
				// Uses the same FILENAME key as the load and error intents so receivers can match
				// a save to its file.
				savedIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
				savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
				savedIntent.putExtra(
					"com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME",
					filename
					);
				localBroadcastManager.sendBroadcast( savedIntent );
				// Returning here keeps the failure path below from also running after a good save.
				return ;
			}
			catch( IOException ioe )
			{
				ioe.printStackTrace();
			}
		}
		
		// Something went wrong
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}
	
	
	private LocalBroadcastManager localBroadcastManager;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Get access to the local broadcast manager
	    localBroadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	public Radio12821_PlaylistManager()
	{
		super( "Radio12821_PlaylistManager" );
	}
	
	
	@Override
	public void onDestroy()
	{
		//
		// Cancel running operations
		//
		if( status != PlaylistStatus.SAVING )
		{
			// A loader is only marked cancelled while SAVING is not the status, so a save that is
			// under way runs to its end; the expander is cancelled either way.
			if( loader != null && ( loader.isPending() || loader.isRunning() ) )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if( expander != null )
		{
			if( expander.isPending() || expander.isRunning() )
				expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	/**
	 * commit writes the preferences at once, so a getStatus call from another component sees the
	 * new value straight away.
	 */
	private void setStatus( PlaylistStatus aStatus )
	{
		status = aStatus;
		
		SharedPreferences preferences = getSharedPreferences( "com.mivorio.dev130378.app157393.Radio12821.PlaylistManager", Context.MODE_PRIVATE );
	    if( preferences != null )
	    {
	    	SharedPreferences.Editor editor = preferences.edit();
	    	if( editor != null )
	    	{
	    		editor.putString( "STATUS", aStatus.name() );
	    		editor.commit();
	    	}
	    }
	}
	
	
	/**
	 * The STATUS extra comes from the field, so callers set the failure status before calling
	 * this; null filename or id is left out.
	 */
	private void broadcastError( final String filename, final String playlistId )
	{
		Intent errorIntent = new Intent();
        errorIntent.setAction( getActionPrefix() + "broadcast.ERROR" );
        errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
        errorIntent.putExtra(
            "com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS",
            status.name()
            );
        
        if( filename != null )
	        errorIntent.putExtra(
	            "com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME",
	            filename
	            );
        
        if( playlistId != null )
	        errorIntent.putExtra(
	            "com.mivorio.dev130378.app157393.PlaylistManager.extra.PLAYLIST_ID",
	            playlistId
	            );
        
        localBroadcastManager.sendBroadcast( errorIntent );
	}
	
	
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	static boolean isLoading( ContextWrapper context )
	{
		PlaylistStatus status = getStatus( context );
		// An expansion also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isExpanding( ContextWrapper context )
	{
		PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSaving( ContextWrapper context )
	{
		PlaylistStatus status = getStatus( context );
		// An expansion counts as saving too, since EXPAND may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by CANCEL in onStartCommand and never cleared, so it stays set for the life of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	
	
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent != null )
		{
			final String action = intent.getAction();
			if( ( getActionPrefix() + "action.LOAD" ).equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );
				
				// Same key that createLoadIntent writes, since both resolve to the package name
				// plus the suffix.
				final String filename = intent.getStringExtra( "com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME" );
				// Default maximum age is one day
				final long maxAgeInMS = intent.getLongExtra(
					"com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L
					);
				Playlist localPlaylist = null;
				
				if( filename != null && !"".equals( filename ) )
				{
					localPlaylist = loadPlaylist( filename, maxAgeInMS );
					// Cancellation is checked after the load so a CANCEL that arrived during it
					// reports CANCELLED_LOADING, not a normal result.
					if( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
						return ;
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return ;
				}
				
				if( localPlaylist != null )
				{
					Intent foundIntent = new Intent();
					foundIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
					foundIntent.addCategory( Intent.CATEGORY_DEFAULT );
					
					// Assigned before the broadcast so receivers calling getCurrentPlaylist get
					// the new playlist.
					currentPlaylist = localPlaylist;
					
					foundIntent.putExtra(
						"com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME",
						filename
						);
					foundIntent.putExtra(
						"com.mivorio.dev130378.app157393.PlaylistManager.extra.PLAYLIST_ID",
						localPlaylist.id
						);
					localBroadcastManager.sendBroadcast( foundIntent );
				}
				else
				{
					Intent notLoadedIntent = new Intent();
					// The STATUS extra tells receivers why nothing loaded, for example STALE or
					// NOT_FOUND as set inside loadPlaylist.
					notLoadedIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
					notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
					notLoadedIntent.putExtra(
						"com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS",
						status.name()
						);
					notLoadedIntent.putExtra(
						"com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME",
						filename
						);
					localBroadcastManager.sendBroadcast( notLoadedIntent );
				}
			}
			else if( ( getActionPrefix() + "action.EXPAND" ).equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				
				// Copied to a local so a setCurrentPlaylist call from another thread cannot change
				// it during the expansion.
				final Playlist localPlaylist = currentPlaylist;
				if( localPlaylist == null )
				{
					// Nothing to expand
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return ;
				}
				
				Playlist expandedPlaylist = null;
				String playlistId = localPlaylist.id;
				
				// Each resource id that is missing from the intent comes back as 0.
				final int filesResourceId =
					intent.getIntExtra( "com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID", 0 );
				final int titlesResourceId =
					intent.getIntExtra( "com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID", 0 );
				final int descriptionsResourceId =
					intent.getIntExtra( "com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
				final int trackTypesResourceId =
					intent.getIntExtra( "com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
				final String filename =
					intent.getStringExtra( "com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME" );
				// A null filename passes the empty check here; savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding =
					false == "".equals( filename ) &&
					intent.getBooleanExtra( "com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
				
				if( cancelled )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, localPlaylist.id );
				}
				else if( localPlaylist != null )
				{
					Resources resources = getResources();
					if( resources != null )
					{
						expander = new Playlist.PlaylistExpander(
							localPlaylist.id,
							localPlaylist.folder
						);
						
						if( expander != null )
						{
							final String[] trackFiles = resources.getStringArray( filesResourceId );
							final String[] trackTitles = resources.getStringArray( titlesResourceId );
							final String[] trackDescriptions = resources.getStringArray( descriptionsResourceId );
							final String[] trackTypes = resources.getStringArray( trackTypesResourceId );
							
							// Carries the current index, expand mode and link over from the source
							// playlist, so the expanded playlist keeps them.
							expander.id = localPlaylist.id;
							expander.currentIndex = localPlaylist.currentIndex;
							expander.expandMode = localPlaylist.expandMode;
							expander.link = localPlaylist.link;
							
							expandedPlaylist = expander.expand( trackFiles, trackTitles, trackDescriptions, trackTypes ).build();
						}
					}
				}
				
				// A cancel made through onStartCommand during expand is seen here after it
				// returns, and no expanded result is kept.
				if( expander != null && expander.isCancelled() )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
					return ;
				}
				
				if( expandedPlaylist != null )
				{
					// AudioService is told before the broadcast goes out, and currentPlaylist is
					// replaced before it too.
					setStatus( PlaylistStatus.EXPANDED );
					
					// Let audio service know that the playlist has changed
					AudioService.onPlaylistExpanded( expandedPlaylist );
					
					Intent intentExpanded = new Intent();
					intentExpanded.setAction( getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
					intentExpanded.addCategory( Intent.CATEGORY_DEFAULT );
					
					currentPlaylist = expandedPlaylist;
					
					intentExpanded.putExtra(
						"com.mivorio.dev130378.app157393.PlaylistManager.extra.PLAYLIST_ID",
						expandedPlaylist.id
						);
					localBroadcastManager.sendBroadcast( intentExpanded );
					
					// Save the playlist
					if( saveAfterExpanding )
						savePlaylist( expandedPlaylist, filename );
				}
				else
				{
					// Something went wrong
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
				}
			}
			else if( ( getActionPrefix() + "action.SAVE" ).equals( action ) )
			{
				//
				// Saving a new playlist
				//
				setStatus( PlaylistStatus.SAVING );
				
				// Saves whatever is current; with none, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra( "com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME" );
				
				savePlaylist( playlist, filename );
			}
			else if( (getActionPrefix() + "action.CANCEL" ).equals( action ) )
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if( intent != null )
		{
			String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent runs queued intents one at a
			// time, so a CANCEL sent there would wait behind the work it should stop.
			if( (getActionPrefix() + "action.CANCEL" ).equals( action ) )
			{
				cancelled = true;
				
				// Playlist loading or expanding cancelled.
				if( loader != null )
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if( expander != null )
					expander.cancel();
				
				stopSelf();
			}
		}
		
		// The CANCEL intent is still passed on and queued, but onHandleIntent does nothing for it.
		return super.onStartCommand( intent, flags, startId );
	}
}
