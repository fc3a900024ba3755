/*
 * Runs a radio station list screen that plays its tracks through a bound AudioService and tracks
 * their cached copies through AudioCacheService. The playlist is either built straight from
 * resource arrays or, when expandable, loaded, expanded and saved by the
 * Radio12833_PlaylistManager service, whose results come back as local broadcasts. onStart binds
 * the audio service and registers three receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so every service-dependent path checks for null first. Context menu rows carry
 * an action tag as group id and the row position as item id. They drive playback, caching,
 * sharing, setting a sound as ringtone, notification or alarm after a two-stage permission check,
 * and a track info dialog fed by a background fetch.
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

public class Radio12833 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean enabled = true;

    /**
     * The field is static, so every instance of this activity shares one checker;
     * isParentReachable asks it about the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Lower-cases the literal and appends a suffix, so the result is always "radio_event" and is
     * never empty.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Holds the last text passed to setTrackTitle, even when the title view was missing. It is
     * saved under "StatusText" and re-applied in onCreate. The receiver compares it with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    /**
     * Null until onServiceConnected resolves the binder's reference, and cleared again in
     * onDestroy, so each caller must handle null.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null test in onStart keeps
     * a second copy from being registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * When this is null, cache actions fall back to starting AudioCacheService with an explicit
     * action intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set on connect and cleared on disconnect of cacheServiceConnection.
     */
    private boolean cacheBound;

    /**
     * Same lifecycle as audioServiceReceiver: created in onStart, unregistered and set to null in
     * onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receives the load, expand, save and error broadcasts that follow loadPlaylist,
     * expandPlaylist and savePlaylist requests.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

// Track info

    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog. It is read from the scroll view when state
     * is saved, and re-applied by a posted scrollTo once the description has been laid out.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of the track info dialog. showTrackInfo fills them,
     * onSaveInstanceState stores them and onPrepareDialog reads them, and a null or empty value
     * hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Cancelled and dropped in onStop; its work runs on a background thread and only touches the
     * list adapter once it is back on the main thread.
     */
    private CacheSyncTask cacheTask;
    /**
     * The item whose info is being fetched. It is set when Track info is picked and cleared by
     * showTrackInfo, by a spinner cancel or on failure. Because it is saved as a parcelable, a
     * recreated activity still counts track info as showing.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. onDestroy and the spinner's cancel listener both cancel it with
     * interruption and then drop the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it is read from callbacks as well as the main thread.
     * isDifferentFromLastHtml compares a stream URI with it, and an equal URI skips the network
     * fetch. It survives recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True means the playlist comes through the playlist manager service (load, expand, save);
     * false means onCreate builds it synchronously from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the service and the playlist are ready; each place
     * that acts on it clears it so it plays at most once.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when a configuration change retains state and reset on every onPause.
     */
    private boolean configChanging;
    /**
     * True from the moment showTrackInfo schedules the info dialog until OK or cancel closes it.
     * onPrepareDialog fills the views only while it is true.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null whenever the refresh action has been removed from the menu or the menu is not built
     * yet; updateRefreshAction then defers through progressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * The activity's playlist. When the service already holds the same list, this is replaced by
     * the service's instance so both sides share one current index and state.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingCacheConnection;

    /**
     * View references are looked up lazily by their setters. onStop nulls seekBar and
     * trackTitleView so the next use finds them again, and a null trackTitleView also tells
     * updateUi to refresh the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int toolbarSwatch;
    /**
     * -1 means no pending choice. Otherwise it holds 1, 2 or 3 (ringtone, notification, alarm)
     * across the permission dialogs, the system settings screen and their result callbacks,
     * together with the track row in permissionTrackIndex.
     */
    private int permissionType = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so each new message replaces the text of the same
     * toast.
     */
    private Toast toast = null;

    /**
     * Both colours are overwritten by applyToolbarColor, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the toolbar text colour.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * True between onServiceConnected and onStop or a disconnect; together with
     * serviceBindRequested it prevents a second bindService while one is in progress.
     */
    private boolean serviceBound = false;
    /**
     * Each of these flags decides whether onCreateItemContextMenu adds the matching entry, and is
     * checked again in onContextItemSelected before the action runs.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;

    /**
     * true keeps the share action pinned in the toolbar; false removes it from the options menu.
     */
    private boolean showShareOption = true;

    /**
     * Flipped on every blinker tick so the time label alternates between visible and invisible.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread, so every runnable posted to it, including
     * those posted from fetch callbacks, runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Taken from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Drives the paused-state blink of the elapsed time label; startBlinking and stopBlinking
     * start and stop it.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The label is looked up lazily, so a tick before it exists does nothing and leaves
            // blinkState unchanged.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Receives the AudioService binding started in onStart or playTrack and reconciles the
     * service's playlist with this screen's one.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder only exposes a reference to the service, and get() can yield null, which
            // is why the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;
            // Refreshes title, time and buttons right away, since broadcasts sent before the
            // binding existed were only seen if the receiver was already registered.
            updateUi();

            // A service found paused on this playlist resumes the blinking time display, which is
            // otherwise started only by a Paused broadcast.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            // If the service holds no tracks it receives this playlist. If it already holds the
            // same list, the activity adopts the service's instance and repoints the adapter, so
            // the current index is shared. A different non-empty list in the service is left
            // alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.size() == 0) {
                        audioService.setPlaylist(playlist);
                        // Every request in this activity sets player type 3 and disables auto-play
                        // before the service acts on it.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSameAs(p)) {
                            playlist = p;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                            if (pa != null) {
                                pa.setPlaylist(p);
                            }
                        }
                    }

                    // A track index from the launch intent ("AutoPlayTrack") wins over
                    // pendingAutoPlay. Both are cleared after use so the track starts only once.
                    // When the playlist is still null here, setupPlaylistAdapter handles the
                    // request later.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the audio connection: the service object comes from the
            // binder's stored reference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;

            // switchTo is called first with the shared file name, and mergeAndDelete second with
            // this activity's own file name.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio12833_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect also drops any pending cache connection object.
            pendingCacheConnection = null;
        }
    };

    /**
     * Polls the service once a second for the playback position and shows it. It reposts itself
     * only while isPlaying is true, so pausing or stopping ends the loop without explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the label then shows 0:00
                    // instead of a formatted time.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the time label is updated; the reposting uses the
                    // label's view queue instead of the seek bar's.
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPos));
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
     * Set when refresh progress should show but the refresh menu item does not exist yet;
     * onCreateOptionsMenu then expands it. It is saved as "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true when the
     * playlist is expandable, and it is saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * -1 until onCreate fills it from ColorHelper.getAccentColor; ColorHelper.getColorName turns
     * it into the fallback share text.
     */
    int themeIndex = -1;
    /**
     * Row to play from the launch intent, or -1 for none. It is read only on a fresh start, so
     * recreating the activity on rotation does not restart a track.
     */
    private int autoPlayTrack = -1;

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio12833_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything stored here is read back in onCreate, because onRestoreInstanceState only
        // calls its super method.
        super.onSaveInstanceState(outState);

        // The pending item is stored only when a fetch is in progress; onCreate treats its
        // presence as the info dialog still being wanted.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is up. Otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Resolves the shuffle mode in order: the activity's playlist, then the service, then
     * SEQUENTIAL. mode starts as null, so that branch always runs. Example: playlist null and the
     * service in SHUFFLE gives SHUFFLE.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            mode = playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL; // default
        }

        return mode;
    }

    /**
     * Stores the first fully visible row in this activity's private preferences, together with the
     * playlist's player state and current track. setupPlaylistAdapter later scrolls back to
     * "listIndex".
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, and is stored as row 0
            // so the later scrollToPosition gets a valid index.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, including before a configuration change, so the list position is
        // always current when the activity is rebuilt.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The task is cancelled with interruption and the references are dropped before
        // super.onDestroy.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one used by requestWriteSettingsPermission. If the user granted
        // write-settings on that screen and a choice is still pending, the flow continues to the
        // storage permission step; otherwise the choice is discarded.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionType != -1 && permissionTrackIndex != -1) {
                    checkPermissionAndSetAs(permissionType, permissionTrackIndex);
                }
            } else {
                permissionType = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Second stage of set-as: it needs WRITE_EXTERNAL_STORAGE. The choice is recorded first so the
     * dialog and result callbacks can read it. The permission request uses setAsType as its
     * request code. Example: alarm on row 4 gives type 3 and index 4, and request code 3 leads
     * onRequestPermissionsResult to setItemAs(4, TYPE_ALARM).
     */
    private void checkPermissionAndSetAs(final int setAsType, final int trackIndex) {
        permissionType = setAsType;
        permissionTrackIndex = trackIndex;

        boolean permissionAlreadyGranted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!permissionAlreadyGranted) {
            // Android returns true here after an earlier denial, so the user sees an explanation
            // before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int code) {
                                switch (code) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // permissionType was set to setAsType above, so this
                                        // request code matches the one used in the direct request
                                        // below.
                                        ActivityCompat.requestPermissions(Radio12833.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionType);
                                        break;
                                    }
                                    // Cancel or any other button discards the pending choice, so a
                                    // later permission result cannot apply a stale track.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionType = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing with back or a tap outside also discards the choice.
                            public void onCancel(DialogInterface dialog) {
                                permissionType = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        setAsType);
            }
        } else {
            // With the permission already held, types 1, 2 and 3 map to the ringtone, notification
            // and alarm RingtoneManager types, and the pending choice is cleared at once.
            switch (setAsType) {
                case 1:
                    setItemAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionType = -1;
            permissionTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending choice is cleared on every path, including request codes handed to the super
        // method.
        permissionType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the JSON playlist file, accepting a cached copy up
     * to maxCacheAge milliseconds old. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxCacheAge) {
        Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio12833.PlaylistManager.action.LOAD", null, this,
                Radio12833_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio12833_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(intent);
    }

    /**
     * Each entry uses its action tag as group id and the row position as item id, so
     * onContextItemSelected recovers both from the chosen MenuItem. An invalid position adds
     * nothing; a null item still gets a generic header and the set-as and share entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(MENU_ITEM_TAG_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);

                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also requires telephony, matching the check setItemAs makes
                // again.
                if (canSetRingtone && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (canSetNotificationSound) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (canSetAlarmSound) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (canShare) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }


    /**
     * Negative positions are ignored, so a row without a valid position never reaches playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = getAnalyticsEventName();
        String label;
        //noinspection ConstantConditions
        if (eventName != null && eventName.length() > 0
                && (label = this.getActivityTitleForAnalytics()) != null && label.length() > 0) {
        }
    }

    /**
     * Group ids used when building the context menu; the tags handled in onContextItemSelected
     * from 11 to 19 are written as plain numbers.
     */
    private static final int MENU_ITEM_TAG_SET_RINGTONE = 1;
    private static final int MENU_ITEM_TAG_SET_NOTIFICATION = 2;
    private static final int MENU_ITEM_TAG_SET_ALARM = 3;
    private static final int MENU_ITEM_TAG_SET_SHARE = 4;
    private static final int MENU_ITEM_TAG_TRACK_INFO = 6;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position; an entry with id -1 goes straight to the super
        // method.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int tag = item.getGroupId();

        switch (tag) {
            case MENU_ITEM_TAG_SET_RINGTONE:
                // Setting a ringtone takes two stages: write-settings access first (through the
                // system screen when missing), then the storage permission in
                // checkPermissionAndSetAs.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetAs(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;

            case MENU_ITEM_TAG_SET_NOTIFICATION:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetAs(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;

            case MENU_ITEM_TAG_SET_ALARM:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetAs(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;

            // Shares a text about the chosen row. When the built text is empty, a fallback built
            // from the theme colour name is used. A missing playlist or item only shows a toast,
            // and no intent is started.
            case MENU_ITEM_TAG_SET_SHARE:
                if (canShare) {
                    String text = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            text = buildNowPlayingText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ColorHelper.getColorName(this, this.themeIndex));
                            }
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    Intent intent = null;
                    // The send intent is started directly without a chooser, and only when some
                    // text was produced.
                    if (text != null) {
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Stores the item and shows the spinner dialog; onPrepareDialog for that dialog starts
            // the actual fetch.
            case MENU_ITEM_TAG_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);

                    if (item1 != null) {
                        item1.type.isLiveStream();
                        pendingTrackInfoItem = item1;

                        showDialog(TRACK_INFO_SPINNER_DIALOG);
                    }
                }
                return true;

            // Queues a download that ends by starting a PLAY request to AudioService through a
            // PendingIntent. A nested PendingIntent lets the service reload this playlist file.
            // Live streams and items that are not downloadable are skipped.
            case 11: {
                // download the track, then play it
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);

                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // Fresh ids from IdGenerator serve as request codes. PendingIntents whose
                        // intents differ only in extras are matched as the same one, so a shared
                        // code would reuse an earlier track's play request.
                        int notificationId = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String title = item1.title;

                        Intent playIntent = new Intent("com.mivorio.dev130378.app157393.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio12833_PlaylistManager.getKeyPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio12833_PlaylistManager.createLoadIntent(this, "Radio12833_playlist.json");
                        int loadRequestCode = IdGenerator.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode,
                                loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                                notificationId, playIntent, 0);

                        if (playPendingIntent != null) {
                            // A bound cache service gets the request directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same pending intent
                            // to the service.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item1.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }

                            String eventName = getAnalyticsEventName();
                            String label;
                            //noinspection ConstantConditions
                            if (eventName != null && eventName.length() > 0
                                    && (label = this.getActivityTitleForAnalytics()) != null && label.length() > 0) {
                            }
                            return true;
                        }

                        // Reached only when no play PendingIntent was obtained; no download is
                        // queued then.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }

            // Downloads without playing. A bound service is called directly; otherwise a DOWNLOAD
            // intent with AUTOPLAY false is sent. Live streams and items that are not downloadable
            // are skipped silently.
            case 12:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item1.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", item1.uri);
                        downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            // Cancelling a download works only through a bound cache service; without one nothing
            // happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                        return true;
                    }
                }
                return true;

            // Both tags simply play the row, like a tap on it.
            case 14:
            case 15: {
                playTrack(position);

                String eventName = getAnalyticsEventName();
                String label;
                //noinspection ConstantConditions
                if (eventName != null && eventName.length() > 0
                        && (label = this.getActivityTitleForAnalytics()) != null && label.length() > 0) {
                }
                return true;
            }

            // Pausing applies only when the service is on this playlist and the row is its current
            // track; the request goes through startService with the service's pause action.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            // Same guard as pause: only the current track of the playlist the service is playing
            // can be stopped from its row.
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            // For the current track, playback stops before its saved progress is reset. For other
            // rows the progress is reset only when the cache service is bound. The list is redrawn
            // only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            // Progress is stored per URI, so resetting it here affects any
                            // playlist holding the same URI.
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Removes the cached copy of the row's file. A bound service is called directly;
            // otherwise a DELETE intent with the URI is sent.
            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item1.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", item1.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Below API 23 the write-settings permission is granted at install time; from 23 on
     * Settings.System.canWrite reports whether the user allowed it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * First stage of set-as: it records the choice and asks for confirmation. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * the flow from there.
     */
    private void requestWriteSettingsPermission(final int setAsType, final int trackIndex) {
        permissionType = setAsType;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int code) {
                        switch (code) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app157393"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons, so it tells them apart by the button code it receives.
     * Back or an outside tap triggers cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Checks in order that external storage is mounted, a playlist and item exist, the item is not
     * a live stream and, for ringtones, telephony exists. Each failure shows a toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back
     * through broadcasts to SetRingtoneReceiver.
     */
    private void setItemAs(int position, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException; the callers here pass only the three supported types.
     */
    private String getRingtoneTypeName(int type) {
        int nameId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Moves the playlist's current index, looks the item up through the adapter, hands the
     * playlist to the service and sends PLAY with the track index. Without a service only the
     * index changes. Without a binding it binds with the same intent; otherwise it refreshes the
     * UI at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem i = pa != null ? pa.getItem(position) : null;
        if (i != null) {
            if (audioService != null) {
                // Sinchronizuoti:
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Clearing the cached title view makes updateUi fetch the now-playing text again
                // instead of keeping the previous title.
                trackTitleView = null;

                if (!serviceBound) {
                    // Marked before bindService so onStart does not issue a second bind while this
                    // one is pending.
                    serviceBindRequested = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateUi();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play sends the playlist's current index, or 0 without a playlist, and always gives
            // the service this playlist first.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    play.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    play.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
                    startService(play);

                    String eventName2 = getAnalyticsEventName();
                    String label2;
                    //noinspection ConstantConditions
                    if (eventName2 != null && eventName2.length() > 0
                            && (label2 = this.getActivityTitleForAnalytics()) != null && label2.length() > 0) {
                    }
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            } else if (id == R.id.prev) {
                // While the service is on this playlist, Previous and Next go to the service.
                // Otherwise only the local playlist cursor moves and the list is redrawn to show
                // it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the resolved mode, with a toast
                // naming the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so each tap cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds the text wrapped by the listening_to string. Example: title "Song", artist "A", empty
     * album, year "1999" gives "Song (A, 1999)", followed by a space and the URI when the item has
     * a shareable URI. An item without a title falls back to its URI alone, and a null item yields
     * the wrapper around an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String nowPlayArtist = item.title;
            if (nowPlayArtist != null && nowPlayArtist.length() > 0) {
                String t1 = item.artist;
                String t2 = item.album;
                String t3 = item.year;

                boolean hasT1 = t1 != null && t1.length() > 0;
                boolean hasT2 = t2 != null && t2.length() > 0;
                boolean hasT3 = t3 != null && t3.length() > 0;

                // The parentheses appear only when at least one of artist, album or year is
                // present, and the parts are joined with ", " in that order.
                if (hasT1 || hasT2 || hasT3) {
                    nowPlayArtist += " (";
                    if (hasT1) {
                        nowPlayArtist += t1;

                        if (hasT2) {
                            nowPlayArtist += ", " + t2;
                        }

                        if (hasT3) {
                            nowPlayArtist += ", " + t3;
                        }
                    } else if (hasT2) {
                        nowPlayArtist += t2;

                        if (hasT3) {
                            nowPlayArtist += ", " + t3;
                        }
                    } else if (hasT3) {
                        nowPlayArtist += t3;
                    }
                    nowPlayArtist += ")";
                }

                if (item.hasShareableUri()) {
                    if (nowPlayArtist.length() > 0) {
                        nowPlayArtist += " ";
                    }
                    nowPlayArtist += item.uri;
                }

                nowPlaying = nowPlayArtist;
            } else {
                nowPlayArtist = item.uri;
                if (nowPlayArtist != null && nowPlayArtist.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }


    /**
     * Managed dialog ids: showDialog calls onCreateDialog only the first time per id and
     * onPrepareDialog every time, which is where both dialogs get their content.
     */
    static final int TRACK_INFO_SPINNER_DIALOG = 3;

    static final int TRACK_INFO_DIALOG = 2;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag so onPrepareDialog and
                                // onSaveInstanceState stop treating the dialog as visible.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }
            case TRACK_INFO_SPINNER_DIALOG:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch, forgets the pending item and removes the
                // dialog, so the next showDialog builds a fresh one. It does nothing when no task
                // is running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(TRACK_INFO_SPINNER_DIALOG);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each section (artist, album, year, shoutcast, description) shows its heading,
                // divider and text when its string is non-empty, and sets all three to GONE
                // otherwise. The title falls back to a "no title" string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting the scroll lets it run after the new description is laid
                                // out; ScrollView clamps scrollTo to the current content, so
                                // scrolling earlier could stop short.
                                scrollView.post(new Runnable() {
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
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Showing the spinner starts the fetch for the pending item. Live streams use
            // StreamInfoDownloader, assets an AssetTrackInfoTask on a file descriptor, and other
            // items a UrlTrackInfoTask on the URI. The task is kept in trackInfoTask so it can be
            // cancelled.
            case TRACK_INFO_SPINNER_DIALOG:
                AudioItem item = pendingTrackInfoItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // When the stream URI equals lastBadHtml, no download is started and the
                        // dialog shows with empty stream info.
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingTrackInfoItem = item;

                            StreamInfoDownloader.DownloadListener2 callback = new Radio12833DownloadListener(this, item);

                            StreamInfoDownloader task = new StreamInfoDownloader(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;

                        TrackInfoCallback callback = new Radio12833InfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String filePath = item.uri;
                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: folder "music" and URI "a.mp3" open "music/a.mp3".
                                String assetDir = playlist != null ? playlist.folder : null;
                                if (assetDir != null && !"".equals(assetDir)) {
                                    filePath = assetDir + "/" + filePath;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Radio12833ShowInfoTask(this, item));
                                }
                            }
                        } else {
                            UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item, for example when the spinner comes back after
                    // recreation without one, an error runnable is posted.
                    if (handler != null) {
                        handler.post(new Radio12833ErrorTask(this));
                    }
                }
                break;
        }
    }

    /**
     * A null URI never counts as different; while lastBadHtml is null every non-null URI does.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state, then on the UI thread removes the spinner and fills the dialog
     * fields from the item and the stream result. Artist, album and year are blanked, the
     * description comes from the item, and the scroll resets to the top. showingTrackInfo is set
     * before showDialog so onPrepareDialog fills the views.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(TRACK_INFO_SPINNER_DIALOG);

                    String shoutcast;

                    // StreamInfo.empty() is compared by identity, so an empty result shows only
                    // the item title and no shoutcast block.
                    if (result != null && result != StreamInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line. Example: item
                        // "Station" and song "Tune" give "Station", an empty line, then "Tune".
                        trackInfoTitle = result.getSongTitle().length() > 0
                                ? item.title + lineSep + lineSep + result.getSongTitle() : item.title;
                        shoutcast = "";
                        // The shoutcast block has five lines: online or offline status, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate,
                        // separated by the platform line separator.
                        shoutcast += getString(
                                result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSep;
                        shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners,
                                result.uniqueListeners) + lineSep;
                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep;
                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep;
                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Inflates the radio options menu. The share item is pinned or removed according to
     * showShareOption. The refresh item stays only when refreshNeeded, and a deferred progress
     * request is replayed once it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareOption) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            // The item is remembered so updateRefreshAction and hideRefreshAction can expand or
            // collapse its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Expands the refresh item's action view. When the item does not exist yet, progressWhenReady
     * stays true so onCreateOptionsMenu retries.
     */
    private void updateRefreshAction() {
        boolean retryLater = false;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            retryLater = true;
        }

        progressWhenReady = retryLater;
    }

    /**
     * Collapses the refresh action view if present and drops any deferred request, so a later menu
     * rebuild does not show progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * handled starts true. Items that leave it false still get their local effect and are then
     * offered to the super method, whose true result wins. Otherwise the method returns handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        switch (id) {
            case R.id.shuffle_mode_off:
                // Shuffle changes apply locally and pass no toast text, yet return unhandled so
                // the super method also sees the selection.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item is passed on unhandled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                // Prefers the service's now-playing text while it is active and not the no_track
                // string, followed by the current item's shareable URI. Otherwise the text is
                // built from the playlist's current item. The theme colour name is the last
                // fallback.
                String text = "";

                if (audioService != null && audioService.isActive()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem item1 = playlist.getCurrentItem();
                            text = buildNowPlayingText(item1);
                        }
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorHelper.getColorName(this, this.themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt so
                // setupPlaylistAdapter can scroll back to it.
                saveListPosition();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String activityTitleForAnalytics;
                if (eventName != null && eventName.length() > 0
                        && (activityTitleForAnalytics = this.getActivityTitleForAnalytics()) != null
                        && activityTitleForAnalytics.length() > 0) {
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved row. With both playlist and service present it acts on a pending auto-play request.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio12833));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            Playlist p = audioService.getPlaylist();
            // The variable holds the result of isSameAs(p), so a paused service leads to playback
            // only when its playlist is not the same as this one; a stopped service always does.
            boolean playlistDifferent = playlist.isSameAs(p);

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistDifferent)) {
                playTrack(autoPlayTrack);
            }
            // The launch track is cleared whether or not it was played, so the request is tried
            // once only.
            autoPlayTrack = -1;
        } else if (pendingAutoPlay) {
            Playlist p = audioService.getPlaylist();
            boolean playlistDifferent = playlist.isSameAs(p);

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistDifferent)) {
                playTrack(0);
            }
        } else {
            return;
        }

        // Reached only after one of the two auto-play branches, so pendingAutoPlay is cleared only
        // when it was acted on.
        pendingAutoPlay = false;
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for repeat and shuffle modes, separate from the
        // activity-private file that saveListPosition uses.
        return getSharedPreferences("com.mivorio.dev130378.app157393.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist and persists it as "REPEAT_MODE". The toast
     * appears only with non-empty text, so the options menu path, which passes null, changes modes
     * silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String messageText) {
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

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Sets the mode on the activity's playlist and separately on the service's playlist, which
     * covers the case where they are different objects. It persists the mode as "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String messageText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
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

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    private void showToast(String msg) {
        if (msg != null) {
            if (msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * -1 means derive the colour from the toolbar theme's text colour. If the theme attribute is
     * missing, themeColor keeps its previous value. The accent colour is the theme's tint of that
     * colour, and the play, pause and stop buttons and the title and time labels are recoloured.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.themeColor = color;
            }
        } else {
            this.themeColor = color;
        }

        this.accentColor = this.themeColor;
        int accentThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (accentThemeId != 0) {
            this.accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, accentThemeId), this.themeColor);
        }

        ImageView controlButton = (ImageView) findViewById(R.id.play);
        if (controlButton != null) {
            controlButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        controlButton = (ImageView) findViewById(R.id.pause);
        if (controlButton != null) {
            controlButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView controlText = (TextView) findViewById(R.id.track_title);
        if (controlText != null) {
            controlText.setTextColor(this.themeColor);
        }

        controlText = (TextView) findViewById(R.id.time_current);
        if (controlText != null) {
            controlText.setTextColor(this.themeColor);
        }

        controlButton = (ImageView) findViewById(R.id.stop);
        if (controlButton != null) {
            controlButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        // A -1 swatch leaves the controls background unchanged; the text colour is always passed
        // on, so a -1 text colour triggers the theme lookup.
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarSwatch);
            }
        }

        applyToolbarColor(toolbarTextColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the ad into the content ad container after the base class's delayed hook.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio12833_activity_title);

        // The controls layout is inflated into the stub before the buttons are looked up below;
        // setting NO_ID leaves the inflated layout with its own root id.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);

            // If inflation yields nothing, the stub is hidden so no empty area is left.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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

        if (this.themeIndex == -1) {
            this.themeIndex = ColorHelper.getAccentColor(this);
        }

        // also true while track info is still being fetched
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The saved title is shown at once so the label is filled before the service binds and
            // sends updates.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = this.getIntent();
        // The launch extra is read only on a fresh start, not when restoring state, so rotation
        // does not replay auto-play.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        int typesResId = R.array.Radio12833_track_types;

        // While the manager is not busy, an expandable playlist is requested asynchronously and
        // anything else is built here at once. While it is busy, a fresh start only recomputes the
        // flags, and an ongoing expansion shows refresh progress.
        if (!Radio12833_PlaylistManager.isLoadingOrExpanding(this)) {
            // not loading the playlist yet
            playlistExpandable = Playlist.isExpandable(this, typesResId, R.array.Radio12833_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long cacheAge = 24 * 60 * 60 * 1000; // millisecs
                // While the track info dialog is wanted, a maximum age of 0 is passed instead of
                // one day.
                if (this.showingTrackInfo || showingTrackInfo) {
                    cacheAge = 0;
                }

                loadPlaylist(cacheAge);
            } else {
                // build the playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio12833/radio_playlist_157393_130378_12833";
                // withResources returns the expander to use, so the result replaces the local
                // variable.
                expander = expander.withResources(this, R.array.Radio12833_track_files, R.array.Radio12833_track_titles, R.array.Radio12833_track_descriptions, typesResId);

                // Automatic expansion with repeat OFF and the resolved shuffle mode, keyed by this
                // class name; expandPlaylist builds its skeleton with the same settings.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                playlist = expander.build();
                setupPlaylistAdapter();
            }
        } else {
            // already loading playlist
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, typesResId, R.array.Radio12833_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio12833_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front, even
        // before playback starts.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarColor(-1);
    }

    /**
     * The in-memory playlist goes to the manager through its static setLoadedPlaylist before the
     * SAVE intent is sent, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio12833.PlaylistManager.action.SAVE", null, this,
                Radio12833_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio12833_playlist.json");
        Radio12833_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist on every stop unless the manager is already saving or
        // expanding, which would otherwise write the file twice.
        if (playlistExpandable && !Radio12833_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding here pairs with the bind in onStart or playTrack. Clearing
        // serviceBindRequested lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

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

        // Dropping cached views and collapsing the refresh action means onStart and updateUi
        // rebuild this state from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    private boolean serviceBindRequested = false;

    /**
     * Loads the player type preference, binds to AudioService with a START intent unless a bind is
     * done or pending, registers the audio, ringtone and playlist manager receivers, and refreshes
     * the UI from whatever service is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamingMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent playIntent = new Intent("com.mivorio.dev130378.app157393.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);

            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app157393.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157393.Radio12833.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app157393.Radio12833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app157393.Radio12833.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app157393.Radio12833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app157393.Radio12833.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateUi();
    }

    /**
     * statusText is updated even when the view is missing, so the text still survives recreation.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Pause is visible and play hidden only when play is true and the service is on this playlist.
     * Example: the service playing another playlist leaves play showing.
     */
    private void updateControls(boolean play) {
        boolean isPlaying = play && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Needs the time label and forces it visible afterwards, so a stop in the middle of a blink
     * cycle never leaves the time hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * False without a service or playlist; otherwise true when the service's playlist isSameAs
     * this one, whatever the playback state.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = false;
        if (audioService != null) {
            if (playlist != null) {
                playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
            }
        }
        return playingThisPlaylist;
    }

    /**
     * Does nothing unless the service is on this playlist. The title is fetched only while
     * trackTitleView is null. An active service shows its position and, while playing, starts the
     * one-second poller; an inactive one shows 0:00. The buttons always follow isPlaying.
     */
    private void updateUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.isActive()) {
                    if (trackTitleView == null) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }

                    int seekPos = audioService.getPosition();
                    String timeText = "0:00";
                    if (seekPos != -1) {
                        timeText = TimeFormatter.format(seekPos);
                    }
                    setCurrentTimeText(timeText);

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                updateControls(audioService.isPlaying());
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track and state.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // When the service already holds a list that isEqualTo the activity's playlist, the
            // index lookup is skipped and only the player state is copied before the handover.
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.isDebugEnabled();

                if (!current.isEqualTo(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        // A different list that the new one is not the same as stays in the
                        // service untouched, and the method returns without handing over.
                        return;
                    }

                    int index = current.getCurrentIndex();
                    // The service's current index is trusted only if the new list holds the item
                    // the service is actually playing there. Otherwise the item is looked up in the new
                    // list, first by identity and then by URI, and -1 means it was not found.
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

                    // An unresolved index of -1 leaves the new playlist's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state so its rows report the same
                // state the service is in.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached also when the service has no playlist yet, in which case the new one is
            // handed over as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Only for expandable playlists: a manager status of EXPANDED starts another expansion, SAVED
     * reloads the file with a one-day maximum age, and any other status leaves things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus st = Radio12833_PlaylistManager.readStatus(this);
            if (st == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (st == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Builds an empty skeleton playlist with the same settings as onCreate and hands it to the
     * manager. It then sends the resource array ids and file name with SAVE_AFTER_EXPANDING set,
     * and shows refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio12833.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio12833_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio12833/radio_playlist_157393_130378_12833";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio12833_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio12833_track_files);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio12833_track_titles);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio12833_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio12833_track_types);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio12833_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the activity as changing configuration; onPause resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service is not on this playlist, so a list the user is not
     * playing keeps its idle controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to name a PlaybackState constant; a missing or
                    // unknown name throws.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            // Preparing shows the new title and the pause button, stops any
                            // blinking and resets progress to zero before playback begins.
                            if (audioService != null) {
                                String trackText = audioService.getNowPlayingText();
                                setTrackTitle(trackText);
                            }

                            updateControls(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // Stopped resets progress, shows play, stops blinking and blanks the
                            // title unless it already shows the no_track text.
                            resetProgress();

                            updateControls(false);
                            stopBlinking();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing runs updateUi so the one-second poller starts for the new
                            // position.
                            updateUi();

                            updateControls(true);
                            stopBlinking();
                            break;
                        case Paused:
                            // Paused shows play and starts the blinking time label.
                            updateControls(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state change so the row indicators match the
                    // new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0, which is formatted and shown like
                        // any other position.
                        int seekPos = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);

                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        int seekPos = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                } else if ("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string. A stopped service blanks a
                    // non-empty text unless the title already shows no_track, matching what the
                    // Stopped state does.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev130378.app157393.broadcast.ERROR".equals(action)) {
                    // Errors replace the track title only when the broadcast carries a message.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the live player, on a
     * background thread, and returns whether anything changed. onPostExecute redraws the list only
     * for a true result of a task that was not cancelled. The activity field must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio12833 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean) result;
            if (!isCancelled()) {
                if (hasChanges) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean hasChanges = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // Both values are read once per run; the first decides whether cached files are
                // checked at all, the second whether queued items are downloaded.
                boolean hasWifi = NetworkUtils.isStorageAvailable();
                boolean autoCache = NetworkUtils.isOnline();

                if (activity.audioService != null) {
                    boolean playlistMatchesLivePlayer = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem livePlayerItem;

                    // Only a playlist the service is playing has a live item; otherwise
                    // AudioItem.empty() stands in so that no row matches it.
                    if (playlistMatchesLivePlayer) {
                        livePlayerItem = activity.audioService.getCurrentItem();
                    } else {
                        livePlayerItem = AudioItem.empty();
                    }

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemPath = item.uri;

                            boolean isLivePlayerItem = item.isSameAs(livePlayerItem);

                            if (activity.audioCacheService.containsItem(itemPath)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(itemPath);
                                // A persistent record stays persistent only when the hasWifi check
                                // passes and its file exists. Example: with hasWifi false,
                                // cachedValid stays false and the record loses its persistent
                                // flag.
                                if (ci.persistent) {
                                    boolean cachedValid = false;
                                    if (hasWifi
                                            && activity.audioCacheService != null
                                            && ci.fileName != null
                                            && ci.fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getCachedPath(ci.fileName);
                                        File cachedFile = new File(filePath);

                                        cachedValid = cachedFile.exists();
                                    }

                                    if (!cachedValid) {
                                        activity.audioCacheService.setPersistent(itemPath, false);

                                        hasChanges = true;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = ci.state;

                                    // A downloaded record becomes persistent when its file exists
                                    // and is reset to NONE otherwise; either way it counts as a
                                    // change.
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedValid = false;
                                        if (hasWifi
                                                && activity.audioCacheService != null
                                                && ci.fileName != null
                                                && ci.fileName.length() > 0) {
                                            String filePath = activity.audioCacheService.getCachedPath(ci.fileName);
                                            File cachedFile = new File(filePath);

                                            cachedValid = cachedFile.exists();
                                        }

                                        if (cachedValid) {
                                            activity.audioCacheService.setPersistent(itemPath, true);
                                        } else {
                                            activity.audioCacheService.setStatus(itemPath, CacheItem.CacheState.NONE);
                                        }

                                        hasChanges = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = ci.state;

                                // With autoCache true a queued, downloadable, non-live item is
                                // downloaded now; live streams stay queued.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri);
                                        }
                                    }
                                } else {
                                    // A PLAYING or STREAMING record that is not the live player's
                                    // current item is set to STOPPED, so at most the live item
                                    // keeps a playing state.
                                    if (cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!playlistMatchesLivePlayer || !isLivePlayerItem) {
                                            activity.audioCacheService.setStatus(itemPath,
                                                    CacheItem.CacheState.STOPPED);
                                            hasChanges = true;
                                        }
                                    }
                                }
                            }

                            // The live item gets STREAMING, PLAYING or PAUSED even without an
                            // earlier cache record. A player that is neither playing nor paused is
                            // skipped without counting a change.
                            if (playlistMatchesLivePlayer && isLivePlayerItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemPath,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(itemPath,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(itemPath,
                                                CacheItem.CacheState.PAUSED);
                                    } else {
                                        continue;
                                    }
                                }

                                hasChanges = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; playing states are left alone.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemPath = item.uri;

                            if (activity.audioCacheService.containsItem(itemPath)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(itemPath);
                                if (ci.persistent) {
                                    boolean cachedValid = false;
                                    if (hasWifi
                                            && activity.audioCacheService != null
                                            && ci.fileName != null
                                            && ci.fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getCachedPath(ci.fileName);
                                        File cachedFile = new File(filePath);

                                        cachedValid = cachedFile.exists();
                                    }

                                    if (!cachedValid) {
                                        activity.audioCacheService.setPersistent(itemPath, false);

                                        hasChanges = true;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = ci.state;

                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedValid = false;
                                        if (hasWifi
                                                && activity.audioCacheService != null
                                                && ci.fileName != null
                                                && ci.fileName.length() > 0) {
                                            String filePath = activity.audioCacheService.getCachedPath(ci.fileName);
                                            File cachedFile = new File(filePath);

                                            cachedValid = cachedFile.exists();
                                        }

                                        if (cachedValid) {
                                            activity.audioCacheService.setPersistent(itemPath, true);
                                        } else {
                                            activity.audioCacheService.setStatus(itemPath, CacheItem.CacheState.NONE);
                                        }

                                        hasChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The result is boxed because the task is raw-typed and onPostExecute casts it back to
            // Boolean.
            return new Boolean(hasChanges);
        }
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
     * Handles playlist manager results. A loaded or expanded playlist replaces the activity's one
     * and is synced to the service and the adapter; a missing file triggers expansion; and an
     * expansion error hides refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app157393.Radio12833.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist,
                // or one the old playlist isSameAs. It stays false without a service.
                boolean playingWholePlaylist = false;

                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    playingWholePlaylist = p == null || p.isSameAs(playlist);
                }

                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

                // Read while the old playlist is still in place, so the user's shuffle choice
                // carries over to the loaded list, while repeat always resets to OFF.
                Playlist.ShuffleMode actionShuffleMode = getPlaylistMode();

                Playlist newInfo = Radio12833_PlaylistManager.getLoadedPlaylist();
                if (newInfo != null) {
                    playlist = newInfo;

                    playlist.repeatMode = mode;
                    playlist.shuffleMode = actionShuffleMode;

                    // The sync runs before the adapter is set up, so the current index taken from
                    // the service is what the list shows.
                    syncWithServicePlaylist(playlist);

                    setupPlaylistAdapter();

                    // The loaded list is written back straight away through the manager.
                    savePlaylist();

                    if (playingWholePlaylist) {
                        // playingWholePlaylist can only be true when audioService was non-null
                        // above, which this dereference depends on.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app157393.Radio12833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be loaded, so the playlist is built by expansion instead.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app157393.Radio12833.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as after a load, without saving, because expandPlaylist already
                // asked the manager to save after expanding. Refresh progress is hidden even when
                // no playlist was delivered.
                boolean playingWholePlaylist = false;

                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    playingWholePlaylist = p == null || p.isSameAs(playlist);
                }

                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode actionShuffleMode = getPlaylistMode();

                Playlist newInfo = Radio12833_PlaylistManager.getLoadedPlaylist();
                if (newInfo != null) {
                    playlist = newInfo;

                    playlist.repeatMode = mode;
                    playlist.shuffleMode = actionShuffleMode;

                    syncWithServicePlaylist(playlist);

                    setupPlaylistAdapter();

                    if (playingWholePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev130378.app157393.Radio12833.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app157393.Radio12833.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant when present; only
                // ERROR_EXPANDING changes the UI, by hiding refresh progress.
                String statusName = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
