/*
 * Shows a radio playlist in a RecyclerView and drives a bound audio playback service from it,
 * keeping the play, pause and stop buttons, the seek bar, the time label and the track title in
 * step with that service. The playlist is loaded from a file or built from resource arrays by
 * Radio12829_PlaylistManager, which is started with intents and answers through local broadcasts
 * that PlaylistManagerReceiver handles. Playback state, position and now-playing text come back as
 * local broadcasts to AudioServiceReceiver. Both receivers and the service binding are set up in
 * onStart and torn down in onStop, so audioService can be null at any moment and most methods
 * check it first. Context menu actions set ringtones after permission checks, share the track
 * text, manage downloads and fetch track info into dialogs whose contents are saved across
 * recreation.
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

public class Radio12829 extends MivorioActivity implements View.OnClickListener, 
    PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,Intent intent) {}
  }

  /**
   * Handles the playback service's local broadcasts for the five actions registered in onStart,
   * and updates this screen's controls from them.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();
      // Returns before looking at the action whenever this screen's playlist is not the one the
      // service plays, or the service or playlist is missing. Broadcasts about another list
      // therefore never change these controls.
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED".equals(intentAction)) {
        String stateString = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.STATE");
        intent.getIntExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 0);

        // Enum.valueOf throws IllegalArgumentException for a name that is not a PlaybackState and
        // NullPointerException when the STATE extra is missing.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          // A track is starting: the service's now-playing text becomes the title, pause is shown,
          // blinking stops with the time visible, and the seek bar and time reset to the start.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinkHelper != null && currentTimeView != null) {
              blinkHelper.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            // onStop clears seekBar, so it is looked up again here before it is reset.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            
            // Reset the buttons to show Play
            updatePlayPauseButtons(false);
    
            if (blinkHelper != null && currentTimeView != null) {
              // Make sure the time field is visible again
              blinkHelper.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // The title is cleared unless it already reads the no-track placeholder, so a stopped
            // player does not keep showing the last track's name.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // syncPlaybackUi reads the position from the service and posts progressRunnable, which
            // then refreshes the time once per second while the track plays.
            syncPlaybackUi();
            updatePlayPauseButtons(true);
            
            if (blinkHelper != null && currentTimeView != null) {
              // Make sure the time field is visible again
              blinkHelper.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            // Pause shows the play button and starts the blinker, which toggles the time label on
            // each tick until a later state stops it.
            updatePlayPauseButtons(false);
            if (blinkHelper != null) {
              // Start blinking to show that we're paused
              blinkHelper.start();
            }
            break;
          default:
            break;
        }
        // Redraws every row after any state change so the rows can reflect the new player state.
        // recyclerView is assumed to be set, as onCreate does.
        RecyclerView.Adapter adapter;
        adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED".equals(intentAction)) {
        // The SEEK_POSITION extra goes to the seek bar when one is found and always to the time
        // label. A missing extra counts as position 0.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
        String audio;
        audio = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows the no-track placeholder. If the service is stopped while
        // a real title is showing, the title is blanked instead. For example, a STOPPED service
        // sending "Song A" while "Song B" is shown results in an empty title.
        if (audio == null || audio.length() == 0) {
          audio = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
            (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
          audio = "";
        }
        setTrackTitle(audio);
      } else if ("com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED".equals(intentAction)) {
      } else if ("com.mivorio.dev130378.app157393.broadcast.ERROR".equals(intentAction)) {
        // A service error message replaces the title. A broadcast without a message leaves the
        // title as it was.
        String msg = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.ERROR_MESSAGE");
        if (msg != null) {
          setTrackTitle(msg);
        }
      }
    }
  }

  /**
   * Receives the playlist manager's replies to the LOAD, EXPAND and SAVE intents sent by
   * loadPlaylist, expandPlaylist and savePlaylist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();

      if ("com.mivorio.dev130378.app157393.Radio12829.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(intentAction)) {
        // This is computed before playlist is replaced, so it tells whether the service was
        // playing the old list or had no list at all. It stays false while no service is bound,
        // which keeps the audioService calls below from running without a service.
        boolean matchesPlayingList = false;

        if (audioService != null) {
          Playlist pp = audioService.getPlaylist();

          if (pp == null || pp.isSameAs(playlist)) {
            matchesPlayingList = true;
          }
        }
        // A loaded list always starts with repeat OFF. Its shuffle mode comes from getShuffleMode,
        // which at this point still reads the previous playlist, then the service, then
        // SEQUENTIAL.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedList = Radio12829_PlaylistManager.getLoadedPlaylist();
        if (loadedList != null) {
          playlist = loadedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The order matters: setPlaylist first aligns the list's current index with the service,
          // refreshPlaylistView then binds it to the adapter and may start autoplay, and
          // savePlaylist writes the adjusted list back to PLAYLIST_FILENAME.
          setPlaylist(playlist);
          refreshPlaylistView();
          savePlaylist();
          if (matchesPlayingList) {
            // The service is handed the new instance only when it was playing the old list, or had
            // none, so a different list it is playing is left alone.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          syncPlaybackUi();
          // Once the UI is synced, a paused player also needs the blinker, because syncPlaybackUi
          // only sets the buttons and the time.
          if (audioService != null && isPlayingPlaylist()) {
            AudioService.PlaybackState state = audioService.getState();

            if (state == AudioService.PlaybackState.Paused) {
              // Start blinking to show that we're paused
              if (blinkHelper != null) {
                blinkHelper.start();
              }
            }
          }
        }
      } else if ("com.mivorio.dev130378.app157393.Radio12829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(intentAction)) {
        // With no usable saved file, the list is rebuilt from the resource arrays. expandPlaylist
        // also starts the refresh progress indicator that PLAYLIST_EXPANDED or ERROR_EXPANDING
        // later stops.
        expandPlaylist();
      } else if ("com.mivorio.dev130378.app157393.Radio12829.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(intentAction)) {
        // This is handled like PLAYLIST_LOADED except that nothing is saved here, because
        // expandPlaylist asks the manager to save after expanding. The progress indicator stops
        // whether or not a list arrived.
        boolean matchesPlayingList = false;

        if (audioService != null) {
          Playlist pp = audioService.getPlaylist();

          if (pp == null || pp.isSameAs(playlist)) {
            matchesPlayingList = true;
          }
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedList = Radio12829_PlaylistManager.getLoadedPlaylist();
        if (loadedList != null) {
          playlist = loadedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          setPlaylist(playlist);
          refreshPlaylistView();
          if (matchesPlayingList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshProgress();
      } else if ("com.mivorio.dev130378.app157393.Radio12829.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(intentAction)) {
      } else if ("com.mivorio.dev130378.app157393.Radio12829.PlaylistManager.broadcast.ERROR"
          .equals(intentAction)) {
        // Only ERROR_EXPANDING needs action, to stop the progress indicator that expandPlaylist
        // started. PlaylistStatus.valueOf throws on a status name it does not know.
        String str = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS");

        if (str != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(str);

          switch (status) {
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              Radio12829.this.stopRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Registered for both ringtone service actions, and takes no action on either of them.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,Intent intent) {
      String intentAction = intent.getAction();
      if ("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
      } else if ("com.mivorio.dev130378.app157393.SetRingtoneService.ERROR".equals(intentAction)) {
      }
    }
  }

  /**
   * Brings each playlist item's cache entry in line with the files on disk and with the playback
   * service, on a background thread. owner must be assigned before execute, because doInBackground
   * dereferences it. The Boolean result tells onPostExecute whether any entry changed and the rows
   * need redrawing.
   */
  final class PlaylistCacheTask extends AsyncTask {
    Radio12829 owner;

    @Override
    protected final Object doInBackground(Object[] args) {
      boolean doneSomething = false;

      // With no playlist or no bound cache service the task returns false and nothing is redrawn.
      if (owner.playlist != null && owner.audioCacheService != null) {
        int count;
        int i;
        AudioItem item;
        // Storage and download permission are read once per pass, so every item is judged against
        // the same network state.
        boolean wifiAvailable = NetworkUtils.isStorageAvailable();
        // downloadAllowed only gates starting QUEUED downloads further down. It does not affect
        // the persistence checks.
        boolean downloadAllowed = NetworkUtils.isOnline();

        if (owner.audioService != null) {
          boolean matchesPlayingList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
          // When this screen's playlist is not the one being played, AudioItem.empty() is used as
          // the current item. That way no row here is treated as the current track.
          AudioItem id = matchesPlayingList ? owner.audioService.getCurrentItem() : AudioItem.empty();

          count = owner.playlist.size();
          // isCancelled is tested on each pass, so cancel(true) from onStop ends the loop at the
          // next item.
          for (i = 0; i < count && !isCancelled(); ++i) {
            item = owner.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean currentItem = item.isSameAs(id);

              // Only items that already have a cache entry are adjusted here. Items without one
              // still reach the current-item step below.
              if (owner.audioCacheService.containsItem(url)) {
                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

                // A persistent entry stays persistent only while storage is available and its file
                // still exists. Otherwise it is downgraded.
                if (cacheItem.persistent) {
                  if (!(wifiAvailable && owner.isCachedFilePresent(cacheItem.fileName))) {
                    owner.audioCacheService.setPersistent(url, false);
                    doneSomething = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (wifiAvailable && owner.isCachedFilePresent(cacheItem.fileName)) {
                    owner.audioCacheService.setPersistent(url, true);
                  } else {
                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  doneSomething = true;
                }

                // This reads the state from the cacheItem fetched before the updates above.
                // Whether those updates show up in it depends on AudioCacheService.
                CacheItem.CacheState state = cacheItem.state;
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  // A QUEUED entry is downloaded only while online, and only for downloadable
                  // items that are not live streams.
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    owner.audioCacheService.download(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!matchesPlayingList || !currentItem)) {
                  // Item is marked as playing or streaming but is not the current item
                  owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  doneSomething = true;
                }
              }
              // The current item's cache state mirrors the service: STREAMING when playing a
              // stream, PLAYING when playing, PAUSED when paused. When the service is none of
              // these, the continue leaves the entry untouched and nothing is flagged as changed.
              if (matchesPlayingList && currentItem) {
                // This is the currently playing item, so update its state to match its play state
                AudioCacheService acs;
                CacheItem.CacheState newState;
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    acs = owner.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    acs = owner.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!owner.audioService.isPaused()) {
                    continue;
                  }
                  acs = owner.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                acs.setStatus(url, newState);
                doneSomething = true;
              }
            }
          }
        } else {
          // Without a bound playback service only the persistence checks run. No download starts
          // and no playing or streaming state is touched.
          count = owner.playlist.size();
          for (i = 0; i < count && !isCancelled(); ++i) {
            item = owner.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;

              if (owner.audioCacheService.containsItem(url)) {
                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

                // A persistent entry whose file is still present is skipped without flagging a
                // change. Otherwise it is downgraded.
                if (cacheItem.persistent) {
                  if (wifiAvailable && owner.isCachedFilePresent(cacheItem.fileName)) {
                    continue;
                  }
                  owner.audioCacheService.setPersistent(url, false);
                } else {
                  // Entries that are neither persistent nor DOWNLOADED are left exactly as they
                  // are.
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (wifiAvailable && owner.isCachedFilePresent(cacheItem.fileName)) {
                    owner.audioCacheService.setPersistent(url, true);
                  } else {
                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                doneSomething = true;
              }
            }
          }
        }
      }
      // Boxed because this raw AsyncTask returns Object. onPostExecute unboxes it again.
      return new Boolean(doneSomething);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {

      boolean doneSomething = ((Boolean) result);

      // AsyncTask does not call onPostExecute after a cancel, and the isCancelled check repeats
      // that guard. The rows are redrawn only when some entry changed.
      if (!isCancelled() && doneSomething) {
        if (owner.recyclerView != null) {

          RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Shared-preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
   * activity's own getPreferences store, which holds listIndex, playerState and currentTrack.
   */
  private static final String RADIOUI_PREFS_NODE = "com.mivorio.dev130378.app157393.AudioActivity";
  /**
   * File used by the manager for LOAD, SAVE and EXPAND, and by the load intent embedded in the
   * download-then-play request.
   */
  private static final String PLAYLIST_FILENAME = "Radio12829_playlist.json";
  /**
   * When the cache service connects, its entries are merged into audio_cache.dat and then deleted.
   */
  private static final String CACHE_FILENAME = "Radio12829_cache.dat";

  /**
   * Dialog ids for the managed dialogs created in onCreateDialog and filled or started in
   * onPrepareDialog.
   */
  private static final int TRACK_INFO_FETCHING_DIALOG = 3;
  private static final int TRACK_INFO_DIALOG = 2;

  private static final String EVENT_NAME = "Radio";

  /**
   * Static, so every instance of this screen uses the same checker for isParentReachable.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  /**
   * When connected, keeps the cache service, switches it to audio_cache.dat and merges
   * CACHE_FILENAME into it, in that order, so the merge targets the switched-to cache.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public  void  onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService)(((ServiceBinder)service).serviceReference.get());
      cacheServiceBound = true;
      audioCacheService.switchTo("audio_cache.dat");
      audioCacheService.mergeAndDelete(CACHE_FILENAME);
    }

    @Override
    public  void  onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      // On disconnect the bound flag and infoLoader are cleared. audioCacheService itself is not
      // reset here.
      infoLoader = null;
    }
  };

  private AudioCacheApi infoLoader;

  protected RecyclerView  recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The list shown on this screen. onServiceConnected may swap it for the service's own instance
   * when both represent the same list.
   */
  private Playlist playlist;
  boolean showingTrackInfo;
  /**
   * Mirrors whatever setTrackTitle last showed, even when no view was found. It is saved in
   * onSaveInstanceState and compared with the no-track placeholder in AudioServiceReceiver.
   */
  private String statusText;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Created in the constructor, so it posts to the looper of the thread that builds the activity.
   * showTrackInfo uses it to run dialog work from task callbacks.
   */
  final private Handler handler;
  /**
   * onCreate sets this to false. refreshPlaylistView and onServiceConnected play track 0 when it
   * is true and then clear it.
   */
  private boolean autoPlayPending;
  /**
   * Whether the resource arrays can be expanded by the manager. It decides whether onStop saves
   * the list and whether onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * Keeps the refresh item in the options menu. When it is false, onCreateOptionsMenu removes that
   * item.
   */
  private boolean needRefreshAction;
  /**
   * Remembers to show the refresh progress once the refresh menu item exists, because progress
   * requested before the menu is built cannot be shown.
   */
  private boolean startProgressWhenReady;
  private MenuItem refreshItem;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private PlaylistCacheTask cacheTask;

  private View trackInfoView;
  /**
   * Vertical scroll of the track info dialog's ScrollView. It is saved in onSaveInstanceState and
   * reapplied in onPrepareDialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * The item whose info is being fetched. A non-null value means a fetch is in progress, and it is
   * saved as a Parcelable so onCreate can tell that a fetch was running.
   */
  AudioItem trackInfoItem;

  TrackInfoTask trackInfoTask;
  /**
   * Compared with a live stream's URI in differsFromLastHtml. When the two are equal, stream info
   * is not downloaded and empty info is shown instead.
   */
  volatile String lastBadHtml;

  private boolean configChanging;

  /**
   * -1 until onCreate records the default display's rotation.
   */
  private int displayRotation = -1;

  // Toggles the current time view while playback is paused
  private Blinker blinkHelper = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (titleVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        titleVisible = !titleVisible;
      }
    }
  });

  /**
   * Shows the service's position on the seek bar and time label, then reposts itself 1000 ms later
   * only while the service is playing, so the updates end on their own once playback stops. A
   * position of -1 shows 0:00.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      AudioService service = audioService;
      if (service != null) {
        SeekBar seekBar;

        seekBar = Radio12829.this.seekBar;
        if (seekBar != null) {
          int pos = service.getPosition();

          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(pos);
            setCurrentTime("0:00");
          }
          if(service.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          int pos = service.getPosition();

          if (pos != -1) {
            setCurrentTime(TimeFormatter.format(pos));
          } else {
            setCurrentTime("0:00");
          }
          if (service.isPlaying()) {
            currentTimeView.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  /**
   * -1 means the accent color has not been read yet. onCreate fills it, and it is used for the
   * fallback share text.
   */
  int accentColor = -1;
  private int toolbarColor;

  /**
   * The sound request pending across a permission dialog or the write-settings screen. 1, 2 and 3
   * mean ringtone, notification and alarm, matching the context menu group ids, and -1 means none.
   */
  private int permissionRequestCode = -1;
  /**
   * Index of the playlist row whose track the pending sound request should use, or -1 when nothing
   * is pending.
   */
  private int pendingSoundType = -1;

  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;

  /**
   * ARGB tint for the control icons and labels. applyTheme replaces it with a color from the theme
   * or from the toolbar swatch.
   */
  private int tintColor = 0xdfffffff;
  private int secondaryTintColor = 0xdfffffff;

  /** Whether the audio service is bound */
  private boolean serviceBound = false;
  /**
   * Set before each bindService call, so onStart does not bind again while a bind is still
   * pending. onStop clears it along with serviceBound.
   */
  private boolean serviceBindRequested = false;
  /**
   * With these starting values the ringtone, notification and alarm entries are not added to the
   * context menu, while share is added and shown as an action.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareAsAction = true;

  /**
   * Row to play once the list and service are ready, read from the launching intent's
   * AutoPlayTrack extra. -1 means none, and the first attempt resets it to -1.
   */
  private int autoPlayTrack = -1;

  private boolean titleVisible = false;

  private AudioService audioService;

  /**
   * new Handler() binds to the constructing thread's Looper, which for an activity is the main
   * thread.
   */
  public Radio12829() {
    handler = new Handler();
  }


  /**
   * Builds share text as the title followed by whichever of album, artist and year are present in
   * parentheses, with the URI appended when it is shareable. For example title "Song", no album,
   * artist "Band" and year "1999" give "Song (Band, 1999)". An item without a title uses its URI
   * alone, and the result is always wrapped in the listening_to string.
   */
  private String formatNowPlaying(AudioItem item) {
    String nowPlaying = "";

    if (item != null) {
      String title = item.title;

      if (title == null || title.length() <= 0) {
        String url = item.uri;

        if (url != null && url.length() > 0) {
          nowPlaying = item.uri;
        }
      } else {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveYear = year != null && year.length() > 0;

        nowPlaying = title;
        if (haveAlbum || haveArtist || haveYear) {
          nowPlaying += " (";

          if (haveAlbum) {
            nowPlaying += album;

            if (haveArtist) {
              nowPlaying += ", " + artist;
            }
            if (haveYear) {
              nowPlaying += ", " + year;
            }
          } else if (haveArtist) {
            nowPlaying += artist;
            if (haveYear) {
              nowPlaying += ", " + year;
            }
          } else if (haveYear) {
            nowPlaying += year;
          }
          nowPlaying += ")";
        }
        if (item.hasShareableUri()) {
          if (nowPlaying.length() > 0) {
            nowPlaying += " ";
          }
          nowPlaying += item.uri;
        }
      }
    }

    nowPlaying = getString(R.string.listening_to, nowPlaying);

    return nowPlaying;
  }

  /**
   * Stores the request code and row first, so the rationale dialog and onRequestPermissionsResult
   * can read them later. Without storage permission the user is either shown a rationale or asked
   * directly. With it, the code is mapped to a RingtoneManager type and the pending state is
   * cleared.
   */
  private void setSoundWithPermission(int soundPermissionRequestCode, int itemIndex) {

    String concatedPermissions = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    permissionRequestCode = soundPermissionRequestCode;
    pendingSoundType = itemIndex;

    if (ContextCompat.checkSelfPermission(this, concatedPermissions) != PackageManager.PERMISSION_GRANTED) {
      // The rationale dialog's OK button requests the permission with the stored code. Cancel,
      // back or any other button drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, concatedPermissions)) {
         showConfirmDialog(getString(R.string.file_save_permission_request),
             new DialogInterface.OnClickListener(){
               @Override
               public  void  onClick(DialogInterface dialog,int which){
                 switch (which) {
                   case DialogInterface.BUTTON_POSITIVE:
                     ActivityCompat.requestPermissions(Radio12829.this,
                         new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                     break;
                   case DialogInterface.BUTTON_NEGATIVE:
                   default:
                     permissionRequestCode = -1;
                     pendingSoundType = -1;
                     break;
                 }
               }
             },
             new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                 permissionRequestCode = -1;
                 pendingSoundType = -1;
               }
             }
         );
      } else {
        ActivityCompat.requestPermissions(this, new String[] {concatedPermissions}, soundPermissionRequestCode);
      }
    } else {
      // Code 1 maps to ringtone, 2 to notification and 3 to alarm. Any other code does nothing,
      // but the pending state is still cleared below.
      switch (soundPermissionRequestCode) {
        case 1:
          setSoundFromTrack(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setSoundFromTrack(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setSoundFromTrack(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      permissionRequestCode = -1;
      pendingSoundType = -1;
    }
  }
  
  /**
   * Asks the manager service to load PLAYLIST_FILENAME when it is no older than maxAgeInMillis.
   * The reply arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   * Callers pass one day, 86,400,000 ms, or 0 from onCreate.
   */
  private void loadPlaylist(long maxAgeInMillis) {
    Intent intent;

    intent = new Intent("com.mivorio.dev130378.app157393.Radio12829.PlaylistManager.action.LOAD", null, this, 
        Radio12829_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
    startService(intent);
  }

  /**
   * May be called from a download listener, so the dialog work is posted to handler. The task
   * fields are cleared right away so a later cancel of the fetching dialog finds no task.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info) {

    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          String description;

          removeDialog(TRACK_INFO_FETCHING_DIALOG);
          
          // Empty info is recognized by identity with StreamInfo.empty(). In that case the dialog
          // shows only the item title and no stream section.
          if (info == null || info == StreamInfo.empty()) {
            trackInfoTitle = item.title;
            description = "";
          } else {
            String breaks = System.getProperty("line.separator");
            String title;

            if (info.getSongTitle().length() > 0) {
              // With a song title, the dialog title becomes the item title, a blank line, then the
              // song. For example "Station", a blank line, "Artist - Song".
              title = item.title + breaks + breaks + info.getSongTitle();
            } else {
              title = item.title;
            }
            trackInfoTitle = title;
            
            int statusId;

            // A non-zero streamStatus reads as online. The description then lists status, current
            // and unique listeners, peak, maximum and bitrate, one per line.
            statusId = info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;            
            description = getString(statusId) + breaks +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + breaks +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + breaks +
                getString(R.string.metadata_max_listeners, info.maxListeners) + breaks +
                getString(R.string.metadata_bitrate, info.bitrate);
          }
          trackInfoShoutcast = description;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);

          differsFromLastHtml(item.uri);
        }
      });
    }
  }

  /**
   * Applies the mode to this screen's list and to the service's list, which may be the same
   * object. commit() writes the preference synchronously under PLAYLIST_MODE, and a toast is shown
   * only for a non-empty announcement.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String announcement) {

    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist pp;
    if (audioService != null) {
      pp = audioService.getPlaylist();
    } else {
      pp = null;
    }
    if (pp != null) {
      pp.shuffleMode = mode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (announcement != null && announcement.length() > 0) {
      showToast(announcement);
    }
  }

  /**
   * Sets the mode on the service first and then on the local list, and persists it under
   * REPEAT_MODE. Lists arriving from the manager or from the expander still start with repeat OFF.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String announcement) {

    AudioService service;

    service = audioService;
    if (service != null) {
      service.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (announcement != null && announcement.length() > 0) {
      showToast(announcement);
    }
  }

  /**
   * One listener serves both buttons, and it tells them apart by the which argument. Dismissing
   * with back goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, 
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The list travels to the manager through the static setLoadedPlaylist slot rather than in the
   * intent, so it must be stored before startService. Only the file name goes in the extras.
   */
  private void savePlaylist() {
    Intent intent;

    intent = new Intent("com.mivorio.dev130378.app157393.Radio12829.PlaylistManager.action.SAVE", null, this,
        Radio12829_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Radio12829_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Pause is shown only when show is true and this screen's list is the one playing. Otherwise
   * play is shown, so a different list playing in the service always leaves play visible here.
   */
  private void updatePlayPauseButtons(boolean show) {
    boolean showPause = show && isPlayingPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False with no cache service or with a null or empty name. Otherwise the name is resolved
   * through getCachedPath and the file is checked on disk.
   */
  private boolean isCachedFilePresent(String path) {
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getCachedPath(path)).exists();
  }

  /**
   * True for any non-null value that differs from lastBadHtml. While lastBadHtml is null, every
   * non-null URI counts as different.
   */
  private boolean differsFromLastHtml(String html) {

    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Used on API 23 and later when Settings.System.canWrite is false. It opens the system
   * write-settings screen for this package with request code 50, and onActivityResult rechecks the
   * permission and resumes with the stored code and row.
   */
  private void requestWriteSettingsPermission(int soundRequestCode, int itemIndex) {

    permissionRequestCode = soundRequestCode;
    pendingSoundType = itemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener(){
          @Override
          public  void  onClick(DialogInterface dialog,int which){
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                grantIntent.setData(Uri.parse("package:com.mivorio.dev130378.app157393"));
                startActivityForResult(grantIntent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                pendingSoundType = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            pendingSoundType = -1;
          }
        }
    );
  }

  // Brings the given playlist in line with the one the audio service is playing
  private void setPlaylist(Playlist newList) {
    // With no service or a null list nothing happens. If the service's list differs from the
    // current playlist and is not the same list as newList, the method returns without handing
    // anything to the service.
    if (audioService != null && newList != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.isDebugEnabled();
        // When the service list equals the current playlist, index matching is skipped and only
        // the player state is copied before the hand-off.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSameAs(newList)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only if newList holds the item the service reports as
          // current there. Otherwise the current item is looked up in newList, first as the same item
          // and then by URL. If the service has no current item, the index is -1.
          if (index == -1 || !newList.isValidIndex(index) || !AudioItem.areSame(newList.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newList.indexOf(current);
              if (index == -1) {
                index = newList.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          // For example a service index of 4 on a three-item newList is invalid, so the current
          // item is searched for. If it is found at 1, the index becomes 1. If it is not found,
          // the index stays -1 and newList keeps its own current index.
          if (newList.isValidIndex(index)) {
            newList.setCurrentIndex(index);
          }
        }
        // Copying the state lets savePlaybackState store the service's state under playerState.
        newList.playerState = audioService.getState();
      }
      audioService.setPlaylist(newList);
      // Every hand-off of a list to the service from this screen also sets playerType to 3,
      // matching the PLAYER_TYPE extras sent with the intents.
      audioService.playerType = 3;
    }
  }

  /**
   * A single Toast is reused, so rapid messages replace its text instead of queueing one after
   * another.
   */
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * -1 means the tint is taken from the text color of the toolbar theme. Any other value is used
   * as given. The tint is applied to play, pause, stop, the title and the time, each only when its
   * view is found.
   */
  private void applyTheme(int color) {

    if (color == -1) {
      int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

      if (toolbarTheme != 0) {
        this.tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      this.tintColor = color;
    }
    this.secondaryTintColor = this.tintColor;
    int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

    if (toolbarTheme != 0) {
      this.secondaryTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme),
          this.tintColor);
    }
    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(this.tintColor);
    }
    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(this.tintColor);
    }

    ImageView stopButton = (ImageView)findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Requires external storage to be in the "mounted" state and a valid row. It refuses live
   * streams, and refuses ringtones on devices without telephony. Otherwise SetRingtoneService
   * receives the item, the playlist folder and the sound type, and each refusal shows a long
   * toast.
   */
  private void setSoundFromTrack(int itemPosition, int soundType) {
    
    AudioItem item;

    if ("mounted".equals(Environment.getExternalStorageState())) {

      if (playlist != null) {
        if (playlist.isValidIndex(itemPosition)) {
          item = playlist.getItem(itemPosition);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent;

            intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The view is looked up on first use and after onStop. A layout without it silently drops the
   * text.
   */
  private void setCurrentTime(String time) {

    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * The local current index is set before anything else, and the item is taken from the adapter.
   * When there is no item or no service, nothing is sent, but the index change remains.
   */
  private void playTrack(int position) {
    PlaylistAdapter adapter;
    AudioItem item;

    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    adapter = (PlaylistAdapter)recyclerView.getAdapter();
    item = null;
    if (adapter != null) {
      item = adapter.getItem(position);
    }
    if (item != null) {
      AudioService service = audioService;

      if (service != null) {
        service.setPlaylist(playlist);
        service.playerType = 3;
        // Autoplay is turned off because the explicit play intent with TRACK_INDEX chooses the
        // track.
        service.setAutoPlay(false);

        Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());

        playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", position);
        startService(playIntent);
        // Clearing the view makes syncPlaybackUi fetch it again and set the title from the
        // service's now-playing text.
        trackTitleView = null;
        // Not bound yet: the play intent doubles as the bind intent, and onServiceConnected syncs
        // the UI once the bind completes.
        if (!serviceBound) {
          serviceBindRequested = true;
          bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          syncPlaybackUi();
        }
      }
    }
  }

  private void setTrackTitle(String audio) {
    // Stored even when the view is missing, so the text can still be saved and restored.
    statusText = audio;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(audio);
    }
  }

  private String soundTypeName(int type) {
    int resourceId;

    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resourceId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resourceId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resourceId = R.string.alarm_sound;
        break;
      default:
        // Only the three RingtoneManager types are named. Any other value throws, and callers pass
        // only those three.
        throw  new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resourceId);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  private static String getEventName() {
    // Always yields "radio_event".
    return EVENT_NAME.toLowerCase() + "_event";
  }

  /**
   * Builds a placeholder list with the fixed path, automatic expand mode, the current shuffle
   * mode, repeat OFF and the class name as id. It stores that list in the manager's static slot
   * and then starts EXPAND with the four resource array ids. The manager saves afterwards and
   * replies with PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist() {

    Intent intent;
    intent = new Intent("com.mivorio.dev130378.app157393.Radio12829.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio12829_PlaylistManager.class);

    Playlist.PlaylistExpander expander;

    expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio12829" + "/" + "radio_playlist_157393_130378_12829";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    // The class name is used as id here and in onCreate, which lets isSameAs recognize the rebuilt
    // list as the same list.
    expander.id = getClass().getName();
    Radio12829_PlaylistManager.setLoadedPlaylist(expander.build());

    intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio12829_track_files);
    intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio12829_track_titles);
    intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio12829_track_descriptions);
    intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio12829_track_types);
    intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshProgress();
  }

  /**
   * Creates the adapter on the first call, with this screen as both click and context-menu
   * listener, and afterwards only swaps its playlist. It then scrolls to the saved listIndex and
   * decides whether to autoplay.
   */
  private void refreshPlaylistView() {
    PlaylistAdapter adapter;

    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio12829);
      recyclerView.setAdapter(adapter);
    } else {
      adapter = (PlaylistAdapter)recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null) {
      // For example, a launch with AutoPlayTrack 2 while the service plays another list is neither
      // stopped nor paused, so nothing plays but autoPlayTrack is still reset to -1.
      if (autoPlayTrack >= 0) {
        boolean matchesPlayingList = playlist.isSameAs(audioService.getPlaylist());

        // Reads as isStopped() || (isPaused() && !matchesPlayingList), since && binds tighter than
        // ||.
        if (audioService.isStopped() || audioService.isPaused() && !matchesPlayingList) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean matchesPlayingList = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() || audioService.isPaused() && !matchesPlayingList) {
          playTrack(0);
        }
      } else {
        // Nothing to autoplay: the method returns early, leaving autoPlayPending untouched.
        return;
      }
      autoPlayPending = false;
    }
  }

  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences(RADIOUI_PREFS_NODE, Context.MODE_PRIVATE);
  }

  /**
   * Prefers the shown list's mode, then the service's mode, then SEQUENTIAL when neither exists.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    if (mode != null) {
      return mode;
    }
    if (playlist != null) {
      mode = playlist.shuffleMode;
    } else if (audioService != null) {
      mode = audioService.getShuffleMode();
    } else {
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, under listIndex. It also
   * stores the list's player state and current index. Nothing is written before the layout manager
   * exists.
   */
  private void savePlaybackState() {
    int position;

    position = 0;
    if (layoutManager != null) {
      position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isPlayingPlaylist() {

    // Non-null service and list, and the list the service plays is the same list as this screen's.
    return audioService != null && playlist != null &&
        playlist.isSameAs(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {

    boolean canWrite;

    // Below API 23 the permission is granted at install time, so writing settings is treated as
    // allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    } else {
      canWrite = true;
    }
    return canWrite;
  }

  private boolean hasTelephony() {

    final TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

    // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE counts as no
    // telephony.
    return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void startRefreshProgress() {

    boolean doStartNow;
    // The progress is shown by expanding the refresh item's action view. When the menu is not
    // built yet, the flag tells onCreateOptionsMenu to do it later.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      doStartNow = false;
    } else {
      doStartNow = true;
    }
    startProgressWhenReady = doStartNow;
  }

  private void stopRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Does nothing unless this screen's list is the one playing. An active service updates the title
   * only if the title view has not been looked up yet, updates the time, and starts the per-second
   * updates while playing. An inactive service shows 0:00.
   */
  private void syncPlaybackUi() {

    if (audioService != null && isPlayingPlaylist()) {
      if (audioService.isActive()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTime(TimeFormatter.format(position));
        } else {
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.postDelayed(progressRunnable, 1000);
        }
      } else {
        setCurrentTime("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's item id is the row position and its group id selects the action: 6 for info, 1 to
   * 3 for sounds, 4 for share. onContextItemSelected decodes both. Rows outside the list get no
   * entries.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio12829_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Class names read from the activity_000_classes array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      AudioService as = audioService;
      // Play hands the list to the service and starts the current index, or index 0 when there is
      // no list. Pause and stop forward the service's own actions and do nothing without a
      // service.
      if (id == R.id.play) {
        if (as != null) {
          as.setPlaylist(playlist);
          as.playerType = 3;

          Intent intent = new Intent(as.getPlayAction(), null, this, as.getClass());

          intent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (as != null) {
          Intent intent = new Intent(as.getPauseAction(), null, this, as.getClass());

          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (as != null) {
          Intent intent = new Intent(as.getStopAction(), null, this, as.getClass());

          startService(intent);
        }
      } else if (id == R.id.prev) {
        // isPlayingPlaylist guarantees a service here. When another list is playing, only the
        // local current index moves and the rows are redrawn.
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(as.getPreviousAction(), null, this, as.getClass());

          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(as.getNextAction(), null, this, as.getClass());

          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter;
          adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode mode;
        String announcement;

        // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          mode = Playlist.ShuffleMode.SHUFFLE;
          announcement = getString(R.string.audio_shuffle_is_on);
        } else {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
          announcement = getString(R.string.audio_shuffle_is_off);
        }
        setShuffleMode(mode, announcement);
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode nextMode;
        String announcement;
        // A missing list or repeat mode counts as OFF, so the cycle OFF, ONE_TRACK, ALL_TRACKS,
        // OFF always starts from a defined value.
        Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
            ? playlist.repeatMode : Playlist.RepeatMode.OFF;

        switch (mode) {
          case OFF:
            nextMode = Playlist.RepeatMode.ONE_TRACK;
            announcement = getString(R.string.repeating_current_song);
            break;
          case ONE_TRACK:
            nextMode = Playlist.RepeatMode.ALL_TRACKS;
            announcement = getString(R.string.repeating_all_songs);
            break;
          case ALL_TRACKS:
            nextMode = Playlist.RepeatMode.OFF;
            announcement = getString(R.string.repeat_is_off);
            break;
          default:
            return;
        }
        setRepeatMode(nextMode, announcement);
      }
    }
  }

  @Override
  public boolean	onContextItemSelected (MenuItem item) {

    // The item id carries the row position set in onCreateItemContextMenu. An entry without a
    // position goes straight to super.
    int index = item.getItemId();

    if (index == RecyclerView.NO_POSITION) {
      return super.onContextItemSelected(item);
    }
    Intent intent = null;
    AudioService service;
    AudioItem item2;

    switch (item.getGroupId()) {
      // Sound entries check the write-settings permission first and the storage permission second.
      // Each entry acts only while its feature flag is on.
      case 1: // ringtone
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(1, index);
          } else {
            requestWriteSettingsPermission(1, index);
          }
        }
        break;
      case 2: // notification sound
        if (notificationSoundEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(2, index);
          } else {
            requestWriteSettingsPermission(2, index);
          }
        }
        break;
      case 3: // alarm sound
        if (alarmSoundEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(3, index);
          } else {
            requestWriteSettingsPermission(3, index);
          }
        }
        break;
      case 4: // share
        if (shareEnabled) {
          if (playlist != null) {
            AudioItem audio = playlist.getItem(index);

            if (audio != null) {
              // The fallback share text names the accent color when the formatted text is empty.
              String nowPlaying = formatNowPlaying(audio);
              if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, ColorHelper.getColorName(this, accentColor));
              }
              intent = new Intent(Intent.ACTION_SEND);

              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case 6: // track info
        if (playlist != null) {
          item2 = playlist.getItem(index);
          // Only the item is recorded here. Showing the fetching dialog triggers onPrepareDialog,
          // which starts the actual fetch.
          if (item2 != null) {
            item2.type.isLiveStream();
            trackInfoItem = item2;
            showDialog(TRACK_INFO_FETCHING_DIALOG);
          }
        }
        break;
      // Builds a play intent for this row, wraps it in a PendingIntent, and has the cache download
      // the item and then fire it. A fresh request code from IdGenerator keeps each PendingIntent
      // distinct, because extras alone do not make PendingIntents differ.
      case 11: // download, then play
        if (playlist != null) {
          item2 = playlist.getItem(index);
          if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
            int requestCode = IdGenerator.next();
            Playlist p = playlist;
            String title = item2.title;
            Intent playIntent = new Intent("com.mivorio.dev130378.app157393.audio.action.PLAY", null, this,
                AudioService.class);

            playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
            if (p != null) {
              playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_ID", p.id);
            }
            playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_MANAGER_PREFIX",
                Radio12829_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TITLE", title);
            }
            // The play intent also carries a pending LOAD request for PLAYLIST_FILENAME,
            // presumably so the receiving side can reload this list.
            Intent loadIntent = Radio12829_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

            if (autoplayPendingIntent != null) {
              // A bound cache service gets the download queued directly. Otherwise a DOWNLOAD
              // intent with AUTOPLAY set starts the cache service.
              if (audioCacheService != null) {
                audioCacheService.enqueueDownload(item2.uri, false, true, autoplayPendingIntent);
              } else {
                intent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", item2.uri);
                intent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case 12: // download
        if (playlist != null) {
          item2 = playlist.getItem(index);
          if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(item2.uri);
            } else {
              intent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", item2.uri);
              intent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case 13: // cancel download
        // Cancelling a download needs the bound cache service. Without it this entry does nothing.
        if (playlist != null && audioCacheService != null) {
          item2 = playlist.getItem(index);
          if (item2 != null) {
            audioCacheService.cancelDownload(item2.uri);
          }
        }
        break;
      case 14:
      case 15:
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 16: // pause
        service = audioService;
        // Pause and stop act only when this screen's list is playing and the row is its current
        // item.
        if (service != null && playlist != null && playlist.isSameAs(service.getPlaylist())
            && playlist.isCurrentIndex(index)) {
          service.playerType = 3;
          service.setAutoPlay(false);
          intent = new Intent(service.getPauseAction(), null, this, service.getClass());

          startService(intent);
        }
        break;
      case 17: // stop
        service = audioService;
        if (service != null && playlist != null && playlist.isSameAs(service.getPlaylist())
            && playlist.isCurrentIndex(index)) {
          service.playerType = 3;
          service.setAutoPlay(false);
          intent = new Intent(service.getStopAction(), null, this, service.getClass());
          startService(intent);
        }
        break;
      case 18: // reset
        boolean resetPlaylist;

        service = audioService;
        resetPlaylist = false;
        if (service != null && playlist != null) {
          // For the playing list's current item the service playback is reset and the stored
          // progress goes to 0. For any other row only the progress is reset, and only with a
          // bound cache service. The rows are redrawn only when something was reset.
          if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
            service.playerType = 3;
            service.setAutoPlay(false);
            service.resetPlayback();

            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(index), 0);
            }
            resetPlaylist = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getUri(index), 0);
            resetPlaylist = true;
          }

          if (resetPlaylist) {
            RecyclerView.Adapter adapter;

            adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19: // delete
        if (playlist != null) {
          item2 = playlist.getItem(index);
          if (item2 != null) {
            if (audioCacheService != null) {
              // Deletes through the bound cache service, or otherwise through a DELETE intent to
              // the cache service.
              audioCacheService.deleteCached(item2.uri);
            } else {
              intent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", item2.uri);
              startService(intent);
            }
          }
        }
        break;
      default:
        // Unknown groups are passed to super, and every handled group returns true.
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Inflates the controls into the stub, wires the buttons and the RecyclerView, restores saved
   * state, reads the autoplay extra, and then either asks the manager for the list or builds it
   * directly. It finishes with the volume stream, the ad, the display rotation and the theme.
   */
  @Override
  public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio12829_activity_title);

    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      viewStub.setInflatedId(View.NO_ID);

      // ViewStub.inflate returns the inflated view. If it returns null, the stub is hidden
      // instead.
      if (viewStub.inflate() == null) {
        viewStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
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

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(Radio12829.this);
    recyclerView.setLayoutManager(layoutManager);
    if (accentColor == -1) {
      accentColor = ColorHelper.getAccentColor(this);
    }

    boolean gettingTrackInfo;

    // These keys must match the ones written in onSaveInstanceState.
    if (savedInstanceState != null) {
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = gettingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A saved trackInfoItem means a fetch was in progress, which also counts as getting track
      // info.
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        gettingTrackInfo = true;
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
      gettingTrackInfo = false;
    }

    final Intent intent = getIntent();
    // The AutoPlayTrack extra is read only on a fresh start, so recreation after rotation does not
    // replay the request.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    if (!Radio12829_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio12829_track_types,
          R.array.Radio12829_track_files);
      if (playlistExpandable) {
        // The list file is accepted if it is up to one day old, 1000 × 60 × 60 × 24 = 86,400,000
        // ms. The age limit is 0 while the info dialog is showing or info is being fetched.
        long maxAgeInMillis = !showingTrackInfo && !gettingTrackInfo ? 1000l * 60l * 60l * 24l : 0;

        needRefreshAction = true;
        loadPlaylist(maxAgeInMillis);
      } else {
        Playlist.PlaylistExpander expander;

        expander = new Playlist.PlaylistExpander(this);
        // The same playlist path as in expandPlaylist, so both paths build the list alike.
        expander.path = "Radio12829" + "/" + "radio_playlist_157393_130378_12829";
        // A list that cannot be expanded is built synchronously from the four resource arrays and
        // shown at once, with no manager round trip.
        expander = expander.withResources(this, R.array.Radio12829_track_files,
                R.array.Radio12829_track_titles, R.array.Radio12829_track_descriptions,
                R.array.Radio12829_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        playlist = expander.build();
        refreshPlaylistView();
      }
    } else {
      // The manager is already busy: a fresh start recomputes expandability, while recreation
      // keeps the restored flags. An expansion in progress shows the progress indicator again.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio12829_track_types,
            R.array.Radio12829_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio12829_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display d = windowManager.getDefaultDisplay();
    if (d != null) {
      this.displayRotation = d.getRotation();
    }
    applyTheme(-1);
  }

  /**
   * The info dialog inflates its layout into trackInfoView, which onPrepareDialog fills. OK and
   * cancel both clear showingTrackInfo so it is not reopened after recreation.
   */
  @Override
  protected  Dialog  onCreateDialog(int id){
    Dialog result;

    switch (id) {
      case TRACK_INFO_DIALOG:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);
        result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public  void  onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            }).
            setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public  void  onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).
            create();
        break;
      case TRACK_INFO_FETCHING_DIALOG:
        ProgressDialog progressDialog = new ProgressDialog(Radio12829.this);

        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running fetch and removes the dialog. It acts
        // only while trackInfoTask is set.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public  void  onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(TRACK_INFO_FETCHING_DIALOG);
            }
          }
        });
        result = progressDialog;
        break;
      default:
        result = super.onCreateDialog(id);
        break;
    }
    return result;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // With shareAsAction the share item is pinned to the toolbar with a share icon. Otherwise it
    // is removed from the menu.
    if (shareAsAction) {
      MenuItem item = menu.findItem(R.id.share);

      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

          int iconResource = R.drawable.ic_share_black_24dp;

          item.setIcon(iconResource);
        }
      }
    } else {
      // If we don't show as an action, then remove the menu entry altogether
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when needRefreshAction is set. Once it exists, any progress
    // requested earlier through startProgressWhenReady is started.
    if (needRefreshAction) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshProgress();
      }
    } else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public  void  onBackPressed(){
    super.onBackPressed();
  }

  @Override
  protected void  onActivityResult(int requestCode,int resultCode,Intent data){
    // 50 is the request code for the write-settings screen opened by
    // requestWriteSettingsPermission. A grant resumes the stored request, and a refusal drops it.
    if (requestCode  == 50) {
      boolean canWrite = canWriteSettings();

      if (canWrite) {
        if (permissionRequestCode  != -1 && pendingSoundType  != -1) {
          setSoundWithPermission(permissionRequestCode, pendingSoundType);
        }
      } else {
        permissionRequestCode = -1;
        pendingSoundType = -1;
      }
    }
    super.onActivityResult(requestCode,resultCode,data);
  }

  @Override
  public void  onDelayedAdLoad(){
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // Cancels a running info fetch so it does not call back into this destroyed activity. The
    // service reference is dropped as well.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    boolean handled;

    handled = false;
    switch (item.getItemId()) {
        case R.id.stop:
          AudioService s = audioService;
          if (s != null) {
            Intent intent = new Intent(s.getStopAction(), null, this, s.getClass());

            startService(intent);
          }
          handled = true;
          break;
        case R.id.refresh:
          // Refresh saves the scroll position and state first, then rebuilds the list from the
          // resource arrays.
          savePlaybackState();
          expandPlaylist();
          handled = true;
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case R.id.share:

          String nowPlaying = "";
          String title;
          AudioService service;
          Playlist p;

          service = audioService;
          // With an active service the share text is its now-playing text, skipping the no-track
          // placeholder, plus a shareable URI. Otherwise it is built from the local current item.
          if (service != null && service.isActive()) {
            title = service.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
              nowPlaying = getString(R.string.listening_to, title);
            }
            AudioItem item2 = service.getCurrentItem();
            if (item2 != null && item2.hasShareableUri()) {

              if (nowPlaying.length() > 0) {
                nowPlaying += " ";
              }
              nowPlaying += item2.uri;
            }
          } else {
            p = playlist;
            if (p != null && p.getCurrentIndex() != -1) {
              nowPlaying = formatNowPlaying(p.getCurrentItem());
            }
          }
          if (nowPlaying.length() == 0) {
            nowPlaying = getString(R.string.listening_to, ColorHelper.getColorName(this, accentColor));
          }
          Intent shareIntent = new Intent(Intent.ACTION_SEND);

          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

          startActivity(shareIntent);
          handled = true;
          break;
        // The shuffle entries leave handled false, so after setting the mode the item is also
        // passed to super.onOptionsItemSelected.
        case R.id.shuffle_mode_off:
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          setShuffleMode(shuffleMode, null);
          break;
        case R.id.shuffle_mode_on:
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          setShuffleMode(shuffleMode, null);
          break;
        case R.id.repeat_mode_off:
          // The repeat entries act only when a list exists. Without one they fall through to
          // super.
          if (playlist != null) {
            repeatMode = Playlist.RepeatMode.OFF;
            setRepeatMode(repeatMode, null);
            handled = true;
          }
          break;
        case R.id.repeat_mode_single:
          if (playlist != null) {
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode, null);
            handled = true;
          }
          break;
        case R.id.repeat_mode_all:
          if (playlist != null) {
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode, null);
            handled = true;
          }
          break;
        case R.id.goto_current_track:
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          handled = true;
          break;
        default:
          break;
    }

    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1 to 3 are the sound requests from setSoundWithPermission. On a grant, the stored row
    // is used. The pending state is cleared whatever the outcome.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromTrack(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromTrack(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromTrack(pendingSoundType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    pendingSoundType = -1;
  }
  
  @Override
  protected void  onPause(){
    super.onPause();
    // The scroll position and player state are saved on every pause, so a later
    // refreshPlaylistView scrolls back to the same row.
    savePlaybackState();
    configChanging = false;
  }

  @Override
  protected void  onPrepareDialog(int id,Dialog dialog){
    super.onPrepareDialog(id,dialog);
    switch (id) {
      case TRACK_INFO_DIALOG:
        // Runs on every showDialog. Each of the artist, album, year, stream and description
        // sections shows its heading, line and text only when its text is non-empty.
        if (showingTrackInfo && trackInfoView != null) {
          TextView tv;

          tv = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            String title = trackInfoTitle;
            if (title != null && title.length() > 0) {
              tv.setText(title);
            } else {
              tv.setText(getString(R.string.track_has_no_title));
            }
          }
          
          final TextView artistView;
          final TextView albumView;
          final TextView yearView;
          final TextView shoutcastView;
          final TextView descriptionView;
          View artistHeading;
          View albumHeading;
          View artistLine;
          View albumLine;
          View yearHeading;
          View yearLine;
          View shoutcastHeading;
          View shoutcastLine;
          View descriptionHeading;
          View descriptionLine;
          
          artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          artistLine = trackInfoView.findViewById(R.id.artist_line);
          artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
              artistView.setText(trackInfoArtist);
              artistView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistView != null) {
              artistView.setVisibility(View.GONE);
            }
          }
          albumHeading = trackInfoView.findViewById(R.id.album_heading);
          albumLine = trackInfoView.findViewById(R.id.album_line);
          albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumView != null) {
              albumView.setText(trackInfoAlbum);
              albumView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumView != null) {
              albumView.setVisibility(View.GONE);
            }
          }

          yearHeading = trackInfoView.findViewById(R.id.year_heading);
          yearLine = trackInfoView.findViewById(R.id.year_line);
          yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearView != null) {
              yearView.setText(trackInfoYear);
              yearView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearView != null) {
              yearView.setVisibility(View.GONE);
            }
          }

          shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastView != null) {
              shoutcastView.setText(trackInfoShoutcast);
              shoutcastView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastView != null) {
              shoutcastView.setVisibility(View.GONE);
            }
          }

          descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          descriptionLine = trackInfoView.findViewById(R.id.description_line);
          descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionView != null) {
              descriptionView.setText(trackInfoDescription);
              descriptionView.setVisibility(View.VISIBLE);

              final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (sv != null) {
                // The scroll is posted so it runs after layout, when the restored description text
                // has a height to scroll within.
                sv.post(new Runnable() {
                  @Override
                  public void run() {
                    sv.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionView != null) {
              descriptionView.setVisibility(View.GONE);
            }
          }
        }
        break;
      // Chooses how to fetch track info. Live streams use StreamInfoDownloader, assets use
      // AssetTrackInfoTask, and other URLs use UrlTrackInfoTask. Each listener closes the progress
      // dialog and opens the info dialog.
      case TRACK_INFO_FETCHING_DIALOG:
        final AudioItem item = trackInfoItem;

        if (item != null) {
          if (item.type.isLiveStream()) {
            // When the stream URI equals lastBadHtml, no download starts and empty info is shown
            // immediately.
            if (differsFromLastHtml(item.uri)) {
              trackInfoItem = item;
              StreamInfoDownloader httpTask = new StreamInfoDownloader(new StreamInfoDownloader.Listener() {
                @Override
                public void onStreamInfo(StreamInfo info) {
                  showTrackInfo(item, info);
                }
              });

              trackInfoTask = httpTask;
              httpTask.execute(new String[]{ item.uri });
            } else {
              showTrackInfo(item, StreamInfo.empty());
            }
          } else {
            trackInfoItem = item;
            TrackInfoCallback listener = new TrackInfoCallback() {
              @Override
              public void onTrackInfo(final TrackInfo info) {
                // Null info keeps the title null, which falls back to the item title, and leaves
                // album, artist and year empty.
                final String title = info == null ? null : info.title, album = info == null ? "" : info.album, artist = info == null ? "" : info.artist, year = info == null ? "" : info.year;
                removeDialog(TRACK_INFO_FETCHING_DIALOG);
                trackInfoTask = null;
                trackInfoItem = null;
                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                trackInfoAlbum = album;
                trackInfoArtist = artist;
                trackInfoYear = year;
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
              }
            };

            if (item.isAsset()) {
              AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
              trackInfoTask = task;

              try {
                String url = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                // An asset is opened at "folder/uri" when the playlist has a non-empty folder, and
                // at the bare URI otherwise.
                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(TRACK_INFO_FETCHING_DIALOG);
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
          // Nothing to fetch, for example after recreation without a pending item: the progress
          // dialog is dismissed.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(TRACK_INFO_FETCHING_DIALOG);
              }
            });
          }
        }
        break;
      default:
        break;
    }
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change. onPause resets the
    // flag.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public  void  onSaveInstanceState(Bundle outState){
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The info dialog's scroll position is read from its view just before saving, so it can be
    // restored in onPrepareDialog.
    if (showingTrackInfo && trackInfoView != null) {
      View sv;
      
      sv = trackInfoView.findViewById(R.id.scrollview);
      if (sv != null) {
        trackInfoScrollY = sv.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }


  @Override
  protected  void  onStart(){
    super.onStart();

    // Reads the player type preference on each start.
    playerType = PodcastPreferences.getPlayerType(this);

    // Binds the playback service with the START action at most once per start. onStop unbinds it
    // and clears both flags.
    if(!serviceBound&&!serviceBindRequested){
      Intent service;

      serviceBindRequested = true;
      service = new Intent("com.mivorio.dev130378.app157393.audio.action.START", null, this,
          AudioService.class);
      service.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
      bindService(service,playerConnection,Context.BIND_AUTO_CREATE);
    }
    // The three receivers are registered with LocalBroadcastManager, so only broadcasts from
    // inside this app reach them. Each is created only if onStop has cleared it.
    if (audioServiceReceiver == null) {
      IntentFilter filter;

      filter = new IntentFilter("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED");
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
      IntentFilter filter;

      filter = new IntentFilter("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev130378.app157393.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter;

      filter = new IntentFilter(
          "com.mivorio.dev130378.app157393.Radio12829.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev130378.app157393.Radio12829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev130378.app157393.Radio12829.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev130378.app157393.Radio12829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev130378.app157393.Radio12829.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // This has no effect until the service connects, since audioService is still null then, except
    // when it remains set from an earlier binding.
    syncPlaybackUi();
  }

  @Override
  protected void  onStop(){
    super.onStop();
    // An expandable list is saved on stop unless the manager is already saving.
    if (playlistExpandable) {
      if (!Radio12829_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }

    // Cancels the cache pass, unbinds the service and unregisters all receivers. Cached views are
    // dropped so the next lookups find the current views, and the refresh progress is hidden.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if(serviceBound){
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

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

    trackTitleView = null;
    seekBar = null;
    stopRefreshProgress();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // On return, an expandable list is rebuilt when the manager last expanded it. It is reloaded
    // with a one-day age limit when the manager last saved it.
    if (playlistExpandable) {
      AdHelper.reset();

      PlaylistStatus loaderStatus = Radio12829_PlaylistManager.getStatus(this);

      if (loaderStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (loaderStatus == PlaylistStatus.SAVED) {
        loadPlaylist(1000l * 60l * 60l * 24l);
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    // A background of -1 means no swatch color, so the controls keep their background. The text
    // color still drives applyTheme.
    if (backgroundColor != -1) {
      LinearLayout controls;

      toolbarColor = backgroundColor;
      controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyTheme(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  // Connection to the audio playback service
  private ServiceConnection playerConnection = new ServiceConnection() {
    // Keeps the service and syncs the UI, blinking the time if this list is paused. An empty or
    // missing service list is replaced by ours. For the same list, this screen adopts the
    // service's instance so both share one index and state. A different list is left to keep
    // playing.
    @Override
    public  void  onServiceConnected(ComponentName name, IBinder service){
      ServiceBinder binder;

      binder = (ServiceBinder)service;
      audioService = (AudioService)(binder.serviceReference.get());
      serviceBound=true;

      syncPlaybackUi();

      if (audioService != null && isPlayingPlaylist()) {
        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Paused) {
          // Start blinking to show that we're paused
          if (blinkHelper != null) {
            blinkHelper.start();
          }
        }
      }

      if (playlist != null && audioService != null) {
        Playlist p2 = audioService.getPlaylist();

        if (p2 == null || p2.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else if (playlist.isSameAs(p2)) {
          playlist = p2;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

          if (adapter != null) {
            adapter.setPlaylist(p2);
          }
        }
        // Autoplay here does not check the service state, unlike refreshPlaylistView. A pending
        // row, or row 0, is played as soon as a list exists.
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
    public  void  onServiceDisconnected(ComponentName name){
      // Only the bound flag is cleared. audioService keeps its last reference until onDestroy.
      serviceBound=false;
    }
  };

}
