/*
 * Shows one radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with an AudioCacheService for downloads and cached progress. onCreate either builds the playlist
 * straight from resource arrays or asks Radio12813_PlaylistManager to load or expand it. The
 * manager's result arrives as a local broadcast and is read from the manager's static
 * loaded-playlist slot. onStart binds the player and registers three local receivers, and onStop
 * undoes both, so playback broadcasts only reach the screen while it is started. The playlist,
 * audioService, statusText, the pending permission fields and the track-info fields are shared by
 * the callbacks, menus and dialogs, which all read and overwrite them in place.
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
 * Receives row clicks and row context menus from PlaylistAdapter and clicks on the play, pause,
 * stop, previous, next, shuffle and repeat controls. Each of these routes to the same few helpers,
 * such as playTrack, setPlaylistMode and setRepeatMode.
 */
public class Radio12813 extends MivorioActivity implements
		PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemContextMenuListener, View.OnClickListener {
// CONFIGURATION
	private static boolean debug = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * passes it this activity and the key "material".
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	/**
	 * Preferences file for the shuffle and repeat choices made in setPlaylistMode and
	 * setRepeatMode. The list scroll position and player state go to getPreferences(MODE_PRIVATE)
	 * instead, a separate per-activity file.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev130378.app157393.AudioActivity";

	/**
	 * Keys written by savePlaybackState; LIST_INDEX_KEY is also read back by
	 * refreshPlaylistAdapter to restore the scroll position.
	 */
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String LIST_INDEX_KEY = "listIndex";
	/**
	 * Bundle key, not a preferences key: onSaveInstanceState stores statusText under it and
	 * onCreate restores the title from it.
	 */
	private static final String STATUS_TEXT_KEY = "StatusText";

	/**
	 * One file name for every playlist manager request from this screen: LOAD, SAVE, EXPAND and
	 * the reload intent built for download-then-play.
	 */
	private static final String PLAYLIST_FILENAME = "Radio12813_playlist.json";

	/**
	 * Written to audioService.playerType and put into service intents whenever this screen hands
	 * its playlist to the player.
	 */
	private static final int PLAYER_TYPE_RADIO = 3;

	/**
	 * GET_TRACK_INFO is the progress dialog shown while metadata is fetched; TRACK_INFO shows the
	 * result that the fetch stored in the track fields.
	 */
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_GET_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; only onActivityResult checks it.
	 */
	private static final int ACTIVITY_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * These values do double duty: they are stored in pendingRequestType and used as runtime
	 * permission request codes, so onRequestPermissionsResult can map the code straight back to a
	 * RingtoneManager type.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;

	/**
	 * Context menu group ids choose the action in onContextItemSelected, while each item's own id
	 * carries the playlist position of the row it was opened on.
	 */
	private static final int MENU_TRACK_RINGTONE_GROUP_ID = 1;
	private static final int MENU_TRACK_NOTIFICATION_GROUP_ID = 2;
	private static final int MENU_TRACK_ALARM_GROUP_ID = 3;
	private static final int MENU_TRACK_SHARE_GROUP_ID = 4;
	private static final int MENU_DETAILS_GROUP_ID = 6;
	private static final int MENU_DOWNLOAD_PLAY_GROUP_ID = 11;
	private static final int MENU_TRACK_DOWNLOAD_GROUP_ID = 12;
	private static final int MENU_TRACK_DOWNLOAD_STOP_GROUP_ID = 13;
	private static final int MENU_TRACK_PLAY_GROUP_ID = 14;
	private static final int MENU_TRACK_PLAY_ALT_GROUP_ID = 15;
	private static final int MENU_TRACK_PAUSE_GROUP_ID = 16;
	private static final int MENU_TRACK_STOP_GROUP_ID = 17;
	private static final int MENU_TRACK_RESET_GROUP_ID = 18;
	private static final int MENU_DOWNLOAD_CLEAR_GROUP_ID = 19;

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	private int toolbarSwatchColor;
	/**
	 * Both colors start from the same fixed value and are replaced by applyToolbarTheme, which
	 * onCreate calls with -1 and onToolbarSwatchReady calls with the swatch contrast.
	 */
	private int themeColor = -1 ^ 0x20000000;
	private int themeAltColor = -1 ^ 0x20000000;
	/**
	 * -1 means not yet read; onCreate fills it from ColorHelper, and the share actions turn it
	 * into a color name for the fallback share text.
	 */
	int accentColor = -1;

// STATE VARIABLES

	private int pendingRequestType = -1;
	/**
	 * -1 in either field means no ringtone request is waiting. Both are set before any permission
	 * prompt, consumed when the grant or the settings screen returns, and reset to -1 afterwards,
	 * including on cancel or denial.
	 */
	private int pendingItemIndex = -1;

	// The Android music player service binder
	private AudioService audioService;
	/**
	 * Set only by cacheServiceConnection; while it is null, the download actions fall back to
	 * starting AudioCacheService with explicit intents.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheApi cacheApi;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType audioMode = PlayerType.STREAM;

	/**
	 * This screen's playlist. When the bound service already holds a playlist that isSameAs this
	 * one, the field is replaced by the service's instance so both see the same current index and
	 * state.
	 */
	private Playlist playlist;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainedInstance;

	// Flag indicating whether we are currently bound to the service
	private boolean serviceBound = false;

	// Flag indicating whether we have called bind on the service.
	// Keeping track of this ensures we don't make redundant calls to bindService().
	private boolean serviceBindRequested = false;
	private boolean cacheServiceBound;

	/**
	 * Chooses between two sources: the playlist manager service (load, expand, save on stop,
	 * reload on restart) when true, or a playlist built directly from resource arrays when false.
	 * Saved in the instance bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Set false in onCreate; when true, the first track would be started once the service connects
	 * or the adapter is refreshed. Both paths clear it after one attempt.
	 */
	private boolean autoPlayFirstTrack;

	/**
	 * Last text passed to setTrackTitle. It is saved across recreation, and the Stopped and
	 * now-playing handlers compare it with the no_track string before blanking the title.
	 */
	private String statusText;

	/**
	 * Only sharing is offered by default; the ringtone, notification and alarm entries are added
	 * to the row menu only when their flags are true.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;

	private boolean showShareAction = true;

	/**
	 * Looked up in onCreate and used without null checks by playTrack and several handlers, so it
	 * must exist in the audio_main layout.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

// UI VARIABLES
	// Toast used for user feedback
	private Toast toast = null;

	// Start the refresh animation once the refresh action exists
	private boolean progressWhenReady;
	/**
	 * Null until onCreateOptionsMenu runs, and stays null when the refresh action is removed;
	 * start and stop of the refresh animation check it first.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True only for expandable playlists; onCreateOptionsMenu removes the refresh item otherwise.
	 */
	private boolean needRefreshAction;

	// Track info data
	boolean showingTrackInfo;
	/**
	 * Inflated by onCreateDialog for TRACK_INFO and filled in onPrepareDialog each time the dialog
	 * is shown.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text, captured in onSaveInstanceState and reapplied by a
	 * posted scrollTo so a recreated dialog opens at the same place.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose details are being fetched. Non-null in the saved bundle means a lookup was
	 * running, and onCreate then treats track info as in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running lookup task. The progress dialog's cancel listener and onDestroy cancel it;
	 * callbacks clear it when they finish.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Stream URL compared by isDifferentFromLastHtml; a live stream whose URL equals it gets empty
	 * stream info without a network request.
	 */
	volatile String lastBadHtml;
	/**
	 * Values the TRACK_INFO dialog displays. They are all saved and restored so the dialog can be
	 * rebuilt after a configuration change.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Flipped by each progressBlinker run, so the time view alternates between visible and
	 * invisible.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created on the thread that constructs the activity; track-info results are posted through it
	 * so dialog calls run after the current callback has returned.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 meaning none. Whichever of
	 * onServiceConnected or refreshPlaylistAdapter uses it first resets it to -1 so it plays once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Looked up lazily with findViewById wherever they are needed, and re-looked-up if still null.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;

	private TextView trackTitleView;

// ANDROID AUDIO CONNECTIONS
	/** ServiceConnection used for receiving Android Audio callbacks */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		/* Called when our attempt to bind the service by calling bindService succeeds */
		@Override
		public void onServiceConnected(final ComponentName className, IBinder iservice) {
			// The binder carries a reference to the service; audioService is then null-checked
			// below before any call.
			audioService = (AudioService) ((ServiceBinder) iservice).serviceReference.get();
			serviceBound = true;
			// Marks the connection first so playTrack, which binds again when serviceBound is
			// false, does not repeat the bind.
			hasProgressDisplay();
			refreshPlaybackUi();

			// Restores the blinking time after a reconnect when this screen's playlist is the one
			// paused in the service.
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			// Reconciles playlists. If the service already holds a non-empty playlist that
			// isSameAs ours, ours is replaced by the service's instance and the adapter is pointed
			// at it. If the service holds nothing or an empty list, ours is copied into it. A
			// non-empty different playlist is left untouched.
			if (playlist != null && audioService != null) {
				Playlist asPlaylist = audioService.getPlaylist();
				if (asPlaylist != null && asPlaylist.size() != 0) {
					if (playlist.isSameAs(asPlaylist)) {
						playlist = asPlaylist;
						audioService.playerType = PLAYER_TYPE_RADIO;
						// needCheckCacheService returns false, so the service is told not to
						// auto-play here.
						audioService.setAutoPlay(needCheckCacheService());
						needCheckCacheService();

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(asPlaylist);
						}
					}
				} else {
					// Copy our playlist to the service
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlay(needCheckCacheService());
				}
				needCheckCacheService();

				// A launch-requested track wins over autoPlayFirstTrack. Both flags are cleared so
				// a later reconnect does not restart playback; for example, AutoPlayTrack=2 calls
				// playTrack(2) once, then autoPlayTrack becomes -1.
				if (autoPlayTrack >= 0) {
					// Start in order to set title
					playTrack(autoPlayTrack);

					// And cancel further autoplay attempts
					autoPlayTrack = -1;
					autoPlayFirstTrack = false;
					return;
				}

				if (autoPlayFirstTrack) {
					// Get something up on the display
					playTrack(0);

					// Clear so that it doesn't happen again if we reconnect
					autoPlayFirstTrack = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps its last reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, IBinder iservice) {
			// Switches the cache service to the shared audio_cache.dat, then calls mergeAndDelete
			// with this screen's own cache file name.
			audioCacheService = (AudioCacheService) ((ServiceBinder) iservice).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio12813_cache.dat");
			needCheckCacheService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Clears the cache API reference, since it belongs to the service connection that was
			// just lost.
			cacheApi = null;
			needCheckCacheService();
		}
	};

	// Blinks the current time display
	private Blinker progressBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (timeBlinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	// Updates the progress bar and time display.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((audioService != null)) {
				int position;

				if (seekBar != null) {
					position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					hasProgressDisplay();
					position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	////////////////////////////////////////////////////////////////////////////////////////////////
	// EVENT LISTENERS                                                                            //
	////////////////////////////////////////////////////////////////////////////////////////////////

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
	 * Handles the playlist manager's results. LOADED and EXPANDED install the manager's playlist;
	 * NOT_LOADED triggers an expansion from resources; ERROR only stops the refresh spinner for
	 * expansion failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app157393.Radio12813.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced. It is true when the service holds no
				// playlist or one that isSameAs the old one, so the service is only switched to
				// the new list if it was playing this screen's list or nothing.
				boolean needNotify = false;

				if (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist))) {
					needNotify = true;
				}

				// Captured before playlist changes, because getPlaylistMode reads
				// playlist.shuffleMode. The new list keeps the current shuffle mode and starts
				// with repeat off.
				Playlist.RepeatMode repeat = getDefaultRepeatMode();

				Playlist.ShuffleMode shuffle = getPlaylistMode();

				// The manager hands its result over through this static slot rather than through
				// the intent; null means there is nothing to install.
				Playlist expanded = Radio12813_PlaylistManager.getLoadedPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// Syncs the service, rebinds the adapter and writes the list back to
					// PLAYLIST_FILENAME, in that order, so the saved file matches what is on
					// screen.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					savePlaylist();

					if (needNotify) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}

					isDebugPlayback();
					hasProgressDisplay();
					refreshPlaybackUi();

					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
					needCheckCacheService();
				}
			} else if ("com.mivorio.dev130378.app157393.Radio12813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to rebuilding the list from the resource arrays.
				startPlaylistExpansion();
			} else if ("com.mivorio.dev130378.app157393.Radio12813.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same installation as LOADED but without a save, since startPlaylistExpansion
				// already asks the manager to save after expanding. The spinner is stopped even
				// when no playlist was delivered.
				boolean needNotify = false;

				if (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist))) {
					needNotify = true;
				}

				Playlist.RepeatMode repeat = getDefaultRepeatMode();

				Playlist.ShuffleMode shuffle = getPlaylistMode();

				Playlist expanded = Radio12813_PlaylistManager.getLoadedPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();

					if (needNotify) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
					needCheckCacheService();
				}

				stopRefreshAnimation();
			} else if (!"com.mivorio.dev130378.app157393.Radio12813.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev130378.app157393.Radio12813.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException if the extra is not a PlaylistStatus
					// name. Only ERROR_EXPANDING has a visible effect, ending the refresh
					// animation started by startPlaylistExpansion.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private static boolean needCheckCacheService() {
		return false;
	}

	private static boolean isDebugPlayback() {
		return false;
	}

	private static boolean hasProgressDisplay() {
		return true;
	}

	private static boolean hasNowPlayingDisplay() {
		return true;
	}

	/**
	 * Repeat mode given to every playlist built, loaded or expanded by this screen.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			needCheckCacheService();
		}
	}

	/**
	 * Updates the title, time, seek bar, buttons and rows from player broadcasts, but returns at
	 * once unless the service's playlist isSameAs this screen's. Playback of another screen's list
	 * therefore never changes this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter;

				// A missing state extra makes valueOf throw; the listed states are the only ones
				// that change the UI.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the pause button and resets the position to 0:00 so the old
					// track's time does not linger while the new one buffers.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// The seek bar reference is cleared in onStop, so it is looked up again here
					// before being reset.
					case Stopped:
						// Reset position bar and time display to start
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();

						// The title is blanked when the player stops, unless it already reads
						// no_track; the no_track message is left visible.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// refreshPlaybackUi restarts progressUpdater, which stopped re-posting when
					// playback last paused or stopped.
					case Playing:
						isDebugPlayback();
						hasProgressDisplay();
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}

				// Rows are redrawn after every state change so the playing and paused indicators
				// follow the service.
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED".equals(action)) {
				// The extra defaults to 0, so a broadcast without a position shows 0:00.
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);

					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				} else {
					hasProgressDisplay();
					int progress = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			} else if ("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				hasNowPlayingDisplay();
				String trackTitle = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.NOW_PLAYING_TEXT");

				// A null or empty title shows no_track. A title arriving while the player is
				// stopped is blanked unless no_track is already shown, matching the Stopped
				// handler.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					trackTitle = "";
				}

				setTrackTitle(trackTitle);
			} else if (!"com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev130378.app157393.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// MENUS ETC.                                                                                 //
	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action is pinned to the toolbar with its own icon, or removed when
		// showShareAction is false.
		if (showShareAction) {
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

		// If an expansion started before the menu existed, startRefreshAnimation only set
		// progressWhenReady. The spinner is started here once the item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items this method does not handle, including the shuffle items after they are applied,
		// are offered to the base class, whose answer is returned if it handles them.
		boolean handled = true;

		Playlist.ShuffleMode shuffle;
		Playlist.RepeatMode repeat;

		switch (item.getItemId()) {
			case R.id.refresh: {
				// The scroll position and player state are saved before the list is rebuilt by the
				// manager.
				savePlaybackState();
				startPlaylistExpansion();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
			// Repeat items need a playlist; without one they fall through to the base class.
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
				} else {
					handled = false;
				}
				break;
			// Shuffle is applied even without a playlist, since setPlaylistMode also stores it in
			// preferences and on the service's list.
			case R.id.shuffle_mode_on:
				shuffle = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffle, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffle, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(Radio12813.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Builds the share text. With an active service it uses "listening to" plus the
			// now-playing title, then a space and the current item's URI when shareable. Without
			// one it uses buildNowPlayingText on the playlist's current item. If both give
			// nothing, the accent color's name fills the "listening to" text.
			case R.id.share: {
					String trackTitle = "";
					if (audioService != null && audioService.isActive()) {
						String serviceTitle = audioService.getNowPlayingText();
						if (serviceTitle != null && serviceTitle.length() > 0
								&& !serviceTitle.equals(getString(R.string.no_track))) {
							trackTitle = getString(R.string.listening_to, serviceTitle);
						}

						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.hasShareableUri()) {
							if (trackTitle.length() > 0) {
								// The space is only added between a title and the URI; with no
								// usable title the text is the URI alone.
								trackTitle += " ";
							}
							trackTitle += currentItem.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						trackTitle = buildNowPlayingText(currentItem);
					}

					if (trackTitle.length() == 0) {
						trackTitle = getString(R.string.listening_to,
								ColorHelper.getColorName(this, accentColor));
					}

					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_TEXT, trackTitle);
					startActivity(i);
				}
				break;
			default:
				handled = false;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}

		return handled;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_DETAILS_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry additionally requires telephony; notification and alarm sounds do
			// not.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(MENU_TRACK_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(MENU_TRACK_NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(MENU_TRACK_ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(MENU_TRACK_SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An id of -1 is not a row menu item, so the base class gets it.
		int menuId = item.getItemId();
		if (menuId == -1) {
			return super.onContextItemSelected(item);
		}

		int menuGroup = item.getGroupId();
		if (menuGroup != MENU_DETAILS_GROUP_ID) {
			Intent intent = null;
			boolean reset = false;

			menu:
			switch (menuGroup) {
				case MENU_TRACK_RINGTONE_GROUP_ID:
					if (ringtoneMenuEnabled) {
						// Where the system already lets the app change settings, the storage
						// permission step runs now. Otherwise a dialog leads to the write-settings
						// screen, and onActivityResult resumes the request.
						if (canWriteSettings()) {
							setRingtoneWhenPermitted(REQUEST_RINGTONE, menuId);
						} else {
							requestWriteSettingsPermission(REQUEST_RINGTONE, menuId);
						}
						return true;
					}
					break;
				case MENU_TRACK_NOTIFICATION_GROUP_ID:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setRingtoneWhenPermitted(REQUEST_NOTIFICATION, menuId);
						} else {
							requestWriteSettingsPermission(REQUEST_NOTIFICATION, menuId);
						}
						return true;
					}
					break;
				case MENU_TRACK_ALARM_GROUP_ID:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setRingtoneWhenPermitted(REQUEST_ALARM, menuId);
						} else {
							requestWriteSettingsPermission(REQUEST_ALARM, menuId);
						}
						return true;
					}
					break;
				case MENU_TRACK_SHARE_GROUP_ID:
					if (shareMenuEnabled) {
						// Row share uses the same text format as buildNowPlayingText, with the
						// accent color name as the fallback when the text is empty.
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(menuId);
							if (item2 != null) {
								String shareText = buildNowPlayingText(item2);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to,
											ColorHelper.getColorName(this, accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				default:
					// Download and playback groups. A plain break leaves only this inner switch,
					// so the analytics calls below run before returning true; break menu skips
					// them and ends at the final return true.
					switch (menuGroup) {
						case MENU_DOWNLOAD_PLAY_GROUP_ID:
							if (playlist != null) {
								AudioItem item2 = playlist.getItem(menuId);
								// Live streams and items that are not downloadable cannot be
								// downloaded and played.
								if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
									// Each PendingIntent gets its own request code from
									// IdGenerator, because PendingIntents whose intents match and
									// share a request code are reused by the system, which would
									// mix extras between requests.
									final int requestCode = IdGenerator.next();
									Playlist currentPlaylist = playlist;
									String trackTitle = item2.title;
									String trackFilename = item2.uri;
									PendingIntent playIntent;

									intent = new Intent("com.mivorio.dev130378.app157393.audio.action.PLAY", null, this,
											AudioService.class);
									intent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", menuId);
									intent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE",
											PLAYER_TYPE_RADIO);
									if (currentPlaylist != null) {
										intent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_ID",
												currentPlaylist.id);
									}
									intent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_MANAGER_PREFIX",
											Radio12813_PlaylistManager.getPackagePrefix());
									if (trackTitle != null && !trackTitle.isEmpty()) {
										intent.putExtra("com.mivorio.dev130378.app157393.extra.TITLE", trackTitle);
									}

									// The play intent carries a second PendingIntent that reloads
									// PLAYLIST_FILENAME through the playlist manager, so playback
									// can start even if the list is not in memory when the
									// download ends.
									Intent loadIntent = Radio12813_PlaylistManager.createLoadIntent(this,
											PLAYLIST_FILENAME);
									intent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

									playIntent = PendingIntent.getService(this, requestCode, intent, 0);
									if (playIntent != null) {
										// With a bound cache service the download is queued
										// directly. Otherwise a DOWNLOAD intent with AUTOPLAY set
										// and the play PendingIntent achieves the same through
										// startService.
										if (audioCacheService != null) {
											audioCacheService.enqueueDownload(trackFilename,
													false, true, playIntent);
											break;
										}
										intent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);

										intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", trackFilename);
										intent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", true);
										intent.putExtra(
												"com.mivorio.dev130378.app157393.extra.AUTOPLAY_INTENT", playIntent);
										startService(intent);
										break;
									}
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}
							}
							break menu;
						// Download only: the same eligibility check as above, but with AUTOPLAY
						// false and no play intent.
						case MENU_TRACK_DOWNLOAD_GROUP_ID:
							if (playlist != null) {
								AudioItem item2 = playlist.getItem(menuId);
								if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
									if (audioCacheService != null) {
										audioCacheService.download(item2.uri);
										return true;
									}
									intent = new Intent(
											"com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", item2.uri);
									intent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", false);
									startService(intent);
									return true;
								}
							}
							break menu;
						case MENU_TRACK_DOWNLOAD_STOP_GROUP_ID:
							// Cancelling needs the bound cache service; there is no intent
							// fallback here.
							if (playlist != null && audioCacheService != null) {
								AudioItem item2 = playlist.getItem(menuId);
								if (item2 != null) {
									audioCacheService.cancelDownload(item2.uri);
									return true;
								}
							}
							break menu;
						case MENU_TRACK_PLAY_GROUP_ID:
						case MENU_TRACK_PLAY_ALT_GROUP_ID:
							playTrack(menuId);
							break;
						case MENU_TRACK_PAUSE_GROUP_ID:
							// Pause and stop only act when the service is playing this screen's
							// list and the chosen row is its current track; autoplay is switched
							// off first so stopping does not advance.
							if (audioService != null && playlist != null
									&& playlist.isSameAs(audioService.getPlaylist())
									&& playlist.isCurrentIndex(menuId)) {
								audioService.playerType = PLAYER_TYPE_RADIO;
								audioService.setAutoPlay(false);
								intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
								return true;
							}
							break menu;
						case MENU_TRACK_STOP_GROUP_ID:
							if (audioService != null && playlist != null
									&& playlist.isSameAs(audioService.getPlaylist())
									&& playlist.isCurrentIndex(menuId)) {
								audioService.playerType = PLAYER_TYPE_RADIO;
								audioService.setAutoPlay(false);
								intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
								return true;
							}
							break menu;
						// On the playing row the service's playback is reset along with the cached
						// progress. On any other row only the cached progress is set to 0, which
						// needs the cache service. The rows are redrawn after either reset.
						case MENU_TRACK_RESET_GROUP_ID:
							if (audioService != null && playlist != null) {
								if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
									audioService.playerType = PLAYER_TYPE_RADIO;
									audioService.setAutoPlay(false);
									audioService.resetPlayback();

									if (audioCacheService != null) {
										audioCacheService.setProgress2(playlist.getUri(menuId), 0);
									}
									reset = true;
								} else if (audioCacheService != null) {
									audioCacheService.setProgress2(playlist.getUri(menuId), 0);
									reset = true;
								}

								if (reset) {
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
										return true;
									}
								}
							}
							break menu;
						case MENU_DOWNLOAD_CLEAR_GROUP_ID:
							if (playlist != null) {
								AudioItem item2 = playlist.getItem(menuId);
								if (item2 != null) {
									// Deletes the cached copy directly when the cache service is
									// bound, otherwise sends a DELETE intent for the same URI.
									if (audioCacheService != null) {
										audioCacheService.deleteCached(item2.uri);
										return true;
									}
									intent = new Intent(
											"com.mivorio.dev130378.app157393.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", item2.uri);
									startService(intent);
									return true;
								}
							}
							break menu;
						default:
							return super.onContextItemSelected(item);
					}

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
			}
		} else if (playlist != null) {
			AudioItem item2 = playlist.getItem(menuId);

			if (item2 != null) {
				item2.type.isLiveStream();
				pendingTrackItem = item2;
				showDialog(DIALOG_ID_GET_TRACK_INFO);
			}
		}

		return true;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the current playlist to the service and starts its current index, or 0
			// with no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this list, previous and next are sent to the service.
				// Otherwise only the local index moves and the rows are redrawn, without starting
				// playback.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes and confirms the new one with a toast.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// A missing playlist or repeat mode counts as OFF. The button cycles OFF,
				// ONE_TRACK, ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers all three receivers on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio12813_activity_title);

		// The controls stub is filled with radio_controls; NO_ID leaves the inflated root with the
		// id from its own layout. A null inflation result hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = ColorHelper.getAccentColor(this);
		}

		boolean gettingTrackInfo;
		// A saved pending item means a lookup was in progress before recreation, and it counts as
		// getting track info. The title is restored from statusText so the controls show the same
		// text immediately.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a rotation does not replay
		// AutoPlayTrack.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirstTrack = false;

		// When the manager is idle, an expandable list is loaded from file with a maximum age of
		// 86400000 ms (24 hours), or with 0 while a track info dialog is shown or pending. A fixed
		// list is built directly from the four resource arrays.
		if (!Radio12813_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio12813_track_types,
					R.array.Radio12813_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio12813/radio_playlist_157393_130378_12813";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio12813_track_files,
						R.array.Radio12813_track_titles,
						R.array.Radio12813_track_descriptions,
						R.array.Radio12813_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The id is the activity class name, the same id startPlaylistExpansion uses, so
				// rebuilt playlists carry one consistent id.
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// When the manager is busy, no new request is sent; its result arrives through
			// PlaylistManagerReceiver once onStart registers it. Flags are recomputed only on a
			// fresh start, since a recreated activity restored them from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio12813_track_types,
						R.array.Radio12813_track_files);
			}
			if (Radio12813_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 makes applyToolbarTheme take its colors from the toolbar theme until a swatch
		// arrives.
		applyToolbarTheme(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		audioMode = PodcastPreferences.getPlayerType(this);

		// serviceBindRequested blocks a second bind between bindService and onServiceConnected;
		// onStop clears both flags after unbinding.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev130378.app157393.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, and onStop nulls
		// the fields after unregistering, so start and stop stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app157393.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app157393.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157393.Radio12813.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app157393.Radio12813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app157393.Radio12813.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app157393.Radio12813.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app157393.Radio12813.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Does nothing until the service is bound and playing this list; onServiceConnected calls
		// it again.
		refreshPlaybackUi();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the first fully visible row and the player state whenever the screen leaves the
		// foreground.
		savePlaybackState();
		retainedInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case DIALOG_ID_TRACK_INFO:
				// The view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// OK and cancel both clear showingTrackInfo so the dialog
										// is not reopened after recreation.
										showingTrackInfo = false;
									}
								}
						).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			case DIALOG_ID_GET_TRACK_INFO: {
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlog) {
						// Cancelling the progress dialog only has an effect while a lookup task
						// exists; it cancels the task and discards the dialog.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_ID_GET_TRACK_INFO);
						}
					}
				});

				return dialog;
			}
			default:
				break;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_ID_TRACK_INFO:
				// Nothing is filled unless a result is being shown and the view exists.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}

				TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackTitleView != null) {
					// An empty title shows track_has_no_title; each optional field below hides its
					// heading, separator line and text together when it is empty.
					if (trackTitle == null || trackTitle.length() == 0) {
						trackTitleView.setText(getString(R.string.track_has_no_title));
					} else {
						trackTitleView.setText(trackTitle);
					}
				}

				View headingArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View trackArtistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView trackArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (headingArtistHeading != null) {
						headingArtistHeading.setVisibility(View.VISIBLE);
					}
					if (trackArtistLine != null) {
						trackArtistLine.setVisibility(View.VISIBLE);
					}
					if (trackArtistView != null) {
						trackArtistView.setText(trackArtist);
						trackArtistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingArtistHeading != null) {
						headingArtistHeading.setVisibility(View.GONE);
					}
					if (trackArtistLine != null) {
						trackArtistLine.setVisibility(View.GONE);
					}
					if (trackArtistView != null) {
						trackArtistView.setVisibility(View.GONE);
					}
				}

				View headingAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
				View trackAlbumLine = trackInfoView.findViewById(R.id.album_line);
				TextView trackAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (headingAlbumHeading != null) {
						headingAlbumHeading.setVisibility(View.VISIBLE);
					}
					if (trackAlbumLine != null) {
						trackAlbumLine.setVisibility(View.VISIBLE);
					}
					if (trackAlbumView != null) {
						trackAlbumView.setText(trackAlbum);
						trackAlbumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingAlbumHeading != null) {
						headingAlbumHeading.setVisibility(View.GONE);
					}
					if (trackAlbumLine != null) {
						trackAlbumLine.setVisibility(View.GONE);
					}
					if (trackAlbumView != null) {
						trackAlbumView.setVisibility(View.GONE);
					}
				}

				View headingYearHeading = trackInfoView.findViewById(R.id.year_heading);
				View trackYearLine = trackInfoView.findViewById(R.id.year_line);
				TextView trackYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (headingYearHeading != null) {
						headingYearHeading.setVisibility(View.VISIBLE);
					}
					if (trackYearLine != null) {
						trackYearLine.setVisibility(View.VISIBLE);
					}
					if (trackYearView != null) {
						trackYearView.setText(trackYear);
						trackYearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingYearHeading != null) {
						headingYearHeading.setVisibility(View.GONE);
					}
					if (trackYearLine != null) {
						trackYearLine.setVisibility(View.GONE);
					}
					if (trackYearView != null) {
						trackYearView.setVisibility(View.GONE);
					}
				}

				View headingShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View trackShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView trackShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (headingShoutcastHeading != null) {
						headingShoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (trackShoutcastLine != null) {
						trackShoutcastLine.setVisibility(View.VISIBLE);
					}
					if (trackShoutcastView != null) {
						trackShoutcastView.setText(trackShoutcast);
						trackShoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingShoutcastHeading != null) {
						headingShoutcastHeading.setVisibility(View.GONE);
					}
					if (trackShoutcastLine != null) {
						trackShoutcastLine.setVisibility(View.GONE);
					}
					if (trackShoutcastView != null) {
						trackShoutcastView.setVisibility(View.GONE);
					}
				}

				View headingDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View trackDescriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView trackDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (headingDescriptionHeading != null) {
						headingDescriptionHeading.setVisibility(View.VISIBLE);
					}
					if (trackDescriptionLine != null) {
						trackDescriptionLine.setVisibility(View.VISIBLE);
					}
					if (trackDescriptionView != null) {
						trackDescriptionView.setText(trackDescription);
						trackDescriptionView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog has laid out the
						// description; scrolling earlier would have no content to scroll.
						final ScrollView scrollview
								= ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
						if (scrollview != null) {
							scrollview.post(new Runnable() {
								@Override
								public void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingDescriptionHeading != null) {
						headingDescriptionHeading.setVisibility(View.GONE);
					}
					if (trackDescriptionLine != null) {
						trackDescriptionLine.setVisibility(View.GONE);
					}
					if (trackDescriptionView != null) {
						trackDescriptionView.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_ID_GET_TRACK_INFO: {
				// The lookup starts each time this dialog is prepared. A live stream is queried
				// through StreamInfoDownloader unless its URL equals lastBadHtml, in which case empty
				// stream info is shown at once without a request.
				final AudioItem pendingItem = pendingTrackItem;
				if (pendingItem != null) {
					if (pendingItem.type.isLiveStream()) {
						if (isDifferentFromLastHtml(pendingItem.uri)) {
							pendingTrackItem = pendingItem;
							StreamInfoDownloader downloader = new StreamInfoDownloader(new StreamInfoDownloader.Listener() {
								@Override
								public void onStreamInfo(StreamInfo info) {
									showTrackInfo(pendingItem, info);
								}
							});
							pendingTask = downloader;
							downloader.execute(pendingItem.uri);
						} else {
							showTrackInfo(pendingItem, StreamInfo.empty());
						}
					} else {
						pendingTrackItem = pendingItem;
						// Fills the dialog fields from the lookup result. With a null result the
						// item's own title is used and album, artist and year become empty
						// strings; a result with an empty title also falls back to the item title.
						// The progress dialog is removed before the info dialog opens.
						TrackInfoCallback cb = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(final TrackInfo info) {
								final String title = info == null ? null : info.title, album = info == null ? "" : info.album, artist = info == null ? "" : info.artist, year = info == null ? "" : info.year;
								pendingTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_ID_GET_TRACK_INFO);
								trackTitle = title != null && title.length() > 0 ? title : pendingItem.title;
								trackAlbum = album;
								trackArtist = artist;
								trackYear = year;
								trackShoutcast = "";
								trackDescription = pendingItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_ID_TRACK_INFO);
							}
						};

						// Asset paths are prefixed with the playlist folder when one is set; for
						// example, folder "radio" and uri "a.mp3" open "radio/a.mp3".
						if (pendingItem.isAsset()) {
							AssetTrackInfoTask task = new AssetTrackInfoTask(cb);
							pendingTask = task;

							try {
								String filename = pendingItem.uri;
								String playlistFolder = playlist != null ? playlist.folder : null;
								if (playlistFolder != null && !"".equals(playlistFolder)) {
									filename = playlistFolder + "/" + filename;
								}

								AssetFileDescriptor assetFile = getAssets().openFd(filename);
								task.execute(assetFile);
							} catch (IOException iex) {
								// When the asset cannot be opened, the dialog falls back to the
								// item's own title and description through
								// setStreamTrackInfo(item, null). The dialog swap is posted rather
								// than done inside this prepare call.
								iex.printStackTrace();

								pendingTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									// Show what the item itself knows about the track
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_ID_GET_TRACK_INFO);
											setStreamTrackInfo(pendingItem, null);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_ID_TRACK_INFO);
										}
									});
								}
							}
						} else {
							UrlTrackInfoTask task = new UrlTrackInfoTask(cb);
							pendingTask = task;

							task.execute(pendingItem.uri);
						}
					}
				} else {
					// With no item to look up, the progress dialog is removed on the next message
					// loop pass instead of during its own preparation.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_ID_GET_TRACK_INFO);
							}
						});
					}
				}
			}
			break;
			default:
				break;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// OVERRIDING METHODS                                                                         //
	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is a REQUEST_* value, so it maps directly to a RingtoneManager type and
		// is applied to pendingItemIndex. Pending values are cleared afterwards whether or not
		// permission was granted.
		switch (requestCode) {
			case REQUEST_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen continues to the storage permission step if the
		// app may now write settings; otherwise the pending request is dropped.
		if (requestCode == ACTIVITY_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingItemIndex != -1) {
					setRingtoneWhenPermitted(pendingRequestType, pendingItemIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// DEFAULT ACTIVITY CALLBACKS                                                                 //
	////////////////////////////////////////////////////////////////////////////////////////////////

	private boolean isCurrentPlaylistPlaying() {
		if (audioService != null) {
			if (playlist != null) {
				Playlist asPlaylist = audioService.getPlaylist();
				return playlist.isSameAs(asPlaylist);
			}
		}

		return false;
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 the app may always write settings, so the settings screen is only
		// needed on newer versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE hides
		// ringtone options.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// CUSTOM METHODS (NOT OVERRIDING)                                                            //
	////////////////////////////////////////////////////////////////////////////////////////////////

	private SharedPreferences getPlaybackPreferences() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// Prefers this playlist's mode, then the service's, then SEQUENTIAL when neither exists.
		Playlist.ShuffleMode retval = null;

		if (retval == null) {
			if (playlist != null) {
				retval = playlist.shuffleMode;
			} else if (audioService != null) {
				retval = audioService.getShuffleMode();
			} else {
				retval = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return retval;
	}

	/**
	 * Applies the mode to both this list and the service's list, which may be separate objects,
	 * and stores it under PLAYLIST_MODE with a synchronous commit.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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

		SharedPreferences preferences = getPlaybackPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat goes through the service's setter and onto this list, then is stored under
	 * REPEAT_MODE; the toast appears only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getPlaybackPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused so repeated taps replace the message instead of queuing new
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void startRefreshAnimation() {
		// Before the refresh item exists, the request is remembered in progressWhenReady and
		// onCreateOptionsMenu starts the animation later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even without a menu item so a deferred start does not fire after the work is
		// done.
		progressWhenReady = false;
	}

	private void setCurrentTimeText(final String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void refreshPlaybackUi() {
		// Acts only for this screen's list. A null trackTitleView marks the title as stale, since
		// playTrack and onStop clear it, and it is refetched from the service here. The progress
		// loop is restarted only while playing.
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				String formattedPosition = (position != -1)
						? TimeFormatter.format(position) : "0:00";
				setCurrentTimeText(formattedPosition);

				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}

			// The button state follows isPlaying regardless of whether the service is active.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// A playing service counts only if it is playing this screen's list; otherwise the play
		// button shows.
		playing = playing && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startTimeBlink() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	private void stopTimeBlink() {
		// Needs the time view so it can force it visible; otherwise the blink could stop with the
		// time hidden.
		if (progressBlinker != null && timeCurrentView != null) {
			progressBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isDifferentFromLastHtml(String url) {
		// A null URL counts as not different, so the caller skips the network request.
		if (url != null) {
			if (!url.equals(lastBadHtml)) {
				return true;
			}
		}

		return false;
	}

	private boolean cachedFileExists(String uri) {
		// Needs a bound cache service and a non-empty URI, then checks the file at the cache
		// service's path for it.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getCachedPath(uri)).exists();
	}

	/**
	 * Hands newPlaylist to the service. If the service holds no playlist it is simply handed over.
	 * If the service's list equals the playlist field, its state is copied across. If it is a
	 * different version of the same list, its current position is carried over first. A service
	 * list that is not the same list at all is left alone and nothing is sent.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist asPlaylist = audioService.getPlaylist();

			if (asPlaylist != null) {
				Playlist.isDebugEnabled();

				if (!asPlaylist.isEqualTo(playlist)) {
					if (asPlaylist.isSameAs(newPlaylist)) {
						int pos = asPlaylist.getCurrentIndex();
						// The service's index is kept only when the new playlist's item at that
						// index is the one the service reports as current. Otherwise the item is looked up
						// by object, then by URI, and -1 leaves the new playlist's index
						// unchanged.
						if (pos == -1
								|| !newPlaylist.isValidIndex(pos) || !AudioItem.areSame(newPlaylist.getItem(pos),
								audioService.getCurrentItem())) {
							AudioItem item = audioService.getCurrentItem();
							if (item != null) {
								pos = newPlaylist.indexOf(item);
								if (pos == -1) {
									pos = newPlaylist.indexOfUri(item.uri);
								}
							} else {
								pos = -1;
							}
						}

						if (newPlaylist.isValidIndex(pos)) {
							newPlaylist.setCurrentIndex(pos);
						}
					} else {
						return;
					}
				}
				// The service's player state is copied so the new list shows the same playing or
				// paused state.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_RADIO;
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the view is missing so the text can be saved and
		// restored later.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds "title (album, year, artist)" with only the present parts: "Song" with album "A",
	 * year "1999" and artist "B" gives "Song (A, 1999, B)", and with only the artist gives "Song
	 * (B)". A shareable URI follows after a space. Without a title the URI alone is used. The
	 * result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean hasAlbum = false;
				boolean hasYear = false;
				boolean hasArtist = false;

				String temp = item.album;
				if (temp != null && temp.length() > 0) {
					hasAlbum = true;
				}

				String album = temp;

				temp = item.year;
				if (temp != null && temp.length() > 0) {
					hasYear = true;
				}

				String year = temp;

				temp = item.artist;
				if (temp != null && temp.length() > 0) {
					hasArtist = true;
				}

				String artist = temp;

				if (hasAlbum || hasYear || hasArtist) {
					title += " (";

					if (hasAlbum) {
						title += album;

						if (hasYear) {
							title += ", " + year;
						}

						if (hasArtist) {
							title += ", " + artist;
						}
					} else if (hasYear) {
						title += year;

						if (hasArtist) {
							title += ", " + artist;
						}
					} else if (hasArtist) {
						title += artist;
					}

					title += ")";
				}

				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += item.uri;
				}

				text = title;
			} else {
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Clears the pending lookup at once, then posts the dialog swap through the handler so
	 * removeDialog and showDialog run from the message loop rather than inside the caller.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_ID_GET_TRACK_INFO);
					setStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	private void setStreamTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcast;
		// Identity comparison with StreamInfo.empty(): the shared empty instance and null both
		// take the plain branch. Otherwise the song title goes after a blank line, and the stream
		// text lists the status (online when streamStatus is not 0), current and unique listeners,
		// peak, maximum and bitrate, one per line.
		if (info != null && info != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.streamStatus != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackTitle = item.title;
			shoutcast = "";
		}
		trackShoutcast = shoutcast;
		// Stream info has no artist, album or year, so those fields are cleared to hide their rows
		// in the dialog.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The index is set even when nothing is started, so the list highlights the chosen
			// row.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Playback starts only if the adapter has an item at the index and the service is present.
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_RADIO;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi fetch the new now-playing
			// text.
			trackTitleView = null;
			// If the service is not bound yet, the same play intent is used to bind;
			// onServiceConnected then refreshes the UI instead of this method.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// The adapter is created once and later only given the new playlist, keeping the
			// RecyclerView's scroll and layout state.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio12813));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Restores the scroll position that savePlaybackState wrote, defaulting to the top.
			int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts a track when the service is stopped, or when it is paused on a
				// different playlist; it never interrupts active playback. For example, a service
				// paused on this same list is left paused.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirstTrack) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayFirstTrack = false;
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 from findFirstCompletelyVisibleItemPosition, when no row is fully visible, is
			// stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, position);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The manager's static slot is first filled with a freshly built template playlist; the EXPAND
	 * intent then carries the resource array ids, the file name and a request to save the result.
	 * The spinner starts last and is stopped by the EXPANDED or ERROR broadcast.
	 */
	private void startPlaylistExpansion() {
		Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio12813.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio12813_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio12813/radio_playlist_157393_130378_12813";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio12813_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio12813_track_files);
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio12813_track_titles);
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio12813_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio12813_track_types);
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio12813.PlaylistManager.action.SAVE", null, this,
				Radio12813_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// The manager reads the playlist to save from its static slot, so the slot is filled
		// before the SAVE service is started.
		Radio12813_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	/**
	 * The manager reports back with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, depending on whether
	 * the file could be used within maxAgeMillis.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio12813.PlaylistManager.action.LOAD",
				null, this, Radio12813_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Second step of the ringtone flow, after write-settings access. Without the storage
	 * permission it shows a rationale dialog or requests the permission with requestType as the
	 * code, and onRequestPermissionsResult finishes. With the permission, the sound is set at once
	 * and the pending values are cleared.
	 */
	private void setRingtoneWhenPermitted(int requestType, int itemIndex) {
		pendingRequestType = requestType;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio12813.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingItemIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					requestType);
			return;
		}

		switch (requestType) {
			case REQUEST_RINGTONE:
				setRingtoneForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION:
				setRingtoneForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM:
				setRingtoneForItem(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	private void requestWriteSettingsPermission(int requestType, int itemIndex) {
		pendingRequestType = requestType;
		pendingItemIndex = itemIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Opens the system page where the user can grant this package
								// permission to modify system settings; the result comes back in
								// onActivityResult.
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mivorio.dev130378.app157393"));
								startActivityForResult(intent, ACTIVITY_REQUEST_WRITE_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons, and the listeners tell them apart by the which
		// argument.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private void setRingtoneForItem(int index, int type) {
		// Checks are in order: external storage mounted, a playlist, a valid index, not a live
		// stream, and telephony for ringtones only. Each failure shows its own toast and sends
		// nothing.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// SetRingtoneService receives the item itself, the playlist folder and the
					// RingtoneManager type.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types used by this screen are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio12813_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int
			contrast) {
		// -1 means no swatch color was found, so the controls keep their background, while the
		// text and icon contrast is still applied.
		if (color != -1) {
			toolbarSwatchColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarTheme(contrast);
	}

	private void applyToolbarTheme(int contrast) {
		// -1 means no contrast was supplied, so the toolbar theme's text color is used, if the
		// theme attribute resolves. themeAltColor is derived from themeColor, but only themeColor
		// is applied to the controls below.
		if (contrast == -1) {
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				contrast = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, theme));
				themeColor = contrast;
			}
		} else {
			themeColor = contrast;
		}

		themeAltColor = themeColor;

		int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			themeAltColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), themeColor);
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(themeColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(themeColor);
		}
		image = (ImageView) findViewById(R.id.stop);
		if (image != null) {
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private static String getAnalyticsEventName() {
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is saved only while a lookup is running; onCreate treats its presence
		// as a lookup in progress.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		// Keys here must match the ones onCreate reads, including "LastBad7Html" exactly as
		// spelled.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing; otherwise the last
		// stored value is not saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable list on stop unless the manager is already saving or expanding, so a
		// running request is not overtaken.
		if (playlistExpandable && !Radio12813_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding clears both bind flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);

			serviceBound = false;
			serviceBindRequested = false;
		}

		// Receivers are unregistered and nulled so broadcasts stop while the screen is hidden and
		// onStart registers fresh ones.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// An expanded list is expanded again and a saved list is reloaded if under 24 hours old;
		// other statuses leave the current list as it is.
		if (playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus status = Radio12813_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpansion();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// A running lookup is cancelled so its callback does not show dialogs on a destroyed
		// activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Supplies the audio_main layout that the findViewById calls in onCreate rely on.
		setContentView(R.layout.audio_main);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// ADMOB OVERRIDES                                                                          //
	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the ad into the same container that onCreate used.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// Brings the cache state of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		Radio12813 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// With a bound player, every cached item is checked. A persistent item loses
			// persistence when storage or its file is missing. A downloaded item becomes
			// persistent if its file exists, or reverts to NONE. A queued download starts when
			// online. A playing or streaming mark moves to STOPPED on any item except the
			// service's current one.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = NetworkUtils.isStorageAvailable();
				boolean downloadAllowed = NetworkUtils.isOnline();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.persistent) {
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setPersistent(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setPersistent(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's cache state mirrors the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped service leaves
							// it unchanged through continue.
							if (samePlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the player only the persistence checks run: a persistent item with
					// its file still present, or any item that is neither persistent nor
					// DOWNLOADED, is skipped without marking a change.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.persistent) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setPersistent(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setPersistent(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
