/*
 * Drives a playlist screen for radio and audio tracks: it shows the list in a RecyclerView, sends
 * play, pause, stop and skip requests to AudioService by intent, and mirrors that service's state
 * in the title, time text, seek bar and play/pause buttons. The list comes either straight from
 * array resources or through Radio5194_PlaylistManager, whose load, expand and save results arrive
 * as local broadcasts and are read from the manager's static current playlist before being
 * reconciled with the list the service holds. Lifecycle order matters: onStart binds the service
 * and registers the three receivers, and onStop saves, unbinds and unregisters them. Ringtone,
 * notification and alarm requests pass through a write-settings check and then a storage
 * permission request, keeping the chosen row in two pending fields until setAsRingtone hands the
 * item to SetRingtoneService.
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

/**
 * The deprecation suppression covers the managed-dialog calls (showDialog, removeDialog,
 * onCreateDialog, onPrepareDialog) and ProgressDialog used below. The three interfaces let the
 * buttons report taps to onClick and let PlaylistAdapter report row taps and long-press menus back
 * to this activity.
 */
@SuppressWarnings("deprecation")
public class Radio5194 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Permission request codes double as the values stored in pendingRequestCode and as case
     * labels in setSoundWithPermission and onRequestPermissionsResult; each one maps to exactly
     * one RingtoneManager type there.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Activity-result code for the system write-settings screen; onActivityResult matches it to
     * resume the pending sound request.
     */
    private static final int MODIFY_SYSTEM_SETTINGS_REQUEST = 50;

    /**
     * Managed dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Local aliases of the RingtoneManager types, used as case labels in getTypeLabel and sent to
     * SetRingtoneService as the type extra.
     */
    private static final int RINGTONE_TYPE = RingtoneManager.TYPE_RINGTONE;
    private static final int NOTIFICATION_TYPE = RingtoneManager.TYPE_NOTIFICATION;
    private static final int ALARM_TYPE = RingtoneManager.TYPE_ALARM;

    /**
     * Hold one in-flight sound request across dialogs, the settings screen and the permission
     * callback; -1 means none. Callers pass the playlist row as the ringtoneType argument, so
     * pendingRingtoneType carries that row, and setAsRingtone receives it as playlistPosition.
     * Every exit path of the flow resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused by showToast, which replaces its text on each call.
     */
    private Toast toast = null;

    /**
     * Starting colours until applyThemeColor recomputes them from the toolbar theme or from a
     * swatch colour.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int toolbarColor = 0xDFFFFFFF;
    private int controlsColor;
    private String statusText;

    /**
     * -1 marks "not chosen yet"; onCreate then fills in the accent colour, and the share fallback
     * text names this colour through ColorHelper.getColorName.
     */
    int themeColor = -1;

    /**
     * serviceBinding is set as soon as bindService is called and serviceBound only once the
     * connection callback runs; onStart binds only when both are false, so a bind still in
     * progress is not repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both the context-menu entries and their handlers. With the starting values
     * only the share entry is offered; ringtone, notification and alarm entries appear only when
     * their flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Visibility to apply on the next blink tick; flipped after each tick.
     */
    private boolean titleBlinkVisible = false;

    /**
     * The blinker's task flashes the elapsed-time text while playback of this list is paused.
     * Callers that stop the blinker set the view back to VISIBLE, because a tick may have left it
     * hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // A true flag shows the view and a false flag hides it; the flag is then inverted
                // so the next tick does the opposite.
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Created with the activity, so work posted to it runs on the thread that built the activity;
     * showTrackInfo and onPrepareDialog post dialog work through it from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * playlistExpandable is true when the list is managed by Radio5194_PlaylistManager rather than
     * built in place; it decides whether onStop saves and onRestart reloads, and it is kept in the
     * saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * When true, the first track starts once the service and playlist are both ready; onCreate
     * sets it to false.
     */
    private boolean playFirstTrack;

    private boolean cacheBound;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheApi loadTask;

    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    private int displayRotation = -1;

    /**
     * Contents of the track info dialog, kept in fields so onPrepareDialog can fill the views and
     * onSaveInstanceState can carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched; onPrepareDialog starts the fetch when it is set, and
     * completion, cancel or failure clears it.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI compared in differsFromLastBad; a live stream whose URI equals it gets no
     * download and is shown with empty stream info instead. It is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager2;
    private AudioCacheService audioCacheService;
    private MenuItem refreshMenuItem;
    private boolean showRefreshProgress;
    private boolean needRefreshAction;

    /**
     * Shared by every instance; isParentReachable delegates to it.
     */
    private static ParentChecker reachabilityChecker = new ParentChecker();

    /**
     * Builds the share text for one item and wraps it in the listening_to string. Example: title
     * "Song", album "Best", no artist, year "1999" gives "Song (Best, 1999)", followed by a space
     * and the URI when the item reports a shareable URI. With a blank title only the URI is used,
     * without the shareable check; a null item yields an empty title inside the wrapper.
     */
    private String getListeningText(AudioItem currentItem) {
        String title = "";
        if (currentItem != null) {
            title = currentItem.title;
            if (title != null && title.length() > 0) {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesised part lists album, artist and year in that order,
                // comma-separated, and is added only when at least one of them is non-empty.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (currentItem.hasShareableUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += currentItem.uri;
                }
            }
            else {
                // No title: fall back to the bare URI, or to an empty string when the URI is
                // missing too.
                title = "";
                String uri = currentItem.uri;
                if (uri != null && uri.length() > 0)
                    title = currentItem.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Returns true when no TelephonyManager is available or the phone type is anything other than
     * PHONE_TYPE_NONE; it is false only on a device that reports PHONE_TYPE_NONE. setAsRingtone
     * refuses ringtones and the context menu hides the ringtone entry in that false case.
     */
    private boolean isNonPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Second step of the sound flow, after the write-settings check. With storage permission
     * already granted it calls setAsRingtone at once and clears the pending pair; otherwise it
     * asks for the permission, either after a rationale dialog or directly, and the answer arrives
     * in onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int permissionId, int ringtoneType) {
        // Stored first so the dialog listeners and onRequestPermissionsResult can find the request
        // after this method returns.
        pendingRequestCode = permissionId;
        pendingRingtoneType = ringtoneType;
        // Check if we have permission to write data to the device
        int permissionCheck = ContextCompat
            .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Show a rationale first if needed, otherwise request the permission right away
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // showConfirmDialog wires the same click listener to OK and Cancel, so the switch
                // on which separates them: only BUTTON_POSITIVE asks for the permission, any other
                // button and a back-press cancel clear the pending pair.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Ask for external storage permission
                                    ActivityCompat
                                        .requestPermissions(Radio5194.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionId);
            }
        }
        else {
            // Permission already granted: map the request code to its RingtoneManager type; an
            // unknown code sets nothing but the pair is still cleared below.
            switch (permissionId) {
                case RINGTONE_PERMISSION_REQUEST:
                    setAsRingtone(ringtoneType, RINGTONE_TYPE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsRingtone(ringtoneType, NOTIFICATION_TYPE);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setAsRingtone(ringtoneType, ALARM_TYPE);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Records the text in statusText even when no view is found, so it can be saved and restored;
     * the view is looked up lazily, and onStop and playTrack clear the cached reference so the
     * next call looks it up again.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(value);
    }

    /**
     * Same lazy lookup as setTrackTitle, without recording the text.
     */
    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(value);
    }

    /**
     * True only when the service reference and the playlist both exist and the service's playlist
     * isSameAs this one. Service broadcasts and UI updates use it so that state from another
     * screen's list does not show here.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Row to play once, read from the starting intent's "AutoPlayTrack" extra on first creation;
     * -1 means none, and it is reset after use by the connection callback or refreshAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when AudioService binds. It takes the service out of the binder, updates the playback
     * UI, restarts the blink if this list is paused, then reconciles playlists: an empty service
     * gets this list, and a service already holding the same list hands its own instance back so
     * both refer to one object.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service is fetched through the binder's serviceReference, so get() may return
            // null; the later checks on audioService allow for that.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // getPlaylist could return null if the service was killed
                if (serviceList == null || serviceList.size() == 0) {
                    // Service has no usable list: give it this one without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(serviceList)) {
                    // "Reconnect" the playlist
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }
                // A pending auto-play row wins over playFirstTrack; both flags are cleared after
                // one use. Unlike refreshAdapter, this path plays without checking whether the
                // service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Collapses the refresh action view and drops any pending request to show it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        showRefreshProgress = false;
    }

    /**
     * The menu is created after onCreate, so when the refresh item does not exist yet the request
     * is remembered in showRefreshProgress and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showRefreshProgress = false;
        }
        else
            showRefreshProgress = true;
    }

    /**
     * Connection for AudioCacheService; on connect it runs switchTo with the shared cache file
     * name before mergeAndDelete with this screen's own cache file name, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio5194_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Losing the cache service also drops loadTask.
            loadTask = null;
        }
    };

    /**
     * Exactly one of play and pause is visible. Pause shows only when playbackState is true and
     * this list is the one playing; for example, a true state while another screen's list plays
     * still shows play.
     */
    private void updatePlayPauseButtons(boolean playbackState) {
        boolean isPlaying = (playbackState && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The intent carries only the file name, so the list is published through the manager's static
     * slot first and the service is started after it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio5194.PlaylistManager.action.SAVE", null, this,
            Radio5194_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio5194_playlist.json");
        Radio5194_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Called from the info fetch callbacks. It clears the task references immediately and posts
     * the dialog work to the handler. The title gets two line separators and the song title when
     * one is known, and the stream block lists status, listeners, peak, maximum and bitrate;
     * artist, album and year are always blanked here.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the "getting info" progress dialog and drops its cached instance so
                    // the next showDialog recreates it.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String title = audioItem.title;
                    String shoutcast = "";
                    // An identity comparison: it treats info as empty only when it is the very
                    // object StreamInfo.empty() returns, as passed from onPrepareDialog for a URI
                    // matching lastBadHtml.
                    if (info != null && info != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            title += separator + separator + info.getSongTitle();
                        // A non-zero streamStatus selects the online text; the other lines fill
                        // their format strings with the listener counts and bitrate.
                        shoutcast = getString((info.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + separator + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + separator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        title = audioItem.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog fills the dialog from the fields set just above.
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * False for a null URI, so such a stream is never downloaded; otherwise true unless it equals
     * lastBadHtml.
     */
    private boolean differsFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Below Android M no runtime check applies, so the result is true; from M on it reflects
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        return result;
    }

    /**
     * First step of the sound flow when system settings may not be written: records the request,
     * explains it, and on OK opens the system write-settings screen for this package.
     * onActivityResult picks up the return and, if writing is now allowed, continues with
     * setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev130378.app157393"));
                            startActivityForResult(intent, MODIFY_SYSTEM_SETTINGS_REQUEST);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }
        );
    }

    /**
     * Null or empty messages are ignored.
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
     * A -1 argument takes the text colour from the toolbar theme when that attribute exists,
     * otherwise the previous primaryColor stays; any other value is used as is. Because opaque
     * white is also the int -1, passing it takes the theme path. toolbarColor becomes the theme's
     * tint of primaryColor, and the play, pause and stop icons and the title and time texts are
     * tinted with primaryColor.
     */
    private void applyThemeColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
        }
        else {
            this.primaryColor = toolbarColor;
        }
        this.toolbarColor = this.primaryColor;
        int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.toolbarColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.primaryColor);
        }
        // SRC_IN keeps each icon's shape and replaces its pixels with the colour.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
        view = (ImageView)findViewById(R.id.stop);
        if (view != null)
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Throws IllegalArgumentException for anything but the three RingtoneManager types; callers
     * pass only those constants.
     */
    private String getTypeLabel(int type) {
        int resId;
        switch(type) {
            case RINGTONE_TYPE: resId = R.string.ringtone; break;
            case NOTIFICATION_TYPE: resId = R.string.notification_sound; break;
            case ALARM_TYPE: resId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Does nothing unless this list is the one playing. While the service is active it shows the
     * position, with -1 displayed as "0:00", and starts the once-a-second progress updater if
     * playback is running; when inactive it shows "0:00". Buttons follow isPlaying either way.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            boolean isActive = audioService.isActive();
            if (isActive) {
                // setTrackTitle caches the view, so the service's now-playing text is pulled here
                // only on the first update after the reference was cleared or never found.
                if (trackTitleView == null) {
                    this.setTrackTitle(audioService.getNowPlayingText());
                }
                int newPosition = audioService.getPosition();
                String timeString = "0:00";
                if (newPosition != (-1))
                    timeString = TimeFormatter.format(newPosition);
                setCurrentTime(timeString);
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
            else {
                setCurrentTime("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Reposts itself every 1000 ms while the service reports playing and stops rescheduling once
     * it does not. It updates the seek bar and time text when the seek bar is known, otherwise
     * only the time text; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int newPosition = audioService.getPosition();
                    if (newPosition != (-1)) {
                        seekBar.setProgress(newPosition);
                        setCurrentTime(TimeFormatter.format(newPosition));
                    }
                    else {
                        seekBar.setProgress(newPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000L);
                } else {
                    int newPosition = audioService.getPosition();
                    if (newPosition != (-1))
                        setCurrentTime(TimeFormatter.format(newPosition));
                    else
                        setCurrentTime("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * The playlist's mode wins, even if that field is null, then the service's mode; SEQUENTIAL is
     * used only when neither object exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Asks the playlist manager to rebuild the list from the track array resources and save it
     * afterwards. The expander here gets no resources of its own; its result is published through
     * the static slot for the manager. The refresh spinner starts now and stops on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio5194.PlaylistManager.action.EXPAND", null,
            context, Radio5194_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio5194/radio_playlist_157393_130378_5194";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Keeps the current shuffle choice; repeat is reset to OFF for the rebuilt list.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Playlist newPlaylist = expander.build();
        Radio5194_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio5194_track_files);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio5194_track_titles);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio5194_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio5194_track_types);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio5194_playlist.json");
        // SAVE_AFTER_EXPANDING makes the expand request also persist the result to the same file
        // that loadPlaylist reads.
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list view, creating the adapter on first use, restores the
     * saved scroll row, and then consumes any pending auto-play request. Does nothing before
     * recyclerView exists.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_radio5194);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // "listIndex" is written by savePlaybackState to this activity's own preferences; 0 is
        // used when it is missing.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollIndex);
        }
        // Auto-play needs both the list and the service. Example: the service is paused on another
        // screen's list, so isSame is false and the pending row plays; if it were paused on this
        // list, nothing plays but the flags are still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // list. Both auto-play flags are cleared even when nothing is played.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstTrack = false;
            }
            else if (playFirstTrack) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                playFirstTrack = false;
            }
        }
    }

    /**
     * A named preferences file, separate from the activity-private getPreferences file used for
     * scroll and player state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app157393.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the playlist's current index first, then looks the item up through the adapter, so the
     * adapter must already hold this list. Nothing is sent when the item or the service is
     * missing, though the index change stays.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            audioItem = adapter.getItem(trackIndex);
        if (audioItem != null) {
            // The service gets this list, the player type and autoplay off before the play intent,
            // which carries the row index.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Cleared so the next UI update fetches the new now-playing text from the service.
                trackTitleView = null;
                // If not bound yet, binding with the play intent makes the connection callback
                // refresh the UI; otherwise refresh now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    this.updatePlaybackUi();
            }
        }
    }

    /**
     * Saves the first fully visible row (NO_POSITION becomes 0) plus the playlist's player state
     * name and current index. commit writes synchronously, so the values exist before the activity
     * can be stopped.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list, which can be the same object, then
     * persists it under "PLAYLIST_MODE" and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        // Shuffle and repeat go to the named preferences file, while listIndex, playerState and
        // currentTrack go to this activity's own getPreferences(Context.MODE_PRIVATE) file.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            this.showToast(message);
    }

    /**
     * Like setShuffleMode, but the service is updated through setRepeatMode and the value is
     * stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            this.showToast(message);
    }

    // Brings the new playlist in line with the one the audio service is playing and hands it to the service
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens and the service keeps its playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service's list isEqualTo the current field, index reconciliation is
                // skipped and only the state is copied. When it differs and is not the same list
                // as newPlaylist either, the method returns early and the service keeps its own
                // list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if newPlaylist holds the item the service
                    // is actually playing at that index. Otherwise the playing item is looked up in
                    // newPlaylist, first as an item and then by uri. Example: the service reports
                    // index 2 but newPlaylist holds the playing item at 5, so index becomes 5.
                    if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index still -1 or out of range leaves newPlaylist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Reached whenever the service has a list and no early return happened, so the new
                // list shows the service's real playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list, which hands it newPlaylist outright.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so scroll row and track survive the activity being stopped or
        // killed.
        savePlaybackState();
        // Cleared each pause; onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change retains the instance.
        retainingInstance = false;
    }

    /**
     * Final step of the sound flow. It refuses with a toast when external storage is not mounted,
     * there is no playlist, the row is invalid, the item is a live stream, or a ringtone is asked
     * for while isNonPhoneDevice is false. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int playlistPosition, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(playlistPosition))
                    audioItem = playlist.getItem(playlistPosition);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!isNonPhoneDevice() && ringtoneType == RINGTONE_TYPE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service's reply comes back as the RINGTONE_SET or ERROR local
                        // broadcast that onStart registers SetRingtoneReceiver for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same click listener serves OK and Cancel, so it must switch on the button id; a
     * back-press or touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * maxAge is in milliseconds. The manager answers with PLAYLIST_LOADED, or with
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio5194.PlaylistManager.action.LOAD", null, this,
            Radio5194_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio5194_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED take the list from the manager's
     * static slot, reset repeat to OFF, keep the current shuffle choice, reconcile with the
     * service and rebind the adapter; LOADED also saves the list back and refreshes the UI, and
     * EXPANDED ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app157393.Radio5194.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the
                // previous list; a service with no list counts as same.
                boolean samePlaylist = (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the field is replaced, so the shuffle choice carries over from the
                // previous list or the service.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Radio5194_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist was just assigned pl, so the sync compares the service's list
                    // against the new list.
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    // A service that had no list or the previous list is pointed at the new
                    // object, even where syncWithServicePlaylist returned early.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev130378.app157393.Radio5194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app157393.Radio5194.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Radio5194_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager's slot was empty.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev130378.app157393.Radio5194.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app157393.Radio5194.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus; only ERROR_EXPANDING has a visible effect, ending the
                    // refresh spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        } // onReceive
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the UI. Everything is ignored unless this screen's list
     * is the one the service plays.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; a missing extra makes valueOf
                // throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing: show the service's now-playing text, show the pause button, stop
                    // blinking and reset progress and time to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        // stop() alone could leave the time text hidden mid-blink, so it is made
                        // visible explicitly.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: show play and start blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    // Stopped: reset progress and time and stop blinking. The title is cleared
                    // unless it already shows the "no track" text, so that text stays while any
                    // other leftover title is removed.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Redraws every row after any state change so row indicators follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and is used both as seek bar progress and as
                // the value given to TimeFormatter.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" string. A non-empty text arriving while the
                // service is stopped is shown as blank, unless the title already reads "no track".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                    && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app157393.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title; a missing message changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with what the service is playing, returning Boolean.TRUE when any entry changed so
     * onPostExecute redraws the list. It reads everything through its activity field, which must
     * be set before execute; cancellation is checked between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio5194 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean result = false;
            // Without both a playlist and a bound cache service there is nothing to check and the
            // result stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // ON_WIFI holds NetworkUtils.isStorageAvailable(). When it is false, every exists
                // check below is false, so persistent items lose that flag and downloaded items
                // are set back to NONE.
                final boolean ON_WIFI = NetworkUtils.isStorageAvailable();
                final boolean CONNECTED = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    // PLAYING means the service is playing this list, not merely any list.
                    final boolean PLAYING = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, PLAYING_ITEM is AudioItem.empty(), and the
                    // sameItem checks below compare against it.
                    final AudioItem PLAYING_ITEM = (PLAYING ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String URI = item.uri;
                            final boolean IS_CURRENTLY_PLAYING = item.isSameAs(PLAYING_ITEM);
                            // Only items the cache already knows are reconciled here; the
                            // playing-item update further down runs whether or not the item is
                            // cached.
                            if (activity.audioCacheService.containsItem(URI)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(URI);
                                // A persistent entry whose file is gone loses the persistent flag.
                                // A DOWNLOADED entry becomes persistent when its file exists and
                                // is reset to NONE when it does not; both cases count as a change.
                                if (cacheItem.persistent) {
                                    boolean exists = ON_WIFI && (activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (!exists) {
                                        activity.audioCacheService.setPersistent(URI, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = ON_WIFI && (activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (exists)
                                        activity.audioCacheService.setPersistent(URI, true);
                                    else
                                        activity.audioCacheService.setStatus(URI, CacheItem.CacheState.NONE);
                                    result = true;
                                }
                                // state comes from the cacheItem fetched before the updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only while online, and never for
                                // live streams or items that cannot be downloaded.
                                if (CONNECTED && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                    // An entry marked playing or streaming that is not the
                                    // service's current item of this list is set to STOPPED.
                                    if (!PLAYING || !IS_CURRENTLY_PLAYING) {
                                        activity.audioCacheService.setStatus(URI, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current item is marked STREAMING or PLAYING while the service
                            // plays, PAUSED while it is paused, and left alone otherwise.
                            if (PLAYING && IS_CURRENTLY_PLAYING) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(URI, (activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING));
                                    result = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(URI, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Not currently playing
                    int count = activity.playlist.size();
                    // Without a bound audio service only the file checks run; no playback states
                    // are changed.
                    for (int i = 0; (i < count) && !isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String URI = item.uri;
                            if (activity.audioCacheService.containsItem(URI)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(URI);
                                if (cacheItem.persistent) {
                                    boolean exists = ON_WIFI && (activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (!exists) {
                                        activity.audioCacheService.setPersistent(URI, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = ON_WIFI && (activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (exists)
                                        activity.audioCacheService.setPersistent(URI, true);
                                    else
                                        activity.audioCacheService.setStatus(URI, CacheItem.CacheState.NONE);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed because the task's result type is Object; onPostExecute casts it back.
            return new Boolean(result);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            // Redraws only when the task was not cancelled and something changed.
            Boolean result = (Boolean)o;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names its action and its item id carries the row position;
     * onContextItemSelected decodes them the same way. The track info entry is added only for a
     * non-null item, and the ringtone entry also needs isNonPhoneDevice to be true.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (isNonPhoneDevice())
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
    }

    /**
     * Reads the row from the item id and dispatches on the group id. An id of -1 and unknown
     * groups go to the superclass. Groups 11, 14 and 15 mark the action as playback, which
     * triggers the analytics calls at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        boolean played = false;
        Intent intent = null;
        switch (item.getGroupId()) {
            // Groups 1 to 3: with settings writable the storage permission step runs; otherwise
            // the write-settings request goes first, with the row carried in the pending fields.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        setSoundWithPermission(RINGTONE_PERMISSION_REQUEST, position);
                    else
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, position);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        setSoundWithPermission(NOTIFICATION_PERMISSION_REQUEST, position);
                    else
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, position);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        setSoundWithPermission(ALARM_PERMISSION_REQUEST, position);
                    else
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, position);
                }
                break;
            // Track info: the item is remembered and the progress dialog shown; onPrepareDialog
            // then starts the fetch for it.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingTrackInfo = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // Share: the item's listening text, or the theme colour name when that text is empty,
            // goes to a plain-text ACTION_SEND chooser; errors are toasted instead.
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = getListeningText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ColorHelper.getColorName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
            // Download-then-play for a downloadable, non-live item. A play intent for this row and
            // list is wrapped in a PendingIntent with a fresh IdGenerator request code, so Android
            // does not reuse an earlier PendingIntent with the same code and equal intent. The
            // cache service receives it directly when bound, otherwise through a DOWNLOAD intent.
            case 11:
                if (this.playlist != null) {
                    AudioItem ai = this.playlist.getItem(position);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        final int AUDIO_REQUEST_CODE = IdGenerator.next();
                        Playlist p = this.playlist;
                        String title = ai.title;
                        Intent audioIntent = new Intent("com.mivorio.dev130378.app157393.audio.action.PLAY", null, this,
                            AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
                        if (p != null)
                            audioIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_ID", p.id);
                        audioIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio5194_PlaylistManager.getPreferencePrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.mivorio.dev130378.app157393.extra.TITLE", title);
                        }
                        // A second PendingIntent to load the saved playlist file travels inside
                        // the play intent, under its own fresh request code.
                        Intent loadIntent = Radio5194_PlaylistManager.createLoadIntent(this, "Radio5194_playlist.json");
                        audioIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, AUDIO_REQUEST_CODE, audioIntent, 0);
                        // When the play PendingIntent cannot be created the user sees an error and
                        // the action does not count as playback.
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null)
                                audioCacheService.enqueueDownload(ai.uri, false, true, autoPlayIntent);
                            else {
                                Intent cacheServiceIntent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", ai.uri);
                                cacheServiceIntent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY_INTENT",
                                    autoPlayIntent);
                                this.startService(cacheServiceIntent);
                            }
                            played = true;
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download only: directly through the bound cache service, or through a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    AudioItem ai = this.playlist.getItem(position);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(ai.uri);
                        }
                        else {
                            Intent cacheServiceIntent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", ai.uri);
                            cacheServiceIntent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;
            // Cancel needs a bound cache service; otherwise nothing happens.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem ai = this.playlist.getItem(position);
                    if (ai != null)
                        this.audioCacheService.cancelDownload(ai.uri);
                }
                break;
            // Both groups simply play the row.
            case 14:
            case 15:
                playTrack(position);
                played = true;
                break;
            // Pause and stop reach the service only when this list is playing and the row is its
            // current one.
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    Playlist servicePlaylist = this.audioService.getPlaylist();
                    if (this.playlist.isSameAs(servicePlaylist) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(i);
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    Playlist servicePlaylist = this.audioService.getPlaylist();
                    if (this.playlist.isSameAs(servicePlaylist) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(i);
                    }
                }
                break;
            // Reset progress: for the current row of this playing list the service resets playback
            // and the cached progress is zeroed; for any other row only the cached progress is
            // zeroed, and only when the cache service is bound. The list redraws when something
            // changed.
            case 18:
                boolean modified = false;
                if (this.audioService != null && this.playlist != null) {
                    Playlist servicePlaylist = this.audioService.getPlaylist();
                    if (this.playlist.isSameAs(servicePlaylist) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPlayback();
                        if (this.audioCacheService != null)
                            this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                        modified = true;
                    }
                    else {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                            modified = true;
                        }
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Delete the cached file, through the bound cache service or a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem ai = this.playlist.getItem(position);
                    if (ai != null) {
                        if (this.audioCacheService != null)
                            this.audioCacheService.deleteCached(ai.uri);
                        else {
                            Intent cacheServiceIntent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", ai.uri);
                            this.startService(cacheServiceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (played) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Handles the transport buttons and mode indicators. Play hands this list to the service and
     * plays its current index, which may be -1. Pause and stop send their actions whenever a
     * service exists.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null)
                    trackIndex = playlist.getCurrentIndex();
                intent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            // While this list plays, previous and next go to the service; otherwise only the local
            // list's index moves and the rows redraw, with no audio started.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL, including null, switches to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF; a missing playlist or null mode counts
            // as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio5194_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The shared checker decides, with "material" as its key.
     */
    @Override
    protected boolean isParentReachable() {
        boolean result = reachabilityChecker.isReachable(this, "material");
        return result;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is pending, the
     * storage permission step follows; if not, the pending pair is cleared. The superclass is
     * called in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MODIFY_SYSTEM_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1)
                    setSoundWithPermission(this.pendingRequestCode, this.pendingRingtoneType);
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up views and listeners, restores saved fields, then decides how to obtain the playlist:
     * ask the manager to load it, build it directly, or wait for a manager job already running.
     * Theme colours are applied last, once the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All receivers registered in onStart go through this local manager, so it must exist
        // before onStart runs.
        localBroadcastManager2 = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio5194_activity_title);
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 equals View.NO_ID, which lets the inflated controls keep the id from their own
            // layout.
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            if (view == null)
                viewStub.setVisibility(View.GONE);
        }
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // The layout must contain this RecyclerView; later code uses it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = ColorHelper.getAccentColor(this);

        // Initialize field values from saved instance state
        boolean haveTrackInfo = false;
        // Keys match those written in onSaveInstanceState; a saved item being fetched marks that
        // track info was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
                haveTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        // Intent extras are read only on first creation, so a recreated activity does not
        // auto-play again.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        playFirstTrack = false;
        // Starts a new manager job only when none is loading or expanding. Managed lists are
        // loaded with a maximum age of 24 hours (86,400,000 ms), or 0 when the track info dialog
        // was open or its fetch was under way; otherwise the list is built from resources and
        // bound at once.
        if (!Radio5194_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio5194_track_types,
                R.array.Radio5194_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 24 * 3600 * 1000L;
                if (showingTrackInfo || haveTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio5194/radio_playlist_157393_130378_5194";
                expander = expander.withResources(this, R.array.Radio5194_track_files,
                    R.array.Radio5194_track_titles,
                    R.array.Radio5194_track_descriptions,
                    R.array.Radio5194_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else {
            // A job is already running: its result will reach the receivers registered in onStart.
            // On first creation the refresh action is enabled for managed lists, and the spinner
            // resumes when the job is an expand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio5194_track_types,
                    R.array.Radio5194_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio5194_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        // Rotation at creation is kept in displayRotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 selects the toolbar theme's colours.
        applyThemeColor(-1);
    }

    /**
     * Inflates the menu, pins share as an always-shown action or removes it, and keeps the refresh
     * item only when needRefreshAction is set, replaying any spinner request made before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only here, so the spinner methods can find it later; it is null
        // whenever the item was removed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        // Cases fall through deliberately: each fills the mode only if still null, so the entry
        // point decides the value.
        switch (item.getItemId()) {
            case R.id.share:
                String message = "";
                // While the service is active, the share text is its now-playing text, unless that
                // is the "no track" string, followed by the shareable URI; otherwise the
                // playlist's current item is used. The theme colour name is the last fallback.
                if (audioService != null && audioService.isActive()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, s);
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null) {
                        if (ai.hasShareableUri()) {
                            if (message.length() > 0)
                                message += " ";
                            message += ai.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem ai = playlist.getCurrentItem();
                    message = getListeningText(ai);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ColorHelper.getColorName(this, themeColor));
                }
                Intent msgIntent = new Intent(Intent.ACTION_SEND);
                msgIntent.setType("text/plain");
                msgIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(msgIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            // Both shuffle items land here and leave handled false, so after the mode is set the
            // item is also passed to the superclass.
            case R.id.shuffle_mode_off: {
                if (shuffleMode == null)
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_single:
                if (repeatMode == null)
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
            case R.id.repeat_mode_all:
                if (repeatMode == null)
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            // Repeat items apply their mode only when a playlist exists; without one, handled
            // stays false and the superclass gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    if (repeatMode == null)
                        repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Scroll and track are saved before the list is rebuilt.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    /**
     * The activity creates each managed dialog once and reuses it until removeDialog.
     * trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its views.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater
                    .from(this)
                    .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so a recreated activity does not
                            // reopen the dialog.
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
                break;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, clears the fetch state
                // and drops the dialog; without a task it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on each showDialog. For track info it fills the views from the fields; for the progress
     * dialog it starts the fetch that fits the item being looked up.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView view;
        switch(id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        view = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (view != null)
                            view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        // Artist, album, year, stream info and description each follow one
                        // pattern: heading, divider line and text show when the value is non-empty
                        // and are hidden otherwise.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the saved scroll offset is applied after the
                                    // description has been laid out; only this branch restores the
                                    // scroll.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
                if (gettingTrackInfo != null) {
                    // Live streams use StreamInfoDownloader unless their URI equals lastBadHtml,
                    // in which case empty info is shown at once.
                    if (gettingTrackInfo.type.isLiveStream()) {
                        if (differsFromLastBad(gettingTrackInfo.uri)) {
                            final AudioItem item = gettingTrackInfo;
                            Radio5194StreamInfoListener callback = new Radio5194StreamInfoListener(this, item);
                            StreamInfoDownloader trackInfo = new StreamInfoDownloader(callback);
                            trackInfoTask = trackInfo;
                            trackInfo.execute(new String[] {
                                item.uri
                            });
                        }
                        else {
                            showTrackInfo(gettingTrackInfo, StreamInfo.empty());
                        }
                    }
                    else {
                        final AudioItem item = gettingTrackInfo;
                        Radio5194TrackInfoCallback callback = new Radio5194TrackInfoCallback(this, item);
                        // Assets are opened through AssetManager, with the playlist folder
                        // prepended when set: folder "music" and URI "a.mp3" give "music/a.mp3".
                        if (item.isAsset()) {
                            AssetTrackInfoTask trackInfo = new AssetTrackInfoTask(callback);
                            trackInfoTask = trackInfo;
                            try {
                                String assetFile = item.uri;
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                    assetFile = playlist.folder + "/" + assetFile;
                                AssetFileDescriptor afd = getAssets().openFd(assetFile);
                                trackInfo.execute(new AssetFileDescriptor[] {
                                    afd
                                });
                            }
                            catch (IOException e) {
                                // On a failed open the fetch state is cleared and an empty-info
                                // runnable is posted, so the progress dialog is still replaced.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Radio5194TrackInfoEmptyRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Any other item is read from its URI by UrlTrackInfoTask.
                            UrlTrackInfoTask trackInfo = new UrlTrackInfoTask(callback);
                            trackInfoTask = trackInfo;
                            trackInfo.execute(new String[] {
                                    item.uri
                            });
                        }
                    }
                }
                else {
                    // No item to look up: an error runnable is posted instead.
                    if (handler != null)
                        handler.post(new Radio5194TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * Binds AudioService unless already bound or binding, registers the three local receivers if
     * absent, and refreshes the playback UI for a service that is already connected. onStop undoes
     * each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app157393.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The null checks keep each receiver from being registered twice; onStop unregisters them
        // and sets them back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157393.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager2.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app157393.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager2.registerReceiver(setRingtoneReceiver, filter);
        }
        // Make sure a listener for playlist manager actions is "connected"
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157393.Radio5194.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app157393.Radio5194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app157393.Radio5194.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app157393.Radio5194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app157393.Radio5194.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager2.registerReceiver(playlistManagerReceiver, filter);
        }
        // Covers the case where the service is already bound, so no connection callback will come.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A managed list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio5194_PlaylistManager.isSavingOrExpanding(this))
            this.savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds only after a completed connection and then clears both binding flags.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager2.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager2.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            localBroadcastManager2.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again after restart; the now-playing text
        // is then refetched.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and clears any pending request for it.
        stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch and drops the service reference before the superclass tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves what onCreate reads back. The dialog's scroll offset is captured from the live view
     * only while track info is showing; otherwise any earlier TrackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Marks that a configuration change is retaining this instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reloads the content ad into the same layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    /**
     * For managed lists the manager's last status decides: EXPANDED rebuilds the list, SAVED
     * reloads it with a 24-hour maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio5194_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 3600 * 1000L);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int pressedColor) {
        // -1 means no vibrant colour was found, leaving the controls background unchanged;
        // pressedColor is passed on, where -1 again selects the theme colours.
        if (vibrantColor != -1) {
            this.controlsColor = vibrantColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColor(pressedColor);
    }

    /**
     * Only the first result is checked; when granted, setAsRingtone gets the stored row and the
     * type for this request code, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RINGTONE_TYPE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, NOTIFICATION_TYPE);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, ALARM_TYPE);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared for every request code, including ones passed to the superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
