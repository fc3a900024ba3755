/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * loading, expanding and saving the list is handed to the Radio5205_PlaylistManager service.
 * onCreate builds the playlist from resource arrays or leaves it to the manager, whose local
 * broadcasts reach PlaylistManagerReceiver, which installs the list and syncs it into the service.
 * onStart binds the service and registers the receivers; onStop saves an expandable list, unbinds
 * and unregisters. The playlist field and the service's playlist are kept aligned by the
 * connection callback and syncServicePlaylist. Track info, ringtone permissions and cache actions
 * run through managed dialogs, permission callbacks and context-menu groups.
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
 * Implements the click listener for the control buttons and the adapter's row-click and
 * context-menu callbacks; refreshAdapter passes this activity to PlaylistAdapter for all three
 * roles.
 */
public class Radio5205 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Static, so one checker serves every instance of this class; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Background colour received in onToolbarSwatchReady and painted onto the music_controls
     * strip; only the last value received is kept.
     */
    private int toolbarColor;
    /**
     * Last text passed to setSelectedTitleText, kept even when the title view is missing so
     * onSaveInstanceState can store it under "StatusText" and onCreate can put it back.
     * AudioServiceReceiver compares it with the no_track string to decide whether a stop or a new
     * now-playing text should blank the title.
     */
    private String statusText;
    /**
     * Set when audioConnection connects and set to null only in onDestroy; onServiceDisconnected
     * and onStop leave it in place, so the code checks this field for null rather than relying on
     * serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Cache service from cacheConnection; the download, download-and-play and delete actions fall
     * back to starting AudioCacheService with an intent when this is null, while cancel and
     * progress reset need it set.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop; because onPostExecute checks isCancelled, a cancelled pass
     * does not redraw the rows.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog(2); onPrepareDialog fills its
     * sections and onSaveInstanceState reads the scroll offset from its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info scroll view: captured from the live view while the dialog
     * shows, reapplied by a post in onPrepareDialog, and reset to 0 whenever fresh info arrives.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog, set by setStreamTrackInfo or the track info callback, saved
     * in onSaveInstanceState and restored in onCreate so a recreated dialog shows the same
     * content. An empty or null artist, album, year, stream block or description hides that
     * section; a missing title shows track_has_no_title instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched: set when group 6 is chosen and cleared when a result or
     * failure arrives. Saved as "GettingTrackInfo" so a recreated activity knows a fetch was under
     * way and loads the playlist with a zero max age.
     */
    AudioItem pendingTrack;
    /**
     * The running info task; cancelled with interruption when the progress dialog is cancelled and
     * in onDestroy, and cleared once a result is delivered.
     */
    TrackInfoTask pendingTask;
    /**
     * URL for which stream info is not fetched: shouldFetchStreamInfo returns false when an item's
     * URI equals it. Being volatile, reads see the latest write from any thread; it is saved and
     * restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resources need expanding by the manager service. It decides in onCreate
     * between loading through the manager and building the list directly, and it gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean isPlaylistExpandable;
    /**
     * When true, the connection callback starts track 0, and refreshAdapter does so if the service
     * is stopped or paused on another list; onCreate sets it false and both consumers clear it
     * after acting.
     */
    private boolean autoPlayFirst;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays _showRefreshAction when it finds this set, and
     * _hideRefreshAction clears it.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation so the rebuilt menu matches.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button and by
     * cancelling it. onCreate uses it, with a pending fetch, to load the playlist with a zero max
     * age instead of one day.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Starts at -1 as a not-yet-set marker; onCreate replaces it with the accent colour, and both
     * share paths use its colour name from ColorHelper as fallback text.
     */
    int grayColor = -1;
    /**
     * Pending sound request: the request code (1 ringtone, 2 notification, 3 alarm, matching the
     * context-menu groups) and the playlist index it applies to. Both hold -1 when nothing is
     * pending and are reset to -1 when the request finishes, is declined or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast already
     * created instead of making another.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and colour for the title and time texts; overwritten
     * by _applyToolbarTheme with the caller's colour or one from the toolbar theme.
     */
    private int controlColor = -536870913;
    /**
     * Derived in _applyToolbarTheme from controlColor through ThemeUtils.getTintColor when a
     * toolbar theme resolves, otherwise equal to controlColor.
     */
    private int controlTextColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding marks that bindService was
     * already called, so onStart does not bind again while a connection is pending. onStop resets
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the row context menu: each adds its entry in onCreateItemContextMenu and is
     * checked again in onContextItemSelected. Ringtone, notification and alarm start off; share
     * starts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Whether onCreateOptionsMenu pins the share action to the action bar or removes it from the
     * menu.
     */
    private boolean shareActionShown = true;
    /**
     * Blink phase: the blinker's next tick shows the time when true and hides it when false, then
     * flips it.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built it; the track info callbacks
     * post their dialog changes here.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start
     * without saved state; -1 means none. Whichever of the connection callback and refreshAdapter
     * first sees it with both a service and a playlist handles it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection it stores the service, refreshes the controls and starts blinking if the
     * service is paused on this playlist, then reconciles playlists and handles a pending
     * auto-play. It adopts the service's instance when that list is non-empty and isSameAs the
     * local one, hands the local list to the service when the service has none or an empty one,
     * and leaves both alone when the service holds a different list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceReference dereferenced; the code
            // after this still checks audioService for null before using it.
            Radio5205.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio5205.this.serviceBound = true;
            Radio5205.isTimeDisplayed();
            Radio5205.this.updatePlaybackViews();
            if (Radio5205.this.audioService != null && Radio5205.this.isPlayingThisPlaylist()
                    && Radio5205.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio5205.this.startBlinking();
            }
            if (Radio5205.this.playlist != null && Radio5205.this.audioService != null) {
                Playlist servicePlaylist = Radio5205.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object makes the activity, the adapter and the
                    // service share one Playlist, so a change any of them makes to it is seen by
                    // the others without copying.
                    if (Radio5205.this.playlist.isSameAs(servicePlaylist)) {
                        Radio5205.this.playlist = servicePlaylist;
                        Radio5205.this.audioService.playerType = 3;
                        Radio5205.this.audioService.setAutoPlay(Radio5205.isCachingEnabled());
                        Radio5205.isCachingEnabled();
                        // The adapter is pointed at the shared instance; a null adapter means
                        // refreshAdapter has not run yet, and it will read the playlist field when
                        // it does.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio5205.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // With no usable service list, the local list becomes the service's, and
                    // setAutoPlay receives the fixed false that isCachingEnabled returns.
                    Radio5205.this.audioService.setPlaylist(Radio5205.this.playlist);
                    Radio5205.this.audioService.playerType = 3;
                    Radio5205.this.audioService.setAutoPlay(Radio5205.isCachingEnabled());
                }
                Radio5205.isCachingEnabled();
                // An explicit track wins over autoPlayFirst: with AutoPlayTrack 4, playTrack(4)
                // runs, both markers are cleared and the early return keeps track 0 from also
                // starting.
                if (Radio5205.this.autoPlayTrack >= 0) {
                    Radio5205.this.playTrack(Radio5205.this.autoPlayTrack);
                    Radio5205.this.autoPlayTrack = -1;
                    Radio5205.this.autoPlayFirst = false;
                    return;
                }
                if (Radio5205.this.autoPlayFirst) {
                    Radio5205.this.playTrack(0);
                    Radio5205.this.autoPlayFirst = false;
                }
            }
        }

        // Clearing serviceBound lets playTrack bind again on its next call.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio5205.this.serviceBound = false;
        }
    };

    /**
     * When connected it stores the cache service, selects "audio_cache.dat" with switchTo and only
     * afterwards calls mergeAndDelete on "Radio5205_cache.dat"; the two calls are issued in that
     * order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio5205.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio5205.this.cacheServiceBound = true;
            Radio5205.this.audioCacheService.switchTo("audio_cache.dat");
            Radio5205.this.audioCacheService.mergeAndDelete("Radio5205_cache.dat");
            Radio5205.isCachingEnabled();
        }

        // On disconnect it clears the bound flag and cacheApi.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio5205.this.cacheServiceBound = false;
            Radio5205.this.cacheApi = null;
            Radio5205.isCachingEnabled();
        }
    };

    // Blinks the elapsed time while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick applies the current phase and then flips it: with timeVisible false the time
        // hides, the next tick shows it, and so on, until stopBlinking forces it visible. Nothing
        // happens before the time view has been looked up.
        @Override
        public final void run() {
            if (Radio5205.this.timeCurrentView != null) {
                if (Radio5205.this.timeVisible) {
                    Radio5205.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio5205.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Radio5205.this.timeVisible = !Radio5205.this.timeVisible;
            }
        }
    });

    /**
     * Polls the service once per run and reschedules itself after 1000 ms while the service
     * reports playing, so a pause or stop ends the loop and updatePlaybackViews starts it again. A
     * position of -1 means none and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio5205.this.audioService != null) {
                if (Radio5205.this.seekBar != null) {
                    int position = Radio5205.this.audioService.getPosition();
                    if (position != -1) {
                        Radio5205.this.seekBar.setProgress(position);
                        Radio5205.this.setTimeText(Radio5205.formatTime(position));
                    } else {
                        // The -1 marker goes to the seek bar unchanged while the text reads
                        // "0:00".
                        Radio5205.this.seekBar.setProgress(position);
                        Radio5205.this.setTimeText("0:00");
                    }
                    if (Radio5205.this.audioService.isPlaying()) {
                        // The next poll is posted through the seek bar here and through the time
                        // view in the branch below; either queue runs it on the UI thread.
                        Radio5205.this.seekBar.postDelayed(Radio5205.this.progressUpdater, 1000L);
                    }
                    return;
                }
                Radio5205.isTimeDisplayed();
                int position = Radio5205.this.audioService.getPosition();
                if (position != -1) {
                    Radio5205.this.setTimeText(Radio5205.formatTime(position));
                } else {
                    Radio5205.this.setTimeText("0:00");
                }
                if (Radio5205.this.audioService.isPlaying()) {
                    Radio5205.this.timeCurrentView.postDelayed(Radio5205.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for one item: the title with an optional parenthesised list of album,
     * artist and year, then the item's URI when hasShareableUri allows, all wrapped in the
     * listening_to string. With no title the URI stands alone, and with neither the listening_to
     * string wraps an empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details keep album, artist, year order, joined with ", ". For example title
                // "Song" with album "A", artist "B" and year "1999" gives "Song (A, B, 1999)";
                // artist "B" alone gives "Song (B)"; year "1999" alone gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A shareable URI follows the title after one space, as in "Song (B)" plus a space
                // plus the URI; otherwise the title is used as is.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Makes sure WRITE_EXTERNAL_STORAGE is granted before setting a sound. Without it, a rationale
     * dialog or a direct system prompt is shown and the work continues in
     * onRequestPermissionsResult under the same request code; with it, the request code maps to a
     * sound type (1 to 1, 2 to 2, 3 to 4) and setAsRingtone runs at once.
     */
    private void requestRingtonePermission(int requestCode, int index) {
        // Stored first so the dialog callbacks and onRequestPermissionsResult can find the
        // request; they, or the end of this method, reset both to -1.
        this.pendingRequestCode = requestCode;
        this.pendingPermissionCode = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio5205.this.pendingRequestCode = -1;
                                Radio5205.this.pendingPermissionCode = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is used here and the pending state is left in
                                // place, because onRequestPermissionsResult reads the index from
                                // pendingPermissionCode.
                                ActivityCompat.requestPermissions(Radio5205.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio5205.this.pendingRequestCode);
                                return;
                            default:
                                Radio5205.this.pendingRequestCode = -1;
                                Radio5205.this.pendingPermissionCode = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio5205.this.pendingRequestCode = -1;
                        Radio5205.this.pendingPermissionCode = -1;
                    }
                });
                return;
            }
            // Without a rationale to show, the system prompt is requested directly; pending state
            // stays set for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Example: the alarm entry, group 3, arrives as request code 3 and calls setAsRingtone
        // with type 4, which getRingtoneTypeName labels alarm_sound.
        switch (requestCode) {
            case 1:
                setAsRingtone(index, 1);
                break;
            case 2:
                setAsRingtone(index, 2);
                break;
            case 3:
                setAsRingtone(index, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPermissionCode = -1;
    }

    /**
     * Starts a LOAD on the manager service for "Radio5205_playlist.json" with the given max age.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and
     * NOT_LOADED falls back to expandPlaylist. Callers pass 86400000 ms, that is 24 × 60 × 60 ×
     * 1000 or one day, or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio5205.PlaylistManager.action.LOAD", null, this, Radio5205_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio5205_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Delivers stream info to the dialog. Pending state is cleared at once, so a save after this
     * point no longer records a fetch in progress; the UI work is posted to the handler, where the
     * progress dialog is removed, the fields filled, the scroll reset and the info dialog shown.
     */
    void showStreamInfo(final AudioItem item, final StreamInfo info) {
        this.pendingTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio5205.this.removeDialog(3);
                    Radio5205.this.setStreamTrackInfo(item, info);
                    Radio5205.this.trackInfoScrollY = 0;
                    Radio5205.this.showingTrackInfo = true;
                    Radio5205.this.showDialog(2);
                    // This call tests the item's URL against lastBadHtml and changes no state.
                    Radio5205.this.shouldFetchStreamInfo(item.uri);
                }
            });
        }
    }

    /**
     * Sets shuffle on the local list and on the service's list, which may be the same object once
     * the connection callback adopts it, persists the mode name under "PLAYLIST_MODE" and toasts
     * the message when one is given. The options-menu callers pass null, so they change the mode
     * silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread and returns a success flag.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for repeat: the service gets setRepeatMode, the local list
     * its field, and the name goes to "REPEAT_MODE". Lists that PlaylistManagerReceiver installs
     * get getDefaultRepeatMode instead.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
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

    /**
     * Fills the track info fields for a live stream. StreamInfo.empty() is compared by reference,
     * so that shared instance or null counts as no info. With info, the title gains the song title
     * after two line separators, and trackInfoShoutcast holds five lines: online or offline
     * (non-zero streamStatus reads online), current and unique listeners, peak, maximum and
     * bitrate. Artist, album and year are blanked so their sections hide.
     */
    private void setStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener that branches on the button code; the cancel listener covers
     * back presses and outside touches, which produce no button click.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play and pause are shown as opposites, with pause visible only when isPlaying is true and
     * the service is on this playlist; a service playing another list therefore shows play.
     * Buttons are looked up lazily and cached.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlayingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlayingThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isCacheMenuEnabled() {
        return false;
    }

    /**
     * True only with a connected cache service and a non-empty path whose getCachedPath result
     * exists as a file; CacheSyncTask uses it to confirm cached entries.
     */
    private boolean isCachedFilePresent(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * False for null and for the URL recorded in lastBadHtml; onPrepareDialog then shows
     * StreamInfo.empty() instead of starting a download.
     */
    private boolean shouldFetchStreamInfo(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Explains the need for the system write-settings permission. OK opens the
     * MANAGE_WRITE_SETTINGS screen for this package with request code 50, and onActivityResult
     * resumes with requestRingtonePermission when the permission is granted; cancel, the negative
     * button or back clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionCode = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio5205.this.pendingRequestCode = -1;
                        Radio5205.this.pendingPermissionCode = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app157393"));
                        Radio5205.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Radio5205.this.pendingRequestCode = -1;
                        Radio5205.this.pendingPermissionCode = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio5205.this.pendingRequestCode = -1;
                Radio5205.this.pendingPermissionCode = -1;
            }
        });
    }

    // Hands the loaded playlist to the audio service, keeping the current track position.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service's list isEqualTo the local list, index remapping is skipped;
                // otherwise a service list that is not isSameAs the new one stops the handover
                // entirely.
                if (!currentPlaylist.isEqualTo(this.playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while the new list's item at that index is
                    // the service's current item. Otherwise the current item is searched in the new
                    // list, first as an item and then by URI. For example, if the service is on
                    // index 3 playing X and the new list has X at 5, the index becomes 5.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // The service's playback state is copied onto the new list, so savePlaybackState
                // stores the live state.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service has no list, so a first load is handed over without
            // remapping.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private static boolean isTimeDisplayed() {
        return true;
    }

    /**
     * Colours the playback controls. A color of -1 asks for the toolbar theme's text colour; if no
     * toolbar theme attribute resolves, controlColor keeps its previous value. controlTextColor
     * starts from controlColor and becomes ThemeUtils.getTintColor of it when the theme exists.
     * Icons are tinted with SRC_IN, which keeps their alpha shape and replaces their colour, and
     * the title and time texts take controlColor.
     */
    private void _applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        this.controlTextColor = this.controlColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.controlTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), this.controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates and starts SetRingtoneService. Checks run in order: external storage mounted, a
     * playlist loaded, a valid index with an item, not a live stream, and for the ringtone type a
     * phone radio; each failure shows a long toast and stops. Success sends the item, the playlist
     * folder and the type, and SetRingtoneReceiver hears the outcome.
     */
    private void setAsRingtone(int index, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is the ringtone label in getRingtoneTypeName, so only that type needs
                    // telephony; notification and alarm sounds pass this check.
                    if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    private static boolean isNowPlayingTextShown() {
        return true;
    }

    /**
     * Starts a track through the service. The local cursor moves first; the request proceeds only
     * if the adapter has an item at that index and the service is connected, handing over the list
     * with auto-play off and a play intent carrying TRACK_INDEX. With no service, only the cursor
     * moves.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view makes the next updatePlaybackViews fetch the
            // now-playing text again, since it sets the title only when this is null.
            this.trackTitleView = null;
            // When not bound, the same intent binds the service and the connection callback
            // refreshes the views; otherwise they refresh now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackViews();
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text survives to
     * onSaveInstanceState. The view is cached; playTrack and onStop set trackTitleView to null to
     * force a fresh lookup.
     */
    private void setSelectedTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Returns a fixed false, which is what setAutoPlay receives in the connection callback.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps sound types to labels: 1 ringtone, 2 notification sound, 4 alarm sound. Any other value
     * throws IllegalArgumentException, so callers must pass one of these three.
     */
    private String getRingtoneTypeName(int type) {
        int typeLabel = -1;
        switch (type) {
            case 1:
                typeLabel = R.string.ringtone;
                break;
            case 2:
                typeLabel = R.string.notification_sound;
                break;
            case 4:
                typeLabel = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeLabel);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts an EXPAND on the manager service. The playlist description (fixed path, automatic
     * mode, current shuffle mode, repeat off, class name as id) is built and stored through
     * setCurrentPlaylist before startService, and the intent carries the four resource array IDs,
     * the file name and save-after-expanding. The refresh spinner shows until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio5205.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio5205_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio5205/radio_playlist_157393_130378_5205";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio5205_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID", R.array.Radio5205_track_files);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio5205_track_titles);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio5205_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio5205_track_types);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio5205_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        _showRefreshAction();
    }

    /**
     * Binds the playlist to the list and handles a pending auto-play. The adapter is created once,
     * with this activity for all three callbacks and the radio row layout; later calls only swap
     * the playlist. The list scrolls to the "listIndex" saved by savePlaybackState, or 0 if none.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio5205));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences appPreferences = getPreferences(Context.MODE_PRIVATE);
        if (appPreferences != null) {
            int currentIndex = appPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(currentIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Auto-play runs when the service is stopped, or paused on another list; a service
            // that is playing, or paused on this list, is left alone. autoPlayTrack is cleared
            // either way, so a refused request is dropped rather than retried.
            if (this.autoPlayTrack >= 0) {
                boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a requested track or autoPlayFirst there is nothing to start; the return
                // leaves autoPlayFirst as it is, already false.
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * A preferences file under a fixed name, separate from getPreferences, which Android keys by
     * this activity's class; shuffle and repeat modes go here, scroll position and player state go
     * there.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app157393.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Source order: the local playlist's mode whenever a playlist exists, then the service's mode,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is, since
     * findFirstCompletelyVisibleItemPosition then returns -1) and, with a playlist, its player
     * state name and current index in the activity's own preferences. refreshAdapter reads
     * "listIndex" back to restore the scroll.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int currentIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compared with isSameAs rather than reference equality, so a reloaded copy of this list still
     * counts as this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Stopping can leave the view in its hidden phase, so it is forced visible.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On API 23 and later the user must grant write-settings separately, read with
     * Settings.System.canWrite; earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on a
     * device without a phone radio, counts as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh item exists its action view is expanded now; otherwise the request is
     * remembered and onCreateOptionsMenu performs it once the item exists.
     */
    private void _showRefreshAction() {
        boolean startLater;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            startLater = false;
        } else {
            startLater = true;
        }
        this.startProgressWhenActionReady = startLater;
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Collapses the spinner if the item exists and cancels any deferred request, so a later menu
     * creation does not expand it.
     */
    private void _hideRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * Refreshes controls only while the service is on this playlist. When the service is active,
     * the title comes from it if the title view is not cached, the time is shown and the progress
     * loop starts if playing; an inactive service shows "0:00". Button visibility follows
     * isPlaying in both cases.
     */
    private void updatePlaybackViews() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.isActive()) {
                if (this.trackTitleView == null) {
                    setSelectedTitleText(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist and starts a SAVE to
     * "Radio5205_playlist.json"; PlaylistManagerReceiver takes no action on PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio5205.PlaylistManager.action.SAVE", null, this, Radio5205_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio5205_playlist.json");
        Radio5205_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored; otherwise the
     * tapped row plays.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu. Every entry's item ID is the playlist index and its group ID picks the
     * action in onContextItemSelected: 6 track info (only when the item exists), 1 ringtone (if
     * allowed and the device has phone service), 2 notification, 3 alarm, 4 share. An invalid
     * index yields an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio5205_activity_title);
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

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen from requestWriteSettingsPermission. If the
     * permission is now granted and a request is pending, the storage check resumes; otherwise the
     * pending request is dropped. The result code is not consulted; canWriteSettings reads the
     * current setting instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPermissionCode != -1) {
                    requestRingtonePermission(this.pendingRequestCode, this.pendingPermissionCode);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons by ID. Play hands the playlist to the service and starts it at
     * the list's current index, 0 without a list; pause and stop send the service's actions. Prev
     * and next go to the service when it plays this list, otherwise they move the local cursor and
     * redraw the rows. Shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, a
     * missing mode counting as OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    /**
     * Dispatches on group ID, with the item ID as the playlist index; an item ID of -1 goes to the
     * superclass. Cases that leave the switch through break still return true at the end, so an
     * action refused by its guard is consumed silently.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 stores the track and shows progress dialog 3; onPrepareDialog then starts the
        // fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingTrack = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId) {
            // Groups 1 to 3 first need write-settings on API 23 and later, reached through the
            // settings screen, then storage permission, then setAsRingtone; the group number
            // doubles as the request code.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // The text from buildNowPlayingText is used; the colour-name fallback
                            // applies when that text is empty.
                            String shareText = text.length() == 0 ? getString(R.string.listening_to, ColorHelper.getColorName(this, this.grayColor)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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
            // Group 11 downloads a track and then plays it. A PLAY intent for AudioService with
            // the index, player type, playlist ID, manager prefix and title is wrapped in a
            // PendingIntent, and a LOAD intent for the playlist file is nested as another
            // PendingIntent. Each gets its own IdGenerator request code, so the system does not
            // treat it as the same PendingIntent as another with an equal intent.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestId = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app157393.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_MANAGER_PREFIX", Radio5205_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio5205_PlaylistManager.createLoadIntent(this, "Radio5205_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        // With the cache service bound the download is queued directly; otherwise
                        // an intent carries the URI and the auto-play PendingIntent to
                        // AudioCacheService.
                        if (pendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Group 12 downloads without auto-play, directly or by intent; live streams and
            // non-downloadable items leave the switch without action.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Group 13 cancels a download and needs the bound cache service; there is no intent
            // fallback.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Groups 16 and 17 pause or stop, but only when the chosen row is the current track of
            // the list the service is playing.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // Group 18 resets a track's progress: for the current track of the service's list the
            // service resets playback and the cache progress goes to 0; for any other track only
            // the cache progress is reset, which needs the cache service. Rows redraw when
            // something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, directly through the service or through a DELETE
            // intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                // Groups 5 and 7 to 10 are consumed without action; group 6 was handled above, and
                // any group outside 1 to 19 goes to the superclass.
                if (groupId > 4 && groupId < 11) {
                    return true;
                }
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up views, restores state and starts getting the playlist. A saved bundle restores track
     * info, status text and refresh flags, and trackInfoPending becomes true if the dialog was
     * showing or a fetch was in progress. A fresh launch reads AutoPlayTrack instead. The playlist
     * comes through the manager service when it is expandable or the manager is busy; otherwise it
     * is built from the resource arrays here and bound at once.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio5205_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root ID.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The list is required: later code uses recyclerView without null checks.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.grayColor == -1) {
            this.grayColor = ColorHelper.getAccentColor(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrack = bundle.getParcelable("GettingTrackInfo");
            // A saved fetch in progress also counts as pending, so the load below uses a zero max
            // age.
            if (this.pendingTrack != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setSelectedTitleText(this.statusText);
            }
            // The spinner and refresh flags are restored so onCreateOptionsMenu rebuilds the same
            // menu state.
            this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.isPlaylistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // The launch extra is read only without saved state, so a recreated activity does not
        // auto-play again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // If the manager is idle, this activity decides how to get the list; if it is loading or
        // expanding, the result is left to the manager's broadcasts and only the flags and spinner
        // are set here.
        if (!Radio5205_PlaylistManager.isLoadingOrExpanding(this)) {
            this.isPlaylistExpandable = Playlist.isExpandable(this, R.array.Radio5205_track_types, R.array.Radio5205_track_files);
            if (this.isPlaylistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed when the track info
                // dialog was up or a fetch pending.
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio5205/radio_playlist_157393_130378_5205";
                // Non-expandable tracks are built straight from the four resource arrays with the
                // same path, mode and id settings expandPlaylist uses, with no manager round-trip.
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio5205_track_files, R.array.Radio5205_track_titles,
                        R.array.Radio5205_track_descriptions, R.array.Radio5205_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                this.playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            if (bundle == null) {
                // Chained assignment: both flags take the isExpandable result on a fresh start;
                // with saved state they keep their restored values.
                this.needRefreshAction = this.isPlaylistExpandable = Playlist.isExpandable(this, R.array.Radio5205_track_types, R.array.Radio5205_track_files);
            }
            if (Radio5205_PlaylistManager.isExpanding(this)) {
                _showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 asks _applyToolbarTheme for the theme's colour until onToolbarSwatchReady supplies
        // one.
        _applyToolbarTheme(-1);
    }

    /**
     * Creates the managed dialogs. Dialog 2 shows track info in trackInfoView, kept for
     * onPrepareDialog; OK and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog whose cancel stops the running task, clears the pending track and removes the dialog,
     * so the next showDialog(3) builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Radio5205.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio5205.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog statusDialog = new ProgressDialog(this);
                statusDialog.setMessage(getString(R.string.getting_track_info));
                statusDialog.setIndeterminate(true);
                statusDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling only dismisses the dialog.
                        if (Radio5205.this.pendingTask != null) {
                            Radio5205.this.pendingTask.cancel(true);
                            Radio5205.this.pendingTask = null;
                            Radio5205.this.pendingTrack = null;
                            Radio5205.this.removeDialog(3);
                        }
                    }
                });
                return statusDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Pins the share item to the action bar with an icon or removes it, and keeps the refresh item
     * only when needRefreshAction is set, replaying a spinner request that came before the menu
     * existed. Without the refresh action refreshItem is nulled, so _showRefreshAction defers.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareActionShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                _showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task with interruption allowed, clears the pending track and drops
     * the service reference before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items that leave handled false go on to the superclass. Refresh
     * saves scroll and player state before re-expanding, and the repeat items act only with a
     * playlist. Both shuffle items change the mode and still leave handled false, so the
     * superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // With an active service the text comes from its now-playing text, skipped when
                // that equals no_track, plus the current item's URI when shareable; otherwise the
                // local list's current item is used. Example: now-playing "Song" and a shareable
                // URI give the listening_to text for "Song", a space, then the URI.
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                // An empty result falls back to listening_to with the name of grayColor from
                // ColorHelper.
                String shareText = text.length() == 0 ? getString(R.string.listening_to, ColorHelper.getColorName(this, this.grayColor)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves scroll and player state each time the screen leaves the foreground, and clears
     * retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the info fetch for dialog 3. In dialog 2
     * each of artist, album, year, trackInfoShoutcast and description shows its heading, divider
     * and text when non-empty and is set to GONE otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows track_has_no_title instead of hiding the row.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio5205.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // Dialog 3 picks a fetch path for pendingTrack: live streams use StreamInfoDownloader
            // unless the URL is lastBadHtml, in which case empty info shows at once; assets use
            // AssetTrackInfoTask on a file descriptor; anything else uses UrlTrackInfoTask on the
            // URI. Each started task is stored in pendingTask so it can be cancelled.
            final AudioItem audioItem = this.pendingTrack;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (shouldFetchStreamInfo(audioItem.uri)) {
                        this.pendingTrack = audioItem;
                        StreamInfoDownloader streamInfoTask = new StreamInfoDownloader(new StreamInfoDownloader.Listener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                Radio5205.this.showStreamInfo(audioItem, info);
                            }
                        });
                        this.pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showStreamInfo(audioItem, StreamInfo.empty());
                    return;
                }
                this.pendingTrack = audioItem;
                // The shared callback fills the fields, falling back to the item title when none
                // is found, and posts the switch from dialog 3 to dialog 2 to the handler.
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // A null info gives a null title, which falls back to the item's title,
                        // and empty album, artist and year, which hide those sections.
                        final String title = info == null ? null : info.title, album = info == null ? "" : info.album, artist = info == null ? "" : info.artist, year = info == null ? "" : info.year;
                        Radio5205.this.pendingTask = null;
                        Radio5205.this.pendingTrack = null;
                        Radio5205.this.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                        Radio5205.this.trackInfoAlbum = album;
                        Radio5205.this.trackInfoArtist = artist;
                        Radio5205.this.trackInfoYear = year;
                        Radio5205.this.trackInfoShoutcast = "";
                        Radio5205.this.trackInfoDescription = audioItem.description;
                        if (Radio5205.this.handler != null) {
                            Radio5205.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio5205.this.removeDialog(3);
                                    Radio5205.this.trackInfoScrollY = 0;
                                    Radio5205.this.showingTrackInfo = true;
                                    Radio5205.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(callback);
                    this.pendingTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets are looked up under the playlist folder: folder "radio" and URI
                        // "a.mp3" give "radio/a.mp3"; a null or empty folder leaves the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio5205.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlTrackInfoTask urlInfoTask = new UrlTrackInfoTask(callback);
                this.pendingTask = urlInfoTask;
                urlInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending track there is nothing to fetch, and the progress dialog is removed
            // on a later turn of the handler.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio5205.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request: codes 1, 2 and 3 map to types 1, 2 and 4 with the
     * index saved in pendingPermissionCode, and a denial or empty result does nothing. Pending
     * state is cleared for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPermissionCode, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPermissionCode, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPermissionCode, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPermissionCode = -1;
    }

    /**
     * For expandable lists, on return from the stopped state the manager's status decides:
     * EXPANDED triggers a fresh expansion, SAVED a load with a one-day max age, and other statuses
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.isPlaylistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio5205_PlaylistManager.getStatus(this);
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back, under the same keys. The scroll offset is captured
     * from the live scroll view only while the dialog shows; otherwise "TrackInfoScrollY" is not
     * written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.isPlaylistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the service unless a binding exists or is under way, and registers each of the three
     * receivers if not already registered; going through LocalBroadcastManager, they hear
     * broadcasts from this process only. updatePlaybackViews then refreshes from whatever service
     * reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action and player type 3 go with the bind; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.mivorio.dev130378.app157393.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app157393.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app157393.Radio5205.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.Radio5205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.Radio5205.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.Radio5205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.Radio5205.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        updatePlaybackViews();
    }

    /**
     * Reverses onStart: cancels the cache pass, unbinds, unregisters the receivers and forgets the
     * cached title view and seek bar so the next start looks them up again, then hides the
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved before the activity leaves the screen, unless the manager
        // is saving or expanding.
        if (this.isPlaylistExpandable && !Radio5205_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        _hideRefreshAction();
    }

    /**
     * A background of -1 means no colour and leaves the control strip as it is; the text colour
     * goes to _applyToolbarTheme, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        _applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as this screen's layout to the superclass hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Applies manager results. LOADED and EXPANDED install the manager's current playlist with the
     * default repeat mode and the existing shuffle mode, sync it into the service and rebind the
     * adapter; LOADED also saves it and updates the controls. NOT_LOADED starts an expansion, and
     * an ERROR carrying ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncService = false;
            if ("com.mivorio.dev130378.app157393.Radio5205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist field is replaced, so it compares the service with
                // the old list: the service receives the new list directly if it had none or was
                // on the same list.
                if (Radio5205.this.audioService != null
                        && (Radio5205.this.audioService.getPlaylist() == null || Radio5205.this.audioService.getPlaylist().isSameAs(Radio5205.this.playlist))) {
                    syncService = true;
                }
                Playlist.RepeatMode repeatMode = Radio5205.getDefaultRepeatMode();
                // Also read before the replacement, so the shuffle mode comes from the previous
                // list and carries over.
                Playlist.ShuffleMode shuffleMode = Radio5205.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio5205_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio5205.this.playlist = loadedPlaylist;
                    Radio5205.this.playlist.repeatMode = repeatMode;
                    Radio5205.this.playlist.shuffleMode = shuffleMode;
                    Radio5205.this.syncServicePlaylist(Radio5205.this.playlist);
                    Radio5205.this.refreshAdapter();
                    // The loaded list is saved back through the manager right after it is bound.
                    Radio5205.this.savePlaylist();
                    if (syncService) {
                        Radio5205.this.audioService.setPlaylist(Radio5205.this.playlist);
                        Radio5205.this.audioService.playerType = 3;
                    }
                    Radio5205.isCacheMenuEnabled();
                    Radio5205.isTimeDisplayed();
                    Radio5205.this.updatePlaybackViews();
                    if (Radio5205.this.audioService != null && Radio5205.this.isPlayingThisPlaylist()
                            && Radio5205.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio5205.this.startBlinking();
                    }
                    Radio5205.isCachingEnabled();
                }
                return;
            }
            if ("com.mivorio.dev130378.app157393.Radio5205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio5205.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev130378.app157393.Radio5205.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio5205.this.audioService != null
                        && (Radio5205.this.audioService.getPlaylist() == null || Radio5205.this.audioService.getPlaylist().isSameAs(Radio5205.this.playlist))) {
                    syncService = true;
                }
                Playlist.RepeatMode repeatMode = Radio5205.getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio5205.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio5205_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio5205.this.playlist = expandedPlaylist;
                    Radio5205.this.playlist.repeatMode = repeatMode;
                    Radio5205.this.playlist.shuffleMode = shuffleMode;
                    Radio5205.this.syncServicePlaylist(Radio5205.this.playlist);
                    Radio5205.this.refreshAdapter();
                    if (syncService) {
                        Radio5205.this.audioService.setPlaylist(Radio5205.this.playlist);
                        Radio5205.this.audioService.playerType = 3;
                    }
                    Radio5205.isCachingEnabled();
                }
                // The spinner hides even when the manager returned no list.
                Radio5205.this._hideRefreshAction();
                return;
            }
            // This condition reduces to the action being ERROR.
            if (!"com.mivorio.dev130378.app157393.Radio5205.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app157393.Radio5205.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio5205.this._hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Radio5205.isCachingEnabled();
        }
    }

    /**
     * Mirrors service broadcasts into the controls, ignoring them unless the service is on this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio5205.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 0);
                // Preparing shows pause and zeroes progress; Stopped resets progress, shows play
                // and blanks the title unless it reads no_track; Playing refreshes the views,
                // which restarts the progress loop; Paused shows play and blinks the time. A null
                // or unknown state string makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Radio5205.this.audioService != null) {
                            Radio5205.this.setSelectedTitleText(Radio5205.this.audioService.getNowPlayingText());
                        }
                        Radio5205.this.updatePlayButtons(true);
                        Radio5205.this.stopBlinking();
                        if (Radio5205.this.seekBar != null) {
                            Radio5205.this.seekBar.setProgress(0);
                        }
                        Radio5205.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio5205.this.resetProgress();
                        Radio5205.this.updatePlayButtons(false);
                        Radio5205.this.stopBlinking();
                        if (Radio5205.this.statusText != null
                                && !Radio5205.this.statusText.equals(Radio5205.this.getString(R.string.no_track))) {
                            Radio5205.this.setSelectedTitleText("");
                        }
                        break;
                    case Playing:
                        Radio5205.isCacheMenuEnabled();
                        Radio5205.isTimeDisplayed();
                        Radio5205.this.updatePlaybackViews();
                        Radio5205.this.updatePlayButtons(true);
                        Radio5205.this.stopBlinking();
                        break;
                    case Paused:
                        Radio5205.this.updatePlayButtons(false);
                        Radio5205.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so per-row indicators follow the
                // service.
                RecyclerView.Adapter adapter = Radio5205.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio5205.this.seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
                    Radio5205.this.seekBar.setProgress(position);
                    Radio5205.this.setTimeText(Radio5205.formatTime(position));
                    return;
                }
                Radio5205.isTimeDisplayed();
                int position = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
                Radio5205.this.setTimeText(Radio5205.formatTime(position));
                return;
            }
            if ("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio5205.isNowPlayingTextShown();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked when the service is
                // stopped and the title is not already no_track, matching the Stopped handling.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio5205.this.audioService != null && Radio5205.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio5205.this.statusText != null
                            && !Radio5205.this.statusText.equals(Radio5205.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio5205.this.getString(R.string.no_track);
                }
                Radio5205.this.setSelectedTitleText(nowPlaying);
                return;
            }
            // Reduces to the action being ERROR; TRACK_CHANGED gets no handling, and a null
            // message leaves the title as it is.
            if (!"com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app157393.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio5205.this.setSelectedTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the pass reads; it must be set before execute.
         */
        Radio5205 activity;

        /**
         * Runs on a background thread and reports whether any cache entry changed. With the audio
         * service it also reconciles playback states; without it only the cached-flag repair runs.
         * Both loops stop early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Despite the local names, isOnline holds NetworkUtils.isStorageAvailable() and
                // isWifiConnected holds NetworkUtils.isOnline().
                boolean isOnline = NetworkUtils.isStorageAvailable();
                boolean isWifiConnected = NetworkUtils.isOnline();
                if (this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.persistent) {
                                    // A cached flag survives only when storage is available and
                                    // the file exists; no storage alone clears it.
                                    if (!(isOnline && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setPersistent(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry without the cached flag is flagged when storage
                                    // is available and the file is present, and reset to NONE otherwise.
                                    if (isOnline && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPersistent(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only when online, and only for cacheable,
                                // non-live tracks.
                                if (isWifiConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // A track left marked PLAYING or STREAMING becomes STOPPED
                                    // unless it is the current track of the list the service is
                                    // playing.
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a current track that is neither
                            // is skipped with no change.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, entries that need no change skip the changed flag
                    // through continue; every other matched entry sets it.
                    int trackCount = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.persistent) {
                                    if (isOnline && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setPersistent(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isOnline && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPersistent(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; rows redraw only if the pass was not cancelled and reported a
         * change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
