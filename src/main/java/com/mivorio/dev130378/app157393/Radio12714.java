/*
 * Shows one radio playlist as a scrolling list with play, pause and stop controls, and drives
 * playback through a bound AudioService while listening for its state, position, now-playing and
 * error broadcasts. The playlist is either built at once from resource arrays or loaded, expanded
 * and saved by Radio12714_PlaylistManager. That manager receives its input through a static
 * hand-off and answers with local broadcasts, which PlaylistManagerReceiver turns into the current
 * playlist and passes to the service. Service binding and the three receivers are set up in
 * onStart and torn down in onStop, so playback updates reach the UI only while the activity is
 * started. A row's context menu offers track info, sharing, and setting the track as a ringtone,
 * notification or alarm sound, the last three after write-settings and storage permission checks.
 */
package com.mivorio.dev130378.app157393;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * This activity lets the user select from a radio listing.
 */

public class Radio12714 extends MivorioActivity
    implements View.OnClickListener,
    	   PlaylistAdapter.OnItemClickListener,
    	   PlaylistAdapter.OnItemContextMenuListener {
	
	// Context menu group id values
	static final int GROUP_RINGTONE = 1;
	/**
	 * onCreateItemContextMenu adds its items with the literal group ids 1, 2, 3, 4 and 6, and
	 * onContextItemSelected switches on these constants, so the two must keep matching values. In
	 * every context item the item id carries the playlist position rather than a menu identity.
	 */
	static final int GROUP_NOTIFICATION_SOUND = 2;
	static final int GROUP_ALARM_SOUND = 3;
	static final int GROUP_SHARE = 4;
	static final int GROUP_CACHE = 11;
	static final int GROUP_UNCACHE = 12;
	static final int GROUP_CACHE_STATUS = 13;
	static final int GROUP_CACHE_DEBUG = 19;
	static final int GROUP_INFO = 6;
	static final int GROUP_PLAY = 14;
	static final int GROUP_PLAY_NOW = 15;
	static final int GROUP_PAUSE = 16;
	static final int GROUP_STOP = 17;
	static final int GROUP_RESET = 18;

	// Request codes for ActivityCompat.requestPermissions
	private static final int REQUEST_PERMISSIONS_RINGTONE = 1;
	/**
	 * These three codes are reused in several places: as the requestPermissions request code, as
	 * the value kept in pendingPermissionRequest, and as the selector in
	 * onRequestPermissionsResult and setMediaWithPermission that maps each code to a
	 * RingtoneManager type.
	 */
	private static final int REQUEST_PERMISSIONS_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_PERMISSIONS_ALARM_SOUND = 3;
	
	// Request code for startActivityForResult
	private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * -1 means not looked up yet; onCreate fills it from ColorHelper.getAccentColor. It is only
	 * read to name a color in the fallback share text when no track text can be built.
	 */
	int defaultColorIndex = -1;

	// If the user has to grant a permission first, we keep these values so we can continue on permission grant
	private int pendingPermissionRequest = -1;
	/**
	 * Despite its name, this holds the playlist position of the track to set, as stored by
	 * requestWriteSettingsPermission and setMediaWithPermission. When both pending fields are -1,
	 * no permission flow is waiting.
	 */
	private int pendingPermissionType = -1;	
	
    private static boolean enabled = true;
	private PlayerType playerType = PlayerType.STREAM;
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
	private Toast toast = null;
	
	// Theme color - set at startup in onToolbarSwatchReady
	private int primaryColor = -536870913;
	/**
	 * applyThemeColor overwrites both colors. The accent is derived by tinting the primary color
	 * with the toolbar theme, and the primary color tints the play, pause and stop icons and the
	 * title and time text.
	 */
	private int accentColor = -536870913;
	private int toolbarColor;

    // The service that controls the playback
    private boolean serviceBound = false;
    /**
     * Set before bindService and checked in onStart, so a second bind is not issued while a
     * connection is still on its way. onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
   	private AudioService audioService;
   	private AudioServiceReceiver audioServiceReceiver;

   	// The audio cache
   	private boolean cacheBound = false;
   	private AudioCacheService cacheService;

   	/**
   	 * Local broadcasts stay inside this process; all three receivers are registered and
   	 * unregistered through this one manager.
   	 */
   	private LocalBroadcastManager broadcastManager;

  	// The task that syncs the playlist and the cache service
  	private CacheSyncTask cacheTask;
    
    // Setting ringtone, notification sound, alarm sound
    private boolean ringtoneAllowed = false;
  	private boolean notificationAllowed = false;
  	private boolean alarmAllowed = false;
  	/**
  	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
  	 * unregistered and nulled in onStop.
  	 */
  	private SetRingtoneReceiver ringtoneReceiver;

  	// The playlist
  	private Playlist playlist;
	/**
	 * Receives the playlist manager's LOADED, NOT_LOADED, EXPANDED, SAVED and ERROR broadcasts; it
	 * exists only between onStart and onStop.
	 */
	private PlaylistManagerReceiver playlistReceiver;

    // The views we'll be working with
   	protected RecyclerView recyclerView;
   	protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

	// True if we should auto-play a track when service binding is complete
	// autoPlayTrack is >= 0 for a specific track
    private boolean autoPlayPending;
    /**
     * Read from the launching intent's "AutoPlayTrack" extra on a fresh start. It is consumed
     * once, either in onServiceConnected or in refreshPlaylistAdapter, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Mirrors whatever setTrackTitle last wrote, even when no title view exists. It is saved in
     * the instance state and compared with the no_track string to decide whether stale titles must
     * be cleared.
     */
    private String statusText;
    
    /**
     * Set by updateRefreshMenu when refresh progress is requested before the options menu exists,
     * so onCreateOptionsMenu can expand the refresh item once it is created. It is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    
    // True if we're changing configuration
    private boolean configChanging;
    
    // Text color blinker...
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted to it from the track
     * info callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    
    // The refresh option menu item
    private MenuItem refreshMenuItem;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set when
     * the playlist is expandable and saved across recreation.
     */
    private boolean needRefreshAction;

   	private AudioCacheApi cacheLoader;
	
	private int rotation = -1;
	// If true, we expect to be able to expand the playlist when resuming
	private boolean playlistExpandable;

    // The track info shown in the track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState while
     * the dialog shows, restored in onCreate, applied in onPrepareDialog and zeroed by
     * trackScrollReset before each new dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while track info for this item is being fetched. It is saved as a Parcelable so
     * that a recreated activity treats track info as pending.
     */
    AudioItem gettingTrackItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    // This is the stream address that led us to conclude we had no track info.
    // We keep it so we don't repeat the same process with the same results.
    volatile String lastBadHtml;

    /**
     * Runs on bind: stores the service, refreshes the controls and, when this playlist is paused
     * in the service, restarts the time blinker. It then reconciles the two playlists and performs
     * any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
    	@Override
    	public final void onServiceConnected(ComponentName name, IBinder binder) {
    		// The reference taken from the binder can turn out null, which is why every later use
    		// of audioService in this callback is guarded.
    		audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
    		serviceBound = true;
    		refreshPlaybackUi();
    		if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
    			if (progressBlinker != null) {
    				progressBlinker.start();
    			}
    		}
    		// Three cases. If the service holds a non-empty playlist that isSameAs ours, the
    		// service's instance replaces ours so both share one object with its cursor and state.
    		// If the service holds no playlist or an empty one, ours is handed over. If it holds a
    		// different non-empty playlist, that playlist stays in place.
    		if (playlist != null && audioService != null) {
    			Playlist servicePlaylist = audioService.getPlaylist();
    			if (servicePlaylist != null && servicePlaylist.size() != 0) {
    				if (playlist.isSameAs(servicePlaylist)) {
    					playlist = servicePlaylist;
    					audioService.playerType = 3;
    					audioService.setAutoPlay(false);
    					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    					if (adapter != null) {
    						adapter.setPlaylist(servicePlaylist);
    					}
    				}
    			} else {
    				audioService.setPlaylist(playlist);
    				audioService.playerType = 3;
    				audioService.setAutoPlay(false);
    			}
    			// A specific track wins over a generic pending auto-play. For example,
    			// AutoPlayTrack 2 plays index 2, and both flags are cleared before returning, so
    			// track 0 is not started as well.
    			if (autoPlayTrack >= 0) {
    				playTrack(autoPlayTrack);
    				autoPlayTrack = -1;
    				autoPlayPending = false;
    				return;
    			}
    			if (autoPlayPending) {
    				playTrack(0);
    				autoPlayPending = false;
    			}
    		}
    	}

    	@Override
    	public final void onServiceDisconnected(ComponentName name) {
    		serviceBound = false;
    	}
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
    	@Override
    	public final void onServiceConnected(ComponentName name, IBinder binder) {
    		cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
    		cacheBound = true;
    		// The shared cache file is selected before the activity-specific file is merged and
    		// deleted; the two calls run in this order on each connect.
    		cacheService.switchTo("audio_cache.dat");
    		cacheService.mergeAndDelete("Radio12714_cache.dat");
    	}

    	@Override
    	public final void onServiceDisconnected(ComponentName name) {
    		// After the cache service goes away, cacheLoader is cleared with it, and the context
    		// menu cache actions fall back to starting AudioCacheService with intents.
    		cacheBound = false;
    		cacheLoader = null;
    	}
    };

    // Toggles the current time text while paused
    private Blinker progressBlinker = new Blinker(new Runnable() {
    	// Each run flips the time text's visibility. blinkVisible starts false, so the first run
    	// after start hides the text and the next one shows it. Anyone who stops the blinker must
    	// set the view visible again, as the receiver cases do.
    	@Override
    	public final void run() {
    		if (currentTimeView != null) {
    			if (blinkVisible) {
    				currentTimeView.setVisibility(View.VISIBLE);
    			} else {
    				currentTimeView.setVisibility(View.INVISIBLE);
    			}
    			blinkVisible = !blinkVisible;
    		}
    	}
    });
    
    // These receivers let us respond to other components
   	public class AudioServiceReceiver extends BroadcastReceiver {
   		/**
   		 * Updates title, buttons, seek bar and time text from the service's local broadcasts.
   		 * Every broadcast, including errors, is dropped unless the service is playing this
   		 * activity's playlist.
   		 */
   		@Override
   		public void onReceive(Context context, Intent intent) {
   			// The playlist check below runs before the action is examined, so broadcasts for
   			// another activity's playlist never change this screen.
   			String action = intent.getAction();

   			// If this isn't the playlist we're playing, ignore the notification
   	   		if (!isPlayingThisPlaylist()) {
   	   			return;
   	   		}
   	   			
   			if ("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED".equals(action)) {
   				String playbackStateName = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.STATE");
   				intent.getIntExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 0); 
   				// valueOf throws IllegalArgumentException for an unknown state name and
   				// NullPointerException when the STATE extra is missing.
   				switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
   					case Preparing:
   						if (audioService != null) {
   	   						setTrackTitle(audioService.getNowPlayingText());
   						}
   	   					updateControlButtons(true);
   	   					if (progressBlinker != null && currentTimeView != null) {
   	   						// Stopping the blinker can leave the time hidden mid-blink, so the
   	   						// view is forced visible right after.
   	   						progressBlinker.stop();
   	   						currentTimeView.setVisibility(View.VISIBLE);
   	   					}

   	   					// Reset position
   	   					if (seekBar != null) {
   	   						seekBar.setProgress(0);
   	   					}
   	   					setCurrentTimeText("0:00");
   						
   						break;
   					case Playing:
   	   					refreshPlaybackUi();
   	   					updateControlButtons(true);
   	   					if (progressBlinker != null && currentTimeView != null) {
   	   						progressBlinker.stop();
   	   						currentTimeView.setVisibility(View.VISIBLE);
   	   					}
   	   					
   						break;
   					case Paused:
   	   					updateControlButtons(false);
   	   					if (progressBlinker != null) {
   	   						progressBlinker.start();
   	   					}
   						break;
   					case Stopped:
   	   					// onStop nulls seekBar, so the Stopped case looks it up again before
   	   					// resetting it to 0.
   	   					if (seekBar==null) {
   	   						seekBar = (SeekBar) findViewById(R.id.seekbar);
   	   					}
   	   					if (seekBar != null) {
   	   						seekBar.setProgress(0);
   	   					}
   	   					setCurrentTimeText("0:00");
   	   					updateControlButtons(false);
   	   					if (progressBlinker != null && currentTimeView != null) {
   	   						progressBlinker.stop();
   	   						currentTimeView.setVisibility(View.VISIBLE);
   	   					}
						
   	   					// The title is cleared after a stop unless it already shows the no_track
   	   					// string, so that message survives the stop.
   	   					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
   	   						setTrackTitle("");
   	   					}

   						break;
   					default:
   						break;
   				}
   				
   				// Refresh the item highlighting
   				RecyclerView.Adapter adapter = recyclerView.getAdapter();
   				if (adapter != null) {
   					adapter.notifyDataSetChanged();
   				}
 
   			} else if ("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED".equals(action)) {
   				// Track has advanced
   				if (seekBar != null) {
   					// The position extra defaults to 0, which TimeFormatter shows as the start;
   					// the seek bar is moved only when it has been looked up.
   					int position = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
   					seekBar.setProgress(position);
   					String displayTime = TimeFormatter.format(position);
   					setCurrentTimeText(displayTime);
   				} else {
   					int position = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
   					setCurrentTimeText(TimeFormatter.format(position));
   				}

   			} else if ("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
   				// Now playing text
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. A non-empty text arriving while the
				// service is stopped and the title is something other than no_track is treated as
				// stale and blanked. For example, a stopped station sending "Song A" leaves the
				// title empty.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// The radio is sending us stale info - ignore it.
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
   				
   			} else if ("com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED".equals(action)) {
   				
   			} else if ("com.mivorio.dev130378.app157393.broadcast.ERROR".equals(action)) {
   				String message = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.ERROR_MESSAGE");
   				// An error message replaces the title; a broadcast without a message leaves the
   				// title as it was.
   				if (message != null) {
   					setTrackTitle(message);
   				}
   			}
   		}
   	}
   	
  	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
   	}

    /**
     * Installs playlists produced by the manager service. PLAYLIST_NOT_LOADED falls back to
     * expandPlaylist, PLAYLIST_EXPANDED installs the expanded list and ends the refresh progress,
     * and an ERROR of type ERROR_EXPANDING also ends it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		// setAudioServicePlaylist is computed before the playlist field is replaced, so it
    		// tests whether the service holds nothing or holds the old playlist. Moving that line
    		// below the assignment would compare the service against the new list.
    		if ("com.mivorio.dev130378.app157393.Radio12714.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			// Replace the current playlist with the one we loaded
       			boolean setAudioServicePlaylist = (audioService != null) &&
       					((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
    			// Repeat is reset to OFF on every load, while shuffle is read through
    			// getPlaylistMode before the field changes, so the old playlist's shuffle mode
    			// carries over.
    			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
    			Playlist newPlaylist = Radio12714_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					Radio12714.this.playlist = newPlaylist;
			    	Radio12714.this.playlist.repeatMode = repeatMode;
					Radio12714.this.playlist.shuffleMode = shuffleMode;
					// syncPlaylistWithService copies the service's cursor and state into the new
					// list before the adapter shows it; the result is saved back through the
					// manager right after.
					syncPlaylistWithService(Radio12714.this.playlist);
	    			refreshPlaylistAdapter();
	    			savePlaylist();
    		       	if (setAudioServicePlaylist) {
    		           	// Attach the new playlist to the service
    		       		audioService.setPlaylist(Radio12714.this.playlist);
    		       		audioService.playerType = 3;
    		       	}
	    			refreshPlaybackUi();
	    			// Same blinker restart as on connect, because a loaded playlist may be the one
	    			// the service has paused.
	    			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
	    				if (progressBlinker != null) {
	    					progressBlinker.start();
	    				}
	    	    	}
    			}
    			
    		} else if ("com.mivorio.dev130378.app157393.Radio12714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			// We couldn't load the playlist, so expand it
    			expandPlaylist();
    			
    		} else if ("com.mivorio.dev130378.app157393.Radio12714.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
       			// Works like PLAYLIST_LOADED but does not save, since expandPlaylist already asked
       			// the manager to save after expanding, and does not refresh the playback UI. The
       			// refresh progress is hidden even when no playlist came back.
       			boolean setAudioServicePlaylist = (audioService != null) &&
       					((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
    			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
    			Playlist newPlaylist = Radio12714_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					Radio12714.this.playlist = newPlaylist;
			    	Radio12714.this.playlist.repeatMode = repeatMode;
					Radio12714.this.playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(Radio12714.this.playlist);
	    			refreshPlaylistAdapter();
    		       	if (setAudioServicePlaylist) {
    		           	// Attach the new playlist to the service
    		       		audioService.setPlaylist(Radio12714.this.playlist);
    		       		audioService.playerType = 3;
    		       	}
    			}

    			hideRefreshMenu();
		       	
    		} else if ("com.mivorio.dev130378.app157393.Radio12714.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    			
    		} else if ("com.mivorio.dev130378.app157393.Radio12714.PlaylistManager.broadcast.ERROR".equals(action)) {
    			// valueOf throws for a status name outside PlaylistStatus. Of the listed errors,
    			// only ERROR_EXPANDING changes anything here, by collapsing the refresh item.
    			String statusName = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS");
    			if (statusName != null) {
    				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
    				switch (status) {
    					case ERROR_SAVING:
    					case ERROR_LOADING:
    						break;
    					case ERROR_EXPANDING:
    						hideRefreshMenu();
    						break;
    					default:
    						break;
    				}
    			}
    		}
    	}
    }

    /**
     * A row tap sets the playlist cursor and starts that track through playTrack.
     */
    @Override
    public void onItemClick(int position) {
    	// A click on a playlist item (row) was detected
    	if (position < 0) {
    		// Negative positions are dropped here, before playTrack would set them as the playlist
    		// cursor.
    		return;
    	}
    	playTrack(position);
       	getEventName();
       	getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist get no menu. The item id of each entry is the position,
        // which onContextItemSelected reads back.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the ringtoneAllowed flag and a phone radio, as reported by
        // isTelephonyActive.
        if (ringtoneAllowed && isTelephonyActive()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
        	menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns from the system write-settings screen. If access was granted and a request is
		// waiting, the flow resumes with the stored code and position. Otherwise the pending pair
		// is cleared. Any other request code goes straight to super.
		if (requestCode == REQUEST_ACTION_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// If deferred,
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
					setMediaWithPermission(pendingPermissionRequest, pendingPermissionType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Hands the manager a skeleton playlist through the static setLoadedPlaylist, because the
	 * intent carries only resource ids and flags. The manager fills the playlist from the four
	 * resource arrays and saves it under Radio12714_playlist.json. The answer comes back as
	 * PLAYLIST_EXPANDED or ERROR, and updateRefreshMenu shows progress until then.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev130378.app157393.Radio12714.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio12714_PlaylistManager.class);
		Playlist.PlaylistExpander attacher = new Playlist.PlaylistExpander(this);
		attacher.path = "Radio12714/radio_playlist_157393_130378_12714";
		attacher.expandMode = Playlist.ExpandMode.AUTOMATIC;
		attacher.shuffleMode = getPlaylistMode();
		attacher.repeatMode = Playlist.RepeatMode.OFF;
		attacher.id = this.getClass().getName();
		Playlist transferPlaylist = attacher.build();
		Radio12714_PlaylistManager.setLoadedPlaylist(transferPlaylist);
		expandIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID", R.array.Radio12714_track_files);
		expandIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio12714_track_titles);
		expandIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio12714_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio12714_track_types);
		expandIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio12714_playlist.json");
		expandIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		updateRefreshMenu();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio12714_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static ParentChecker with the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches on the clicked view's id: play, pause and stop go to the service as intents,
	 * previous and next move either the service or the local cursor, and the two indicators cycle
	 * shuffle and repeat modes.
	 */
	@Override
	public void onClick(View v) {
        if (v == null) {
            return;
        }
		
		int buttonId = v.getId();
		// Play first hands this playlist to the service, then sends the play action for the
		// playlist's current index, or 0 when there is no playlist. Nothing happens before the
		// service is bound.
		if (buttonId == R.id.play) {
			if (audioService != null) {
	    		audioService.setPlaylist(playlist);
	    		audioService.playerType = 3;
	           	Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, Radio12714.this, audioService.getClass());
	           	audioServiceIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	       		audioServiceIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
		   		startService(audioServiceIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}

        } else if (buttonId == R.id.pause) {
        	if (audioService != null) {       	
               	Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio12714.this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (buttonId == R.id.stop) {
        	if (audioService != null) {       	
               	Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio12714.this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (buttonId == R.id.prev) {
        	// When the service is playing this playlist, the service moves to the previous track.
        	// Otherwise only the local cursor moves and the rows are repainted, without starting
        	// playback.
        	boolean usedService = false;
           	if ((audioService != null)) {
           		usedService = isPlayingThisPlaylist();
           		if (usedService) {
                   	Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio12714.this, audioService.getClass());
                    startService(prevIntent);
           		}
        	} 
        	if (!usedService) {
				if (playlist != null) {
					playlist.previous();
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null) {
		            	adapter.notifyDataSetChanged();
		            }
				} else {
					Toast.makeText(Radio12714.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
        	}
        } else if (buttonId == R.id.next) {
        	// Mirrors previous. With no service or another playlist playing, the cursor advances
        	// with reason MANUAL and no sound is started.
        	boolean usedService = false;
        	if ((audioService != null)) {
           		usedService = isPlayingThisPlaylist();
           		if (usedService) {
                   	Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio12714.this, audioService.getClass());
                    startService(nextIntent);
           		}
            }
        	if (!usedService) {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null) {
		            	adapter.notifyDataSetChanged();
		            }
				} else {
					Toast.makeText(Radio12714.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
        	}
        } else if (buttonId == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL, null included, switches to SEQUENTIAL; only
			// SEQUENTIAL switches to SHUFFLE.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
        } else if (buttonId == R.id.indicator_repeat) {
        	// The full cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
        	// playlist or repeat mode counts as OFF.
        	switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			case OFF:
				// Cycle through "single track" and "all tracks"
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			default:
				break;
        	}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
    	// The item id is the playlist position set in onCreateItemContextMenu; -1 marks an item
    	// that did not come from that menu.
    	int playlistItemNumber = item.getItemId();
        if (playlistItemNumber == -1) {
            return super.onContextItemSelected(item);
        }
		
		switch (item.getGroupId()) {
			case GROUP_PAUSE: {
				// Pause and stop act only when the service holds this playlist and the chosen row
				// is its current item; otherwise the choice is silently ignored.
				if (audioService != null && (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistItemNumber))) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
    				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio12714.this, audioService.getClass());
    				startService(pauseIntent);
				}
				break;
			}
			case GROUP_STOP: {
				if (audioService != null && (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistItemNumber))) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
    				Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio12714.this, audioService.getClass());
    				startService(stopIntent);
				}
				break;
			}
			case GROUP_PLAY:
			case GROUP_PLAY_NOW: {
				// Both play groups start the chosen row through playTrack.
				playTrack(playlistItemNumber);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case GROUP_RINGTONE: {
				// The three media groups share one flow. With system write-settings access the
				// storage permission check runs at once; otherwise the user is first sent to the
				// system screen, and onActivityResult resumes the flow.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setMediaWithPermission(REQUEST_PERMISSIONS_RINGTONE, playlistItemNumber);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSIONS_RINGTONE, playlistItemNumber);
	    			}
				}
				break;	
			}

			case GROUP_NOTIFICATION_SOUND: {
				if (notificationAllowed) {
	    			if (canWriteSettings()) {
	    				setMediaWithPermission(REQUEST_PERMISSIONS_NOTIFICATION_SOUND, playlistItemNumber);
	    			} else {
	    				requestWriteSettingsPermission(REQUEST_PERMISSIONS_NOTIFICATION_SOUND, playlistItemNumber);
	    			}
				}
				break;	
			}

			case GROUP_ALARM_SOUND: {
				if (alarmAllowed) {
	    			if (canWriteSettings()) {
	    				setMediaWithPermission(REQUEST_PERMISSIONS_ALARM_SOUND, playlistItemNumber);
	    			} else {
	    				requestWriteSettingsPermission(REQUEST_PERMISSIONS_ALARM_SOUND, playlistItemNumber);
	    			}
				}
				break;
			}
			
			case GROUP_SHARE: {
				if (shareAllowed) {
					Intent sendIntent = null; 
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(playlistItemNumber);
						if (audioItem != null) {
							String buildString = buildShareText(audioItem);
							// An empty text falls back to listening_to with the default color's
							// name; the chosen text goes out as plain text through the system
							// share chooser.
							String shareText = buildString.length() == 0 ? getString(R.string.listening_to, ColorHelper.getColorName(this, defaultColorIndex)) : buildString; 
							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			}
			
			case GROUP_INFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(playlistItemNumber);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// gettingTrackItem must be set before showDialog(3), because
						// onPrepareDialog for the progress dialog reads it to start the fetch.
						gettingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			
			case GROUP_CACHE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(playlistItemNumber);
					// Only downloadable, non-live items are cached; the others fall through with
					// no message.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
		            	// Create the intent that plays this track
						int requestCode = IdGenerator.next();
						// The play intent is wrapped in a PendingIntent whose request code came
						// from IdGenerator.next, and the load intent gets its own code below, so
						// the two pending intents stay distinct.
						Playlist requestedPlaylist = playlist;
						String itemTitle = audioItem.title;
		            	Intent playIntent = new Intent("com.mivorio.dev130378.app157393.audio.action.PLAY", null, this, AudioService.class);
		            	playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", playlistItemNumber);
		            	playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3); 
		            	if (requestedPlaylist != null) {
		                	playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_ID", requestedPlaylist.id);
		            	}
		            	playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_MANAGER_PREFIX", Radio12714_PlaylistManager.getActionPrefix());
		           		if (itemTitle != null && !itemTitle.isEmpty()) {
		               		playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TITLE", itemTitle);
		           		}
		            	Intent playlistLoadIntent = Radio12714_PlaylistManager.createLoadIntent(this, "Radio12714_playlist.json");
		            	// The nested PendingIntent lets the receiver of the play intent reload
		            	// Radio12714_playlist.json before playing by index.
		            	playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
		            	PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
		            	if (pendingIntent != null) {
		            		// A bound cache service gets the download directly; otherwise
		            		// AudioCacheService is started with a DOWNLOAD intent carrying
		            		// autoplay true and the same pending play intent.
		            		if (cacheService != null) {
		            			cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
		            		} else {
				            	Intent intent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				            	intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", audioItem.uri);
				            	intent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", true);
				            	intent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY_INTENT", pendingIntent);
				        		startService(intent);
		            		}
		            		getEventName();
		            		getActivityTitleForAnalytics();
		            	} else {
		    				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		    			}
					}
				}
				break;
			}
			
			case GROUP_UNCACHE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(playlistItemNumber);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Starts a download of the item without autoplay, either directly on the
						// bound cache service or through a DOWNLOAD intent with AUTOPLAY false.
						if (cacheService != null) {
		        			cacheService.download(audioItem.uri);
	           			} else {
						   	Intent intent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						   	intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", audioItem.uri);
						   	intent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", false);
					   		startService(intent);
	           			}
					}
				}
				break;
			}
			
			case GROUP_CACHE_STATUS: {
				// Cancelling a download needs a bound cache service; there is no intent fallback
				// here.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(playlistItemNumber);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
		 			}	
				}
				break;
			}

			case GROUP_CACHE_DEBUG: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(playlistItemNumber);
					if (audioItem != null) {
						// Removes the item's cached file, directly or through a DELETE intent when
						// the cache service is not bound.
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.uri);
						} else {
			            	Intent intent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			            	intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", audioItem.uri);
			        		startService(intent);
						}
		 			}
				}
				break;
			}
			
			case GROUP_RESET: {
				// For the service's current item, playback is reset and the cached progress is
				// zeroed. For any other row, only the stored progress is zeroed, and only with a
				// bound cache service. The list is repainted only when one of these ran.
				if (audioService != null && playlist != null) {
					boolean action = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistItemNumber)) {
		    			audioService.playerType = 3;
		    			audioService.setAutoPlay(false);
			            audioService.resetPlayback();
			            if (cacheService != null) {
			            	cacheService.setProgress2(playlist.getUri(playlistItemNumber), 0);
			            }
						action = true;
					} else if (cacheService != null) {
	 					cacheService.setProgress2(playlist.getUri(playlistItemNumber), 0);
						action = true;
	 				}
					if (action) {
			            RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            if (adapter != null) {
			            	adapter.notifyDataSetChanged();
			            }
			     	}
				}
				break;
			}
			
			default: {
				return super.onContextItemSelected(item);
			}
		}
    	
    	// Every handled group reaches this point; unknown groups already returned super's answer.
    	return true;
	}
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up controls, list and theme, restores saved dialog and menu state, and then obtains
		// the playlist either directly from resources or through the manager service.
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

    	setToolbarTitle(R.string.Radio12714_activity_title);

    	// The stub becomes the radio controls layout. With NO_ID the inflated root keeps the id
    	// from its own layout instead of taking the stub's.
    	ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    	if (viewStub != null) {
    		viewStub.setLayoutResource(R.layout.radio_controls);
    		viewStub.setInflatedId(ViewStub.NO_ID);
    		View inflated = viewStub.inflate();
    		if (inflated == null) {
    			viewStub.setVisibility(View.GONE);
    		}
    	}

    	// Set up the player controls
        if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
        	stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
        	stopButton.setOnClickListener(this);
        }
    	
		// Set up the recycler view
    	recyclerView = (RecyclerView)findViewById(R.id.recycler);
    	// Fixed size tells the RecyclerView that adapter changes do not alter its own bounds.
    	recyclerView.setHasFixedSize(true);

		// use a linear layout manager 
    	layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

    	// Get the default color index
    	if (defaultColorIndex == -1) {
    		// Looked up once; a value other than -1 is kept.
    		defaultColorIndex = ColorHelper.getAccentColor(this);
    	}
    	
		// See if we just restored this activity
		boolean trackInfoPending;
	    // Track info counts as pending when the dialog was showing or an item was still being
	    // fetched at save time; that choice later sets the playlist's maximum age.
	    if (savedInstanceState != null) {
	    	trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
	    	showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				trackInfoPending = true;
			}  
	    	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");	    	
	    	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    	statusText = savedInstanceState.getString("StatusText");
	    	if (statusText != null) {
   				setTrackTitle(statusText);
	    	}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Determine whether we were asked to auto-play a track
	    Intent activityIntent = getIntent();
	    // The auto-play extra is read only on a fresh launch, so recreating the activity, as on
	    // rotation, does not start the track again.
	    if (activityIntent != null && savedInstanceState == null) {
	   		autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
	   		activityIntent.getBooleanExtra("fromNotification", false);
	    }
		autoPlayPending = false;
		
		// When the manager is idle, an expandable playlist is loaded from the saved file with a
		// maximum age of 86400000 ms (24 hours), or 0 while track info is pending. A
		// non-expandable one is built here from the resource arrays.
		if (!Radio12714_PlaylistManager.isLoading(this)) {
	    	playlistExpandable = Playlist.isExpandable(this, R.array.Radio12714_track_types, R.array.Radio12714_track_files);
			if (playlistExpandable) {
		        needRefreshAction = true;
				// Load the saved playlist (any age while the track info is pending)
				loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
			} else {
				// Builds the playlist synchronously from the four resource arrays and shows it
				// right away, with repeat OFF and the current shuffle mode.
				Playlist.PlaylistExpander attacher = new Playlist.PlaylistExpander(this);
				attacher.path = "Radio12714/radio_playlist_157393_130378_12714";
				attacher = attacher.withResources(this, 
						R.array.Radio12714_track_files, 
						R.array.Radio12714_track_titles, 
						R.array.Radio12714_track_descriptions, 
						R.array.Radio12714_track_types
				);
				attacher.expandMode = Playlist.ExpandMode.AUTOMATIC;
				attacher.shuffleMode = getPlaylistMode();
				attacher.repeatMode = Playlist.RepeatMode.OFF;
				attacher.id = this.getClass().getName();
				this.playlist = attacher.build();
				refreshPlaylistAdapter();
			} 
    	} else {
    		// With the manager busy, its answer arrives later as a broadcast. A fresh start still
    		// works out whether the refresh item is needed, and a running expansion shows refresh
    		// progress.
    		if (savedInstanceState == null) {
    			playlistExpandable = Playlist.isExpandable(this, R.array.Radio12714_track_types, R.array.Radio12714_track_files);
    			needRefreshAction = playlistExpandable;
    		}
			if (Radio12714_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}
    
    	// Hardware volume keys adjust the music stream while this activity is in front.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
 		LinearLayout adContentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adContentLayout);
		// The display rotation at creation is kept in the rotation field.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		
		// -1 means no toolbar swatch yet, so the theme's text color is used until
		// onToolbarSwatchReady supplies the darkest color.
		applyThemeColor(-1);
		
	}


    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev130378.app157393.SetRingtoneService.ERROR".equals(action);
			}
		}
	}


    /**
     * Dialog 2 is the track info dialog; its view is kept in trackInfoView for onPrepareDialog to
     * fill. Dialog 3 is the indeterminate progress shown while track info is fetched. Closing
     * dialog 2 either way clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = 
						new AlertDialog.Builder(this)
							.setTitle(R.string.track_info_dialog_title)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, 
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											showingTrackInfo = false;
										}
									})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface d) {
									showingTrackInfo = false;
								}
							});
				dialog = builder.create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						// Cancelling the progress stops the running fetch, clears the pending item
						// and removes dialog 3, so the next showDialog(3) builds a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(3);
						}
						
					}
				});
				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		
		return dialog;
    }

	/**
	 * The share item is pinned to the action bar when visible and removed otherwise. The refresh
	 * item is kept only when needRefreshAction is set, and progress requested before the menu
	 * existed is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}


	/**
	 * Cancels any track info fetch so its callback no longer drives dialogs, and drops the service
	 * reference before the base class tears down.
	 */
	@Override
	protected void onDestroy() {
    	if (trackInfoTask!=null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	gettingTrackItem = null;
		audioService = null;
		
		super.onDestroy();
	}


    /**
     * Expands the refresh item's action view when the menu exists. Otherwise the request is
     * remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void updateRefreshMenu() {
    	if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
    		startProgressWhenReady = false;
    	} else {
        	startProgressWhenReady = true;
    	}
    }


    /**
     * Collapses the refresh action view and clears the deferred request in every case, so a later
     * menu creation does not expand it again.
     */
    private void hideRefreshMenu() {
    	if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	startProgressWhenReady = false;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		int itemId = item.getItemId();
		// This entry shows a no_current_track toast and does nothing more.
		if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
		} else if (itemId == R.id.refresh) {
			// The scroll position and playback state are saved before the playlist is rebuilt
			// through the manager.
			savePlaybackState();
			expandPlaylist();
	       	getEventName();
       		getActivityTitleForAnalytics();
			consumed = true;
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
		} else if (itemId == R.id.share) {
			Intent sendIntent = null;
			String buildString = ""; 
			// While the service is active, the text is built from its now-playing title, skipping
			// the no_track string, plus the current item's address when it is shareable. For
			// example, title "X" and address "u" give listening_to("X") followed by " u".
			// Otherwise the playlist's current item is used.
			if (audioService != null && audioService.isActive()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					buildString = getString(R.string.listening_to, trackTitle);
				}
				// Now the URL, too
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.hasShareableUri()) {
					if (buildString.length() > 0) {
						buildString = buildString + " ";
					}
					buildString = buildString + item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				buildString = buildShareText(playlist.getCurrentItem());
			}
			String shareText = buildString.length() == 0 ? getString(R.string.listening_to, ColorHelper.getColorName(this, defaultColorIndex)) : buildString; 
			sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
			consumed = true;
		} else if (itemId == R.id.shuffle_mode_off) {
			// The two shuffle entries set the mode without marking the item consumed, so the
			// method's result comes from super.
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (itemId == R.id.shuffle_mode_on) {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (itemId == R.id.stop) {
	       	if (audioService != null) {
               	Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio12714.this, audioService.getClass());
        		startService(stopIntent);
        	}
			consumed = true;
		}
		if (!consumed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} 
		return true;
	}


	@Override
	protected void onPause()
	{
		// Playback state and list position are written on every pause, so refreshPlaylistAdapter
		// can scroll back after a restart.
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}
	
	/**
	 * For dialog 2, fills the track info view from the trackInfo fields. For dialog 3, starts the
	 * fetch that eventually replaces the progress dialog with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
    	if (id == 2) {
    		if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = ((TextView) trackInfoView.findViewById(R.id.title_text));
                if (titleTextView != null) {
                	titleTextView.setText(
                			(trackInfoTitle != null && trackInfoTitle.length() > 0) 
        						? trackInfoTitle 
        						: getString(R.string.track_has_no_title)
        			);
                }
    			
                // Each of the five sections (artist, album, year, stream status, description)
                // follows the same rule: a non-empty value shows its heading, divider and text,
                // and an empty or null value hides all three.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
    			View lineView = trackInfoView.findViewById(R.id.artist_line);
    			TextView textView = ((TextView) trackInfoView.findViewById(R.id.artist_text));
    			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    				if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
    				if (lineView != null) { 
    					lineView.setVisibility(View.VISIBLE);
    				}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
    			} else {
    				if (heading != null) {
						heading.setVisibility(View.GONE);
					}
    				if (lineView != null) {
    					lineView.setVisibility(View.GONE);
    				}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
    			}
    			heading = trackInfoView.findViewById(R.id.album_heading);
    			lineView = trackInfoView.findViewById(R.id.album_line);
    			textView = ((TextView) trackInfoView.findViewById(R.id.album_text));
    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
    			} else { 
    				if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
    			}
    			heading = trackInfoView.findViewById(R.id.year_heading);
    			lineView = trackInfoView.findViewById(R.id.year_line);
    			textView = ((TextView) trackInfoView.findViewById(R.id.year_text));
    			if (trackInfoYear != null && trackInfoYear.length() > 0) {
    				if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
    			} else { 
    				if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
    			}
    			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
    			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
    			textView = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    				if ((heading != null)) {
						heading.setVisibility(View.VISIBLE);
					}
					if ((lineView != null)) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
    			} else {
    				if (heading != null) {
						heading.setVisibility(View.GONE);
					}
    				if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
    			}
    			heading = trackInfoView.findViewById(R.id.description_heading);
    			lineView = trackInfoView.findViewById(R.id.description_line);
    			textView = ((TextView) trackInfoView.findViewById(R.id.description_text));
    			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    				if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if ((textView != null)) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
    	                // Scrolling is posted so it runs after the dialog lays out. It sits in the
    	                // description branch, so without a description the saved offset is not
    	                // restored.
    	                final ScrollView scrollView = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
    	                if (scrollView != null) {
	    	                scrollView.post(new Runnable() {
	    	                    @Override
	    	                    public void run() {
	    	                    	scrollView.scrollTo(0, trackInfoScrollY);
	    	                    }
	    	                });
    	                }
    				}
    			} else {
    				if (heading != null) {
						heading.setVisibility(View.GONE);
					}
    				if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
    				if (textView != null) {
						textView.setVisibility(View.GONE);
					}
    			}
    		}
    	} else if (id == 3) {
    		// With no item, as after recreation without a pending fetch, dialog 3 is just removed.
    		// Live streams fetch stream info, and other items read tags from an asset or a URL.
    		final AudioItem item = gettingTrackItem;
    		if (item != null) {
    			if (item.type.isLiveStream()) {
    				// An address equal to lastBadHtml, or a null one, skips the download and shows
    				// empty stream info at once.
    				if (hasNewBadHtml(item.uri)) {
    					gettingTrackItem = item;
    					StreamInfoDownloader.Listener listener = new StreamInfoDownloader.Listener() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								showTrackInfo(item, info);
							}
    					};
    					StreamInfoDownloader task = new StreamInfoDownloader(listener);
                        trackInfoTask = task;
    					task.execute(new String[]{item.uri});
    				} else {
    					showTrackInfo(item, StreamInfo.empty());
    				}
    			} else {
    				gettingTrackItem = item;
					// The callback can arrive off the UI thread, so it clears the fetch state and
					// then posts the dialog switch to the handler.
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							// A null info yields a null title and empty artist, album and year.
							// For example, a failed read shows the item's own title with those
							// three sections hidden.
							final String title = info == null ? null : info.title, album = info == null ? "" : info.album, artist = info == null ? "" : info.artist, year = info == null ? "" : info.year;
							trackInfoTask = null;
	                    	gettingTrackItem = null;
	                    	if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
	                        			removeDialog(3);
       									trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
    									trackInfoShoutcast = "";
    									trackInfoArtist = artist;
    									trackInfoAlbum = album;
    									trackInfoYear = year;
    									trackInfoDescription = item.description;
    					   				trackScrollReset();
    				    				showingTrackInfo = true;
    				    				showDialog(2);
									}
								});
	                        }
	   					}
    	        	   };
                    if (item.isAsset()) {
                    	AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    	trackInfoTask = task;
        				try {
        					String assetUri = item.uri;
        					// A non-empty playlist folder prefixes the asset path: folder "radio"
        					// and uri "a.mp3" open "radio/a.mp3".
        					String folder = playlist != null ? playlist.folder : null;
        					if (folder != null && !"".equals(folder)) {
        						assetUri = folder + "/" + assetUri;
        					}
        					task.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetUri)});
        				} catch (IOException e) {
        					// If the asset cannot be opened, the fetch state is cleared and the
        					// progress dialog removed, so no track info dialog appears.
        					e.printStackTrace();
        					trackInfoTask = null;
        					gettingTrackItem = null;
        					if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
	                        			removeDialog(3);
									}
								});
							}
        				}
                    } else {
                    	UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                    	trackInfoTask = task;
                    	task.execute(new String[]{item.uri});
                    }
    			}
    		} else {
    			if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
                			removeDialog(3);
						}
					});
				}
    		}
    	}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
 	/**
 	 * On a grant, setAsMedia runs with the position stored in pendingPermissionType and the media
 	 * type that matches the request code. The pending pair is cleared afterwards in every case,
 	 * including denial and unknown codes.
 	 */
 	@Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_PERMISSIONS_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    				setAsMedia(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
    			}
        break;
      case REQUEST_PERMISSIONS_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    				setAsMedia(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
    			}
        break;
      case REQUEST_PERMISSIONS_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    				setAsMedia(pendingPermissionType, RingtoneManager.TYPE_ALARM);
    			}
        break;
      default:
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingPermissionRequest = -1;
  	pendingPermissionType = -1;
  }

  /**
   * Only expandable playlists are refreshed here. After an expansion the playlist is expanded
   * again and the method returns; after a save it is reloaded with the one-day age limit.
   */
  @Override
	protected void onRestart() {
		super.onRestart();

    if (playlistExpandable) {
      	AdHelper.reset();
       	PlaylistStatus status = Radio12714_PlaylistManager.getStatus(this);
     	if (status == PlaylistStatus.EXPANDED) {
       		expandPlaylist();
       		return;
    	}
     	if (status == PlaylistStatus.SAVED) {
       		loadPlaylist(86400000L); 
    	}
    }
	}
    
  		
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
  }
	
	
	/**
	 * Marks a configuration change in progress; onPause sets the flag back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * Keys must match those read in onCreate character for character, "LastBad7Html" included.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);		
	    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is taken from the live view only while the dialog shows; otherwise the
    	// last stored value is written.
    	if (showingTrackInfo && trackInfoView != null) {
			View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroll != null) {
				this.trackInfoScrollY = trackInfoScroll.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
		}
    	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum); 
    	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    	savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	savedInstanceState.putString("StatusText", statusText); 
	}


    /**
     * Binds to AudioService unless bound or already binding. It registers each receiver once,
     * since a non-null field means already registered, then refreshes the controls from whatever
     * service state is known.
     */
    @Override
    protected void onStart() {
		super.onStart();

		// The user can change the player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service
	    if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
	        Intent playIntent = new Intent("com.mivorio.dev130378.app157393.audio.action.START", null, this, AudioService.class);
	        playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
	        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
       }
	    
		// Set up the service receiver
   		if (audioServiceReceiver == null) {
			// The service receiver listens for state, now-playing text, position, track and error
			// broadcasts in the default category.
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157393.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}

   		}
	    
 		// Set up the ringtone receiver
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app157393.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157393.Radio12714.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app157393.Radio12714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app157393.Radio12714.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app157393.Radio12714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app157393.Radio12714.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}

		}
		
		// Runs before any bind completes, so it changes nothing until audioService is set;
		// onServiceConnected repeats it.
		refreshPlaybackUi();

    }

	/**
	 * Reverses onStart: saves an expandable playlist unless the manager is saving or expanding,
	 * cancels the cache sync, unbinds and unregisters everything, and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio12714_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Finish the cache sync task
		if (cacheTask != null) {
			// Cancelling lets the sync loop stop at its next isCancelled check and keeps
			// onPostExecute from repainting.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Null these out so we look them up again next time
		trackTitleView = null;
		// Both views are looked up again on next use; setTrackTitle and the Stopped case handle
		// the re-lookup.
		seekBar = null;
		
		hideRefreshMenu();
	}
   
    /**
     * -1 marks a missing lightest color, which leaves the controls background unchanged; the
     * darkest color still recolors the controls.
     */
    @Override
	protected void onToolbarSwatchReady(int lightestColor, int darkestColor) {
		if (lightestColor != -1) {
			toolbarColor = lightestColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(darkestColor);
	}
    
	/**
	 * For -1 the primary color comes from the toolbar theme's text color, provided the theme
	 * attribute resolves; otherwise the given color is used. The accent then starts as the primary
	 * color and is tinted through the same theme.
	 */
	private void applyThemeColor(int darkestColor) {
		if (darkestColor == -1) {
			int colorToken = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (colorToken != 0) {
    			primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorToken));			
			}
		} else {
			primaryColor = darkestColor;
		}
		
		accentColor = primaryColor;
		int colorToken = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (colorToken != 0) {
			accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, colorToken), primaryColor);
		}
			
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
        	textView.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	
	// Custom routines
		
	private String buildShareText(AudioItem item) {
		// Builds title plus a parenthesised list of whichever of artist, album and year exist,
		// then appends a shareable address. For example, title "T", artist "A", no album and year
		// "1999" give "T (A, 1999)". Without a title, the address alone is used.
		String displayText = "";
		if (item != null) {
	        String title = item.title;
	        if (title != null && title.length() > 0) {
		        String artist = item.artist;
		        String album = item.album;
	        	String year = item.year;
	        	
	        	boolean hasArtist = (artist != null && artist.length() > 0);
	        	boolean hasAlbum = (album != null && album.length() > 0);
	        	boolean hasYear = (year != null && year.length() > 0);
	        	displayText = title;
	        	// The parenthetical note consists of the fields we have
	        	if (hasArtist || hasAlbum || hasYear) {
	        		displayText = displayText + " (";
	        		// Format is Artist, Album, Year but with what we have
	        		if (hasArtist) {
	        			displayText = displayText + artist;
		        		if (hasAlbum) {
		        			displayText = displayText + ", " + album;
		        		}
		        		if (hasYear) {
		        			displayText = displayText + ", " + year;
		        		}
	        		} else {
	        			if (hasAlbum) {
		        			displayText = displayText + album;
			        		if (hasYear) {
			        			displayText = displayText + ", " + year;
			        		}
		        		} else {
			        		if (hasYear) {
		        				displayText = displayText + year;
			        		}
				        } 
	        		}
        			displayText = displayText + ")"; 
	        	}
	
				// Add the link
				if (item.hasShareableUri()) {
					if (displayText.length() > 0) {
						displayText = displayText + " ";
					}
					displayText = displayText + item.uri;
				}
	        } else {
	        	String audioUri = item.uri;
	        	if (audioUri!=null && audioUri.length() > 0) {
	        		displayText = item.uri;
	        	}
	        }
		}

	   	// The result is always passed through listening_to, even when no part was found.
	   	return getString(R.string.listening_to, displayText);		
	}
	
	/**
	 * Below Android M, apps hold write-settings access without asking, so the check counts as
	 * passed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    		? Settings.System.canWrite(this)
    		: true;
	}
	
	protected void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is stored as listIndex, with -1 for no such row stored
			// as 0; the player state and current track go into the same activity preferences.
			int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topItem == -1) {
				topItem = 0;
			}
			// Save our current position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) { 
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * A null address counts as already failed, so no stream info download starts for it.
	 */
	private boolean hasNewBadHtml(String infoUrl) {
		return infoUrl != null && !infoUrl.equals(lastBadHtml);
	}
	
	/**
	 * True when the service is bound and holds a playlist that isSameAs this activity's.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The key is resolved to a path by the cache service and checked on disk; a missing service or
	 * an empty key yields false.
	 */
	private boolean isCachedFilePresent(String key) {
		return cacheService != null && key != null && key.length() > 0 && new File(cacheService.getCachedPath(key)).exists();
	}

	/**
	 * A named preferences file separate from getPreferences, which holds the list position;
	 * shuffle and repeat modes are written here.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev130378.app157393.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The local playlist's shuffle mode wins, even when null. Without a playlist, the service's
	 * mode is used, and without either, SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	/**
	 * A missing telephony service counts as active; only a device that reports PHONE_TYPE_NONE
	 * blocks ringtones.
	 */
	private boolean isTelephonyActive() {
		TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Asks the manager to read Radio12714_playlist.json if it is not older than the given age. The
	 * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long expiryMilliseconds) {
		Intent expandIntent = new Intent("com.mivorio.dev130378.app157393.Radio12714.PlaylistManager.action.LOAD", null, this, Radio12714_PlaylistManager.class);
		expandIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio12714_playlist.json");
		expandIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMilliseconds);
	    startService(expandIntent);
   	}

    /**
     * Produces "radio_event".
     */
    private static String getEventName() {
       	return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
 		LinearLayout adContentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adContentLayout);
	}

	/**
	 * Moves the playlist cursor first, then plays only when the adapter holds an item at that
	 * index and the service is bound. The play intent doubles as the bind intent when no
	 * connection exists yet.
	 */
	private void playTrack(int trackIndex) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(trackIndex);
    	}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item == null || audioService == null) {
        	return;
        }
		
		audioService.setPlaylist(playlist);
   		audioService.playerType = 3;
   		audioService.setAutoPlay(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio12714.this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", trackIndex);
        startService(playIntent);

		// Nulling the title view makes refreshPlaybackUi write the service's now-playing text
		// again.
		trackTitleView = null;
        if (!serviceBound) {
        	serviceBinding = true;
        	bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
    		refreshPlaybackUi();
        }
		
	}
	
	/**
	 * Acts only while the service plays this playlist. An active service sets title and time, with
	 * -1 shown as 0:00, and starts the one-second updater when playing; an inactive one shows
	 * 0:00. The buttons follow the playing flag either way.
	 */
	private void refreshPlaybackUi() {
    	if ((audioService != null) && isPlayingThisPlaylist()) {
	        if (audioService.isActive()) {
	        	if (trackTitleView == null) {
	        		setTrackTitle(audioService.getNowPlayingText());
	        	}
				int duration = audioService.getPosition();
				String displayTime;
				if (duration != -1) {
					displayTime = TimeFormatter.format(duration);
				} else {
					displayTime = "0:00";
				}
				
				setCurrentTimeText(displayTime);
		        if (audioService.isPlaying() && currentTimeView != null) {
	        		currentTimeView.postDelayed(progressUpdater, 1000);
	        	}
	        } else {
	        	setCurrentTimeText("0:00");
	        }
        	
			updateControlButtons(audioService.isPlaying());
		}
	}

    /**
     * Re-posts itself every 1000 ms while the service reports playing, on the seek bar's queue
     * when one exists and on the time view's queue otherwise. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
           	if (audioService!=null) {
           		if (seekBar != null) {
                	int currentPosition = audioService.getPosition();
                	String displayTime;
                    if (currentPosition != -1) {
                    	displayTime = TimeFormatter.format(currentPosition);
		            	seekBar.setProgress(currentPosition);
			        	setCurrentTimeText(displayTime);
                    } else {
		            	seekBar.setProgress(currentPosition);
			        	setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                		seekBar.postDelayed(progressUpdater, 1000);
                	}
        		} else {
                	int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                    	setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
			        	setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                		currentTimeView.postDelayed(progressUpdater, 1000);
                	}
        		}
            }
        }
    };

	/**
	 * Maps the three RingtoneManager types to display names for error toasts; any other type
	 * throws IllegalArgumentException.
	 */
	private String getMediaTypeName(int mediaType) {
		String name;
		switch (mediaType) {
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + mediaType);
		}
		return name;
	}
	
	/**
	 * The playlist goes to the manager through the static setLoadedPlaylist, because the SAVE
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev130378.app157393.Radio12714.PlaylistManager.action.SAVE", null, this, Radio12714_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio12714_playlist.json");
		Radio12714_PlaylistManager.setLoadedPlaylist(playlist);
	    startService(saveIntent);
	}

	// Carries the service's current track and state over to a newly loaded playlist
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// Callers assign the new list to the playlist field before calling, so the isEqualTo test
		// compares the service's list with that new list. A service holding a different playlist
		// keeps it and the method returns. Otherwise the new list takes the service's state, and
		// the service is handed the new list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is used only while the new playlist holds the item the
					// service is actually playing there. Otherwise the playing item is looked up in the
					// new playlist, first as an item and then by URI. An index of -1, or any index
					// the new playlist rejects, leaves the new playlist's cursor where it was.
					int index = servicePlaylist.getCurrentIndex();
					// For example, if the service is at index 4 but the new list has three items,
					// index 4 is rejected, so the playing item is searched by object and then by
					// URI.
					if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Player state is copied even when the lists are equal, so the adapter can mark
				// the playing row.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once with this activity as click and context menu listener; later
		// calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
	    			new PlaylistAdapter(
	    					this, this, this, playlist, 
	    					R.layout.audio_list_row_radio12714));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		} 
	  
		// Restore the list position
	    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    // Scrolls back to the row saved by savePlaybackState, or to the top when nothing was
	    // saved.
	    if (prefs != null) { 
	    	int listIndex = prefs.getInt("listIndex", 0);
	   		if (layoutManager != null) {
	    		layoutManager.scrollToPosition(listIndex);
	    	}
		}
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// A specific track starts when the service is stopped, or paused on another
				// playlist. For example, a pause in this same playlist is left alone, and the
				// request is still consumed.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a specific track, the method returns early unless autoPlayPending is
				// set; that path plays track 0 under the same condition.
				if (!autoPlayPending) {
					return;
				}
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
	    	autoPlayPending = false;
		}
	}

	/**
	 * Stores code and position, then asks the user. OK opens the system write-settings screen for
	 * this package, and onActivityResult continues; cancel, another button or dismissal clears the
	 * pending pair.
	 */
	private void requestWriteSettingsPermission(final int mediaRequestCode, final int index) {
		pendingPermissionRequest = mediaRequestCode;
		pendingPermissionType = index;
		showConfirmDialog(
			getString(
				R.string.write_settings_permission_request
			),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
			  	switch (which){
			    	case DialogInterface.BUTTON_NEGATIVE:
			    		pendingPermissionRequest = -1;
			    		pendingPermissionType = -1;
			    		break;
			    	case DialogInterface.BUTTON_POSITIVE:
	    				Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	    				permissionIntent.setData(Uri.parse("package:com.mivorio.dev130378.app157393"));
	    				startActivityForResult(permissionIntent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
	    				break;
			    	default:
			    		pendingPermissionRequest = -1;
			    		pendingPermissionType = -1;
        		}
			  }
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
			}
		);
	}

	/**
	 * Stores code and position, then checks external storage write permission. When it is missing,
	 * either a rationale dialog or the direct request leads to onRequestPermissionsResult. When it
	 * is held, the media is set at once and the pending pair cleared.
	 */
	private void setMediaWithPermission(final int mediaRequestCode, final int index) {
		pendingPermissionRequest = mediaRequestCode;
		pendingPermissionType = index;
		String permissionsString = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permissionsString) != PackageManager.PERMISSION_GRANTED) {
			boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissionsString);
      if (shouldShowRationale) {
  			showConfirmDialog(
    			getString(
      			R.string.file_save_permission_request
    			),
    			new DialogInterface.OnClickListener() {
      			@Override
      			public void onClick(DialogInterface dialog, int which) {
        			switch (which) {
          			case DialogInterface.BUTTON_NEGATIVE:
                  pendingPermissionRequest = -1;
                  pendingPermissionType = -1;
          				break;
          			case DialogInterface.BUTTON_POSITIVE:
            			// The request code is read from pendingPermissionRequest at click time,
            			// which holds the mediaRequestCode stored above.
            			ActivityCompat.requestPermissions(
              			Radio12714.this,
              			new String[] {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                pendingPermissionRequest
           		);
      	      break;
      	    default:
                  pendingPermissionRequest = -1;
                  pendingPermissionType = -1;
            }
        	}
	      },
  	    new DialogInterface.OnCancelListener() {
      	  @Override
        	public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
           	pendingPermissionType = -1;
          }
    	  }
    	);
      } else {
    	ActivityCompat.requestPermissions(
      	this,
      	new String[] {
        	android.Manifest.permission.WRITE_EXTERNAL_STORAGE
      	},
      	mediaRequestCode
    	);
      }
		} else {
      switch (mediaRequestCode) {
        case REQUEST_PERMISSIONS_RINGTONE:
          setAsMedia(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_PERMISSIONS_NOTIFICATION_SOUND:
          setAsMedia(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_PERMISSIONS_ALARM_SOUND:
          setAsMedia(index, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionType = -1;
		}
	}
	
	/**
	 * statusText is updated even when no title view exists, so it can be saved and restored.
	 */
	private void setTrackTitle(String status) {
    	statusText = status;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(status);
    	}
	}
	
	/**
	 * One Toast is reused, so quick repeated toggles replace the shown text instead of queueing
	 * toasts; empty or null messages are skipped.
	 */
	private void showToast(String message) {
		if (message!=null && message.length() > 0) {
	        if (toast == null) {
	        	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        if (toast != null) {
	        	toast.setText(message);
	        	toast.show();
	        }
		}
	}

	// Shows the pause button while this playlist is playing, the play button otherwise
	private void updateControlButtons(boolean playing) {
		// Pause shows only when the flag says playing and the service holds this playlist; the
		// play button shows in every other case.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The time view is looked up lazily, because the controls come from an inflated stub and
	 * onStop does not null it.
	 */
	private void setCurrentTimeText(String displayTime) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
        if (currentTimeView != null) {
        	currentTimeView.setText(displayTime);
        }
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid position, a non-live item,
	 * and a phone radio for ringtones. Each failure shows its own toast and nothing is started.
	 */
	private void setAsMedia(int position, int mediaType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	        AudioItem item;
	        if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
	        	if (item != null) {
	        		// A live stream can't be used for any of these
	    			if (item.type.isLiveStream()) {
        		   		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(mediaType)), Toast.LENGTH_LONG).show();
        		   		return;
        		   	}
	    			if (!isTelephonyActive() && mediaType == RingtoneManager.TYPE_RINGTONE) {
        		   		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        		   		return;
        		   	}
                   	// SetRingtoneService receives the item, the playlist folder and the
                   	// RingtoneManager type; its result comes back as a RINGTONE_SET or ERROR
                   	// broadcast.
                   	Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                   	setRingtoneIntent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_TYPE", mediaType);
            		startService(setRingtoneIntent);
	        	} else {
	        		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        	}
	        } else {
	        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
		} else {
	   		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(mediaType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The mode is written to the local playlist and to the service's playlist when one exists,
	 * then stored under PLAYLIST_MODE; the toast is skipped for null or empty text.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * The service is told first, then the local playlist, and the mode is stored under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument;
	 * dismissing the dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * May be called from the downloader's thread, so the fetch state is cleared at once and all
	 * dialog and field work is posted to the main thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String nowPlaying; 
					// The comparison is by identity, so only the StreamInfo.empty() instance
					// itself counts as having no info.
					if (info != null && info != StreamInfo.empty()) {
						// A non-empty song title is appended after a blank line, as in item title,
						// two separators, then the song.
						String sep = System.getProperty("line.separator");
						trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + sep + sep + info.getSongTitle() : item.title;
						// A non-zero streamStatus reads as online; the listener counts and bitrate
						// follow on separate lines.
						nowPlaying = 
								getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
								getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + sep + 
								getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + sep + 
								getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + sep +
								getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
					} else {
						trackInfoTitle = item.title;
						nowPlaying = "";
					}
					trackInfoShoutcast = nowPlaying;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
   					trackScrollReset();
					showingTrackInfo = true;
					showDialog(2);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}
	
	private void trackScrollReset() {
		trackInfoScrollY = 0;
	}

	// Brings the cache states of the playlist items in line with the cached files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, since doInBackground reads the playlist and both services
		 * through it.
		 */
		Radio12714 activity;

		/**
		 * Walks the playlist on a background thread and brings each cached item's state in line
		 * with the files on disk and the player. Without an audio service, only the persistence
		 * checks run. It returns whether anything changed, and onPostExecute repaints the list
		 * only then.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean storageAvailable = NetworkUtils.isStorageAvailable();
				boolean downloadAllowed = NetworkUtils.isOnline();
				if (activity.audioService != null) {
					// For another playlist, the current item is AudioItem.empty(), which no row is
					// expected to match.
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks cancellation on every item, so onStop's cancel ends it
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A persistent entry whose file is gone, or whose storage is
								// unavailable, loses persistence. A DOWNLOADED entry becomes
								// persistent when its file exists, and otherwise falls back to
								// NONE.
								if (cacheItem.persistent) {
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.cacheService.setPersistent(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setPersistent(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Online queued items that are downloadable and not live start
								// downloading. Rows marked playing or streaming that are no longer
								// the current item become STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item mirrors the player: streaming, playing, or paused.
							// A stopped player skips the update through continue.
							if (isCurrentPlaylist && isCurrentItem) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.persistent) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setPersistent(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setPersistent(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// The Boolean is unboxed in onPostExecute to decide whether to repaint.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
