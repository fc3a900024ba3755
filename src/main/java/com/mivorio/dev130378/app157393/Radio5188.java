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

/**
 * The activity itself is the click listener for the transport buttons and both playlist adapter
 * listeners; setupPlaylistAdapter passes this for the adapter's listener arguments, so row taps
 * arrive in onItemClick and row long-presses in onCreateItemContextMenu.
 */
public class Radio5188 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Each ID is used as a context menu group ID, while the item ID of that menu entry is the list
     * position. The ringtone, notification and alarm IDs (1, 2 and 3) also serve as runtime
     * permission request codes, which is why onRequestPermissionsResult switches on the same
     * constants.
     */
    private static final int ID_SHARE = 4;
    private static final int ID_RINGTONE = 1;
    private static final int ID_NOTIFICATION_SOUND = 2;
    private static final int ID_ALARM_SOUND = 3;
    private static final int ID_PLAY_STREAM = 14;
    private static final int ID_PLAY_PAUSE = 15;
    private static final int ID_PAUSE = 16;
    private static final int ID_STOP = 17;
    private static final int ID_RESTART = 18;
    private static final int ID_DELETE = 19;
    private static final int ID_DOWNLOAD = 12;
    private static final int ID_REMOVE_FROM_QUEUE = 13;
    private static final int ID_PLAY_AFTER_DOWNLOADING = 11;
    private static final int ID_SHOW_TRACK_INFO = 6;
    /**
     * Dialog IDs for the managed showDialog mechanism; DIALOG_PROGRESS is shown first and its
     * onPrepareDialog case starts the track info fetch, and DIALOG_TRACK_INFO is shown when that
     * fetch delivers a result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Keys into the activity's own preferences from getPreferences: savePlaybackState writes all
     * three, and setupPlaylistAdapter reads the list index back to restore the scroll position.
     */
    private static final String KEY_AUDIO_LIST_INDEX = "listIndex";
    private static final String KEY_AUDIO_MODE = "playerState";
    private static final String KEY_AUDIO_TRACK_INDEX = "currentTrack";
    /**
     * Name of a separate shared preferences file, opened by getAudioPreferences, that holds the
     * chosen shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app157393.AudioActivity";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so an open track info
     * dialog, an in-progress fetch, the refresh indicator state and the title line survive
     * activity recreation.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean enabled = true;

    private TextView trackTitleView;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * -1 means the accent color has not been resolved yet; onCreate then asks ColorHelper for it,
     * and the share actions use its color name as fallback text.
     */
    int accentColor = -1;
    private int toolbarColor;
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list; it is replaced by PlaylistManagerReceiver when a load or
     * expansion finishes and may be swapped for the service's own object in onServiceConnected.
     */
    private Playlist playlist;
    private MenuItem refreshMenuItem;

    /**
     * True when the list comes from the playlist manager (load or expand) instead of being built
     * directly from resources; it decides whether onStop saves the playlist and whether onRestart
     * reloads it.
     */
    private boolean playlistIsExpandable;
    /**
     * Set false in onCreate; when true, setupPlaylistAdapter and onServiceConnected start track 0,
     * and both clear it after acting on it.
     */
    private boolean shouldAutoPlay;
    /**
     * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes the item
     * when this is false.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * Remembers that the refresh indicator should be shown once the menu item exists:
     * updateRefreshMenu sets it when refreshMenuItem is still null, and onCreateOptionsMenu
     * replays it.
     */
    private boolean progressWhenReady;

    private ImageButton stopButton;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheApi pendingDialog;

    /**
     * Read from PodcastPreferences in onStart each time the activity becomes visible.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Both colors start from the same fixed value and are overwritten by applyToolbarTheme once
     * the toolbar theme or swatch color is known.
     */
    private int activeColor = -536870913;
    private int normalColor = -536870913;

    /**
     * serviceBound is true while a connection is live; serviceBinding is set before each
     * bindService call so that onStart and playTrack do not issue a second bind while the first is
     * pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean cacheBound;

    /**
     * pendingPermissionRequest stores the menu group ID (ringtone, notification or alarm) and
     * pendingPermissionType stores the list position, across the asynchronous permission dialogs;
     * -1 in either means no request is outstanding.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * These flags gate both the context menu entries and their handlers; with the values
     * initialised here, only the share entry is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Track info dialog state, kept in fields so that dialog callbacks and background task
     * callbacks can write it and onSaveInstanceState can persist it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the last live stream whose stream info came back null or empty; isNewTrackInfo
     * compares against it so the same stream is not queried again. It is volatile so a write made
     * on another thread is visible to the thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched; non-null from the context menu selection until the
     * result is shown or the fetch is cancelled.
     */
    AudioItem gettingTrackInfo;
    private View trackInfoView;
    TrackInfoTask trackInfoTask;

    /**
     * Current phase of the time text blink; each Blinker tick shows or hides the time view and
     * flips this value.
     */
    private boolean blinkState = false;

    /**
     * Created with the activity, so posted runnables run on the thread that constructed it, which
     * is the main thread; track info callbacks post through it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask preloadTask;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is consumed once,
     * either in setupPlaylistAdapter or in onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private int displayRotation = -1;

    /**
     * One Toast instance is reused by showToast so a new message replaces the text of the previous
     * one.
     */
    private Toast toast = null;

    /**
     * Polls the service for its position about once per second and mirrors it on the seek bar and
     * time text; a position of -1 shows 0:00. The chain ends by itself as soon as the service is
     * no longer playing, and syncPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through a view runs the next tick on the UI thread; the seek bar
                        // is used when it exists, otherwise the time view.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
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
     * Always returns "radio_event".
     */
    private static String buildEventName() {
        StringBuilder buf = new StringBuilder();
        buf.append("Radio".toLowerCase());
        buf.append("_event");
        return buf.toString();
    }

    /**
     * The intent carries only the file name; the playlist object itself is handed over through the
     * manager's static setter, which is done before startService so it is in place when the SAVE
     * action is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio5188.PlaylistManager.action.SAVE", null,
                this, Radio5188_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio5188_playlist.json");
        Radio5188_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Clears progressWhenReady as well, so a later onCreateOptionsMenu does not show the indicator
     * again.
     */
    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Shows the refresh indicator on the menu item at once if it exists; otherwise the request is
     * stored in progressWhenReady and onCreateOptionsMenu calls this method again after it finds
     * the item.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Picks the shuffle mode in order of precedence: the activity's playlist, then the service's,
     * then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Builds a playlist shell (path, automatic expansion, current shuffle mode, repeat off, class
     * name as id), makes it the manager's current playlist and sends EXPAND with the resource
     * array IDs for files, titles, descriptions and types. The result comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and PlaylistManagerReceiver hides the refresh
     * indicator shown here.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev130378.app157393.Radio5188.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio5188_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio5188/radio_playlist_157393_130378_5188";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Read before the shell replaces anything, so a shuffle mode already chosen carries into
        // the expanded list.
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist p = expander.build();
        Radio5188_PlaylistManager.setCurrentPlaylist(p);
        i.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio5188_track_files);
        i.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio5188_track_titles);
        i.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio5188_track_descriptions);
        i.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio5188_track_types);
        i.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio5188_playlist.json");
        // Asks the manager to save the expanded list to the same JSON file, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        i.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        updateRefreshMenu();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position saved by savePlaybackState and handles auto-play. Without a bound service it
     * returns before auto-play, leaving autoPlayTrack and shouldAutoPlay for onServiceConnected.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio5188));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }
        // Defaults to row 0 when no index was stored.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int scrollPos = settings.getInt(KEY_AUDIO_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }

        if (playlist != null) {
            if (audioService == null) return;
            // An explicit track from the launching intent wins over the plain auto-play flag.
            // Example: launched with AutoPlayTrack 2 while the service is stopped, track 2 starts;
            // if the service is paused on this same playlist, nothing starts so the paused track
            // is kept, but autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                final Playlist ap = audioService.getPlaylist();
                final boolean isSame = playlist.isSameAs(ap);
                // Playback is started only when the service is idle or is paused on some other
                // playlist; a playing service, or one paused on this list, is left alone.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!shouldAutoPlay) {
                    return;
                }
                final Playlist ap = audioService.getPlaylist();
                final boolean isSame = playlist.isSameAs(ap);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            // Reached only when playback was considered, so the auto-play request is used at most
            // once.
            shouldAutoPlay = false;
        }
    }

    /**
     * Stores the first fully visible row, the player state name and the current track index. A
     * RecyclerView reports NO_POSITION when no row is fully visible, which is stored as 0. commit
     * writes synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = settings != null ? settings.edit() : null;
            if (ed != null) {
                ed.putInt(KEY_AUDIO_LIST_INDEX, listIndex);
                if (playlist != null) {
                    // The player state and index are written only when a playlist exists;
                    // otherwise the previously stored values remain.
                    ed.putString(KEY_AUDIO_MODE, playlist.playerState.name());
                    ed.putInt(KEY_AUDIO_TRACK_INDEX, playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A recommendedColor of -1 means derive the text color from the toolbar_theme attribute; if
     * that attribute resolves to 0 the stored normalColor is kept unchanged. The active color is
     * the theme's tint for that normal color. The normal color is then applied to the play, pause
     * and stop icons and to the title and time texts.
     */
    private void applyToolbarTheme(int recommendedColor) {
        int normalColor = recommendedColor;
        if (normalColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.normalColor = normalColor;
            }
        } else {
            this.normalColor = normalColor;
        }
        // activeColor falls back to the normal color when the toolbar theme attribute is absent.
        activeColor = this.normalColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.normalColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView ttv = (TextView) findViewById(R.id.track_title);
        if (ttv != null) {
            ttv.setTextColor(this.normalColor);
        }
        TextView ctv = (TextView) findViewById(R.id.time_current);
        if (ctv != null) {
            ctv.setTextColor(this.normalColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so onSaveInstanceState still
     * persists the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by this activity and throws
     * IllegalArgumentException for anything else.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int typeNameID;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameID);
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * position is valid, that the item is not a live stream and, for the ringtone type, that the
     * device has telephony. Each failure shows a long toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and the outcome
     * arrives later as a broadcast.
     */
    private void setAsRingtone(int itemNum, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemNum)) {
                    item = playlist.getItem(itemNum);
                }
                if (item != null) {
                    // Live streams are rejected because they have no fixed file to assign.
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                    ringtoneService.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneService.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneService.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneService);
                } else {
                    final String err = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                }
            } else {
                final String err = getString(R.string.error_no_playlist);
                Toast.makeText(this, err, Toast.LENGTH_LONG).show();
            }
        } else {
            final String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false for null and for the URI recorded as giving empty stream info. Example: after
     * a stream's info comes back empty its URI is stored in lastBadHtml, so the next request for
     * that URI returns false and onPrepareDialog shows empty info without another download.
     */
    private boolean isNewTrackInfo(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Requires a bound cache service and a non-empty file name, resolves the name to a path
     * through the service and checks that the file exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Stores the pending action and position, then asks for confirmation. OK opens the system
     * screen for modifying system settings for this package with request code 50, and
     * onActivityResult resumes the flow from there; Cancel, any other button or dismissing the
     * dialog clears the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int listItem) {
        pendingPermissionRequest = type;
        pendingPermissionType = listItem;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.mivorio.dev130378.app157393"));
                        startActivityForResult(i, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio5188.this.pendingPermissionRequest = -1;
                        Radio5188.this.pendingPermissionType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio5188.this.pendingPermissionRequest = -1;
                Radio5188.this.pendingPermissionType = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Second permission gate, run once system settings may be written. Without
     * WRITE_EXTERNAL_STORAGE it either shows a rationale dialog first or requests the permission
     * directly, in both cases with the action ID as request code; onRequestPermissionsResult then
     * finishes the job. With the permission already granted it sets the sound at once and clears
     * the pending pair.
     */
    private void checkPermissionThenSetAs(int type, int listItem) {
        pendingPermissionRequest = type;
        pendingPermissionType = listItem;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingPermissionRequest as request code, which
                                // still equals the type set above unless a Cancel cleared it in
                                // between.
                                ActivityCompat.requestPermissions(Radio5188.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio5188.this.pendingPermissionRequest = -1;
                                Radio5188.this.pendingPermissionType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio5188.this.pendingPermissionRequest = -1;
                        Radio5188.this.pendingPermissionType = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Only the three sound IDs do something here; any other type still reaches the reset
        // below.
        switch (type) {
            case ID_RINGTONE:
                setAsRingtone(listItem, RingtoneManager.TYPE_RINGTONE);
                break;
            case ID_NOTIFICATION_SOUND:
                setAsRingtone(listItem, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ID_ALARM_SOUND:
                setAsRingtone(listItem, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * The request code is the action ID and pendingPermissionType holds the list position stored
     * before the request. An empty result array, which the platform delivers when the request is
     * interrupted, or a denial does nothing. The pending pair is cleared on every path, including
     * codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case ID_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case ID_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ID_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be a
     * different object, then stores the mode name under PLAYLIST_MODE. A toast appears only when a
     * message is passed; the menu handlers pass null, the indicator button passes text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the repeat mode through its setter while the activity's playlist gets the
     * field set directly; the name is stored under REPEAT_MODE in the same preferences file as the
     * shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Does nothing unless the service is playing this playlist. For an active player it fills the
     * title, but only when no title view is cached (playTrack and onStop clear it to force this),
     * shows the current position, restarts progressUpdater while playing and then sets the play
     * and pause buttons.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlaybackActiveForPlaylist()) {
            boolean playingOrPaused = audioService.isActive();
            if (playingOrPaused) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                String timeStr;
                // A position of -1 from the service is shown as 0:00.
                if (pos != -1) {
                    timeStr = TimeFormatter.format(pos);
                } else {
                    timeStr = "0:00";
                }
                setCurrentTimeText(timeStr);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The row's item is read through the adapter, and nothing happens unless the item exists and
     * the service is bound. The service gets this playlist and a play intent carrying the track
     * index. Clearing trackTitleView makes the next syncPlayerUi fetch the title from the service;
     * when unbound, the bind started here leads to onServiceConnected, which syncs the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The playlist's current index moves even when the play request below cannot be sent.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = pa != null ? pa.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent ai = new Intent(audioService.getPlayAction(), null,
                    Radio5188.this, audioService.getClass());
            ai.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", position);
            startService(ai);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(ai, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerUi();
            }
        }
    }

    /**
     * The requested state is combined with the playlist check, so playback of another playlist
     * shows the play button here. Exactly one of play and pause is visible whenever both buttons
     * exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlaybackActiveForPlaylist());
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

    /**
     * Compares the activity's playlist with the one the service holds using isSameAs; false when
     * either side is missing.
     */
    private boolean isPlaybackActiveForPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Forces the time text visible after stopping, so a blink phase cannot leave it hidden;
     * nothing happens while the time view is null.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar lazily, since onStop clears the field, and zeroes both the bar and the
     * time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Carries the track position over from the playlist the service is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null service or null new playlist leaves everything as is. When the service holds no
        // playlist the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist ap = audioService.getPlaylist();
            if (ap != null) {
                Playlist.isDebugEnabled();
                // Index carry-over runs only when isEqualTo says the service's list differs from
                // the activity's current one; a service list for which isSameAs fails against the
                // new list is another playlist, and the method returns without touching the
                // service.
                if (!ap.isEqualTo(playlist)) {
                    if (!ap.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is trusted only while the new list holds the
                    // item the service is playing at that index. Otherwise the item is looked up in the new
                    // list, first as an item and then by URL. For example, if the playing station
                    // was at index 4 and the reloaded list adds two entries before it, the lookup
                    // finds it at 6, and 6 becomes the new current index.
                    int newTrackNum = ap.getCurrentIndex();
                    if (newTrackNum == -1
                            || !newPlaylist.isValidIndex(newTrackNum) || !AudioItem.areSame(newPlaylist.getItem(newTrackNum), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newTrackNum = newPlaylist.indexOf(currentItem);
                            if (newTrackNum == -1) {
                                newTrackNum = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newTrackNum = -1;
                        }
                    }
                    // A lookup that finds nothing yields -1, which isValidIndex rejects, so the
                    // new playlist keeps whatever current index it already had.
                    if (newPlaylist.isValidIndex(newTrackNum)) {
                        newPlaylist.setCurrentIndex(newTrackNum);
                    }
                }
                // The player state is copied for every non-null service playlist, so the rows of
                // the reloaded list show the live play, pause or stop state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The same listener handles both buttons, and callers tell them apart by the which argument;
     * back or a touch outside triggers only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // On connection the UI is synced first, then the playlists are reconciled, and only then
        // is any deferred auto-play carried out, so playTrack works with the reconciled playlist.
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {

            // The binder carries a reference to the service object; the checks below tolerate it
            // yielding null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            syncPlayerUi();

            // A service paused on this playlist makes the time text blink.
            if (audioService != null
                    && isPlaybackActiveForPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                final Playlist ap = audioService.getPlaylist();
                // If the service holds a non-empty list that isSameAs ours, the activity adopts
                // the service's object so both share one current index and state; if the service
                // holds no tracks, it is given ours. A non-empty list of another playlist is left
                // with the service.
                if (ap != null && ap.size() != 0) {
                    if (playlist.isSameAs(ap)) {
                        playlist = ap;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(ap);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Unlike setupPlaylistAdapter, this path starts the requested track without
                // checking whether the service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    playTrack(0);
                    shouldAutoPlay = false;
                }
            }
        }

        // Only the bound flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is switched to the shared cache file and the entries kept in
     * this activity's own cache file are merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio5188_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingDialog = null;
        }

    };

    /**
     * Each Blinker tick flips the time view between visible and invisible; the timing belongs to
     * Blinker, started from startBlinking and stopped from stopBlinking.
     */
    private Blinker blinkController = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                        blinkState = !blinkState;
                    }
                }
            });

    /**
     * Background pass over the playlist that brings each cache entry in line with the files on
     * disk and with the live player state. doInBackground reports whether anything changed, and
     * onPostExecute on the UI thread redraws the rows only in that case. The activity field has to
     * be set before execute, since doInBackground reads from it.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio5188 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean dirty = false;
            // Both a playlist and a bound cache service are needed; otherwise nothing is checked
            // and false is returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage availability and the online state are read once per run, so every item
                // in one pass is judged under the same conditions.
                boolean hasWiFi = NetworkUtils.isStorageAvailable();
                boolean canQueue = NetworkUtils.isOnline();
                // With a bound player the pass also fixes playing, streaming and paused entries;
                // without one only persistence and downloaded entries are checked.
                if (activity.audioService != null) {
                    // When the player is on another playlist, the placeholder from
                    // AudioItem.empty() stands in for the current item, so no row here counts as
                    // current.
                    final boolean isPreloading = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = isPreloading ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // The loop checks isCancelled on every item, so the cancel in onStop ends a
                    // long pass early.
                    for (int pass = 0; pass < count && !isCancelled(); pass++) {
                        AudioItem item = activity.playlist.getItem(pass);
                        if (item != null) {
                            final String filePath = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            boolean haveCache = activity.audioCacheService.containsItem(filePath);
                            if (haveCache) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
                                // A persistent entry keeps its persistence only while storage is
                                // available and its cached file exists on disk. Otherwise the flag
                                // is dropped.
                                if (cacheItem.persistent) {
                                    boolean streamable = hasWiFi && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!streamable) {
                                        activity.audioCacheService.setPersistent(filePath, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry whose file is present while storage is
                                    // available becomes persistent; if either condition fails it
                                    // drops to NONE. Both outcomes count as a change.
                                    boolean streamable = hasWiFi && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!streamable) {
                                        activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setPersistent(filePath, true);
                                    }
                                    dirty = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded only while online, and only for
                                // downloadable items that are not live streams.
                                if (canQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming entry left on any row other than the
                                    // current one is set to STOPPED. Example: after switching from
                                    // row 3 to row 5, row 3's stale PLAYING entry becomes STOPPED.
                                    if (!isPreloading || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(filePath,
                                                CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The current item's entry is set from the player's live state even
                            // when it had no cache entry before; a stopped player changes nothing.
                            if (isPreloading && isCurrentItem) {
                                CacheItem.CacheState cacheState;
                                AudioCacheService service;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                    service.setStatus(filePath, cacheState);
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same persistence and downloaded-file checks as above, without any player
                    // state handling.
                    final int count = activity.playlist.size();
                    for (int pass = 0; pass < count && !isCancelled(); pass++) {
                        AudioItem item = activity.playlist.getItem(pass);
                        if (item != null) {
                            final String filePath = item.uri;
                            boolean haveCache = activity.audioCacheService.containsItem(filePath);
                            if (haveCache) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
                                if (cacheItem.persistent) {
                                    boolean streamable = hasWiFi && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!streamable) {
                                        activity.audioCacheService.setPersistent(filePath, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean streamable = hasWiFi && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!streamable) {
                                        activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setPersistent(filePath, true);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(dirty);
        }

        /**
         * Runs on the UI thread; a cancelled task or a pass with no changes skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * The manager answers with a broadcast: PLAYLIST_LOADED when the saved file was usable, or
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.mivorio.dev130378.app157393.Radio5188.PlaylistManager.action.LOAD", null,
                this, Radio5188_PlaylistManager.class);
        i.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio5188_playlist.json");
        i.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * playback started elsewhere does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActiveForPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 0);
                // The state extra has to name a PlaybackState constant; valueOf throws for any
                // other value, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // While preparing, the pause button shows already, blinking stops and the seek bar
                // and time restart at zero.
                case Preparing:
                    if (Radio5188.this.audioService != null) {
                        setTrackTitle(Radio5188.this.audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    syncPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                // After a stop the title is cleared, except when it already shows the no_track
                // text.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // Every state change redraws the rows so each row's play state follows the player.
                RecyclerView.Adapter adapter = Radio5188.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int pos = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    final int pos = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED".equals(action)) {
                // Not needed for radio
            } else if ("com.mivorio.dev130378.app157393.broadcast.ERROR".equals(action)) {
                // Any error message from the service replaces the title line; a missing message
                // leaves it unchanged.
                String message = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, final Intent intent) {
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app157393.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Handles the playlist manager's answers for this activity's playlist: a loaded or expanded
     * playlist is installed, a failed load leads to an expansion, and an expansion error hides the
     * refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app157393.Radio5188.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service holds no
                // playlist or holds one isSameAs the old one, in which case the service is later
                // pointed at the new object.
                boolean isSame = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while the old playlist is still in place, so the previous shuffle mode
                // carries over, while repeat is always reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                final Playlist p = Radio5188_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's track position is carried over before the adapter is set up,
                    // so auto-play decisions and row states see the updated index.
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    // The loaded list is written back to the same file after being installed.
                    savePlaylist();
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // We may have updated the player state (play/pause/stop etc.) and we want that to be
                    // reflected in the UI.
                    syncPlayerUi();
                    // A service paused on this playlist makes the time text blink again after the
                    // reload.
                    if (audioService != null
                            && isPlaybackActiveForPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev130378.app157393.Radio5188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app157393.Radio5188.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded playlist, without the save, since expansion was
                // requested with saving already included.
                boolean isSame = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                final Playlist p = Radio5188_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when the manager had no playlist, so the refresh indicator never stays
                // on after an expansion finishes.
                hideRefreshIndicator();
            } else if ("com.mivorio.dev130378.app157393.Radio5188.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore this
            } else if ("com.mivorio.dev130378.app157393.Radio5188.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra has to name a PlaylistStatus constant; only an expansion
                    // error has an effect, by hiding the refresh indicator.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        hideRefreshIndicator();
                        break;
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                        break;
                    }
                }
            }
        }

    }

    /**
     * Builds the share text for an item: the title with whichever of album, artist and year are
     * non-empty in parentheses, then the URI when it is shareable; without a title the URI alone
     * is used. Example: title T, no album, artist A, year Y gives "T (A, Y)". The result is always
     * wrapped in the listening_to template.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if (item.hasShareableUri()) {
                    // Title and URI are separated by one space.
                    description = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    description = title;
                }
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Stream info counts as present only when it is non-null and not the StreamInfo.empty()
     * object, compared by reference. Then the title gets two line separators and the song title
     * appended when there is one, and a block of lines is built with online or offline status,
     * current and unique listeners, peak, maximum and bitrate. Artist, album and year are always
     * blanked, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcast;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Any non-zero stream status counts as online.
            String statusStr = getString(streamInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            StringBuilder sb = new StringBuilder();
            sb.append(statusStr);
            sb.append(lineSep);
            sb.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners));
            sb.append(lineSep);
            sb.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners));
            sb.append(lineSep);
            sb.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners));
            sb.append(lineSep);
            sb.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));
            shoutcast = sb.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item first, then posts the dialog work to the handler, so a
     * background callback can call this method and the dialogs are still touched only on the main
     * thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                            setTrackInfo(item, streamInfo);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNewTrackInfo(item.uri);
                        }

                    });
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio5188_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is answered by the shared static checker with the "material"
        // argument.
        return parentChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one used when opening the system settings screen in
        // requestWriteSettingsPermission. If writing is now allowed and both pending values are
        // intact, the sound flow resumes at the storage permission step; otherwise the pending
        // pair is dropped. super always receives the result as well.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    checkPermissionThenSetAs(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio5188_activity_title);

        // The radio controls layout is inflated into the stub before the play, pause and stop
        // buttons are looked up below. NO_ID as inflated ID keeps the inflated root's own ID; if
        // inflation returns null the stub is hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            final View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        // Fixed size lets the RecyclerView skip full layout passes when only row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorHelper.getAccentColor(this);
        }

        // Set when a track info fetch was in progress at the time the state was saved; together
        // with showingTrackInfo it forces a fresh playlist load.
        boolean potentiallyHasTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            gettingTrackInfo =
                    savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (gettingTrackInfo != null) {
                potentiallyHasTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                // The saved title is shown at once so the line is not blank until the service
                // reports.
                setTrackTitle(statusText);
            }

            // Restore Refresh action status
            progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not trigger the
        // auto-play request again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        shouldAutoPlay = false;
        // When the manager is idle an expandable playlist is requested asynchronously and any
        // other playlist is built here from resources and shown at once. When the manager is busy
        // only the refresh flags are set; its result arrives through the receiver registered in
        // onStart.
        if (!Radio5188_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio5188_track_types,
                    R.array.Radio5188_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 0 is passed instead of 86400000 when a track info dialog is showing or was being
                // fetched.
                long maxAge = (showingTrackInfo || potentiallyHasTrackInfo) ? 0L : 86400000L;
                // Load the saved playlist if it exists
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Radio5188/radio_playlist_157393_130378_5188";
                Playlist.PlaylistExpander expander = pe.withResources(this,
                        R.array.Radio5188_track_files,
                        R.array.Radio5188_track_titles,
                        R.array.Radio5188_track_descriptions,
                        R.array.Radio5188_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                setupPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio5188_track_types,
                        R.array.Radio5188_track_files);
                // On recreation the flags restored from the bundle are kept instead.
                needRefreshAction = playlistIsExpandable;
            }
            if (Radio5188_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded once at creation.
            displayRotation = display.getRotation();
        }

        // Colors come from the toolbar theme until onToolbarSwatchReady supplies a text color.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int accentColor, int textColor) {
        // -1 means no accent color was found, leaving the controls background unchanged; the text
        // color is applied in any case.
        if (accentColor != -1) {
            toolbarColor = accentColor;
            LinearLayout transport = (LinearLayout) findViewById(R.id.music_controls);
            if (transport != null) {
                transport.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * The share item is forced into the toolbar with its icon when visible, otherwise removed.
     * refreshMenuItem is reset on every inflation so no stale item is used, the refresh item is
     * removed unless needRefreshAction is set, and a refresh indicator requested before the menu
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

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

        refreshMenuItem = null;
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Cases that leave consumed false, such as the shuffle items, are also passed to super;
        // the method returns false only when super does not handle the item.
        boolean consumed = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (id) {
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
            consumed = true;
            break;
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(shuffleMode, null);
            break;
        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(shuffleMode, null);
            break;
        case R.id.repeat_mode_off:
            // Repeat items count as handled only when a playlist exists.
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                consumed = true;
            }
            break;
        case R.id.refresh:
            // The scroll position is saved before the expansion replaces the list, so
            // setupPlaylistAdapter can restore it afterwards.
            savePlaybackState();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            consumed = true;
            break;
        case R.id.goto_current_track:
            // Not supported for radio
            String message = getString(R.string.no_current_track);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            consumed = true;
            break;
        case R.id.share:
            String recommendation = "";
            // Share text is chosen in order: the service's now-playing text in the listening_to
            // template plus the item's URI when shareable, then a description of the playlist's
            // current item, then the accent color name. Example: now-playing text S with a
            // shareable URI U gives the template filled with S, a space and U.
            if (audioService != null
                    && audioService.isActive()) {
                String songTitle = audioService.getNowPlayingText();
                // The no_track placeholder is not worth sharing, so it is skipped.
                if (songTitle != null && songTitle.length() > 0
                        && !songTitle.equals(getString(R.string.no_track))) {
                    String template = getString(R.string.listening_to);
                    recommendation = String.format(template, songTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (recommendation.length() > 0) {
                        recommendation += " ";
                    }
                    recommendation += audioItem.uri;
                }
            } else if (playlist != null
                    && playlist.getCurrentIndex() != -1) {
                recommendation = describeItem(playlist.getCurrentItem());
            }
            if (recommendation.length() == 0) {
                String template = getString(R.string.listening_to);
                recommendation = String.format(template, ColorHelper.getColorName(this, accentColor));
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, recommendation);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
            consumed = true;
            break;
        default:
            break;
        }
        if (!consumed) {
            if (!super.onOptionsItemSelected(item))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
        case R.id.prev:
            // Previous and next go to the service only when it plays this playlist; otherwise the
            // playlist's current position moves locally and the rows are redrawn without starting
            // playback.
            if (isPlaybackActiveForPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        Radio5188.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                final String err = getString(R.string.error_no_playlist);
                Toast.makeText(this, err, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.play:
            // The play button gives the service this playlist and asks it to play the current
            // index, or 0 when there is no playlist; nothing happens while the service is unbound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent ai = new Intent(audioService.getPlayAction(), null,
                        Radio5188.this, audioService.getClass());
                ai.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                ai.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
                startService(ai);
                buildEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        Radio5188.this, audioService.getClass()));
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        Radio5188.this, audioService.getClass()));
            }
            break;
        case R.id.next:
            if (isPlaybackActiveForPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        Radio5188.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                final String err = getString(R.string.error_no_playlist);
                Toast.makeText(this, err, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.indicator_shuffle:
            Playlist.ShuffleMode shuffleMode;
            // Toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with a toast.
            if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
            break;
        case R.id.indicator_repeat:
            // A missing playlist or repeat mode counts as OFF; each press cycles OFF to ONE_TRACK
            // to ALL_TRACKS and back to OFF, with a toast naming the new mode.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
            case OFF:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
            break;
        }
    }

    /**
     * Every entry uses its action as group ID and the row position as item ID, which
     * onContextItemSelected reads back. An invalid position leaves the menu empty, and track info
     * is offered only when the row has an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ID_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean hasTelephony() {
        // Only phones have a telephone service, so use it to guess what device we have.
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony, so only a manager reporting
        // PHONE_TYPE_NONE blocks ringtones.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID holds the row position; -1 means the entry did not come from the playlist
        // menu and goes to super.
        int listItem = item.getItemId();
        if (listItem == -1) {
            return super.onContextItemSelected(item);
        }
        // Cases that break instead of returning reach the final return true, so the selection is
        // reported as handled even when no action was taken.
        switch (item.getGroupId()) {
        case ID_RINGTONE:
            if (ringtoneEnabled) {
                // Writing system settings is checked before the storage permission; when it is
                // missing the settings dialog runs first and onActivityResult continues with
                // checkPermissionThenSetAs.
                if (canWriteSettings()) {
                    checkPermissionThenSetAs(ID_RINGTONE, listItem);
                } else {
                    requestWriteSettingsPermission(ID_RINGTONE, listItem);
                }
                return true;
            }
            break;
        case ID_NOTIFICATION_SOUND:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    checkPermissionThenSetAs(ID_NOTIFICATION_SOUND, listItem);
                } else {
                    requestWriteSettingsPermission(ID_NOTIFICATION_SOUND, listItem);
                }
                return true;
            }
            break;
        case ID_ALARM_SOUND:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    checkPermissionThenSetAs(ID_ALARM_SOUND, listItem);
                } else {
                    requestWriteSettingsPermission(ID_ALARM_SOUND, listItem);
                }
                return true;
            }
            break;
        case ID_PLAY_AFTER_DOWNLOADING: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(listItem);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate codes from IdGenerator are used for the play intent and the
                        // playlist load intent, since PendingIntents with the same code and equal
                        // intents would be treated as one.
                        int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String taskData = audioItem.title;
                        final Intent ai = new Intent("com.mivorio.dev130378.app157393.audio.action.PLAY", null,
                                this, AudioService.class);
                        ai.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", listItem);
                        ai.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            ai.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        ai.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio5188_PlaylistManager.getActionPrefix());
                        if (taskData != null && taskData.length() > 0) {
                            ai.putExtra("com.mivorio.dev130378.app157393.extra.TITLE", taskData);
                        }
                        // The pending load intent lets the audio service reload this activity's
                        // saved playlist when the download finishes and playback starts.
                        final Intent loadIntent = Radio5188_PlaylistManager.createLoadIntent(this,
                                "Radio5188_playlist.json");
                        ai.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, ai, 0);
                        if (pendingIntent == null) {
                            final String err = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With a bound cache service the download is queued directly along with
                        // the autoplay intent; otherwise the cache service is started with a
                        // DOWNLOAD intent asking for autoplay.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                        } else {
                            final Context context = getApplicationContext();
                            final Intent dai = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD",
                                    null, context, AudioCacheService.class);
                            dai.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", audioItem.uri);
                            dai.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", true);
                            dai.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(dai);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            }
            break;
        case ID_SHARE:
            if (shareEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(listItem);
                    if (audioItem != null) {
                        String recommendation = describeItem(audioItem);
                        // describeItem always fills the listening_to template, so this fallback
                        // applies only when that produces an empty string.
                        if (recommendation.length() == 0) {
                            String template = getString(R.string.listening_to);
                            recommendation = String.format(template, ColorHelper.getColorName(this, accentColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, recommendation);
                    } else {
                        final String err = getString(R.string.error_could_not_get_selected_item);
                        Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                    }
                } else {
                    final String err = getString(R.string.error_no_playlist);
                    Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            }
            break;
        case ID_DOWNLOAD:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(listItem);
                // Only downloadable items that are not live streams are downloaded, directly
                // through the bound cache service or through a DOWNLOAD intent with autoplay off.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri);
                        return true;
                    } else {
                        final Context context = getApplicationContext();
                        final Intent dai = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD",
                                null, context, AudioCacheService.class);
                        dai.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", audioItem.uri);
                        dai.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", false);
                        startService(dai);
                        return true;
                    }
                }
            }
            break;
        case ID_REMOVE_FROM_QUEUE:
            // Cancelling a queued download needs a bound cache service; without one the selection
            // falls through as handled.
            if (playlist != null && audioCacheService != null) {
                final AudioItem audioItem = playlist.getItem(listItem);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                    return true;
                }
            }
            break;
        case ID_PLAY_STREAM:
        case ID_PLAY_PAUSE:
            playTrack(listItem);
            buildEventName();
            getActivityTitleForAnalytics();
            return true;
        case ID_PAUSE:
            // Pause and stop act only when the service plays this playlist and the long-pressed
            // row is its current track.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listItem)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent ai = new Intent(audioService.getPauseAction(), null,
                         Radio5188.this, audioService.getClass());
                startService(ai);
                return true;
            }
            break;
        case ID_STOP:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listItem)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent ai = new Intent(audioService.getStopAction(), null,
                         Radio5188.this, audioService.getClass());
                startService(ai);
                return true;
            }
            break;
        case ID_RESTART:
            if (audioService != null && playlist != null) {
                boolean restartPending = false;
                // For the row that is currently playing, playback is reset and its saved progress
                // set to 0; for any other row only the saved progress is reset, which needs a
                // bound cache service. The rows are redrawn afterwards.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listItem)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(listItem), 0);
                    }
                    restartPending = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getUri(listItem), 0);
                    restartPending = true;
                }
                if (restartPending) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        case ID_DELETE:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(listItem);
                if (audioItem != null) {
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent when unbound.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(audioItem.uri);
                        return true;
                    } else {
                        final Context context = getApplicationContext();
                        final Intent dai = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DELETE",
                                null, context, AudioCacheService.class);
                        dai.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", audioItem.uri);
                        startService(dai);
                        return true;
                    }
                }
            }
            break;
        case ID_SHOW_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listItem);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Only the item is stored here; the progress dialog's onPrepareDialog
                        // starts the fetch for it.
                        gettingTrackInfo = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // A running track info task is cancelled and the pending item and service reference are
        // dropped before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's stored status decides: after an expansion the
        // list is expanded again, after a save it is reloaded with the 86400000 limit, and other
        // states do nothing.
        if (playlistIsExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Radio5188_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binding with the START action and player type 3; the flags prevent a second bind while
        // one is live or pending.
        boolean shouldStartService = !serviceBound && !serviceBinding;
        if (shouldStartService) {
            serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev130378.app157393.audio.action.START", null,
                             Radio5188.this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the fields again, so each stays registered exactly once per start.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app157393.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app157393.Radio5188.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.Radio5188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.Radio5188.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.Radio5188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.Radio5188.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the controls in line with a service that may already be connected.
        syncPlayerUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position and track index current even when the
        // process is ended later.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding it.
        if (playlistIsExpandable && !Radio5188_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache sync pass is cancelled; its loop checks isCancelled on each item.
        if (preloadTask != null) {
            preloadTask.cancel(true);
            preloadTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cached views are dropped so they are looked up afresh after the next start, and the
        // refresh indicator is hidden along with its pending flag.
        trackTitleView = null;
        seekBar = null;
        hideRefreshIndicator();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only when non-null, so onCreate reads null when no fetch was
        // pending.
        if (gettingTrackInfo != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfo);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The dialog's scroll offset is captured only while the dialog is showing; otherwise the
        // bundle gets no offset and onCreate reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The track info view is kept in trackInfoView so that onPrepareDialog and
        // onSaveInstanceState can reach it. OK and cancel both clear showingTrackInfo, which stops
        // the dialog from being reopened after recreation.
        switch (id) {
        case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }

                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                };
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
            }
        case DIALOG_PROGRESS: {
                ProgressDialog pdlg = new ProgressDialog(this);
                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and removes the dialog so
                // it is rebuilt fresh next time.
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                removeDialog(DIALOG_PROGRESS);
                            }
                        }

                    };
                pdlg.setOnCancelListener(listener);
                return pdlg;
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
        case DIALOG_TRACK_INFO:
            // Each section (artist, album, year, stream info, description) shows its heading,
            // divider and text only when its value is non-empty and hides all three otherwise. The
            // title falls back to the track_has_no_title text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleControl = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleControl != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleControl.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted because the view has not been laid out yet;
                        // restoring trackInfoScrollY immediately would have no content to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            Runnable action = new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            };
                            scrollView.post(action);
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_PROGRESS: {
                // Chooses the fetch for the pending item: stream info for live streams, embedded
                // tag info for assets, and a URL-based lookup for everything else. With no pending
                // item, as after a recreation with nothing outstanding, the progress dialog is
                // only removed.
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream URI already known to give empty info is shown at once with
                        // empty stream info instead of being queried again.
                        if (isNewTrackInfo(item.uri)) {
                            gettingTrackInfo = item;
                            StreamInfoDownloader streamTask = new StreamInfoDownloader(new StreamInfoDownloader.Listener() {

                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    // A null or empty answer records the URI in lastBadHtml, so
                                    // later requests for this stream skip the download.
                                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, streamInfo);
                                }

                            });
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                            break;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        break;
                    }
                    gettingTrackInfo = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_PROGRESS);
                            // Falls back to the item's own title when the lookup gives none;
                            // album, artist and year become empty strings when there is no info.
                            trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }

                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask trackTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = trackTask;
                        try {
                            String path = item.uri;
                            // A non-empty playlist folder is prefixed to the asset path; for
                            // example folder f and URI a.mp3 open f/a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            trackTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            // When the asset cannot be opened, the progress dialog is removed and
                            // the dialog is shown with the item's title and description only,
                            // since a null stream info takes the plain branch in setTrackInfo.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        showTrackInfo(item, null);
                                    }

                                });
                            }
                        }
                        break;
                    }
                    // Items that are neither live streams nor assets are looked up by their URI in
                    // the background.
                    UrlTrackInfoTask remoteTask = new UrlTrackInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[] { item.uri });
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }

                        });
                    }
                }
                break;
            }
        default:
            break;
        }
    }

}
