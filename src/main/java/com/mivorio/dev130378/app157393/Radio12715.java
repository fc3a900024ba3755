/*
 * Shows a radio playlist in a RecyclerView and drives playback by sending action intents to a
 * bound AudioService, whose local broadcasts AudioServiceReceiver turns into title, time and
 * button updates only while that service holds this activity's playlist. The playlist is built
 * from resource arrays or, when expandable, loaded, expanded and saved by
 * Radio12715_PlaylistManager, which passes it through static setCurrentPlaylist/getCurrentPlaylist
 * calls and reports to PlaylistManagerReceiver. onStart binds the service and registers the
 * receivers, and onStop undoes both. Context-menu actions fetch track info behind a progress
 * dialog, set sounds after permission checks, share text and drive cache downloads.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list, which is why refreshTrackList passes this instance to the
 * PlaylistAdapter constructor three times.
 */
public class Radio12715 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * -1 means the accent color has not been read yet. onCreate fills it once, and the share paths
     * turn it into a color name for the fallback message when nothing else is available.
     */
    int defaultThemeColor = -1;
    private static boolean enabled = true;
    private int toolbarColor;
    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) and playlist row waiting on a permission
     * dialog, the system settings screen or a permission result. -1 in both means nothing is
     * pending. The dialog, cancel and result handlers reset both so that a stale request is not
     * replayed later.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default tint is white in ARGB with alpha 0xDF, about 87% opaque. applyToolbarColor replaces
     * it with the theme's or the swatch's text color before tinting the control icons and texts,
     * and derives accentTint from it.
     */
    private int toolbarTint = 0xDFFFFFFF;
    private int accentTint = 0xDFFFFFFF;
    private AudioCacheApi progressMonitor;
    private SeekBar seekBar;
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect. serviceBinding
     * marks a bindService call that is still in flight, so onStart does not issue a second bind
     * before the first connection callback arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and is carried across recreation in the saved state.
     */
    private boolean needsRefreshAction;
    /**
     * These flags gate both the context-menu entries for groups 1 to 4 and the matching handlers
     * in onContextItemSelected, so a flag that is off hides the entry and also ignores a selection
     * from that group.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Ids passed to showDialog. onCreateDialog and onPrepareDialog switch on them to build and
     * fill the track info dialog and the progress dialog.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_PROGRESS_ID = 3;
    private View trackInfoView;
    /**
     * Contents of the track info dialog. loadTrackInfo fills them, onSaveInstanceState stores
     * them, and onPrepareDialog reads them, so the dialog can be rebuilt with the same text and
     * scroll offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It must be set before showDialog(DIALOG_PROGRESS_ID),
     * because onPrepareDialog reads it to start the task. A non-null value restored in onCreate
     * means a fetch was under way.
     */
    AudioItem pendingItem;
    TrackInfoTask currentTask;
    /**
     * A live-stream URI for which onPrepareDialog skips the download and calls loadTrackInfo with
     * StreamInfo.empty(). It is declared volatile and is kept in the saved state under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be open. The dialog's OK and cancel handlers
     * clear it, so after recreation the dialog is not shown again once it has been closed.
     */
    boolean showingTrackInfo;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread. Task callbacks
     * post through it, so dialog and view work runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask metadataTask;
    /**
     * True when the resource arrays describe a playlist that needs the manager service to load or
     * expand it, rather than being built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service and the playlist are both available. onCreate
     * clears it, and onServiceConnected or refreshTrackList clears it again after acting on it.
     */
    private boolean startPlaybackPending;
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once the item is found, and the flag is saved
     * across recreation under "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    private Playlist playlist;
    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes. It is separate
     * from the activity-private preferences that savePlaybackState writes to.
     */
    private static final String ACTIVITY_ID = "com.mivorio.dev130378.app157393.AudioActivity";
    /**
     * File name given to the manager for every load, save and expand request, and to the load
     * intent built for the cache autoplay path, so all of them read and write the same saved
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio12715_playlist.json";
    /**
     * Each run flips the elapsed-time view between visible and invisible, which makes the time
     * blink. It is started when playback is paused and stopped on the other states, where the view
     * is forced back to visible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Updates the seek bar and elapsed time every second while the service is playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position to report, and it is
                    // shown as 0:00. The runnable reposts itself every 1000 ms only while
                    // isPlaying is true, so the loop ends on its own once playback pauses or
                    // stops.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar, the same one-second loop is posted on the time view instead.
                // setTimeText has just looked that view up before the repost.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    private int rotation = -1;
    private String statusText;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 for none. Whichever of
     * onServiceConnected or refreshTrackList first finds both the service and the playlist plays
     * it and resets the field to -1, so it plays only once.
     */
    private int autoPlayTrack = -1;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is read through the binder's serviceReference. get() can yield
            // null, so every later use of audioService is guarded by a null check.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // If the service is already paused on this playlist when the bind completes, the time
            // starts blinking at once instead of waiting for the next state broadcast.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no playlist or an empty one, it takes this activity's
                // playlist with autoplay off. If the service holds the same list, the activity
                // adopts the service's own instance and hands it to the adapter, so index and
                // state changes made by the service show in the rows. Any other playlist in the
                // service is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending intent autoplay wins over startPlaybackPending, and both are cleared
                // so playback starts only once. For example, AutoPlayTrack=2 calls playTrackAt(2),
                // sets autoPlayTrack back to -1 and clears startPlaybackPending.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here. The audioService reference stays set until
            // onDestroy.
            serviceBound = false;
        }
    };
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // switchTo receives the shared cache file name before mergeAndDelete receives this
            // activity's own cache file name. The two calls are made in that order.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio12715_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The progress monitor is dropped together with the cache binding.
            progressMonitor = null;
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio12715_activity_title);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String getEventName() {
        // The fixed type name is lowercased and a suffix is added, giving "radio_event". The
        // callers in this class discard the value.
        return "Radio".toLowerCase() + "_event";
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        // One listener serves both the positive and the negative button and tells them apart by
        // the which argument. Dismissing the dialog with back or an outside tap reaches the cancel
        // listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Builds the share text from title, album, artist and year, inside the listening_to string.
     * For example, title "Jazz", no album, artist "Ann" and year "1999" give "Jazz (Ann, 1999)".
     * Album "Live" with the same artist and year would give "Jazz (Live, Ann, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String shoutcastText = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcastText != null && shoutcastText.length() > 0;
                if (hasAlbum || hasArtist || hasShoutcast) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasShoutcast) title += ", " + shoutcastText;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasShoutcast) title += ", " + shoutcastText;
                    } else if (hasShoutcast) {
                        title += shoutcastText;
                    }
                    title += ")";
                }
                // A shareable URI is appended after a space, so the shared text also carries the
                // link.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                s = title;
            } else {
                // Without a title, the item's URI is used when it is non-empty. Otherwise an empty
                // string is passed into listening_to.
                String podcastTitle = item.uri;
                if (podcastTitle != null && podcastTitle.length() > 0) s = item.uri;
            }
        }
        return getString(R.string.listening_to, s);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes back from the write-settings screen opened in
        // requestWriteSettingsPermission. The permission is checked again with canWriteSettings
        // rather than by trusting resultCode, and the pending sound request continues only if it
        // was granted and is still recorded.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) applyRingtoneWithPermission(pendingRequestType, pendingItemIndex);
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the requestType values passed to requestPermissions. They map
        // to sound types 1, 2 and 4, as in applyRingtoneWithPermission. A denied or empty result
        // does nothing. The pending pair is cleared afterwards in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setItemAsSound(pendingItemIndex, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setItemAsSound(pendingItemIndex, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setItemAsSound(pendingItemIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Second stage of a sound request, run once WRITE_SETTINGS is available: it checks the storage
     * permission. It explains and then asks, asks directly, or proceeds at once when the
     * permission is already granted.
     */
    private void applyRingtoneWithPermission(int requestType, final int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int selectedItem) {
                        switch (selectedItem) {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingRequestType is used as the request code, so
                                // onRequestPermissionsResult receives 1, 2 or 3 and can finish the
                                // same request.
                                ActivityCompat.requestPermissions(Radio12715.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, cancelListener);
            } else ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
            return;
        }
        // The permission is already held, so the request type is mapped to a sound type at once.
        // For example, group 3 (alarm) becomes type 4, and getSoundTypeName(4) then yields the
        // alarm_sound string for any messages.
        switch (requestType) {
            case 1:
                setItemAsSound(itemIndex, 1);
                break;
            case 2:
                setItemAsSound(itemIndex, 2);
                break;
            case 3:
                setItemAsSound(itemIndex, 4);
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks in this order: external storage mounted, playlist present, index valid, item not a
     * live stream, then the phone check for ringtones. Only when all pass is SetRingtoneService
     * started with the item, the playlist folder and the type, and its outcome comes back as
     * broadcasts to SetRingtoneReceiver.
     */
    private void setItemAsSound(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem ringtoneItem;
            if (playlist.isValidIndex(itemIndex)) ringtoneItem = playlist.getItem(itemIndex);
            else ringtoneItem = null;
            if (ringtoneItem != null) {
                if (ringtoneItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (isNotGsmPhone() || type != 1) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                    intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio12715_activity_title);
        // The control bar is inflated from radio_controls into the stub. Passing -1 (View.NO_ID)
        // to setInflatedId leaves the inflated root with the id from its own layout. If inflation
        // returns null, the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }
        // Each button is looked up only if it is not already cached. updatePlayPauseButtons uses
        // the same look-up-if-null pattern, so either place can fill the field first.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultThemeColor == -1) defaultThemeColor = ColorHelper.getAccentColor(this);
        // This local flag is also set when a fetch was in flight (pendingItem restored), even
        // though the field keeps the saved value. Both are checked when choosing the playlist
        // file's maximum age.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown again at once, before the service reconnects.
            if (statusText != null) setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a recreated activity does not replay
        // the autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;
        // The manager is idle, so the activity starts the work itself. An expandable list is
        // loaded from file, and the result arrives as a broadcast. A plain list is built here.
        if (!Radio12715_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio12715_track_types, R.array.Radio12715_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // 86400000 ms is 24 hours. A maximum age of 0 is passed instead when the track
                // info dialog is showing or its fetch was in progress.
                long maxAgeMillis = (!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L;
                loadPlaylistFile(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, with no round-trip through the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio12715/radio_playlist_157393_130378_12715";
                builder = builder.withResources(this, R.array.Radio12715_track_files, R.array.Radio12715_track_titles, R.array.Radio12715_track_descriptions, R.array.Radio12715_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            // The manager is already loading or expanding, and its broadcast will deliver the
            // playlist. Only a fresh start recomputes playlistExpandable, because a recreated
            // activity already has it from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio12715_track_types, R.array.Radio12715_track_files);
                needsRefreshAction = playlistExpandable;
            }
            if (Radio12715_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();
        // -1 tints the controls with the theme's toolbar text color until onToolbarSwatchReady
        // supplies a swatch color.
        applyToolbarColor(-1);
    }

    @Override
    protected void onDestroy() {
        // The running info task is cancelled with interruption, and the item and service
        // references are dropped before the activity goes away.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list's scroll position and playback position are written whenever the activity
        // leaves the foreground, so refreshTrackList can restore them later.
        savePlaybackState();
        retainedForConfigChange = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        // The refresh item exists only for expandable playlists. Its reference is kept for
        // startRefreshAnimation and stopRefreshAnimation, and an animation requested earlier is
        // started now that the item exists.
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final Intent intent;
        switch (item.getItemId()) {
            // The repeat items count as handled only when a playlist exists. Otherwise they fall
            // through to super.onOptionsItemSelected.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop is sent as a start-service intent carrying the service's own stop action
                // and class. It is marked handled even when the service is not bound.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                // The share text is chosen in order: the service's now-playing text and URI while
                // it is active, then the playlist's current item, then a message built from the
                // theme color's name.
                String radioShareMessage = "";
                if (audioService != null && audioService.isActive()) {
                    String radioTitle = audioService.getNowPlayingText();
                    // The service's no_track placeholder is not shared as a title. A shareable URI
                    // of the current item can still be added after it.
                    if (radioTitle != null && radioTitle.length() > 0 && !radioTitle.equals(getString(R.string.no_track))) {
                        radioShareMessage = getString(R.string.listening_to, radioTitle);
                    }
                    AudioItem radioItem = audioService.getCurrentItem();
                    if (radioItem != null && radioItem.hasShareableUri()) {
                        if (radioShareMessage.length() > 0) {
                            radioShareMessage = radioShareMessage + " ";
                        }
                        radioShareMessage = radioShareMessage + radioItem.uri;
                    }
                } else if (playlist != null) {
                    int radioItemIndex = playlist.getCurrentIndex();
                    if (radioItemIndex != -1) {
                        AudioItem radioItem = playlist.getCurrentItem();
                        radioShareMessage = buildNowPlayingText(radioItem);
                    }
                }
                if (radioShareMessage.length() == 0) radioShareMessage = getString(R.string.listening_to, ColorHelper.getColorName(this, defaultThemeColor));
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, radioShareMessage);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position and track are saved before expansion starts, so
                // refreshTrackList can scroll back to the saved listIndex when the expanded list
                // arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                handled = true;
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                // This item always shows the no_current_track toast and is reported as handled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (handled) return true;
        if (super.onOptionsItemSelected(item)) return true;
        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the activity, an expandable playlist is brought up to date from the
        // manager's status: EXPANDED triggers a new expansion, and SAVED reloads the file with a
        // 24-hour maximum age.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio12715_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) loadPlaylistFile(86400000L);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int swatchTextColor) {
        // -1 means the swatch has no background color, so the control bar keeps its current color
        // and only the tint is updated.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatchTextColor);
    }

    private void applyToolbarColor(int swatchTextColor) {
        // -1 means the theme's toolbar text color is used. Any other value is the swatch text
        // color. The icons are tinted with SRC_IN, so each keeps its shape and alpha but takes the
        // tint color.
        if (swatchTextColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            toolbarTint = swatchTextColor;
        }
        // accentTint starts equal to toolbarTint and is then adjusted through the toolbar theme
        // when there is one.
        accentTint = toolbarTint;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarTint);
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) icon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) icon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(toolbarTint);
        titleView = (TextView) findViewById(R.id.time_current);
        if (titleView != null) titleView.setTextColor(toolbarTint);
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) icon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            // The playlist is handed to the service before PLAY is sent, so the track index in the
            // intent refers to this list. The current index is used, or 0 when there is no
            // playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", trackIndex);
                } else {
                    playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", 0);
                }
                playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, the previous action goes to the service.
            // Otherwise only the local index moves and the rows are redrawn, and nothing is
            // played.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL toggles to SHUFFLE, and any other value, including SHUFFLE or a null
            // mode, toggles to SEQUENTIAL. The toast text reports the new state.
            final Playlist.ShuffleMode currentMode = getPlaylistMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or a null mode
            // counts as OFF.
            final Playlist.RepeatMode currentMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentMode) {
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

    /**
     * Both the activity's playlist and the service's playlist are updated, because they can be
     * different instances. The mode name is stored with a synchronous commit. A null or empty
     * message, as passed from the options menu, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service, to the local playlist and to the REPEAT_MODE
     * preference. As with shuffle, a toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Writes to the activity-private preferences, not to the ACTIVITY_ID file. NO_POSITION, as
     * when the list is empty or no row is fully visible, is stored as 0. refreshTrackList reads
     * listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            SharedPreferences prefs;
            SharedPreferences.Editor editor;
            if (firstItem == RecyclerView.NO_POSITION) firstItem = 0;
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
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
     * Asks the manager service to rebuild the playlist from the resource arrays and save it. The
     * result comes back as a PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev130378.app157393.Radio12715.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio12715_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio12715/radio_playlist_157393_130378_12715";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist clonePlaylist = builder.build();
        // The empty template playlist goes to the manager through the static setter before the
        // intent is sent. The resource ids travel as extras, and SAVE_AFTER_EXPANDING asks for the
        // file to be written afterwards.
        Radio12715_PlaylistManager.setCurrentPlaylist(clonePlaylist);
        expandIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID", R.array.Radio12715_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio12715_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio12715_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio12715_track_types);
        expandIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored. Any other row plays through playTrackAt.
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share), and its item id is the row position. onContextItemSelected decodes both. An
        // invalid position adds no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneAllowed && isNotGsmPhone()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundAllowed) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundAllowed) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position is read back from the item id, and an id of -1 goes straight to super.
        final int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        final int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
            case 1: {
                // A disabled group breaks out of the switch and reaches the final return true, so
                // the selection is consumed without effect.
                if (!ringtoneAllowed) break;
                // WRITE_SETTINGS is checked first. If it is missing, the settings screen is
                // opened, and onActivityResult later resumes with applyRingtoneWithPermission for
                // the same type and row.
                if (canWriteSettings()) applyRingtoneWithPermission(1, position);
                else requestWriteSettingsPermission(1, position);
                return true;
            }
            case 2: {
                if (!notificationSoundAllowed) break;
                if (canWriteSettings()) applyRingtoneWithPermission(2, position);
                else requestWriteSettingsPermission(2, position);
                return true;
            }
            case 3: {
                if (!alarmSoundAllowed) break;
                if (canWriteSettings()) applyRingtoneWithPermission(3, position);
                else requestWriteSettingsPermission(3, position);
                return true;
            }
            case 4: {
                if (!shareAllowed) break;
                // intent stays null on every failure path, so only a built share intent starts an
                // activity. The other paths show a toast and fall through to return true.
                intent = null;
                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(position);
                    if (shareItem != null) {
                        String shareText = buildNowPlayingText(shareItem);
                        if (shareText.length() == 0) shareText = getString(R.string.listening_to, ColorHelper.getColorName(this, defaultThemeColor));
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
                break;
            }
            // Downloads are skipped for live streams and items that are not downloadable. When the
            // cache service is bound it is called directly. Otherwise a DOWNLOAD intent with
            // autoplay off starts it.
            case 12: {
                if (playlist == null) break;
                AudioItem dlItem = playlist.getItem(position);
                if (dlItem == null || !dlItem.isDownloadable() || dlItem.type.isLiveStream()) break;
                if (audioCacheService != null) audioCacheService.download(dlItem.uri);
                else {
                    intent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", dlItem.uri);
                    intent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            // Cancelling needs a bound cache service, because no intent fallback exists for this
            // action.
            case 13: {
                if (playlist == null || audioCacheService == null) break;
                AudioItem cancelItem = playlist.getItem(position);
                if (cancelItem == null) break;
                audioCacheService.cancelDownload(cancelItem.uri);
                return true;
            }
            case 19: {
                if (playlist == null) break;
                AudioItem delItem = playlist.getItem(position);
                if (delItem == null) break;
                if (audioCacheService != null) audioCacheService.deleteCached(delItem.uri);
                else {
                    intent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", delItem.uri);
                    startService(intent);
                }
                return true;
            }
            // Pause is sent only when the service holds this playlist and the row is its current
            // track. Other rows break and are consumed.
            case 16: {
                if (audioService == null || playlist == null) break;
                boolean playingItem = playlist.isSameAs(audioService.getPlaylist());
                if (playingItem && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            }
            case 17: {
                if (audioService == null || playlist == null) break;
                boolean playingItem = playlist.isSameAs(audioService.getPlaylist());
                if (playingItem && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            }
            // Resets the stored progress of the row to 0 in the cache. If the row is the service's
            // current track, playback is also reset. The list is redrawn whenever either reset
            // happened.
            case 18: {
                if (audioService == null || playlist == null) break;
                boolean playingItem = playlist.isSameAs(audioService.getPlaylist());
                boolean paused = false;
                if (playingItem && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPlayback();
                    paused = true;
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                    }
                } else if (audioCacheService != null) {
                    paused = true;
                    audioCacheService.setProgress2(playlist.getUri(position), 0);
                }
                if (paused) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }
            // Downloads the item and passes along a PLAY intent for the same row, wrapped in a
            // PendingIntent. Each PendingIntent gets a fresh IdGenerator request code, so one
            // built for another row does not replace this one. A PendingIntent for loading the
            // saved playlist file also rides along.
            case 11: {
                if (playlist == null) break;
                AudioItem playItem = playlist.getItem(position);
                if (playItem == null || !playItem.isDownloadable() || playItem.type.isLiveStream()) break;
                final int actionId = IdGenerator.next();
                final Playlist playerPlaylist = playlist;
                final String playerTitle = playItem.title;
                final Intent playerIntent = new Intent("com.mivorio.dev130378.app157393.audio.action.PLAY", null, this, AudioService.class);
                playerIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", position);
                playerIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
                if (playerPlaylist != null) playerIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_ID", playerPlaylist.id);
                playerIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_MANAGER_PREFIX", Radio12715_PlaylistManager.getBasePackage());
                if (playerTitle != null && !playerTitle.isEmpty()) playerIntent.putExtra("com.mivorio.dev130378.app157393.extra.TITLE", playerTitle);
                Intent loadIntent = Radio12715_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                playerIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent playerPendingIntent = PendingIntent.getService(this, actionId, playerIntent, 0);
                if (playerPendingIntent != null) {
                    if (audioCacheService != null) audioCacheService.enqueueDownload(playItem.uri, false, true, playerPendingIntent);
                    else {
                        intent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", playItem.uri);
                        intent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY_INTENT", playerPendingIntent);
                        startService(intent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            // Groups 14 and 15 both play the row directly, in the same way as a tap on the row.
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // pendingItem is set before showDialog, because onPrepareDialog reads it to choose and
            // start the fetch task.
            case 6:
                if (playlist == null) break;
                AudioItem trackInfoItem = playlist.getItem(position);
                if (trackInfoItem != null) {
                    trackInfoItem.type.isLiveStream();
                    pendingItem = trackInfoItem;
                    showDialog(DIALOG_PROGRESS_ID);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Completion callback for the info fetch. currentTask and pendingItem are cleared at once, so
     * a later cancel or recreation does not touch a finished fetch. The UI work is then posted to
     * the handler, which runs it on the main thread.
     */
    void loadTrackInfo(AudioItem item, StreamInfo info) {
        final AudioItem ai = item;
        final StreamInfo si = info;
        currentTask = null;
        pendingItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_PROGRESS_ID);
                String status = "";
                // StreamInfo.empty() is compared by identity, so only that shared instance counts
                // as empty.
                if (si != null && si != StreamInfo.empty()) {
                    String newline = System.getProperty("line.separator");
                    // With stream data, the song title goes below the station title after two line
                    // separators. For example, "Station" and "Song" give "Station", a blank line,
                    // and then "Song".
                    if (si.getSongTitle().length() > 0) trackInfoTitle = ai.title + newline + newline + si.getSongTitle();
                    else trackInfoTitle = ai.title;
                    // The status block lists online or offline (any non-zero streamStatus counts
                    // as online), then current and unique listeners, peak, maximum and bitrate,
                    // one per line.
                    status = getString(si.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                             + getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, si.peakListeners) + newline
                             + getString(R.string.metadata_max_listeners, si.maxListeners) + newline + getString(R.string.metadata_bitrate, si.bitrate);
                } else {
                    trackInfoTitle = ai.title;
                }
                // Stream info has no artist, album or year, so those fields are cleared and their
                // sections are hidden in the dialog. The scroll offset restarts at the top.
                trackInfoShoutcast = status;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = ai.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO_ID);
                differsFromLastBadHtml(ai.uri);
            }
        });
    }

    private boolean differsFromLastBadHtml(String html) {
        // A null URI counts as not differing, so onPrepareDialog never starts a download for it.
        return html != null && !html.equals(lastBadHtml);
    }

    // Aligns the current track index of a freshly loaded playlist with the one the service is playing.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service's playlist isEqualTo the current one, the index is left as it
                // is and only the player state is copied. When the service holds a different list
                // that is not the same as the new one, the method returns without touching the
                // service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the new playlist holds the item the
                    // service is playing there. Otherwise that item is looked up in the new playlist, first as
                    // an item and then by URI. If it is not found, the new playlist's index is
                    // left unchanged.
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
                // The new playlist takes the service's state so the rows show playing or paused
                // correctly. The service then receives the new instance, also in the case where it
                // had no playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind is issued once, and serviceBinding blocks a repeat until onStop clears it.
        // START with BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent startIntent = new Intent("com.mivorio.dev130378.app157393.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered with the local broadcast manager only when it is
        // not already held. onStop unregisters it and sets it back to null, so each start
        // registers exactly one copy.
        if (audioReceiver == null) {
            IntentFilter intentFilter1 = new IntentFilter();
            intentFilter1.addAction("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED");
            intentFilter1.addAction("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter1.addAction("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED");
            intentFilter1.addAction("com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED");
            intentFilter1.addAction("com.mivorio.dev130378.app157393.broadcast.ERROR");
            intentFilter1.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter1);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter();
            intentFilter2.addAction("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev130378.app157393.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter2);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter();
            intentFilter3.addAction("com.mivorio.dev130378.app157393.Radio12715.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev130378.app157393.Radio12715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev130378.app157393.Radio12715.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev130378.app157393.Radio12715.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev130378.app157393.Radio12715.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter3);
        }
        // Brings the controls up to date at once when a binding from an earlier start is still
        // present. A new binding does the same in onServiceConnected.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written out on stop unless the manager is saving or expanding.
        if (playlistExpandable && !Radio12715_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        // The cache sync task is cancelled, its loop checks isCancelled, and the reference is
        // dropped.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so they are looked up afresh after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Does nothing unless the service holds this playlist. Inactive playback only resets the time.
     * Active playback updates the time, starts the one-second progress loop while playing, and
     * sets the title when no title view is cached yet.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                if (!audioService.isActive()) setTimeText("0:00");
                else {
                    // The title is set only while the title view is not cached. playTrackAt and
                    // onStop null that field, so the title is refreshed after a new track or a
                    // restart.
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int currentTime = audioService.getPosition();
                    String currentPosition = (currentTime != -1) ? TimeFormatter.format(currentTime) : "0:00";
                    setTimeText(currentPosition);
                    if (audioService.isPlaying() && timeCurrentView != null) timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setTimeText(String currentPosition) {
        if (timeCurrentView == null) timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(currentPosition);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing this playlist, and play shows otherwise, so exactly one
        // of the two buttons is visible when both exist.
        boolean pause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (pause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (pause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // The text is kept in statusText so onSaveInstanceState can store it and onCreate can show
        // it again.
        statusText = trackTitle;
        if (trackTitleView == null) trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(trackTitle);
    }

    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            // A single Toast is reused and its text replaced, so quick successive messages update
            // one toast instead of queuing several.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The track info dialog's scroll offset is captured from its scroll view while the dialog
        // is showing, and onPrepareDialog restores it.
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
        // The deferred-animation flag, the refresh-item decision and expandability are saved so
        // onCreate can restore the menu state without asking the manager again.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id. onPrepareDialog runs before every show, so the
        // text is filled there. removeDialog discards the progress dialog so it is built fresh the
        // next time.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_PROGRESS_ID:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch only while a task is
                        // still recorded. After loadTrackInfo has cleared currentTask, a cancel
                        // does nothing.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {
            // Each section (artist, album, year, stream status, description) shows its heading,
            // line and text only when its string is non-empty, and hides all three otherwise. A
            // missing title shows the track_has_no_title text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitle != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) trackTitle.setText(trackInfoTitle);
                    else trackTitle.setText(getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is restored in a post so it runs after the dialog's layout,
                        // when the scroll view has its full height.
                        if (scrollView != null) scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_PROGRESS_ID) {
            final AudioItem itemToGet = pendingItem;
            if (itemToGet != null) {
                // Live streams are fetched with StreamInfoDownloader unless the URI equals lastBadHtml.
                // Other items are read from an asset or fetched by UrlTrackInfoTask.
                final boolean liveOrPodcast = itemToGet.type.isLiveStream();
                if (liveOrPodcast) {
                    // A URI equal to lastBadHtml skips the network and goes straight to
                    // loadTrackInfo with the empty StreamInfo, which shows just the item's title
                    // and description.
                    final boolean differs = differsFromLastBadHtml(itemToGet.uri);
                    if (differs) {
                        pendingItem = itemToGet;
                        Radio12715TrackDownloadListener callback = new Radio12715TrackDownloadListener(this, itemToGet);
                        StreamInfoDownloader downloader = new StreamInfoDownloader(callback);
                        currentTask = downloader;
                        downloader.execute(new String[] { itemToGet.uri });
                    } else loadTrackInfo(itemToGet, StreamInfo.empty());
                } else {
                    pendingItem = itemToGet;
                    Radio12715TrackInfoCallback callback = new Radio12715TrackInfoCallback(this, itemToGet);
                    // Assets are opened under the playlist folder when one is set. For example,
                    // folder "Radio12715" and URI "a.mp3" give "Radio12715/a.mp3", while an empty
                    // folder keeps "a.mp3".
                    if (itemToGet.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        currentTask = assetTask;
                        try {
                            String itemFilename = itemToGet.uri;
                            String dirName = playlist != null ? playlist.folder : null;
                            String assetFilename = (dirName != null && !"".equals(dirName)) ? (dirName + "/" + itemFilename) : itemFilename;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFilename) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) handler.post(new Radio12715ShowTrackInfoRunnable(this, itemToGet));
                        }
                    } else {
                        UrlTrackInfoTask fetchTask = new UrlTrackInfoTask(callback);
                        currentTask = fetchTask;
                        fetchTask.execute(new String[] { itemToGet.uri });
                    }
                }
            } else {
                // With no item to fetch, for example after the pending item was cleared, an error
                // runnable is posted instead of starting a task.
                if (handler != null) handler.post(new Radio12715TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Selects the row in the playlist and sends PLAY for it with autoplay off. The item comes from
     * the adapter, so nothing happens when there is no adapter or no service.
     */
    private void playTrackAt(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (playlistAdapter != null) ? playlistAdapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", position);
            startService(playIntent);
            // The cached title view is dropped so the next refreshPlaybackUi sets the new track's
            // now-playing text.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same play intent. Otherwise
            // the controls are refreshed straight away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else refreshPlaybackUi();
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The shuffle mode is taken from the local playlist first, then from the service, and defaults
     * to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode;
        mode = null;
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(ACTIVITY_ID, Context.MODE_PRIVATE);
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) there is no runtime write-settings grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsPermission(int requestType, final int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int selectedItem) {
                switch (selectedItem) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // write-settings entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app157393"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(message, onClickListener, cancelListener);
    }

    private boolean isNotGsmPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Returns true when there is no TelephonyManager or the phone type is anything other than
        // PHONE_TYPE_NONE.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, only the flag is set, and onCreateOptionsMenu starts the
        // animation once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else refreshAnimating = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshAnimating = false;
    }

    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                // Only sound types 1, 2 and 4 are valid here. Request type 3 must be mapped to 4
                // before this call, or the method throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private void refreshTrackList() {
        if (recyclerView == null) return;
        // The adapter is created on the first call and reused afterwards with the new playlist.
        // Then the list scrolls to the position stored by savePlaybackState, or to 0 when none was
        // stored.
        if (recyclerView.getAdapter() == null) recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio12715));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentlyPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so it never interrupts this list. For example, a service paused on
                // this same playlist is left alone, but autoPlayTrack is still reset.
                if (audioService.isStopped() || (audioService.isPaused() && !currentlyPlaying)) playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (!startPlaybackPending) return;
            else {
                boolean currentlyPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentlyPlaying)) playTrackAt(0);
            }
            startPlaybackPending = false;
        }
    }

    private void loadPlaylistFile(long maxAgeMillis) {
        final Intent loadIntent = new Intent("com.mivorio.dev130378.app157393.Radio12715.PlaylistManager.action.LOAD", null, this, Radio12715_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager decides from the maximum age whether the saved file is still usable. It
        // answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
        // expansion.
        loadIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.mivorio.dev130378.app157393.Radio12715.PlaylistManager.action.SAVE", null, this, Radio12715_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist to save is handed to the manager through the static setter before the SAVE
        // intent is sent.
        Radio12715_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into the content ad container once the base class signals a
        // delayed load.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone-service outcomes are received here, and neither branch changes any
            // state.
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app157393.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean useLoadedPlaylist = false;
            if ("com.mivorio.dev130378.app157393.Radio12715.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the loaded list is decided against the old
                // playlist, before it is replaced: the service must have no playlist or the same
                // one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    useLoadedPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before the playlist is replaced, so the previous list's
                // mode carries over. Repeat is always reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio12715_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    // The loaded list is written back at once through the manager.
                    savePlaylist();
                    if (useLoadedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Blinking resumes if the service is already paused on this list, in the same
                    // way as after a new bind.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
                return;
            }
            if ("com.mivorio.dev130378.app157393.Radio12715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable file exists, the playlist is rebuilt by expansion.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev130378.app157393.Radio12715.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded list, but without saving, because the expand
                // request already asked the manager to save. The refresh animation stops whether
                // or not a playlist arrived.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    useLoadedPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio12715_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    if (useLoadedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only the ERROR broadcast gets past this test, and only an ERROR_EXPANDING status
            // stops the refresh animation. PLAYLIST_SAVED needs no action.
            if (!"com.mivorio.dev130378.app157393.Radio12715.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app157393.Radio12715.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about any other playlist are ignored, so another screen's playback never
            // changes these controls.
            boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!isCurrentPlaylist) return;
            if ("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped resets the seek bar, the time and the buttons, stops blinking, and
                    // clears the title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                    // Preparing already shows the pause button and the new title, with the time at
                    // 0:00.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused swaps in the play button and starts the blinking. The time view stays
                    // where the last update left it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                }
                // Every state change redraws the rows so the playing marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED".equals(action)) {
                int oldPosition;
                if (seekBar != null) {
                    // The reported position becomes the seek bar progress when a bar exists, and
                    // always the elapsed-time text. A missing extra counts as 0.
                    int progress = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    oldPosition = progress;
                    setTimeText(TimeFormatter.format(oldPosition));
                } else {
                    oldPosition = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(oldPosition));
                }
            } else if ("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. While stopped, a non-empty text is
                // blanked unless the title already shows no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app157393.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title. A null message is ignored.
                String error = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.ERROR_MESSAGE");
                if (error != null) setTrackTitle(error);
            }
        }
    }

    /**
     * Reconciles the cache service's records with this playlist on a worker thread. The activity
     * field must be set before execute, and the task returns whether any record changed, so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio12715 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // audioNetwork holds the result of isStorageAvailable and gates the on-disk
                // existence checks. audioCacheDownloading holds isOnline and gates
                // restarting QUEUED downloads.
                boolean audioNetwork = NetworkUtils.isStorageAvailable();
                boolean audioCacheDownloading = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no row counts as current.
                    AudioItem item = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    boolean localCacheStorage = false;
                    int itemIndex = 0;
                    while (itemIndex < size && !isCancelled()) {
                        AudioItem audioItem = activity.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String cacheId = audioItem.uri;
                            boolean onPlaylistIsCurrent = audioItem.isSameAs(item);
                            if (activity.audioCacheService.containsItem(cacheId)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(cacheId);
                                // A persistent record whose file cannot be confirmed loses its
                                // persistent flag. When isStorageAvailable is false, no file is
                                // confirmed, so every persistent record is unmarked.
                                if (ci.persistent) {
                                    boolean cachedExists = audioNetwork && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 ? new File(activity.audioCacheService.getCachedPath(ci.fileName)).exists() : false;
                                    if (!cachedExists) {
                                        localCacheStorage = true;
                                        activity.audioCacheService.setPersistent(cacheId, false);
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    localCacheStorage = true;
                                    boolean cachedExists = audioNetwork && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 ? new File(activity.audioCacheService.getCachedPath(ci.fileName)).exists() : false;
                                    if (cachedExists) {
                                        activity.audioCacheService.setPersistent(cacheId, true);
                                    } else {
                                        activity.audioCacheService.setStatus(cacheId, CacheItem.CacheState.NONE);
                                    }
                                }
                                CacheItem.CacheState status = ci.state;
                                // A QUEUED download is started again only while online, and only
                                // for downloadable items that are not live streams.
                                if (audioCacheDownloading && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) activity.audioCacheService.download(audioItem.uri);
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A record marked PLAYING or STREAMING that is not the
                                    // service's current track is set to STOPPED.
                                    if (!playingCurrentPlaylist || !onPlaylistIsCurrent) {
                                        localCacheStorage = true;
                                        activity.audioCacheService.setStatus(cacheId, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, and PAUSED while paused. A stopped service leaves its
                            // record as it is.
                            if (playingCurrentPlaylist && onPlaylistIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(cacheId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(cacheId, CacheItem.CacheState.PLAYING);
                                    }
                                    localCacheStorage = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(cacheId, CacheItem.CacheState.PAUSED);
                                    localCacheStorage = true;
                                }
                            }
                        }
                        itemIndex++;
                    }
                    changed = localCacheStorage;
                } else {
                    // Without a bound audio service, only the file checks run. Download restarts
                    // and playback states are left as they are.
                    int size = activity.playlist.size();
                    boolean localCacheStorage = false;
                    int itemIndex = 0;
                    while (itemIndex < size && !isCancelled()) {
                        AudioItem audioItem = activity.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String cacheId = audioItem.uri;
                            if (activity.audioCacheService.containsItem(cacheId)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(cacheId);
                                if (ci.persistent) {
                                    boolean cachedExists = audioNetwork && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 ? new File(activity.audioCacheService.getCachedPath(ci.fileName)).exists() : false;
                                    if (!cachedExists) {
                                        localCacheStorage = true;
                                        activity.audioCacheService.setPersistent(cacheId, false);
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    localCacheStorage = true;
                                    boolean cachedExists = audioNetwork && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 ? new File(activity.audioCacheService.getCachedPath(ci.fileName)).exists() : false;
                                    if (cachedExists) {
                                        activity.audioCacheService.setPersistent(cacheId, true);
                                    } else {
                                        activity.audioCacheService.setStatus(cacheId, CacheItem.CacheState.NONE);
                                    }
                                }
                            }
                        }
                        itemIndex++;
                    }
                    changed = localCacheStorage;
                }
            }
            Boolean cacheStorageChanged = new Boolean(changed);
            return cacheStorageChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheStorageChanged = (Boolean) result;
            // The rows are redrawn only when the sync changed something and the task was not
            // cancelled.
            if (!isCancelled() && cacheStorageChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
