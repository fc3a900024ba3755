/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * cache bookkeeping through an AudioCacheService. The playlist is either built straight from the
 * Radio12716 resource arrays or loaded and expanded by the Radio12716_PlaylistManager service,
 * which hands it back through a static slot and a local broadcast. onStart binds the audio service
 * and registers the local receivers, onServiceConnected hands the playlist to the service and runs
 * any pending auto-play, and service broadcasts then keep the buttons, title, seek bar and time
 * text in step. Long-pressed rows open a context menu whose group id selects an action, such as
 * setting a sound through a chain of permission prompts, sharing, fetching track info into
 * dialogs, or cache download and playback commands. onStop saves the playlist when needed, unbinds
 * and unregisters, so the playlist field, audioService and the pending permission pair are the
 * state most methods share.
 */
package com.mivorio.dev130378.app157393;

import android.Manifest;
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
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own listener for button clicks, row clicks and row context menus, so the
 * adapter and the control buttons all route back into onClick, onItemClick and
 * onCreateItemContextMenu here.
 */
public class Radio12716 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * A value of -1 means not yet resolved; onCreate fills it from ColorHelper.getAccentColor only
     * in that case, and the share paths turn it into a colour name when no track text is
     * available.
     */
    int accentColor = -1;
	/**
	 * Static, so one checker serves every instance; isParentReachable passes it this activity and
	 * the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// Request code used when asking for the write settings permission
	private static final int REQUEST_CODE = 50;

	/**
	 * These two move together: the first holds the context menu group code (1 ringtone, 2
	 * notification, 3 alarm) and the second the track index, kept across the rationale dialog, the
	 * system settings screen and the runtime permission prompt; -1 in either means nothing is
	 * pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;
	/**
	 * Replaced in onStart by PodcastPreferences.getPlayerType, so the initial value lasts only
	 * until the first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private static boolean initialFlag = true;

	/**
	 * One Toast is reused by showToast so a new message replaces the text of the one on screen
	 * instead of queueing another.
	 */
	private Toast toast = null;
	/**
	 * Both start at a fixed value and are overwritten by applyToolbarColors, which onCreate calls
	 * with -1 and onToolbarSwatchReady calls with the swatch foreground.
	 */
	private int toolbarThemeColor = -536870913;
	private int toolbarThemeAccent = -536870913;
	/**
	 * Set only when the swatch reports an accent other than -1, then used as the background of the
	 * music controls layout.
	 */
	private int toolbarColor;
	/**
	 * serviceBinding is raised before bindService so onStart does not bind a second time while the
	 * first connection is still pending; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These switches decide which entries onCreateItemContextMenu adds, and onContextItemSelected
	 * checks them again so a selection for a disabled entry falls through to the final return.
	 */
	private boolean enableRingtone = false;
	private boolean enableNotificationSound = false;
	private boolean enableAlarmSound = false;
	private boolean enableShare = true;
	private boolean showShareAction = true;
	/**
	 * Flipped by titleBlinker on every tick to alternate the time view between visible and
	 * invisible while playback is paused.
	 */
	private boolean titleVisible = false;
	/**
	 * Created with no looper argument, so it posts to the thread that builds the activity; track
	 * info callbacks use it to move dialog work back to that thread.
	 */
	private final Handler handler = new Handler();
	private int initialRotation = -1;
	/**
	 * autoPlayTrack comes from the AutoPlayTrack intent extra on a fresh start, -1 meaning none;
	 * whichever of onServiceConnected or refreshList first sees both a playlist and a service
	 * consumes the request and clears these fields so it runs once.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * True when the track resources need expanding; the playlist then goes through the manager
	 * service for load, expand and save instead of being built in place, and the flag survives
	 * recreation through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
	 */
	private boolean configChanging;
	/**
	 * Non-null only when needRefreshAction kept the refresh entry in the menu; progressWhenReady
	 * records a request to show progress that arrived before the menu existed, and
	 * onCreateOptionsMenu replays it.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	/**
	 * The trackInfo fields are the content of the TRACK_INFO dialog: showTrackInfo or the
	 * onTrackInfo callback fill them, onPrepareDialog reads them, and onSaveInstanceState and
	 * onCreate carry them across recreation so the open dialog comes back with the same text and
	 * scroll.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched, non-null while the GETTING_TRACK_INFO dialog waits; it
	 * is saved as a parcelable, so onPrepareDialog can start the fetch again after recreation.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running fetch, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewBadHtml; when a live stream url equals it, onPrepareDialog skips the stream
	 * fetch and shows the item with empty stream info. volatile makes a write from another thread
	 * visible to the next read.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi pendingCacheInfo;
	// UI components
	protected RecyclerView recyclerView;
	/**
	 * Used by refreshList to scroll to the saved listIndex and by savePlaylistPosition to record
	 * the first fully visible row.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * The control views are looked up lazily with findViewById whenever the field is null; onStop
	 * nulls seekBar and trackTitleView so the next use finds them again in the current layout.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private View trackInfoView;
	// Current playback state
	private Playlist playlist;
	/**
	 * The last text given to setTitleText, kept even when the view is missing; it is saved with
	 * the instance state and compared with the no_track string to decide whether a stop should
	 * blank the title.
	 */
	private String statusText;
	// Audio service interaction and playback state
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference that get() can return null for, which is why the
			// steps below test audioService before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// The UI is refreshed first so the buttons and time reflect the service, then a paused
			// service on this playlist restarts the blinking time display.
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (titleBlinker != null) titleBlinker.start();
			}
			// Three cases: a service with no list or an empty one receives this playlist; a
			// service holding the same playlist keeps its own instance, which the activity and
			// adapter adopt so the current index and state are shared; a service on a different
			// playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(serviceList)) {
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(serviceList);
				}
				// An explicit track index wins over the plain pending flag, which starts from
				// track 0; both are cleared so refreshList does not start playback a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// The cache service is first switched to the shared audio_cache.dat name and only then
			// given the Radio12716 cache file name through mergeAndDelete.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio12716_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// audioCacheService keeps its reference after a disconnect, so code that checks the
			// reference rather than cacheServiceBound still treats the service as present.
			cacheServiceBound = false;
			pendingCacheInfo = null;
		}
	};
	private AudioService audioService;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	/**
	 * Broadcast Receiver implementation for intents sent by the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is dropped while the service is unbound or holds another playlist,
			// so another activity's playback never changes these controls.
			if (!isPlayingThisPlaylist()) return;
			if ("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 0);
				// valueOf throws when the name is missing or matches no PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// Preparing shows the pause button, stops the blinker and makes the time view
					// visible again in case a blink tick left it hidden, and resets the seek bar
					// and time to zero.
					case Preparing:
						if (audioService != null) setTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (titleBlinker != null && timeCurrentView != null) {
							titleBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					// Playing refreshes title and time from the service, which also starts the
					// one-second progress loop.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (titleBlinker != null && timeCurrentView != null) {
							titleBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) titleBlinker.start();
						break;
					case Stopped:
						// The seek bar is looked up again because onStop nulls the field.
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (titleBlinker != null && timeCurrentView != null) {
							titleBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// Stopping blanks the title unless it already shows the no_track message,
						// so the last track title does not stay on screen; the same rule is
						// applied to now-playing text below.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
				}
				// Refresh the list for the new state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED".equals(action))
			{
				// Both paths read SEEK_POSITION with a default of 0; the seek bar is updated only
				// when it has been found, the time text always.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.NOW_PLAYING_TEXT");
				// Missing or empty text becomes the no_track string; any other text while the
				// service is stopped and the title is not showing no_track becomes empty.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}
				setTitleText(text);
			}
			else if ("com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev130378.app157393.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.ERROR_MESSAGE");
				// A null message leaves the title unchanged.
				if (errorMsg != null) setTitleText(errorMsg);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Broadcast Receiver implementation for intents sent by the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev130378.app157393.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Broadcast Receiver implementation for intents sent by the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app157393.Radio12716.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// samePlaylist is computed before the field is replaced, so it compares the
				// service's list with the old playlist; a service holding no list counts as the
				// same.
				boolean samePlaylist =
						audioService != null && (audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				// Repeat is reset to OFF while shuffle is read through getPlaylistMode, which
				// reads this.playlist, so both must be taken before the assignment below.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The manager hands the playlist over through a static slot; when that slot is
				// null the broadcast changes nothing.
				Playlist tempList = Radio12716_PlaylistManager.getCurrentPlaylist();
				if (tempList != null) {
					playlist = tempList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced before the list is redrawn and the loaded playlist is
					// sent back to the manager for saving.
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					// syncServicePlaylist returns without handing over when the service's list is
					// neither equal to nor the same as the new one; this second hand-over is
					// decided on the old playlist instead.
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (titleBlinker != null) titleBlinker.start();
					}
				}
			}
			else if ("com.mivorio.dev130378.app157393.Radio12716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, the playlist is rebuilt from the
				// resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev130378.app157393.Radio12716.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as PLAYLIST_LOADED, but without sending a save because the expand
				// request already asks the manager to save after expanding; the refresh progress
				// is hidden whether or not a playlist was handed over.
				boolean samePlaylist =
						audioService != null && (audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist tempList = Radio12716_PlaylistManager.getCurrentPlaylist();
				if (tempList != null) {
					playlist = tempList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			}
			else if ("com.mivorio.dev130378.app157393.Radio12716.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev130378.app157393.Radio12716.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws when the status name matches no PlaylistStatus constant; of the
				// three statuses only ERROR_EXPANDING ends the refresh progress.
				String statusName = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	// Cache fix-up for when cached files are deleted by system
	private CacheSyncTask updateCacheIndexTask;
	/** Async task to sync cached item state with the cache on the file system */
	final static class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, since doInBackground and onPostExecute dereference it
		 * without a null check.
		 */
		Radio12716 owner;
		/**
		 * Reconciles the cache service's records for every track of the playlist with the cache
		 * files on disk and with the service's playback state, returning a Boolean that tells
		 * onPostExecute whether any record changed.
		 */
		@Override
		protected final Object doInBackground(Object... params)
		{
			Playlist playlist = owner.playlist;
			boolean modified = false;
			if (playlist != null && owner.audioCacheService != null) {
				// wasCached takes the storage availability and isCached the online state; with
				// storage unavailable every file check counts as missing, so persistent entries
				// lose the flag and downloaded ones drop to NONE.
				boolean wasCached = NetworkUtils.isStorageAvailable();
				boolean isCached = NetworkUtils.isOnline();
				if (owner.audioService != null) {
					// When the service is on another playlist, currentItem is AudioItem.empty(),
					// so no row of this playlist counts as the current track.
					boolean isPlayingStream = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem currentItem = isPlayingStream ? owner.audioService.getCurrentItem() :
							AudioItem.empty();
					int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) continue;
						String key = item.uri;
						boolean isCurrentTrack = item.isSameAs(currentItem);
						if (owner.audioCacheService.containsItem(key)) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);
							// A persistent entry whose file is gone loses persistence; a
							// downloaded, non-persistent entry becomes persistent when its file
							// exists or drops to NONE when it does not, and either outcome counts
							// as a change.
							if (cacheItem.persistent) {
								boolean cacheExists = wasCached && owner.cacheFileExists(cacheItem.fileName);
								if (!cacheExists) {
									owner.audioCacheService.setPersistent(key, false);
									modified = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cacheExists = wasCached && owner.cacheFileExists(cacheItem.fileName);
								if (cacheExists) {
									owner.audioCacheService.setPersistent(key, true);
								} else {
									owner.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
								}
								modified = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// QUEUED entries start downloading when NetworkUtils.isOnline() is
							// true, except for live streams and items that are not cacheable.
							if (isCached && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									owner.audioCacheService.download(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									(!isPlayingStream || !isCurrentTrack)) {
								owner.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
								modified = true;
							}
						}
						// The service's current track then gets STREAMING or PLAYING while
						// playing, or PAUSED while paused, even when the cache had no entry for
						// it; any other state leaves it as it is.
						if (isPlayingStream && isCurrentTrack) {
							if (owner.audioService.isPlaying()) {
								owner.audioCacheService.setStatus(key,
										owner.audioService.isStreaming() ?
												CacheItem.CacheState.STREAMING :
												CacheItem.CacheState.PLAYING);
								modified = true;
							} else if (owner.audioService.isPaused()) {
								owner.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
								modified = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run and playback states are left
					// untouched.
					int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) continue;
						String key = item.uri;
						if (owner.audioCacheService.containsItem(key)) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);
							if (cacheItem.persistent) {
								boolean cacheExists = wasCached && owner.cacheFileExists(cacheItem.fileName);
								if (cacheExists) {
									// A persistent entry whose file still exists needs no change.
									continue;
								}
								owner.audioCacheService.setPersistent(key, false);
								modified = true;
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cacheExists = wasCached && owner.cacheFileExists(cacheItem.fileName);
								if (cacheExists) {
									owner.audioCacheService.setPersistent(key, true);
								} else {
									owner.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
								}
								modified = true;
							}
						}
					}
				}
			}
			return new Boolean(modified);
		}
		@Override
		protected final void onPostExecute(Object result)
		{
			// The adapter is redrawn only when a record changed, the task was not cancelled and
			// the list view still exists.
			boolean modified = (Boolean)result;
			if (!this.isCancelled() && modified && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
		@Override
		protected final void onCancelled()
		{
		}
	}
	/**
	 * False when there is no cache service or the path is null or empty; otherwise the name is
	 * resolved through getCachedPath and the file's existence is checked.
	 */
	private boolean cacheFileExists(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0 &&
				new File(audioCacheService.getCachedPath(path)).exists();
	}
	/**
	 * Builds the share and now-playing text. For example, title "Song", album "Live", artist
	 * "Band" and no detail give "Song (Live, Band)", followed by a space and the url when hasShareableUri()
	 * is true. Without a title the text is just the url, or empty. The result is always wrapped in
	 * the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null) {
			String name = item.title;
			String path = item.uri;
			if (name == null || name.length() == 0) {
				if (path != null && path.length() > 0) {
					text = item.uri;
				}
			} else {
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					text = name + " (";
					if (hasAlbum) {
						text = text + item.album;
						if (hasArtist) text = text + ", " + item.artist;
						if (hasYear) text = text + ", " + item.year;
					} else if (hasArtist) {
						text = text + item.artist;
						if (hasYear) text = text + ", " + item.year;
					} else if (hasYear) {
						text = text + item.year;
					}
					name = text + ")";
				}
				// Add URL if it exists
				if (item.hasShareableUri()) {
					if (name.length() > 0) name = name + " ";
					name = name + item.uri;
				}
				text = name;
			}
		}
		return getString(R.string.listening_to, text);
	}
	/**
	 * The pending pair is stored first because the dialog listener and onRequestPermissionsResult
	 * read it later. With the storage permission granted the sound is set at once; otherwise
	 * either a rationale dialog whose OK requests the permission, or a direct request, follows,
	 * and the answer arrives in onRequestPermissionsResult with the same code.
	 */
	private void checkStoragePermissionAndSet(int requestCode, final int position)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionType = position;
		if (android.support.v4.content.ContextCompat.
				checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int button)
					{
						// Declining or any other button clears the pair so a later permission
						// result cannot act on a stale track.
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio12716.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request),
						listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(Radio12716.this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Codes 1, 2 and 3 map to ringtone, notification and alarm, matching the context menu
			// groups and onRequestPermissionsResult; any other code does nothing but still clears
			// the pair.
			switch (requestCode) {
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}
	/**
	 * Asks the manager service to load Radio12716_playlist.json with the cutoff as the maximum age
	 * in milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long cutoff)
	{
		Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio12716.PlaylistManager.action.LOAD", null, this,
				Radio12716_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio12716_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS", cutoff);
		startService(intent);
	}
	/**
	 * May be called from a task callback, so only the task fields are cleared here and all dialog
	 * work is posted to the handler.
	 */
	void showTrackInfo(AudioItem item, StreamInfo streamInfo)
	{
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			final AudioItem itemOnEvt = item;
			final StreamInfo streamInfoOnEvt = streamInfo;
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DialogId.GETTING_TRACK_INFO);
					// This is an identity test: only null or the very object StreamInfo.empty()
					// returns takes the plain branch, which shows the item title and no stream
					// status.
					if (streamInfoOnEvt == null || streamInfoOnEvt == StreamInfo.empty()) {
						trackInfoTitle = itemOnEvt.title;
						trackInfoShoutcast = "";
					} else {
						String separator = System.getProperty("line.separator");
						// A non-empty song title is appended to the title after two line breaks.
						trackInfoTitle = streamInfoOnEvt.getSongTitle().length() > 0 ?
								itemOnEvt.title + separator + separator +
										streamInfoOnEvt.getSongTitle() :
								itemOnEvt.title;
						// The stream status text is an online or offline line followed by the
						// listener, peak, maximum and bitrate lines, each joined by the line
						// separator.
						trackInfoShoutcast = streamInfoOnEvt.streamStatus != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline);
						trackInfoShoutcast += separator;
						trackInfoShoutcast +=
								getString(R.string.metadata_current_listeners,
										streamInfoOnEvt.currentListeners,
										streamInfoOnEvt.uniqueListeners);
						trackInfoShoutcast += separator;
						trackInfoShoutcast +=
								getString(R.string.metadata_peak_listeners,
										streamInfoOnEvt.peakListeners);
						trackInfoShoutcast += separator;
						trackInfoShoutcast +=
								getString(R.string.metadata_max_listeners,
										streamInfoOnEvt.maxListeners);
						trackInfoShoutcast += separator;
						trackInfoShoutcast +=
								getString(R.string.metadata_bitrate,
										streamInfoOnEvt.bitrate);
					}
					// Stream info carries no artist, album or year, so those sections are hidden;
					// the description comes from the item and the dialog opens scrolled to the
					// top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = itemOnEvt.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DialogId.TRACK_INFO);
					isNewBadHtml(itemOnEvt.uri);
				}
			});
		}
	}
	/**
	 * Applies the mode to the local playlist and the service's list, stores it under PLAYLIST_MODE
	 * in the player preferences, and shows a toast only for a non-empty message, so the options
	 * menu paths that pass null stay silent.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String logString)
	{
		if (playlist != null) playlist.shuffleMode = mode;
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) serviceList.shuffleMode = mode;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (logString != null && logString.length() > 0)
			showToast(logString);
	}

	/**
	 * Same pattern as setPlaylistMode for REPEAT_MODE, except that the service takes the mode
	 * through setRepeatMode rather than through its list.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String logString)
	{
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (logString != null && logString.length() > 0)
			showToast(logString);
	}
	/**
	 * The same click listener serves both buttons and tells them apart by the button argument; the
	 * cancel listener covers back presses and outside touches.
	 */
	private void showConfirmDialog(String text,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(text).
				setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).
				setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * The pause button shows only when a pause display is asked for and the service holds this
	 * playlist; for example, a playing service on another playlist leaves the play button visible.
	 */
	private void updatePlayPauseButtons(boolean pause)
	{
		boolean ispause = pause && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (ispause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (ispause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * titleVisible starts false, so the first tick hides the time view and the next shows it
	 * again; the flag is flipped after each change.
	 */
	private Blinker titleBlinker = new Blinker(new Runnable()
	{
		public final void run()
		{
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(
						titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Each run calls updateProgress, which posts this runnable again one second later while the
	 * service reports playing, so the loop ends by itself once playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public final void run()
		{
			updateProgress();
		}
	};

	private void updateProgress()
	{
		if (this.audioService != null) {
			if (this.seekBar != null) {
				int position = this.audioService.getPosition();
				// A position of -1 means unknown; the seek bar still receives it but the time
				// shows 0:00.
				if (position != -1) {
					this.seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					this.seekBar.setProgress(position);
					setTimeText("0:00");
				}
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressUpdater, 1000);
				}
			} else {
				int position = this.audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (this.audioService.isPlaying()) {
					this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
				}
			}
		}
	}
	/**
	 * Ids passed to showDialog and removeDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	protected static final class DialogId
	{
		static final int TRACK_INFO = 2;
		static final int GETTING_TRACK_INFO = 3;
	}
	/**
	 * False for a null url or one equal to lastBadHtml; with lastBadHtml null any non-null url
	 * counts as new.
	 */
	private boolean isNewBadHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}
	/**
	 * OK opens the system write settings screen for this package with REQUEST_CODE, and
	 * onActivityResult continues from there; the pending pair stays set while the screen is open
	 * and is cleared on decline or cancel.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int position)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionType = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int button)
			{
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app157393"));
						startActivityForResult(intent, REQUEST_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						return;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}
	/**
	 * Hands a new playlist instance to the service while keeping the service's place. If the
	 * service holds a different playlist it is left alone; otherwise its current track is looked
	 * up in the new list when the old index no longer points at the same item, and the player
	 * state is copied across.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.isDebugEnabled();
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) return;
					// Find the track the service is on within the new playlist
					int index = serviceList.getCurrentIndex();
					// For example, with the service on index 4 and a track inserted before it,
					// index 4 now holds another item, so indexOf finds the track at 5; indexOfUri
					// is the fallback when no equal item is found, and a track that is still
					// missing leaves the new list's index unchanged.
					if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) index = newPlaylist.indexOfUri(current.uri);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	private void showToast(String message)
	{
		// Null or empty messages are ignored; otherwise the shared toast gets the text and is
		// shown again.
		if (message != null && message.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(int toolbarForeground)
	{
		// -1 asks for the colour to be taken from the toolbar theme attribute; when no theme is
		// set, toolbarThemeColor keeps its previous value.
		if (toolbarForeground == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarForeground = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, toolbarTheme));
				toolbarThemeColor = toolbarForeground;
			}
		} else {
			toolbarThemeColor = toolbarForeground;
		}
		toolbarThemeAccent = toolbarThemeColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			// The accent color is the toolbar theme's accent color, else the foreground. Without a
			// toolbar theme it equals the foreground.
			Context pageTheme = ThemeUtils.getThemedContext(this, toolbarTheme);
			// getTintColor receives the foreground as the value to fall back on.
			toolbarThemeAccent = ThemeUtils.getTintColor(pageTheme, toolbarThemeColor);
		}
		// The play, pause and stop icons are tinted and the title and time texts coloured with the
		// foreground, each skipped when its view is absent.
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) titleText.setTextColor(toolbarThemeColor);
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) timeText.setTextColor(toolbarThemeColor);
		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null)
			stopImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
	}
	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and for a ringtone a phone service; each failure shows its own toast, and only when
	 * all pass is SetRingtoneService started with the item, the playlist folder and the sound
	 * type.
	 */
	private void setAsSound(int trackIndex, int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ?
						playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}
	/**
	 * The local index is set first and the item is read from the adapter, so nothing is played
	 * without an adapter or a service. trackTitleView is nulled so the next refreshPlaybackUi sets
	 * the title from the service; when unbound, the play intent is also bound, and
	 * onServiceConnected then refreshes the UI.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}
	/**
	 * statusText is recorded even when the view cannot be found, so onSaveInstanceState still has
	 * the text.
	 */
	private void setTitleText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	private static String buildEventName()
	{
		// Lowercases "Radio" and appends "_event", giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * A playlist with the same path, id and modes but without the track resource arrays is placed
	 * in the manager's static slot before EXPAND is sent with the array ids; the manager saves
	 * after expanding, and the refresh progress stays up until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio12716.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Radio12716_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio12716/radio_playlist_157393_130378_12716";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = this.getClass().getName();
		Radio12716_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio12716_track_files);
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio12716_track_titles);
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio12716_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio12716_track_types);
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio12716_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, restores the saved scroll row, and
	 * then consumes any pending auto-play, which needs both a playlist and a service.
	 */
	private void refreshList()
	{
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio12716);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}
		if (playlist != null && audioService != null)
		{
			// A pending auto-play starts only when the service is stopped, or paused on another
			// playlist. The flags are cleared either way, so the request is not retried.
			if (autoPlayTrack >= 0) {
				// Check if we're already playing or paused.
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// If so, then start playing the track requested
				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameList))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// For example, a service paused on this same playlist blocks the auto-play, while
				// one paused on another playlist lets it start.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameList))
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}
	/**
	 * A named preference file for shuffle and repeat modes, separate from the per-activity
	 * getPreferences file that holds the list position.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("com.mivorio.dev130378.app157393.AudioActivity",  Context.MODE_PRIVATE);
	}
	private Playlist.ShuffleMode getPlaylistMode()
	{
		// Priority is the local playlist's mode, then the service's, then SEQUENTIAL when neither
		// exists.
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	private void savePlaylistPosition()
	{
		if (layoutManager != null) {
			// -1, returned when no row is fully visible, is stored as 0; the player state and
			// current index are written alongside the row when a playlist exists.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			index = index != -1 ? index : 0;
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (this.playlist != null) {
						editor.putString("playerState",
								this.playlist.playerState.name());
						editor.putInt("currentTrack",
								this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	private boolean isPlayingThisPlaylist()
	{
		// True whenever the service holds the same playlist, whatever its playback state,
		// including stopped.
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Before Android M the write settings permission is not checked at run time, so the result
		// there is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	private boolean hasPhoneService()
	{
		boolean hasPhone = false;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE gives false.
		if (telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasPhone = true;
		}
		return hasPhone;
	}
	private void showRefreshAction()
	{
		// Without the menu item the request is remembered in progressWhenReady and replayed by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}
	private void refreshPlaybackUi()
	{
		// Does nothing unless the service holds this playlist. The title is taken from the service
		// only while trackTitleView is null, which is after creation, after onStop and after
		// playTrack, and the progress loop starts when the service is playing.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) setTitleText(audioService.getNowPlayingText());
				int seekPos = audioService.getPosition();
				if (seekPos != -1) {
					setTimeText(TimeFormatter.format(seekPos));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else
				setTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.mivorio.dev130378.app157393.Radio12716.PlaylistManager.action.SAVE", null,
				this, Radio12716_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio12716_playlist.json");
		// The playlist is handed to the manager directly instead of through the intent
		Radio12716_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	@Override
	public final void onItemClick(int index)
	{
		// Negative indices are ignored.
		if (index < 0) return;
		playTrack(index);

		buildEventName();
		getActivityTitleForAnalytics();
	}
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int groupCode)
	{

		// The group id encodes the action and the item id the track index, which
		// onContextItemSelected reads back; track info is offered only when the row has an item,
		// the ringtone entry only with a phone service.
		if (playlist != null && playlist.isValidIndex(groupCode)) {
			AudioItem item = playlist.getItem(groupCode);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.
					add(6, groupCode, 0,
							R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (enableRingtone && hasPhoneService()) {
				menu.
					add(1, groupCode, 0,
							R.string.audio_context_menu_ringtone);
			}
			if (enableNotificationSound) {
				menu.
					add(2, groupCode, 0,
							R.string.audio_context_menu_notification_sound);
			}
			if (enableAlarmSound) {
				menu.
					add(3, groupCode, 0,
							R.string.audio_context_menu_alarm_sound);
			}
			if (enableShare) {
				menu.
					add(4, groupCode, 0,
							R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio12716_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with this activity and the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// The result code is not used; the write settings permission is checked again directly,
		// and on success the flow moves on to the storage permission step with the stored pair.
		switch (requestCode) {
			case REQUEST_CODE:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
						checkStoragePermissionAndSet(pendingPermissionRequest,
								pendingPermissionType);
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
    public void onBackPressed()
    {
        super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null) switch (view.getId())
		{
			case R.id.play:
				// Play hands this playlist to the service and asks it to play the current index,
				// or 0 without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
					startService(intent);

					buildEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				// When the service holds this playlist it moves tracks itself; otherwise only the
				// local index moves and the rows are redrawn to show the new current track.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				// Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				// A missing playlist or repeat mode counts as OFF, and each click moves one step
				// through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Item id -1 goes to the superclass, since the track index is carried in the item id.
			case -1:
				return super.onContextItemSelected(item);
		}
		// Gets the source of the context menu selection
		int position = item.getItemId();
		switch (item.getGroupId())
		{
			case 1: // ringtone
				// With write settings allowed the flow goes straight to the storage permission
				// step; otherwise the system settings screen comes first and onActivityResult
				// resumes from there.
				if (enableRingtone) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
					return true;
				}
				break;
			case 2: // notification sound
				if (enableNotificationSound) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
					return true;
				}
				break;
			case 3: // alarm sound
				if (enableAlarmSound) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
					return true;
				}
				break;
			case 4: // share
				if (enableShare) {
					// set a message
					Intent intent = null;
					int toastId = -1;
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(position);
						if (currentItem != null) {
							String currentItemDisplay = buildNowPlayingText(currentItem);
							// Text from buildNowPlayingText is passed through listening_to; only
							// an empty result falls back to the accent colour name.
							if (currentItemDisplay.length() == 0) {
								currentItemDisplay = getString(R.string.listening_to,
										ColorHelper.getColorName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, currentItemDisplay);
						} else {
							toastId = R.string.error_could_not_get_selected_item;
						}
					} else {
						toastId = R.string.error_no_playlist;
					}
					if (toastId != -1) {
						Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			case 6: // track info
				// The item is stored and the progress dialog shown; onPrepareDialog starts the
				// actual fetch for live streams and for other items.
				if (playlist != null)
				{
					AudioItem info = playlist.getItem(position);
					if (info != null)
					{
						if (!info.type.isLiveStream()) {
							gettingTrackItem = info;
							showDialog(DialogId.GETTING_TRACK_INFO);
						} else {

							gettingTrackItem = info;
							showDialog(DialogId.GETTING_TRACK_INFO);
						}
					}
				}
				return true;
			case 11: // download and play when done
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Separate request codes from IdGenerator keep the play and load
						// PendingIntents from matching each other or earlier ones, so their extras
						// are not merged.
						int requestCode = IdGenerator.next();
						Playlist playlist = this.playlist;
						String title = audioItem.title;
						// First create the play intent
						Intent playIntent = new Intent("com.mivorio.dev130378.app157393.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_ID",
									playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_MANAGER_PREFIX",
								Radio12716_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TITLE", title);
						// Create load intent to restart playlist
						Intent loadIntent = Radio12716_PlaylistManager.newLoadIntent(this,
								"Radio12716_playlist.json");
						playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.
										getService(this, IdGenerator.next(),
												loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
								playIntent, 0);
						if (pendingIntent != null) {
							// The play PendingIntent rides with the download so the cache service
							// can start playback when it finishes; without a bound cache service
							// the same request goes out as a DOWNLOAD intent with the autoplay
							// extras.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri, false, true,
									pendingIntent);
							} else {
								Intent intent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			case 12: // download
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					// Download, like download-and-play, applies only to downloadable items that
					// are not live streams; other selections are consumed without effect.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			case 13: // cancel download
				// Cancelling needs a bound cache service; without one the selection does nothing.
				if (this.playlist != null && audioCacheService != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			case 14:
			case 15: // play
				playTrack(position);
				buildEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16: // pause
				if (audioService != null && this.playlist != null) {
					boolean canPlay = false;
					// Pause and stop act only when the selected row is the current track of the
					// playlist the service holds.
					if (this.playlist.isSameAs(audioService.getPlaylist()) &&
							this.playlist.isCurrentIndex(position))
						canPlay = true;
					if (canPlay) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				return true;
			case 17: // stop
				if (audioService != null && this.playlist != null) {
					boolean canPlay = false;
					if (this.playlist.isSameAs(audioService.getPlaylist()) &&
							this.playlist.isCurrentIndex(position))
						canPlay = true;
					if (canPlay) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				return true;
			case 18: // restart
				if (audioService != null && this.playlist != null) {
					boolean canPlay = false;
					boolean updateUi = false;
					// For the service's current track playback is reset as well; either way the
					// cached progress for the row is set to 0 when the cache service is present,
					// and the rows are redrawn.
					if (this.playlist.isSameAs(audioService.getPlaylist()) &&
							this.playlist.isCurrentIndex(position))
						canPlay = true;
					if (canPlay) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress2(this.playlist.getUri(position), 0);
						}
						updateUi = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(this.playlist.getUri(position), 0);
						updateUi = true;
					}
					if (updateUi) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			case 19: // delete cached file
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						// Without a bound cache service the delete is sent as a DELETE intent.
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The music controls stub must be inflated before the buttons are looked up, since they
		// live in the inflated layout.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio12716_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View container = stub.inflate();
			if (container == null) stub.setVisibility(View.GONE);
		}
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) accentColor = ColorHelper.getAccentColor(this);
		
		boolean showTrackInfo = false;
		boolean hasTrackInfo = false;
		
		// Restored values include the track info text and the refresh flags; a restored status
		// text is put straight back on the title.
		if (savedInstanceState != null)
		{
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) hasTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTitleText(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = this.getIntent();
		// The AutoPlayTrack extra is read only on a fresh start, so recreation does not replay it.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is loading or expanding, its broadcasts will deliver the playlist, so
		// none is built here.
		if (!Radio12716_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.
					isExpandable(this, R.array.Radio12716_track_types,
							R.array.Radio12716_track_files);
			// Model for the list/audio service
			if (playlistExpandable) {
				needRefreshAction = true;
				// The cutoff is 86400000 milliseconds (24 hours) normally, and 0 when track info
				// was open or being fetched before recreation.
				loadPlaylist(!showingTrackInfo && !(showTrackInfo || hasTrackInfo) ? 86400000L : 0L);
			} else {
				// A non-expandable playlist is built directly from the resource arrays with the
				// same path, id and modes that expandPlaylist uses.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio12716/radio_playlist_157393_130378_12716";
				builder = builder.withResources(this,
						R.array.Radio12716_track_files,
						R.array.Radio12716_track_titles,
						R.array.Radio12716_track_descriptions,
						R.array.Radio12716_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = this.getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// If restart occurred during playlist load/expand, we rely on that to resume
			if (savedInstanceState == null) {
				// Both flags take the same value on a fresh start; after recreation the restored
				// values stand.
				needRefreshAction = playlistExpandable = Playlist.
						isExpandable(this, R.array.Radio12716_track_types,
								R.array.Radio12716_track_files);
			}
			if (Radio12716_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation at creation is recorded in initialRotation.
		if (display != null) initialRotation = display.getRotation();
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			case DialogId.TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it, and
				// OK or cancel clears showingTrackInfo so the dialog is not restored after
				// recreation.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
				return builder.create();
			}
			case DialogId.GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so the next show builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(DialogId.GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove the share menu item
			menu.removeItem(R.id.share);
		}
		// The refresh entry stays only when needRefreshAction is set, and any progress requested
		// before the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// The running fetch is cancelled and the service reference dropped before the superclass
		// tears down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
        super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId()) {
			// The scroll row is saved before expansion replaces the list, and refreshList scrolls
			// back to it.
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				handled = true;
				buildEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.share:
				// Get current item
				String currentItem = "";
				// Share text comes from the active service's now-playing text plus a shareable
				// url, else from the playlist's current item, else the accent colour name.
				if (audioService != null && audioService.isActive()) {
					String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0 &&
							!track.equals(getString(R.string.no_track)))
						currentItem = getString(R.string.listening_to, track);
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUri()) {
						if (currentItem.length() > 0) {
							currentItem += " ";
						}
						currentItem += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					currentItem = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (currentItem.length() == 0) {
					currentItem = getString(R.string.listening_to,
							ColorHelper.getColorName(this, accentColor));
				}
				// set a message
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, currentItem);
				startActivity(intent);
				handled = true;
				break;

			// The shuffle cases leave handled false, so the superclass also sees the item and its
			// result is returned.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
		}

		if (!handled) return !super.onOptionsItemSelected(item) ? false : true; 
		return true;
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// The scroll row, player state and current index are saved each time the activity pauses.
		savePlaylistPosition();
		configChanging = false;
	}
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DialogId.TRACK_INFO) {
			// Nothing is filled unless the dialog is meant to be showing and its view exists.
			if (!showingTrackInfo || trackInfoView == null) return;
			
			TextView trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (trackInfoTextView != null) {
				String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title);
				trackInfoTextView.setText(text);
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each section shows its heading, divider and text only when its value is non-empty,
			// and hides all three otherwise.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView =
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the text has been laid out;
						// scrolling at once could stop short of the saved offset.
						scrollView.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
		} else if (id == DialogId.GETTING_TRACK_INFO) {
			final AudioItem item = gettingTrackItem;
			// Without an item the dialog is removed through a post, since it is being prepared at
			// this moment.
			if (item == null) {
				if (handler != null) handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(DialogId.GETTING_TRACK_INFO);
					}
				});
				return;
			}
			// Live streams are fetched with StreamInfoDownloader unless the url matches
			// lastBadHtml, in which case the item is shown with empty stream info.
			if (item.type.isLiveStream()) {
				if (isNewBadHtml(item.uri)) {
					gettingTrackItem = item;
					StreamInfoDownloader.Listener listener = new StreamInfoDownloader.Listener() {
						@Override
						public void onStreamInfo(StreamInfo streamInfo)
						{
							showTrackInfo(item, streamInfo);
						}
						public void onFetchCancelled() {
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(DialogId.GETTING_TRACK_INFO);
						}
					};
					StreamInfoDownloader task = new StreamInfoDownloader(listener);
					trackInfoTask = task;
					task.execute(item.uri);
				} else {
					showTrackInfo(item, StreamInfo.empty());
				}
			} else {
				gettingTrackItem = item;
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(
							TrackInfo metadata)
					{
						// Metadata fills artist, album and year; a null result leaves them empty,
						// and the item's title and description are always used.
						trackInfoTitle = item.title;
						trackInfoAlbum = "";
						trackInfoArtist = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						if (metadata != null) {
							trackInfoArtist = metadata.artist;
							trackInfoAlbum = metadata.album;
							trackInfoYear = metadata.year;
						}
						trackInfoScrollY = 0;
						trackInfoTask = null;
						gettingTrackItem = null;
						if (handler != null) handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DialogId.GETTING_TRACK_INFO);
								showingTrackInfo = true;
								showDialog(DialogId.TRACK_INFO);
							}
						});
					}
					// A missing result falls back to showTrackInfo with whatever stream info the
					// task returns.
					public void onTrackInfoNotAvailable(AudioItem item, StreamInfo stream)
					{
						showTrackInfo(item, stream);
					}
					public void onTrackInfoCancelled(AudioItem item) {
						trackInfoTask = null;
						gettingTrackItem = null;
						removeDialog(DialogId.GETTING_TRACK_INFO);
					}
				};
				if (item.isAsset()) {
					AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
					trackInfoTask = task;
					try {
						String url = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// For example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a null
						// or empty folder opens the uri as it is.
						if (folder != null && !"".equals(folder))
							url = folder + "/" + url;
						task.execute(getAssets().openFd(url));
					} catch(IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackItem = null;
						if (handler != null) handler.post(new Runnable() {
							@Override
							public final void run() {
								showTrackInfo(item, StreamInfo.empty());
							}
						});
					}
				} else {
					UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
					trackInfoTask = task;
					task.execute(item.uri);
				}
			}
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The stored track index is used because the permission callback carries only the request
		// code; the pair is cleared afterwards for every code, including ones passed on to the
		// superclass.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For expandable playlists, a manager status of EXPANDED triggers a new expansion and
		// SAVED a load with the 24-hour cutoff; other statuses do nothing.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio12716_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() 
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The item is saved so onPrepareDialog can restart the fetch after recreation.
		if (gettingTrackItem != null) outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the open dialog only while it is showing; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Binding uses the START action, and the flags keep one bind in flight until
		// onServiceConnected or onStop.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev130378.app157393.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Register common broadcast receiver
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app157393.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		// Register ringtone broadcast receiver
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev130378.app157393.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		// Register common playlist manager broadcast receiver
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev130378.app157393.Radio12716.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app157393.Radio12716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app157393.Radio12716.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev130378.app157393.Radio12716.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app157393.Radio12716.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
		// The UI is refreshed here as well, since an existing binding does not call
		// onServiceConnected again.
		refreshPlaybackUi();
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio12716_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (updateCacheIndexTask != null) {
			updateCacheIndexTask.cancel(true);
			updateCacheIndexTask = null;
		}
		// The binding is released and the flags reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Unregister broadcast receivers
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped so later updates look them up again.
		trackTitleView = null;
		this.seekBar = null;

		hideRefreshAction();
	}
	@Override
	protected void onToolbarSwatchReady(int accentColor, int foregroundColor)
	{
		// An accent of -1 leaves the controls background unchanged, while the foreground is always
		// passed on to applyToolbarColors.
		if (accentColor != -1) {
			this.toolbarColor = accentColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(foregroundColor);
	}
	@Override
	protected void onUserLeaveHint()
	{
	}
	@Override
	protected void setContentView()
	{
		// audio_main contains the music controls stub and the recycler that onCreate looks up.
		setContentView(R.layout.audio_main);
	}
}
