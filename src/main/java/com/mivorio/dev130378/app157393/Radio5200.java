/*
 * Screen that plays one fixed radio playlist through the bound AudioService. It builds the
 * playlist from resource arrays, or loads and expands it through Radio5200_PlaylistManager, and
 * shows it in a RecyclerView with a play/pause/stop panel. onStart binds the service and registers
 * three local broadcast receivers; onStop saves the playlist, unbinds and unregisters them, so the
 * receivers and audioService are only live between those calls. The playlist and audioService
 * fields are shared by every handler. Context-menu actions feed track-info dialogs, ringtone
 * setting behind a write-settings and storage permission chain, sharing, and cache downloads.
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

/**
 * Activity that acts as click listener for its own control buttons and as item and context-menu
 * listener for the PlaylistAdapter it installs in refreshPlaylistView.
 */
public class Radio5200 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static ParentChecker shared by every instance; isParentReachable asks it about "material".
     */
    private static MivorioActivity.ParentChecker libraryHelper = new MivorioActivity.ParentChecker();
    /**
     * Starts at -1 and is filled once in onCreate from ColorHelper.getAccentColor; the share
     * fallbacks turn it into a color name with ColorHelper.getColorName.
     */
    int themeIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both start at 0xDFFFFFFF; applyThemeColor overwrites them before the controls are tinted,
     * and only secondaryColor reaches the views.
     */
    private int primaryColor = 0xDFFFFFFF, secondaryColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Set in onServiceConnected from the binder's weak reference and cleared in onDestroy; most
     * handlers test it for null because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection; the cache context-menu actions fall back to sending intents to
     * AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Item whose info is being fetched for progress dialog 3; cleared when the fetch finishes or
     * is cancelled, and saved under "GettingTrackInfo" so a rotation restarts the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so onCreate can
     * restore it from "StatusText".
     */
    private String statusText;
    /**
     * serviceBinding is raised before bindService so a second onStart during a pending bind does
     * not bind twice; onStop resets both after unbinding.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * These three flags gate both the context-menu entries and their handling in
     * onContextItemSelected; while false, the matching entries are neither added nor acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean timerVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
     * and reset once refreshPlaylistView or onServiceConnected has acted on it.
     */
    private int autoPlayTrack = -1;
    /**
     * autoPlayPending asks for track 0 to start once both playlist and service are ready;
     * retainingInstance is raised by onRetainCustomNonConfigurationInstance and lowered in
     * onPause.
     */
    private boolean autoPlayPending, cacheServiceBound, retainingInstance;
    /**
     * Ringtone request held across the permission dialogs and activity results; -1 in either field
     * means no request is in flight, and every exit path of the permission flow resets both.
     */
    private int pendingRingtoneType = -1, pendingRingtoneTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Connection to AudioService; on connect it adopts the service's copy of the same playlist or
     * hands this playlist to the service, then runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a weak reference to the service, so get() may return null; the
            // later checks guard that case.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refresh the controls first so they match the service's current state before any
            // playlist handover.
            updatePlaybackUi();
            // A paused service on this playlist makes the time label blink, matching what the
            // Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Playlist handover needs both sides; without a playlist yet, the PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED broadcast does it later through syncServicePlaylist.
            if (playlist != null && audioService != null) {
                Playlist temp = audioService.getPlaylist();
                if (temp != null && temp.size() != 0) {
                    // When the service already holds the same playlist, the service's instance
                    // replaces the local one and is pushed into the adapter, so both sides share
                    // one current index and state.
                    if (playlist.isSameAs(temp)) {
                        playlist = temp;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(temp);
                    }
                } else {
                    // The service has no playlist or an empty one, so it takes this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play waits for the connection because playTrack needs audioService; an
                // explicit track wins over the plain request for track 0.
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
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; switchTo must run before mergeAndDelete so the entries from
     * "Radio5200_cache.dat" are merged into "audio_cache.dat" rather than into whatever store was
     * active.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio5200_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // Losing the cache service also drops backgroundLoader.
            backgroundLoader = null;
        }
    };
    private AudioCacheApi backgroundLoader;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each run flips the current-time label between visible and invisible, giving the blink shown
     * while paused; stopBlinking restores VISIBLE because a run may have left it hidden.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timerVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // The flag is flipped after use, so the next run applies the opposite visibility.
                timerVisible = !timerVisible;
            }
        }
    });
    /**
     * Progress loop: reads the service position, shows it, and reposts itself every 1000 ms only
     * while the service is playing, so it ends by itself once playback stops or pauses.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means no position is available; the label then reads "0:00"
                    // instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        // The -1 position is written to the seek bar unchanged in this branch.
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // Without a seek bar only the label is updated, and the loop reposts through
                    // currentTimeView instead.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * View of track-info dialog 2, created in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 should be on screen; the dialog's OK and cancel handlers clear it, and
     * onCreate reads it back to choose the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the dialog's description, saved on rotation and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the track-info dialog; an empty or null value hides its heading, line and
     * text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Running info fetch, cancelled from the progress dialog's cancel handler and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against a live stream's uri before fetching its info; written and read from the
     * dialog and fetch paths, hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from the manager (load, expand, save) rather than being built in
     * place; decided by Playlist.isExpandable over the type and file arrays.
     */
    private boolean playlistExpandable;
    /**
     * Refresh item found in onCreateOptionsMenu; null until the menu exists or when the menu has
     * no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was asked for before refreshMenuItem existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean refreshProgressActive;
    /**
     * Keeps the refresh item in the options menu; tied to playlistExpandable.
     */
    private boolean needsRefresh;
    /**
     * Playlist shown by this screen; replaced wholesale by the manager's loaded or expanded
     * playlist.
     */
    private Playlist playlist;
    /**
     * Background cache reconciliation, cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView, trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Shuffle mode in force: the local playlist's mode first, then the service's, then SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Repeat mode a reloaded playlist starts with.
     */
    private static Playlist.RepeatMode getRepeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * True only when the service is bound and holds a playlist that isSameAs reports as this
     * screen's; the broadcast receiver and the controls use it to ignore playback of other
     * playlists.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist temp = audioService.getPlaylist();
            if (playlist.isSameAs(temp))
                result = true;
        }
        return result;
    }

    /**
     * Below API 23 the app needs no runtime grant to write system settings, so this reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23) return true;
        return Settings.System.canWrite(this);
    }

    /**
     * Devices with no phone radio cannot take a ringtone; a missing TelephonyManager is treated as
     * having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null) return true;
        if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) return false;
        return true;
    }

    /**
     * The playlist travels through setLoadedPlaylist rather than the intent. It must be set before the
     * service is started.
     */
    private void savePlaylist() {
        // Asks the playlist manager service to write the playlist to "Radio5200_playlist.json"; it
        // later broadcasts PLAYLIST_SAVED.
        Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio5200.PlaylistManager.action.SAVE",
                null, this, Radio5200_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio5200_playlist.json");
        // Static handoff to the manager instead of an intent extra.
        Radio5200_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load "Radio5200_playlist.json" if it is at most maxAge milliseconds old;
     * the reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand a
     * fresh playlist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio5200.PlaylistManager.action.LOAD",
                null, this, Radio5200_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio5200_playlist.json");
        // Callers pass 86400000 ms (24 hours) for a normal load, or 0 so a saved file is treated
        // as too old.
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Preference file named after the audio activity, holding REPEAT_MODE and PLAYLIST_MODE
     * written by setRepeatMode and setShuffleMode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app157393.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the list scroll position and playlist state in this activity's own preferences;
     * refreshPlaylistView scrolls back to "listIndex". Nothing is saved before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, e.g. an empty list or one taller row; 0 is stored
            // instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Only written when a playlist exists; the scroll index is saved either
                        // way.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // moves on.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio5200_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called when the toolbar color is known; -1 means no color was found, so the control panel
     * background is left as it is and only the text color is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int toolbarTextColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // The toolbar text color tints the controls; applyThemeColor treats -1 as "read it from
        // the theme".
        applyThemeColor(toolbarTextColor);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared helper.
        return libraryHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names from R.array.activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reloads the ad into contentAdLayout after the base class's delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Order matters: the control panel is inflated before the buttons are looked up, the layout
     * manager is set before the playlist view is filled, and saved state is read before choosing
     * how the playlist is obtained.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts carry all service and manager replies; onStart needs this instance to
        // register receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio5200_activity_title);
        // The music_controls stub is filled with radio_controls; when the stub is absent the
        // buttons may also be absent, hence the null checks that follow.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps its own layout id instead of taking one
            // from the stub.
            controlsStub.setInflatedId(-1);
            View controlsPanel = controlsStub.inflate();
            // An inflate that returns no view hides the stub.
            if (controlsPanel == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Each button is looked up only if not already known and wired to onClick only if found.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Fixed size is declared because rows do not change the list's own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first onCreate of this instance fills the theme index.
        if (themeIndex == -1) {
            themeIndex = ColorHelper.getAccentColor(this);
        }

        // temp ends true if the info dialog was showing or a fetch was pending before rotation; it
        // chooses a zero max age in the load below.
        boolean temp = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            temp = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A pending item restores the in-flight fetch; onPrepareDialog restarts it when dialog
            // 3 is shown again.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                temp = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text without waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch, so a rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Plain auto-play of track 0 is off at launch; only an explicit AutoPlayTrack extra starts
        // a track.
        autoPlayPending = false;
        // When the manager is idle this screen starts a load or builds the playlist itself; when
        // it is busy the running job's broadcast will supply the playlist.
        if (!Radio5200_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists go through the manager and get the refresh menu item.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio5200_track_types, R.array.Radio5200_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // Example: fresh launch with no dialog state gives 86400000, so a file saved
                // within the last day is reused; with the info dialog open or a fetch pending it
                // passes 0.
                loadPlaylist(!showingTrackInfo && !temp ? 86400000L : 0L);
            } else {
                // Non-expandable: the playlist is built synchronously from the four resource
                // arrays under the fixed asset path.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio5200/radio_playlist_157393_130378_5200";
                Playlist.PlaylistExpander loaded = builder.withResources(this, R.array.Radio5200_track_files,
                        R.array.Radio5200_track_titles, R.array.Radio5200_track_descriptions,
                        R.array.Radio5200_track_types);
                // Shuffle comes from getPlaylistMode, which here has no playlist, so it falls back
                // to the service's mode or SEQUENTIAL; repeat starts OFF.
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id that isSameAs comparisons and the download
                // play intent rely on.
                loaded.id = getClass().getName();
                playlist = loaded.build();

                // Installs the adapter and scrolls to the saved row.
                refreshPlaylistView();
            }
        } else {
            // On a fresh launch the flags are recomputed; after rotation the restored values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio5200_track_types, R.array.Radio5200_track_files);
                needsRefresh = playlistExpandable;
            }
            // Show the refresh progress while the manager is expanding; updateRefreshAction defers
            // it until the menu exists.
            if (Radio5200_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // -1 makes applyThemeColor take the color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The playlist built here is only a template passed through setLoadedPlaylist. The manager fills it
     * from the resource arrays and saves it afterwards.
     */
    private void expandPlaylist() {
        // Built against the application context so the manager is not tied to this activity.
        Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio5200.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio5200_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio5200/radio_playlist_157393_130378_5200";
        // Same settings as the in-place build in onCreate, so an expanded playlist keeps the id
        // used in isSameAs comparisons.
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio5200_PlaylistManager.setLoadedPlaylist(builder.build());
        // The manager reads the resource ids, fills the template, and saves to the filename
        // because SAVE_AFTER_EXPANDING is true; its reply is PLAYLIST_EXPANDED or ERROR.
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio5200_track_files);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio5200_track_titles);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio5200_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio5200_track_types);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio5200_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh progress now, or flags it for when the menu is built.
        updateRefreshAction();
    }

    /**
     * Binds the audio service and registers the three local receivers; each step is guarded so it
     * runs once per start, and onStop undoes them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // The START action with BIND_AUTO_CREATE creates the service if needed; serviceConnection
        // finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app157393.audio.action.START", null, this, AudioService.class);
            // Same player type value this class writes into audioService.playerType elsewhere.
            intent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // One receiver for the service's state, now-playing text, position, track and error
        // broadcasts.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157393.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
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
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157393.Radio5200.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app157393.Radio5200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app157393.Radio5200.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app157393.Radio5200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app157393.Radio5200.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Covers a service that was already bound before this start.
        updatePlaybackUi();
    }

    /**
     * Brings title, time and play/pause buttons in line with the service, but only when the
     * service is playing this playlist.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // playTrack and onStop null trackTitleView, so the next update fetches the
                // now-playing text again.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Example: position -1 shows "0:00"; any other value is formatted by
                // TimeFormatter.
                int pos = audioService.getPosition();
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                // Starts the once-a-second progress loop; it stops by itself when playback stops.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null)
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // Pause icon while playing, play icon otherwise.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows either the play or the pause button, never both; the pause icon is refused unless the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean showPauseIcon) {
        if (showPauseIcon) {
            if (!isPlayingThisPlaylist()) {
                showPauseIcon = false;
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseIcon) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseIcon) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the paused-state blink of the time label.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Stops the blink and makes the label visible again; nothing happens while the label is
     * unknown.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the seek bar and time label; used when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /** Tints the player controls; -1 takes the foreground color from the toolbar theme. */
    private void applyThemeColor(int color) {
        // With -1 the color comes from the toolbar theme; if that attribute is missing,
        // secondaryColor keeps its previous value.
        if (color == -1) {
            int resource = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resource != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resource));
                secondaryColor = color;
            }
        } else {
            secondaryColor = color;
        }
        // primaryColor is a themed tint of secondaryColor when the theme exists, otherwise the
        // same color.
        primaryColor = secondaryColor;
        int resource = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resource != 0) {
            primaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resource), secondaryColor);
        }
        // Play, pause and stop icons and both text views are tinted with secondaryColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView temp = (TextView) findViewById(R.id.track_title);
        if (temp != null) {
            temp.setTextColor(secondaryColor);
        }
        temp = (TextView) findViewById(R.id.time_current);
        if (temp != null) {
            temp.setTextColor(secondaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Result of the system write-settings screen opened by requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when that screen was started.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Granted: continue with the storage-permission step for the remembered request.
                if (pendingRingtoneType != -1 && pendingRingtoneTrack != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingRingtoneTrack);
                }
            } else {
                // Still not allowed, so the request is dropped.
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
            }
        }
        // Other results go to the base class as well.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Persists an expandable playlist unless the manager is already saving or expanding, cancels
     * the cache sync, unbinds, and unregisters receivers so nothing updates a stopped screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The manager's own job will write the file, so this save is skipped while it runs.
        if (playlistExpandable && !Radio5200_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding is cleared too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Receivers are nulled so onStart registers fresh instances.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are forgotten so later updates look them up again.
        trackTitleView = null;
        seekBar = null;
        // Collapses any refresh progress and clears the deferred flag.
        stopRefreshAction();
    }

    /**
     * Saves the scroll position and playlist state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Lowers the flag raised in onRetainCustomNonConfigurationInstance.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Cancels a running info fetch so its callback does not show a dialog after destruction.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On return to the screen an expandable playlist is refreshed according to the manager's last
     * status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Resets the ad helper before the screen comes back.
            AdHelper.reset();
            PlaylistStatus status = Radio5200_PlaylistManager.getStatus(this);
            // EXPANDED: expand again; the return skips the load branch.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // SAVED: reload the file if it is at most 24 hours (86400000 ms) old.
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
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
    protected void onUserLeaveHint() {
    }

    /**
     * Dialog 2 shows track info, dialog 3 is the progress shown while it is fetched; other ids go
     * to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            // Indeterminate progress while the info fetch runs.
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the fetch and clears the pending item.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            // removeDialog discards it, so the next showDialog(3) recreates it and
                            // onPrepareDialog starts a new fetch.
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Preparing dialog 3 starts the fetch for pendingTrackItem; preparing dialog 2 fills its
     * sections from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view;
        switch (id) {
            case 3: {
                // Copied to a final local because the callbacks below need it after the field is
                // cleared.
                final AudioItem ti = pendingTrackItem;
                if (ti != null) {
                    // A live stream's info is fetched only when its uri differs from lastBadHtml.
                    // A null uri or a match shows the dialog with StreamInfo.empty().
                    if (ti.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(ti.uri)) {
                            pendingTrackItem = ti;
                            StreamInfoDownloader streamTask = new StreamInfoDownloader(new StreamInfoDownloader.Listener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfoDialog(ti, info);
                                }
                            });
                            infoTask = streamTask;
                            streamTask.execute(new String[]{ti.uri});
                            return;
                        }
                        showTrackInfoDialog(ti, StreamInfo.empty());
                        return;
                    }
                    // Non-stream items: both the asset and the URL fetch report through this
                    // listener, which closes dialog 3 and opens dialog 2.
                    pendingTrackItem = ti;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // A null result gives a null title and empty album, artist and year,
                            // so the item's own title is used below.
                            final String title = info == null ? null : info.title, album = info == null ? "" : info.album, artist = info == null ? "" : info.artist, year = info == null ? "" : info.year;
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            // Example: fetched title "" falls back to ti.title; a non-empty
                            // fetched title replaces it.
                            trackInfoTitle = title != null && title.length() > 0 ? title : ti.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = ti.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Asset tracks are read from the APK through a file descriptor.
                    if (ti.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String uri = ti.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // The return keeps this branch from also starting the URL fetch.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                // Posted to the handler so the dialog work runs after
                                // onPrepareDialog returns rather than inside it.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = ti.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = ti.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Other items are fetched by uri.
                    UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
                    infoTask = urlTask;
                    urlTask.execute(new String[]{ti.uri});
                    return;
                }
                // No pending item, e.g. after a cancel: the empty progress dialog is removed on
                // the next handler pass.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            // Each section (artist, album, year, stream info, description) is shown only when its
            // field is non-empty; otherwise its heading, separator line and text are hidden.
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title;
                        // An empty title shows the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The artist section follows the show-or-hide rule; album, year, stream info
                    // and description below do the same.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // Only the description section restores a scroll position.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }

    /**
     * Maps a ringtone type to its label for error toasts; 1, 2 and 4 are accepted and other values
     * throw.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);

            // setRingtoneWithPermission maps its menu type 3 to 4 before calling here, so 3 does
            // not reach this switch through that path.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Checks run in this order: mounted external storage, a playlist, a valid index, not a live
     * stream, and a phone radio for type 1; each failure shows a toast and stops.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        // The ringtone service writes the file to external storage, so a missing mount fails
        // first.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(Radio5200.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
            return;
        }

        // An invalid index leaves ai null and ends in the could-not-get-item toast.
        if (playlist != null) {
            AudioItem ai = null;
            if (playlist.isValidIndex(trackIndex))
                ai = playlist.getItem(trackIndex);
            if (ai != null) {
                // A live stream has no file to copy.
                if (ai.type.isLiveStream()) {
                    String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(Radio5200.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only type 1, the ringtone, needs telephony; notification and alarm sounds do
                // not.
                if (!hasTelephony() && ringtoneType == 1) {
                    Toast.makeText(Radio5200.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The item, its folder and the type go to SetRingtoneService; its result comes
                // back through the RINGTONE_SET or ERROR broadcast.
                Intent intent = new Intent(Radio5200.this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_ITEM", ai);
                intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(Radio5200.this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio5200.this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Result of the storage-permission request; the request code is the pending menu type, and it
     * is mapped to a ringtone type as in setRingtoneWithPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Example: code 3 (alarm menu entry) calls setRingtoneFromTrack with type 4.
        switch (requestCode) {

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneTrack, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneTrack, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneTrack, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request ends here whether or not permission was granted.
        pendingRingtoneType = -1;
        pendingRingtoneTrack = -1;
    }

    /**
     * First step of the ringtone flow when the app may not write system settings: remembers the
     * request and asks the user to open the system screen.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneTrack = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The system screen is opened for this package.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app157393"));
                        // Its result returns to onActivityResult with code 50.
                        startActivityForResult(intent, 50);
                        break;
                    // Cancel button (any button but OK) drops the request.
                    default:
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                        break;
                }
            }
        };
        // Backing out of the dialog also drops the request.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * One listener serves both buttons; it tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second step of the ringtone flow: needs WRITE_EXTERNAL_STORAGE, asking for it with the menu
     * type as request code; with it granted, sets the sound at once.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneTrack = trackIndex;

        // The pending fields stay set while a request is outstanding so onRequestPermissionsResult
        // knows which track to use.
        boolean hasPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            // After an earlier denial a rationale dialog goes first; OK issues the request, other
            // buttons or cancel drop it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType is the request code, so the result arrives
                                // as 1, 2 or 3.
                                ActivityCompat.requestPermissions(Radio5200.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No rationale needed: request directly, again with the type as code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Menu types 1 and 2 pass through unchanged; 3 becomes ringtone type 4.
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromTrack(trackIndex, 1);
                    break;

                case 2:
                    setRingtoneFromTrack(trackIndex, 2);
                    break;

                case 3:
                    setRingtoneFromTrack(trackIndex, 4);
                    break;
            }
            // Done synchronously, so nothing stays pending.
            pendingRingtoneType = -1;
            pendingRingtoneTrack = -1;
        }
    }

    /**
     * A row tap plays that track; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the track locally, hands the playlist to the service and sends its play action with
     * TRACK_INDEX; nothing is sent while the service is unbound or the adapter has no item there.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so the adapter must be installed for a tap to play.
        AudioItem ai = adapter != null ? adapter.getItem(position) : null;
        if (ai != null && audioService != null) {
            // The service is given the playlist before the play intent so the index refers to this
            // list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play intent starts the service, which keeps it running when the activity unbinds
            // in onStop.
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio5200.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", position);
            startService(intent);
            // Forgetting the title view makes updatePlaybackUi read the new now-playing text.
            trackTitleView = null;

            // If not bound, the same intent is used to bind, and onServiceConnected refreshes the
            // controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Builds a row's context menu: each entry's item id is the row position and its group id is
     * the action that onContextItemSelected dispatches on.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem ai = playlist.getItem(position);
        if (ai != null) {
            // Track info (group 6) is offered only when the row has an item.
            contextMenu.setHeaderTitle(ai.title);
            contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone (1), notification sound (2), alarm (3) and share (4) appear only when their
        // flags allow; the ringtone also needs telephony.
        if (ringtoneEnabled && hasTelephony())
            contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationSoundEnabled)
            contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmSoundEnabled)
            contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    /**
     * Ends a live-stream fetch: clears the task and pending item, then builds dialog 2 from the
     * stream info, with a null or StreamInfo.empty() result showing only the item's title and
     * description.
     */
    void showTrackInfoDialog(final AudioItem ti, final StreamInfo info) {
        infoTask = null;
        pendingTrackItem = null;
        // Posted to the handler so the dialog calls run on the thread that created it, whatever
        // thread delivers the info.
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Lines are joined with the platform line separator.
                    final String NL = System.getProperty("line.separator");
                    String temp = "";
                    // StreamInfo.empty() is compared by identity, so only that shared instance
                    // counts as no info.
                    if (info != null && info != StreamInfo.empty()) {
                        String temp2;
                        // Example: item title "Station" and song "Song" give "Station", a blank
                        // line, then "Song"; an empty song title leaves just "Station".
                        if (info.getSongTitle().length() > 0) {
                            temp2 = ti.title + NL + NL + info.getSongTitle();
                        } else {
                            temp2 = ti.title;
                        }
                        trackInfoTitle = temp2;
                        // A non-zero streamStatus reads online; listeners, peak, max and bitrate
                        // each take one line of the stream info section.
                        temp = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + NL + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + NL + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + NL + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + NL + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = ti.title;
                    }
                    trackInfoShoutcast = temp;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ti.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The returned comparison result is not kept.
                    isDifferentFromLastHtml(ti.uri);
                }
            });
    }

    /**
     * A null uri counts as not different, so onPrepareDialog skips the fetch for it.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file at the path getCachedPath
     * maps it to.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Handles the panel buttons; play, pause and stop need the service, while previous and next
     * work on the local playlist when the service is elsewhere.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        // Play hands this playlist to the service and resumes at the current index, or 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio5200.this, audioService.getClass());
                // The extra is evaluated before startService, so the service reads this index.
                intent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Radio5200.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio5200.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist it moves the track; otherwise only the local
            // selection moves and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Radio5200.this, audioService.getClass());
                startService(intent);
            } else {
                // Without a playlist the button only shows an error toast.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Radio5200.this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Radio5200.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Radio5200.this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatModeOff();
            switch (repeatMode) {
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

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The menu item id carries the playlist position, as set in onCreateItemContextMenu. The group
        // id selects the action.
        int position = item.getItemId();
        // Items without a position are not from the playlist menu and go to the base class.
        if (position == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Track info: the item becomes pending and dialog 3 is shown, whose onPrepareDialog
            // starts the fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        ai.type.isLiveStream();
                        pendingTrackItem = ai;
                        showDialog(3);
                    }
                }
                break;
            }

            // Share builds the text from the chosen row's item rather than from what is playing.
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            String temp = buildNowPlayingText(ai);
                            // An empty text falls back to the listening_to string with the theme
                            // color's name.
                            if (temp.length() == 0)
                                temp = getString(R.string.listening_to, ColorHelper.getColorName(Radio5200.this, themeIndex));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, temp);
                        } else {
                            Toast.makeText(Radio5200.this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio5200.this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }

            // The sound entries share one path: write-settings permission first, then storage
            // permission, then the ringtone service; they report handled only while their flag is
            // on.
            case 3: {
                if (alarmSoundEnabled) {
                    // Menu type 3 is passed on unchanged; the mapping to ringtone type 4 happens
                    // later.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            }

            case 2: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            }

            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            }

            // Both ids play the chosen track.
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 16: {
                // Pause acts only when the service is playing this playlist and isCurrentIndex accepts
                // the position. Otherwise nothing is sent.
                if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist()) ||
                        !playlist.isCurrentIndex(position)) {
                    break;
                }
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, Radio5200.this, audioService.getClass());
                startService(intent);
                return true;
            }

            // Stop uses the same guard as pause: this playlist must be the service's and the
            // position its current one.
            case 17: {
                if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist()) ||
                        !playlist.isCurrentIndex(position)) {
                    break;
                }
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, Radio5200.this, audioService.getClass());
                startService(intent);
                return true;
            }

            // Resets the saved position of the chosen track; if it is the one playing, the service
            // playback is reset too.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean pendingDisplayChange = false;
                    // The service reset applies only to the current track of this playlist in the
                    // service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        pendingDisplayChange = true;
                    } else {
                        // For any other track only the cache service's saved progress is reset, so
                        // nothing changes while it is unbound.
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            pendingDisplayChange = true;
                        }
                    }
                    if (pendingDisplayChange) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Download without playing: live streams and items that are not downloadable are
            // skipped.
            case 12: {
                if (playlist == null)
                    break;
                AudioItem aitem = playlist.getItem(position);
                // The same guard is used for download-and-play below.
                if (aitem == null || !aitem.isDownloadable() || aitem.type.isLiveStream()) {
                    break;
                }
                // A bound cache service downloads directly; otherwise a DOWNLOAD intent with
                // AUTOPLAY false starts it.
                if (audioCacheService != null) {
                    audioCacheService.download(aitem.uri);
                    return true;
                } else {
                    // The application context keeps the request independent of this activity.
                    Intent intent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", aitem.uri);
                    intent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
            }

            // Deletes the cached file of the item, directly or by a DELETE intent when the service
            // is unbound.
            case 19: {
                if (playlist == null)
                    break;
                final AudioItem aitem = playlist.getItem(position);
                if (aitem == null)
                    break;
                // Returns handled once the deletion was handed off.
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(aitem.uri);
                    return true;
                }
                Intent intent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", aitem.uri);
                startService(intent);
                return true;
            }

            // Cancelling a download needs the bound cache service; otherwise nothing is done.
            case 13: {
                if (playlist == null || audioCacheService == null)
                    break;
                final AudioItem aitem = playlist.getItem(position);
                if (aitem == null)
                    break;
                audioCacheService.cancelDownload(aitem.uri);
                return true;
            }

            // Download then play: builds a PendingIntent that plays this track once the download
            // completes and hands it to the cache service.
            case 11: {
                if (playlist == null)
                    break;
                AudioItem aitem = playlist.getItem(position);
                if (aitem == null || !aitem.isDownloadable() || aitem.type.isLiveStream()) {
                    break;
                }
                // Distinct request codes from IdGenerator keep these PendingIntents from matching
                // earlier ones, since with flags 0 a matching PendingIntent would be reused with
                // its old extras.
                int requestCode = IdGenerator.next();
                Playlist pl = playlist;
                String title = aitem.title;
                // The play intent names the track, player type, playlist id and title so the
                // service can start it without this activity.
                Intent itemIntent = new Intent("com.mivorio.dev130378.app157393.audio.action.PLAY", null, Radio5200.this, AudioService.class);
                itemIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", position);
                itemIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
                if (pl != null)
                    itemIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_ID", pl.id);
                // The manager's action prefix and a load PendingIntent let the service reload the
                // playlist from "Radio5200_playlist.json" when it has no copy.
                itemIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_MANAGER_PREFIX", Radio5200_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                    itemIntent.putExtra("com.mivorio.dev130378.app157393.extra.TITLE", title);

                Intent loadIntent = Radio5200_PlaylistManager.createLoadIntent(this, "Radio5200_playlist.json");
                itemIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(Radio5200.this, IdGenerator.next(),
                                loadIntent, 0));

                // This is the intent the cache service fires when the download finishes.
                PendingIntent pi = PendingIntent.getService(Radio5200.this, requestCode,
                        itemIntent, 0);
                // With a bound cache service the download is queued directly; otherwise the
                // DOWNLOAD intent carries AUTOPLAY true and the PendingIntent.
                if (pi != null) {
                    if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(aitem.uri, false, true, pi);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", aitem.uri);
                        intent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY_INTENT", pi);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio5200.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
        // Cases that break out of the switch still report the selection as handled.
        return true;
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Share is forced onto the action bar with its icon when shareMenuVisible is set; the refresh
     * item is kept only for playlists that need it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A refresh requested before the menu existed starts its progress now that refreshMenuItem
        // is known.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expanding the refresh action view shows its progress; without the menu item the request is
     * remembered in refreshProgressActive for onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        } else {
            refreshProgressActive = true;
        }
    }

    /**
     * Collapses the progress and clears any deferred request, so a later menu build does not
     * restart it.
     */
    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

    /**
     * Options menu actions; handled stays false for the shuffle items and for repeat items without
     * a playlist, so the base class also sees those.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio5200.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share: {
                handled = true;
                // Share text: the service's now-playing text and shareable uri, else the local
                // current item, else the color-name fallback.
                String temp = "";
                if (audioService != null && audioService.isActive()) {
                    String temp2 = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (temp2 != null && temp2.length() > 0 && !temp2.equals(getString(R.string.no_track))) {
                        temp = getString(R.string.listening_to, temp2);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    // Example: text "Song" and a shareable uri give the listening_to line, a
                    // space, then the uri.
                    if (ai != null && ai.hasShareableUri()) {
                        if (temp.length() > 0)
                            temp += " ";
                        temp += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service is inactive but the local playlist has a selection.
                    temp = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Nothing found yields the color-name message.
                if (temp.length() == 0)
                    temp = getString(R.string.listening_to, ColorHelper.getColorName(this, themeIndex));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, temp);
                startActivity(shareIntent);
                break;
            }
            // Saves the scroll position first, then rebuilds the playlist through the manager;
            // PLAYLIST_EXPANDED ends the progress.
            case R.id.refresh: {
                handled = true;
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Menu shuffle changes give no toast because the text is null.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Repeat items act only with a playlist; they also pass a null toast text.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
        }
        // Unhandled items fall through to the base class.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Applies the repeat mode to the service and local playlist and stores it under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Persisted with a synchronous commit.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Only the button path shows a toast; menu calls pass null.
        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, which may be
     * another instance, and stores it under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // The service playlist is changed directly because it need not be the local instance.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Formats "title (album, artist, year)" with only the parts present, adds a shareable uri, and
     * wraps it in listening_to; with no title the uri alone is used.
     */
    private String buildNowPlayingText(AudioItem ti) {
        String temp = "";
        if (ti != null) {
            String title = ti.title;
            if (title != null && title.length() > 0) {
                String album = ti.album, artist = ti.artist, yearStr = ti.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = yearStr != null && yearStr.length() > 0;
                // Example: album "A", artist "B", no year gives "Song (A, B)"; only artist "B" and
                // year "1999" gives "Song (B, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    String temp2 = title + " (";
                    if (hasAlbum) {
                        temp2 += album;
                        if (hasArtist) {
                            temp2 += ", " + artist;
                        }
                        if (hasYear) {
                            temp2 += ", " + yearStr;
                        }
                    } else if (hasArtist) {
                        temp2 += artist;
                        if (hasYear)
                            temp2 += ", " + yearStr;
                    } else if (hasYear) {
                        temp2 += yearStr;
                    }
                    title = temp2 + ")";
                }
                // A shareable uri follows the title after a space.
                if (ti.hasShareableUri()) {
                    temp = (title.length() > 0 ? title + " " : title) + ti.uri;
                } else {
                    temp = title;
                }
            } else {
                // Untitled items fall back to their uri; with no uri the text stays empty.
                String uri = ti.uri;
                if (uri != null && uri.length() > 0)
                    temp = ti.uri;
            }
        }
        // The result is always wrapped in listening_to, even when the inner text is empty.
        return getString(R.string.listening_to, temp);
    }

    /**
     * One Toast is reused, so quick repeated toggles replace the shown text instead of queueing
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog state, refresh flags, expandability and title so onCreate can restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the info dialog is showing; otherwise the last
        // stored value is saved.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Looks up the time label once and caches it; a missing label makes the update a no-op.
     */
    private void setCurrentTimeText(String newText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(newText);
    }

    /**
     * Stores the text first so it survives rotation even when the title view cannot be found.
     */
    private void setTrackTitle(String newText) {
        statusText = newText;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(newText);
    }

    /**
     * Installs or updates the adapter, scrolls to the saved row, then starts any pending auto-play
     * when the service is ready for it.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as click and context-menu
            // listener; later calls only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, Radio5200.this,
                        playlist, R.layout.audio_list_row_radio5200));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // The saved "listIndex" is 0 when nothing was stored.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            // Auto-play needs both playlist and service; otherwise onServiceConnected performs it
            // later.
            if (playlist != null && audioService != null) {
                boolean needAutoPlay = false;
                // An explicit track is consumed whether or not it was played.
                if (autoPlayTrack >= 0) {
                    boolean active = playlist.isSameAs(audioService.getPlaylist());
                    // Plays when the service is stopped, or paused on another playlist; && binds
                    // tighter than ||, so a paused service on this playlist is left alone.
                    if (audioService.isStopped() || audioService.isPaused() && !active) {
                        needAutoPlay = true;
                    }
                    if (needAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    // Plain auto-play of track 0 uses the same test.
                    boolean active = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !active) {
                        needAutoPlay = true;
                    }
                    if (needAutoPlay)
                        playTrack(0);
                } else
                    return;
                // Cleared only when one of the branches above ran.
                autoPlayPending = false;
            }
        }
    }

    /** Hands a freshly loaded playlist to the audio service, keeping the track it is playing selected. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.isDebugEnabled();
                // The comparison uses the playlist field, which at both receiver call sites
                // already holds newPlaylist.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    // A service busy with an unrelated playlist keeps it; the method returns
                    // without handing over.
                    if (!audioServicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's own index is used only if the new playlist holds the item the
                    // service reports as current at that index. Otherwise the current item is looked up in the
                    // new playlist, first as an item and then by uri. With nothing playing the
                    // index is -1, and the new playlist's selection is left as it was.
                    int newIndex = audioServicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !newPlaylist.isValidIndex(newIndex) || !AudioItem.areSame(newPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            newIndex = newPlaylist.indexOf(current);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index that is still invalid, such as -1, leaves the new playlist's
                    // selection unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new playlist takes the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // The service switches to the new instance.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives the audio service's local broadcasts and updates title, time, seek bar, buttons and
     * blinking.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            int pos;
            // Broadcasts are ignored unless the service is playing this playlist.
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED".equals(action)) {
                String temp = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name, because valueOf throws
                // for any other value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(temp);
                switch (state) {
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Stopped clears the progress and shows the play button; the title is emptied
                    // unless it is already the no_track text.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when absent.
                if (seekBar != null) {
                    pos = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    pos = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing now-playing text shows no_track.
                String temp = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.NOW_PLAYING_TEXT");
                if (temp == null || temp.length() == 0) {
                    temp = getString(R.string.no_track);
                } else if (audioService != null) {
                    // While stopped, a real title is replaced by an empty one rather than the new
                    // text.
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            temp = "";
                        }
                    }
                }
                setTrackTitle(temp);
            } else if (!"com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app157393.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app157393.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's local broadcasts: adopts loaded or expanded playlists,
     * expands when loading failed, and ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Loaded: replaces the playlist, syncs it to the service, redraws, saves it, and
            // refreshes the controls.
            if ("com.mivorio.dev130378.app157393.Radio5200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service either has no playlist or
                // holds this screen's.
                boolean active = false;
                if (audioService != null)
                    active = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                // The shuffle mode in use is carried over, so a reload does not reset it to whatever
                // the file held; repeat starts off again, as on every screen.
                Playlist.RepeatMode savedRepeatMode = getRepeatModeOff();
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
                // The manager passes the playlist through a static handoff; null means nothing to
                // adopt.
                Playlist temp = Radio5200_PlaylistManager.getLoadedPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // The service receives the new instance, with its selection kept where
                    // possible.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is written back to the file.
                    savePlaylist();
                    // A service that was on this playlist, or had none, is pointed at the new
                    // instance even when syncServicePlaylist returned early.
                    if (active) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev130378.app157393.Radio5200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable on disk, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app157393.Radio5200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded: same adoption as after a load but without saving here, since the
                // expand request asked the manager to save.
                boolean active = false;
                if (audioService != null)
                    active = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                Playlist.RepeatMode savedRepeatMode = getRepeatModeOff();
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
                Playlist temp = Radio5200_PlaylistManager.getLoadedPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (active) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress ends whether or not a playlist arrived.
                stopRefreshAction();
            } else if (!"com.mivorio.dev130378.app157393.Radio5200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app157393.Radio5200.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The error status is a PlaylistStatus name; only ERROR_EXPANDING changes the
                // screen, by ending the refresh progress.
                String temp = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS");
                if (temp != null) {
                    // valueOf throws for a status that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(temp);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background task that brings cache entries of the playlist in line with storage and playback,
     * and redraws the list if any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio5200 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Activity fields are read from the background thread.
            Playlist current = activity.playlist;
            boolean somethingChanged = false;
            if (current != null && activity.audioCacheService != null) {
                // The storage flag (onWifi) decides whether cached files may stay persistent;
                // hasConnection decides whether queued downloads start.
                final boolean onWifi = NetworkUtils.isStorageAvailable();
                final boolean hasConnection = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    // With the service on this playlist its current item counts as playing;
                    // otherwise AudioItem.empty() stands in as the playing item.
                    boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Each item below is compared with this one to find the current track.
                    AudioItem playing = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        // isCurrent marks the playlist item the service is on.
                        boolean isCurrent = item.isSameAs(playing);
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A persistent entry stays persistent only while storage is available
                            // with its file on disk.
                            if (cacheItem.persistent) {
                                if (!(onWifi && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setPersistent(uri, false);
                                    somethingChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded entry becomes persistent if storage is available
                                // and the file exists, otherwise it falls back to NONE.
                                if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setPersistent(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                somethingChanged = true;
                            }
                            // The state read before the updates above decides the next step.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloadable, non-stream items start downloading once online.
                            if (hasConnection && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!active || !isCurrent)) {
                                // A playing or streaming mark on any item but the current one is
                                // reset to STOPPED.
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                somethingChanged = true;
                            }
                        }
                        // The current item gets the service's live state: STREAMING, PLAYING or
                        // PAUSED.
                        if (active && isCurrent) {
                            CacheItem.CacheState state;
                            // Playing splits into streaming and playing by the service's
                            // isStreaming.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                // Stopped or preparing: the current item's status is left as it
                                // is.
                                continue;
                            }
                            activity.audioCacheService.setStatus(uri, state);
                            somethingChanged = true;
                        }
                    }
                } else {
                    // No service: only the persistence checks run, with no playback states.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A persistent entry keeps its flag only while storage is available
                            // and its file exists.
                            if (cacheItem.persistent) {
                                if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setPersistent(uri, false);
                            } else {
                                // Non-persistent entries are changed only when DOWNLOADED.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setPersistent(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            somethingChanged = true;
                        }
                    }
                }
            }
            // Reports whether any entry changed, for onPostExecute.
            return new Boolean(somethingChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only when entries changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean somethingChanged = ((Boolean) result).booleanValue();
            // A cancelled task, as in onStop, never touches the list.
            if (!isCancelled() && somethingChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
