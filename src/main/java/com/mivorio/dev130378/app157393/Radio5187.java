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
 * Listens to its own control buttons and to the adapter's row clicks and row context menus; the
 * index the adapter reports is used directly as the playlist track index by playTrack and as the
 * context menu item id.
 */
public class Radio5187 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Each group id names one context-menu action. The three SET_AS values also serve as runtime
     * permission request codes, so onRequestPermissionsResult maps a grant back to the same
     * action. They must not collide with the write-settings request code 50 handled in
     * onActivityResult.
     */
    private static final int SET_AS_RINGTONE_CONTEXT_MENU_GROUP = 1, SET_AS_NOTIFICATION_SOUND_CONTEXT_MENU_GROUP = 2,
            SET_AS_ALARM_SOUND_CONTEXT_MENU_GROUP = 3, SHARE_CONTEXT_MENU_GROUP = 4, TRACK_INFO_CONTEXT_MENU_GROUP = 6,
            CACHE_START_DOWNLOAD_CONTEXT_MENU_GROUP = 11, CACHE_QUEUE_DOWNLOAD_CONTEXT_MENU_GROUP = 12, CACHE_START_CACHING_CONTEXT_MENU_GROUP = 13,
            CACHE_PLAY_CONTEXT_MENU_GROUP = 14, CACHE_PLAY_LOCAL_CONTEXT_MENU_GROUP = 15, CACHE_PAUSE_PLAYING_CONTEXT_MENU_GROUP = 16, CACHE_STOP_PLAYING_CONTEXT_MENU_GROUP = 17,
            CACHE_STOP_DOWNLOAD_CONTEXT_MENU_GROUP = 18, REMOVE_FROM_DEVICE_CONTEXT_MENU_GROUP = 19;

    /**
     * Managed dialog ids: showing DIALOG_TRACK_INFO_PROGRESS makes onPrepareDialog start the
     * metadata fetch, and showTrackInfo later removes it and shows DIALOG_TRACK_INFO with the
     * fetched fields.
     */
    static final int DIALOG_TRACK_INFO = 2, DIALOG_TRACK_INFO_PROGRESS = 3;

    private static boolean firstInstance = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text written to the title by setTrackTitle. It is kept across recreation under
     * "StatusText" and compared with the no_track string to decide whether a stopped player blanks
     * the title.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and set to null only in onDestroy, so it can
     * still point at the service after onStop has unbound it; every use checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set and cleared only by cacheServiceConnection; while it is null, the cache menu actions
     * fall back to sending intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved in onSaveInstanceState and reapplied
     * by onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog's sections; an empty or null field hides its section, and all six
     * are written to and read from the saved instance state under matching keys.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means a fetch is under way, which
     * onSaveInstanceState records as "GettingTrackInfo" so onCreate knows info was pending.
     */
    AudioItem trackInfoItem;
    /**
     * Background task currently fetching track details; cancelled from the progress dialog's
     * cancel listener and from onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewHtml: a live stream whose uri equals this value is shown with empty
     * stream info instead of being fetched again. Declared volatile so a write made on one thread
     * is visible to a read on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the PlaylistManager service rather than straight from
     * resource arrays; it makes onStop save the list and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Read when the service connects and in setupRecycler. While it is true and no auto-play track
     * is set, track 0 may be started: onServiceConnected starts it outright, and setupRecycler
     * starts it only when the service is stopped or paused on another list.
     */
    private boolean playlistRefreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept only while refreshNeeded is true; its action view is expanded
     * to show the refresh animation.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when an animation was asked for before refreshMenuItem existed; onCreateOptionsMenu
     * checks it and starts the animation once the item is created. It also survives recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Decides whether the refresh item stays in the options menu; it is set only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is meant to be visible; cleared by the dialog's OK and cancel
     * handlers and saved across recreation so onCreate can tell that info was on screen.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * -1 until onCreate fills it from ColorHelper.getAccentColor; the share fallback text passes
     * it to ColorHelper.getColorName.
     */
    int appNameResId = -1;
    /**
     * Action and track waiting on a permission step, with -1 meaning nothing is pending. Both are
     * set together and cleared together once the action runs, is refused or is cancelled.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    private PlayerType playbackSource = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting values for the control tint; applyThemeColors replaces iconColor when a toolbar
     * theme or a swatch color is available, and derives iconActiveColor from it.
     */
    private int iconColor = -536870913, iconActiveColor = -536870913;
    /**
     * serviceBound reflects a live connection; serviceBindRequested blocks a second bindService
     * while a bind is still connecting. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gates for the ringtone, notification and alarm context entries and for sharing; with these
     * starting values the row menu offers track info and share, and each SET_AS case in
     * onContextItemSelected checks its flag again before acting.
     */
    private boolean ringtoneAllowed = false, notificationSoundAllowed = false, alarmSoundAllowed = false, shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the blink: the next run of progressBlinker shows the time view when this is true
     * and hides it when false, then flips the value.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run on the UI thread, where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when there is none. It is
     * consumed once and reset to -1, by onServiceConnected or setupRecycler, whichever finds both
     * a playlist and a bound service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService; on connect it adopts the service's playlist or hands over its
     * own, and then runs any pending auto-play or refresh.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service rather than the service itself; the
            // null checks that follow cover a reference whose get() returns null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes title, time and buttons from the service before the playlist is
            // reconciled, so a list already playing in the service shows its state at once.
            updatePlaybackUi();
            // A paused player restarts the blinking time display, matching what
            // AudioServiceReceiver does on a Paused state change.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // sync the playlist with the copy held by the service
            if (playlist != null && audioService != null)
            {
                // Three outcomes: the service holds an equivalent non-empty list, which replaces
                // ours; the service holds nothing, so ours is handed over; or it holds a different
                // list, which is left alone and keeps playing.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Taking the service's instance makes both sides share one object, so its
                        // current index and player state reach the adapter without copying.
                        playlist = servicePlaylist;
                        // The value 3 is also sent as the PLAYER_TYPE extra by onStart and the
                        // play button, so the service is given the same player type on every path;
                        // auto-play is switched off before any track is started from here.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // playlist in service is empty, set it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A pending auto-play track wins over the refresh request: it is played, both
                // flags are cleared and the refresh check below is skipped.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistRefreshPending = false;
                    return;
                }
                // With no auto-play track, a pending refresh starts the first track.
                if (playlistRefreshPending)
                {
                    playTrack(0);
                    playlistRefreshPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its old reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; while it is connected, the cache menu actions call the
     * service directly instead of sending intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio5187_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Each run flips the current time view between visible and invisible, so repeated runs make it
     * blink; startBlinking and stopBlinking drive it, and stopBlinking leaves the view visible.
     */
    private Blinker progressBlinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (timeBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // toggle for next time
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second: each run shows the position and reposts itself only while
     * isPlaying() is true, so the loop ends by itself after a pause or stop. A position of -1
     * means none is known and is shown as 0:00. The repost goes through the seek bar when one is
     * attached, otherwise through the time view.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                // No seek bar here, so only the time text is updated and the repost goes through
                // currentTimeView.
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for one item: a titled item gets a parenthesised list of whichever of
     * album, artist and year are present, in that order, and an untitled item falls back to its
     * uri. The result is wrapped in the listening_to string, so it is formatted even when no text
     * was found.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlaying = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                // we have a title, if we have more, include the album, artist and year as well
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)"; with only a year it gives "Song (1999)"; with none of the three the
                // title stays bare.
                boolean hasAlbum = album != null && album.length() > 0, hasArtist = artist != null && artist.length() > 0, hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    // finish the parentheses
                    title += ")";
                }
                // The title is non-empty at this point, so a shareable uri is always appended
                // after one space, giving the title, a space, then the uri.
                nowPlaying = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else
            {
                // An untitled item without a uri leaves the text empty before it is formatted.
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Runs a SET_AS action once storage writing is allowed. Without the permission it records the
     * action, then either shows a rationale dialog whose OK button requests it or requests it
     * directly; the answer arrives in onRequestPermissionsResult under the same request code. With
     * the permission already granted it runs the action at once and clears the pending state.
     */
    private void ensureStoragePermissionAndSet(int requestCode, int trackIndex)
    {
        // Stored before any dialog or request, because the rationale dialog's callback and
        // onRequestPermissionsResult read these fields rather than the arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // should we show rationale?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field, which still holds requestCode because
                                // only the refusing branches clear it.
                                ActivityCompat.requestPermissions(Radio5187.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system dialog opens directly and the pending fields
            // stay set for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Only the three SET_AS codes map to a ringtone type; any other code falls through and
        // just clears the pending state.
        switch (requestCode)
        {
            case SET_AS_RINGTONE_CONTEXT_MENU_GROUP:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_AS_NOTIFICATION_SOUND_CONTEXT_MENU_GROUP:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_AS_ALARM_SOUND_CONTEXT_MENU_GROUP:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist, passing maxAgeMillis
     * through as MAX_AGE_MILLISECS; callers give 86,400,000 ms (24 hours) or 0. The outcome comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio5187.PlaylistManager.action.LOAD", null, this, Radio5187_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio5187_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Entry point for fetch results, which may arrive off the UI thread, so the dialog work is
     * posted to handler. Clearing trackInfoTask and trackInfoItem first means onSaveInstanceState
     * no longer records a fetch in progress.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed and the text fields are filled before
                    // showingTrackInfo is set and showDialog runs, because onPrepareDialog fills
                    // the view only while that flag is true. The scroll is reset so a new item
                    // opens at the top.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's list, to the service's list (which may be the same
     * object) and to the "PLAYLIST_MODE" player preference, then shows message when it is
     * non-empty; the options menu passes null to change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode for the repeat mode, except that the service is updated
     * through setRepeatMode and the preference key is "REPEAT_MODE"; commit writes the preference
     * synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * StreamInfo.empty() is compared by identity, so only that shared instance counts as no info.
     * Artist, album and year are always cleared here, which hides those sections in
     * onPrepareDialog.
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo)
    {
        String shoutcastNodes;
        // Example: streamStatus 1 and a song title "Live Set" on an item titled "Station" give a
        // title of "Station", a blank line, then "Live Set", plus five Shoutcast lines: online
        // status, current and unique listeners, peak, maximum and bitrate.
        if (streamInfo != null && streamInfo != StreamInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");

            // An empty song title leaves just the item title, without the blank line.
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : audioItem.title;
            // Any non-zero streamStatus counts as online; 0 counts as offline.
            String playbackStatus = getString(streamInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

            shoutcastNodes = playbackStatus + lineSeparator +
                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastNodes = "";
        }
        trackInfoShoutcast = shoutcastNodes;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item whether or not stream info was found.
        trackInfoDescription = audioItem.description;
    }

    /**
     * One listener serves both buttons, so callers tell them apart by the which argument; a
     * dismissal by back or by touching outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when the player is playing this activity's playlist; if
     * another playlist is playing, this screen keeps showing play. Buttons not yet found are
     * looked up again here.
     */
    private void updatePlayPauseButtons(boolean playerIsPlaying)
    {
        boolean showPause = playerIsPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise the
     * service maps the name to a path and the file system is checked.
     */
    private boolean localFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml, so while lastBadHtml is null every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Records the pending action and asks the user to allow writing system settings. OK opens the
     * system screen for this package with request code 50, and onActivityResult picks the flow up
     * from there; cancel or dismissal drops the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Settings.ACTION_MANAGE_WRITE_SETTINGS takes a package: data uri naming
                        // the app whose setting is shown.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app157393"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // keeps the position of the currently playing track when the service already holds a copy of this playlist
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new list. When the service list is not equal to
        // the current one, it is reconciled only if it isSameAs the new list; any other service
        // list is left untouched and the new list is not handed over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // Example: the service plays row 3, but in the new list row 3 holds a
                    // different item while the playing item sits at row 5; indexOf finds 5, so the
                    // new list's current index becomes 5.
                    int position = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the new list holds the item actually
                    // playing at that row. Otherwise the playing item is searched for in the new list, first
                    // by item and then by uri. An index that is not found stays -1, and the new
                    // list keeps its own current index.
                    if (position == -1 || !newPlaylist.isValidIndex(position) || !AudioItem.areSame(newPlaylist.getItem(position), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1)
                            {
                                // how about by url?
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position))
                    {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // In both the equal and the reconciled case, the new list takes the service's
                // player state before it is handed to the service.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list, which makes the new list the service's
            // playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty text. One Toast is created lazily and reused, with only its text
     * changed per call.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A toolbarIconColor of -1 means none was supplied, and the text color of the toolbar_theme
     * attribute is used instead; if that attribute is unset, the previous iconColor stays.
     * iconActiveColor starts as iconColor and is replaced by the theme's tint color when the theme
     * exists. Play, pause and stop are tinted with SRC_IN, which keeps each icon's shape and alpha
     * but replaces its color, and the title and time text take the same color.
     */
    private void applyThemeColors(int toolbarIconColor)
    {
        // find the "toolbar_theme" style, fetch the icon color, and apply it to the controls
        if (toolbarIconColor == -1)
        {
            int toolbarThemeStyle = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeStyle != 0)
            {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeStyle));
            }
        }
        else
        {
            iconColor = toolbarIconColor;
        }

        iconActiveColor = iconColor;

        int toolbarThemeStyle = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeStyle != 0)
        {
            iconActiveColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeStyle), iconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(iconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(iconColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order, and each failing check shows a long toast and returns: external storage
     * mounted, a playlist present, a valid item at trackIndex, an item that is not a live stream,
     * and, for the ringtone type, a device with telephony. An item that passes is handed with the
     * playlist folder and the type to SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                }
                else
                {
                    audioItem = null;
                }
                if (audioItem != null)
                {
                    // live streams can't be set
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // is there a phone?
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then takes the item from the adapter at the same position, so
     * nothing plays when the adapter is missing or returns null. recyclerView must be non-null
     * here.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent activityIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            activityIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", position);
            startService(activityIntent);

            // Clearing the cached view makes updatePlaybackUi refill the title from the service,
            // since it sets the title only when trackTitleView is null.
            trackTitleView = null;
            // After onStop this flag is false while audioService may still be set; binding again
            // here lets onServiceConnected update the UI once the connection returns.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(activityIntent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Records the text in statusText before touching the view, so it is saved across recreation
     * even when the view is not found.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the PlaylistManager service to build the playlist from the four resource arrays and
     * save it afterwards. The descriptor built here is registered as the manager's current
     * playlist before the intent is sent. Repeat is reset to OFF while shuffle keeps the current
     * mode. A PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops the refresh animation
     * started at the end.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio5187.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio5187_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio5187/radio_playlist_157393_130378_5187";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaybackMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Radio5187_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID", R.array.Radio5187_track_files);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio5187_track_titles);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio5187_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio5187_track_types);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio5187_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Attaches the current playlist to the list, creating the adapter on first use and swapping
     * its playlist afterwards, then scrolls back to the row that savePlaybackState stored as
     * "listIndex".
     */
    private void setupRecycler()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio5187));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        // Auto-play and refresh need both a playlist and the service; without the service,
        // autoPlayTrack stays set for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped || (paused && not the same
                // list). Example: with the service paused on this playlist nothing starts; paused
                // on another list, the track starts; playing anything, nothing starts.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not the track started, so auto-play is tried only once.
                autoPlayTrack = -1;
            }
            else
            {
                if (!playlistRefreshPending)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            playlistRefreshPending = false;
        }
    }

    /**
     * A named preferences file for player settings, unlike getPreferences, which is private to
     * this activity class and holds the scroll row and current track.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.mivorio.dev130378.app157393.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode from the activity's playlist first, then from the service, and
     * falls back to SEQUENTIAL when neither exists; the shuffle button and the playlist receivers
     * rely on this order.
     */
    private Playlist.ShuffleMode getPlaybackMode()
    {
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Saves the first fully visible row, or 0 when the layout manager reports -1 because no row is
     * fully visible, plus the playlist's player state and current index when a list exists.
     * Nothing is saved before layoutManager is set.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1)
            {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a playlist that isSameAs matches with this one.
     * Broadcast handling and button states depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Leaves the time view visible, so a blink is not frozen in its hidden phase.
     */
    private void stopBlinking()
    {
        if (progressBlinker != null && currentTimeView != null)
        {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * WRITE_SETTINGS became a user-granted permission on API 23; earlier versions grant it at
     * install, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives false.
     * The result hides the ringtone entry and blocks ringtone setting.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets refreshAnimating first; if the menu item exists, the animation starts and the flag is
     * cleared, otherwise it stays true until onCreateOptionsMenu creates the item and calls this
     * again.
     */
    private void startRefreshAnimation()
    {
        refreshAnimating = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
    }

    /**
     * Zeroes the seek bar, looking it up if needed, and resets the time text.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the action view when present and clears the request either way, so a later
     * onCreateOptionsMenu does not restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Acts only while the service holds this playlist. With an active player it fills the title
     * when the title view is not cached, shows the position and starts the once-a-second poll if
     * playing; with an idle player it shows 0:00. The play and pause buttons are set in both
     * cases.
     */
    private void updatePlaybackUi()
    {
        // pulls info from the audio service and updates the UI
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.isActive())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                // The poll is started only when the time view exists.
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager saves whatever setCurrentPlaylist registered, so the playlist is set before the
     * intent is sent; the outcome arrives as PLAYLIST_SAVED or as an ERROR broadcast.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio5187.PlaylistManager.action.SAVE", null, this, Radio5187_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio5187_playlist.json");
        // tell the service which playlist to save
        Radio5187_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (progressBlinker != null)
        {
            progressBlinker.start();
        }
    }

    /**
     * Negative indices are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        if (trackIndex < 0)
        {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the track index as its item id and the action as its group id, which is how
     * onContextItemSelected recovers both. An invalid index produces an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_CONTEXT_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and telephony; the other entries depend only
            // on their flags.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(SET_AS_RINGTONE_CONTEXT_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed)
            {
                menu.add(SET_AS_NOTIFICATION_SOUND_CONTEXT_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed)
            {
                menu.add(SET_AS_ALARM_SOUND_CONTEXT_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(SHARE_CONTEXT_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio5187_activity_title);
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

    /**
     * Parent activity class names come from the activity_000_classes array.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. Its result code is not used;
     * canWriteSettings is checked instead, and when writing is allowed and both pending values are
     * set, the storage permission step follows. Otherwise the pending action is dropped. Every
     * request code still reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    ensureStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and starts it at the playlist's current index, or 0
     * without a playlist; pause and stop just send the service's actions. Previous and next go
     * through the service only while it holds this playlist; otherwise only the local cursor moves
     * and the list is redrawn, and nothing plays. Shuffle toggles between SEQUENTIAL and SHUFFLE,
     * and repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Each service action needs the bound service; without it the tap does nothing.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent activityIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    activityIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", trackIndex);
                    activityIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
                    startService(activityIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // isPlayingThisPlaylist is true only with a non-null audioService, so the call
                // inside this branch has a service.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // getPlaybackMode reads the playlist first, so the toggle follows the list's own
                // mode.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // A missing playlist or mode counts as OFF, so the first tap turns on ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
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
     * The item id is the track index and the group id is the action, as set in
     * onCreateItemContextMenu; an id of -1 goes straight to super. Handled groups return true even
     * when their checks fail, so the selection is consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int menuItemId = item.getItemId();
        if (menuItemId == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == TRACK_INFO_CONTEXT_MENU_GROUP)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(menuItemId);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    // Showing the progress dialog triggers onPrepareDialog, which reads
                    // trackInfoItem to start the fetch, so the field must be set first.
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }
        switch (groupId)
        {
            case SET_AS_RINGTONE_CONTEXT_MENU_GROUP:
                // Each SET_AS action checks its flag, then the write-settings permission, then the
                // storage permission, in that order.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermissionAndSet(SET_AS_RINGTONE_CONTEXT_MENU_GROUP, menuItemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SET_AS_RINGTONE_CONTEXT_MENU_GROUP, menuItemId);
                    }
                }
                return true;
            case SET_AS_NOTIFICATION_SOUND_CONTEXT_MENU_GROUP:
                if (notificationSoundAllowed)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermissionAndSet(SET_AS_NOTIFICATION_SOUND_CONTEXT_MENU_GROUP, menuItemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SET_AS_NOTIFICATION_SOUND_CONTEXT_MENU_GROUP, menuItemId);
                    }
                }
                return true;
            case SET_AS_ALARM_SOUND_CONTEXT_MENU_GROUP:
                if (alarmSoundAllowed)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermissionAndSet(SET_AS_ALARM_SOUND_CONTEXT_MENU_GROUP, menuItemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SET_AS_ALARM_SOUND_CONTEXT_MENU_GROUP, menuItemId);
                    }
                }
                return true;
            case SHARE_CONTEXT_MENU_GROUP:
                if (shareAllowed)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if (audioItem != null)
                        {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to, ColorHelper.getColorName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                return true;
            // Starts a download that plays the track when it finishes. The play intent names the
            // track, player type, playlist id, manager prefix and title, and carries a
            // PendingIntent that reloads the saved playlist. Live streams and non-downloadable
            // items are skipped.
            case CACHE_START_DOWNLOAD_CONTEXT_MENU_GROUP:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Two separate IdGenerator.next() values keep the load and play
                        // PendingIntents distinct, since PendingIntents with the same request code
                        // and equal intents are shared.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // Built against the AudioService class and the play action string
                        // directly, so it does not need the bound instance.
                        Intent playIntent = new Intent("com.mivorio.dev130378.app157393.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", menuItemId);
                        playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_MANAGER_PREFIX", Radio5187_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TITLE", title);
                        }
                        // The load intent names the same JSON file that loadPlaylist and
                        // savePlaylist use.
                        Intent loadIntent = Radio5187_PlaylistManager.buildLoadIntent(this, "Radio5187_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent aborts with an error toast before any download is
                        // queued.
                        if (autoplayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service connected, the download is enqueued directly;
                        // otherwise the same uri and autoplay intent go to AudioCacheService in a
                        // DOWNLOAD intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Queues a download without auto-play, directly through the service when it is
            // connected, or else with a DOWNLOAD intent whose AUTOPLAY extra is false.
            case CACHE_QUEUE_DOWNLOAD_CONTEXT_MENU_GROUP:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case CACHE_START_CACHING_CONTEXT_MENU_GROUP:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            case CACHE_PLAY_CONTEXT_MENU_GROUP:
            case CACHE_PLAY_LOCAL_CONTEXT_MENU_GROUP:
                playTrack(menuItemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track; any other row is ignored.
            case CACHE_PAUSE_PLAYING_CONTEXT_MENU_GROUP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case CACHE_STOP_PLAYING_CONTEXT_MENU_GROUP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            // For the current track, playback is reset before the cached progress is zeroed; for
            // other rows only the progress is zeroed, which needs the cache service. The list is
            // redrawn only when something changed.
            case CACHE_STOP_DOWNLOAD_CONTEXT_MENU_GROUP:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(menuItemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(menuItemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the cached copy of the item, directly, or with a DELETE intent when the
            // cache service is not connected.
            case REMOVE_FROM_DEVICE_CONTEXT_MENU_GROUP:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", audioItem.uri);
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
     * The findViewById calls below need the content view to be set by the time super.onCreate
     * returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio5187_activity_title);
        // The stub is replaced by radio_controls; -1, the value of View.NO_ID, as inflated id
        // leaves the inflated layout's own id in place. A null inflation result hides the stub.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(-1);
            if (musicControlsStub.inflate() == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // get action buttons
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; a missing view throws at the next line.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = ColorHelper.getAccentColor(this);
        }

        // true while the track info dialog is showing or being prepared
        boolean trackInfoPending;
        // Restores track info and refresh state. trackInfoPending becomes true when the dialog was
        // showing or when a saved GettingTrackInfo item shows that a fetch was under way.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Reapplied to the title view so the last status is visible before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // Read only on a fresh start, so recreation after a rotation does not start the track
        // again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playlistRefreshPending = false;
        // A load or expansion already running in the manager is not restarted; the activity waits
        // for its broadcast instead.
        if (!Radio5187_PlaylistManager.isLoadingOrExpanding(this))
        {
            // check for fixed playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio5187_track_types, R.array.Radio5187_track_files);
            // Expandable lists go through the manager, and refreshNeeded keeps the refresh item in
            // the menu.
            if (playlistExpandable)
            {
                // load and expand the playlist
                refreshNeeded = true;
                // Passes a max age of 86,400,000 ms (24 hours), or 0 when track info was showing
                // or being fetched.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // create a static playlist from the track_files defined as an array
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // A fixed playlist is built synchronously from the four resource arrays, so
                // setupRecycler can run at once without waiting for a broadcast.
                playlistExpander.path = "Radio5187/radio_playlist_157393_130378_5187";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Radio5187_track_files, R.array.Radio5187_track_titles, R.array.Radio5187_track_descriptions, R.array.Radio5187_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaybackMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                setupRecycler();
            }
        }
        else
        {
            // wait for the playlist to be loaded from the service via broadcast
            if (savedInstanceState == null)
            {
                // Recomputed only on a fresh start; after recreation both values come from the
                // saved state.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio5187_track_types, R.array.Radio5187_track_files);
            }
            // Restarts the animation when the job still running is an expansion.
            if (Radio5187_PlaylistManager.isExpanding(this))
            {
                // resume animating if it is still expanding
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Tints the controls from the theme now; onToolbarSwatchReady tints them again when a
        // swatch color arrives.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused, and onPrepareDialog runs on every
     * showDialog; removeDialog discards one, so the next showDialog creates it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        // Clearing the flag stops onSaveInstanceState from recording the dialog as
                        // showing.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the running fetch and removes the
                        // dialog, so the next request recreates it and starts a new fetch through
                        // onPrepareDialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned as an action when shareMenuVisible is true and removed otherwise.
     * The refresh item is kept only when refreshNeeded is true, and an animation requested before
     * the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the service reference before the base teardown.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            // The same message is shown every time this item is chosen.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // With an active service, the share text is the service's now-playing text, unless
            // that is the no_track string, followed by the current item's shareable uri. Without
            // one it is built from the playlist's current item. An empty result falls back to the
            // listening_to string.
            case R.id.share:
            {
                String nowPlaying = "";
                if (audioService != null && audioService.isActive())
                {
                    String statusTextOn = audioService.getNowPlayingText();
                    if (statusTextOn != null && statusTextOn.length() > 0 && !statusTextOn.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, statusTextOn);
                    }
                    AudioItem adHocItem = audioService.getCurrentItem();
                    if (adHocItem != null && adHocItem.hasShareableUri())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + adHocItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, ColorHelper.getColorName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // The scroll row and player state are saved before the list is rebuilt, so
            // setupRecycler can scroll back once the expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // The repeat choices need a playlist; without one the item is left to super.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            // The shuffle choices set the mode without a toast and report the item as unhandled,
            // so super.onOptionsItemSelected also receives it.
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            default:
                handled = false;
                break;
        }
        // super is called only for items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Has two jobs: for the info dialog it fills the view from the trackInfo fields, and for the
     * progress dialog it starts fetching details for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // The view is filled only while showingTrackInfo is true and the view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title shows track_has_no_title.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each section (artist here, then album, year, Shoutcast and description) shows
                // its heading, divider and text when its field is non-empty, and hides all three
                // otherwise.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading), artistLineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading), albumLineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading), yearLineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading), shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading), descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog is laid out; before
                            // layout the scroll view has no content height to scroll into.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS)
        {
            // A live stream fetches Shoutcast stream info unless its uri matches lastBadHtml, in
            // which case the dialog shows at once with empty info. Other items go to an asset task
            // or a URL task with a Radio5187TrackInfoCallback.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null)
            {
                // live streams: get the stream metadata first
                if (audioItem.type.isLiveStream())
                {
                    if (isNewHtml(audioItem.uri))
                    {
                        trackInfoItem = audioItem;
                        StreamInfoDownloader.Listener callback = new StreamInfoDownloader.Listener()
                        {
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo)
                            {
                                showTrackInfo(audioItem, streamInfo);
                            }
                        };
                        // The downloader's callback calls showTrackInfo, which posts the dialog
                        // swap to the UI thread.
                        StreamInfoDownloader getMetadataTask = new StreamInfoDownloader(callback);
                        trackInfoTask = getMetadataTask;
                        getMetadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                trackInfoItem = audioItem;
                TrackInfoCallback callback = new Radio5187TrackInfoCallback(this, audioItem);

                if (audioItem.isAsset())
                {
                    AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(callback);
                    trackInfoTask = assetInfoTask;
                    try
                    {
                        String fromUri = audioItem.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // Example: playlist folder "music" and uri "intro.mp3" give
                        // "music/intro.mp3"; a null or empty folder uses the uri alone.
                        String fullName = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fromUri : fromUri;
                        // openFd can throw IOException, which is handled below by showing the
                        // dialog without asset details.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullName)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // The fields are cleared before the post, so a recreation in the meantime
                        // does not resume the failed fetch.
                        e.printStackTrace();

                        // dismiss the track info progress dialog
                        trackInfoTask = null;
                        trackInfoItem = null;

                        // just show the dialog with non-asset info
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    showTrackInfo(audioItem, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                UrlTrackInfoTask fetchTask = new UrlTrackInfoTask(callback);
                trackInfoTask = fetchTask;
                fetchTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Without an item there is nothing to fetch, so the progress dialog is removed; the
            // removal is posted so that it runs after the current showDialog call returns.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the SET_AS group ids. A grant runs the action for pendingTrackIndex; a
     * denial, or an empty result array from an interrupted request, does nothing. The pending
     * state is cleared in every case, other codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case SET_AS_RINGTONE_CONTEXT_MENU_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_AS_NOTIFICATION_SOUND_CONTEXT_MENU_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_AS_ALARM_SOUND_CONTEXT_MENU_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On returning to the screen, an expandable playlist is expanded again if the manager's status
     * is EXPANDED, or reloaded with a 24-hour max age if it is SAVED; any other status only resets
     * the ad helper.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Radio5187_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
            {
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

    /**
     * Marks the activity as retained across a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match the reads in onCreate, "LastBad7Html" included, so a key renamed on one side
     * must be renamed on the other.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewView != null)
            {
                trackInfoScrollY = scrollViewView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once per start, guarded by both flags, and registers each receiver
     * only when its field is null, mirroring onStop, which unregisters the receivers and nulls the
     * fields.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Stored in playbackSource.
        playbackSource = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev130378.app157393.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                // LocalBroadcastManager delivers only broadcasts sent within this process.
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app157393.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app157393.Radio5187.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.Radio5187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.Radio5187.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.Radio5187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.Radio5187.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // pull state from the service
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds the service and unregisters all three receivers. Cached views are
     * dropped so they are looked up again, and the refresh animation is stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio5187_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind audio service
        if (serviceBound)
        {
            // Both flags are cleared so that onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing trackTitleView lets updatePlaybackUi fill the title again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A toolbarBackground of -1 means no swatch color and leaves the controls' background as it
     * is; the icon color goes to applyThemeColors, where -1 selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackground, int toolbarIconColor)
    {
        if (toolbarBackground != -1)
        {
            toolbarColor = toolbarBackground;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null)
            {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarIconColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev130378.app157393.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the PlaylistManager's results: LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED starts an expansion, and an ERROR broadcast with ERROR_EXPANDING stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean samePlaylist = false;

            if ("com.mivorio.dev130378.app157393.Radio5187.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before playlist is replaced: true when the service has no list or
                // holds the list this activity showed, and in that case the service is given the
                // new list.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    samePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the assignment below, so getPlaybackMode returns the outgoing list's
                // mode and shuffle carries over to the new list, while repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist newPlaylist = Radio5187_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupRecycler();
                    // A loaded list is saved back right away.
                    savePlaylist();
                    // samePlaylist can only be true with a non-null audioService.
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused player on this list restarts the blinking time, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev130378.app157393.Radio5187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // force expansion
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev130378.app157393.Radio5187.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    samePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist newPlaylist = Radio5187_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupRecycler();
                    // Unlike LOADED, nothing is saved here, since expandPlaylist already asked the
                    // manager to save after expanding. The animation stops even when no playlist
                    // came back.
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts reach this block, and PLAYLIST_SAVED has no handling. The
            // STATUS extra must name a PlaylistStatus constant, because valueOf throws
            // IllegalArgumentException for any other name.
            if (!"com.mivorio.dev130378.app157393.Radio5187.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app157393.Radio5187.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies the service's state, position, now-playing and error broadcasts to the controls, but
     * only while the service holds this playlist; broadcasts about any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of an AudioService.PlaybackState constant;
                // valueOf throws for any other name and for null.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the pause button ahead of playback and resets the time
                    // display to the start.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped blanks the title unless it already shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Playing pulls the full state from the service, which also starts the
                    // position poll.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Redrawn after every state change so each row can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A missing SEEK_POSITION reads as 0.
            if ("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            // An empty or missing text shows no_track. A non-empty text is blanked while the
            // player is stopped and the title shows something other than no_track, which keeps the
            // empty title set by the Stopped handling.
            if ("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Among the remaining actions only ERROR has an effect, and its message replaces the
            // title.
            if (!"com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app157393.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the player. It does nothing without a playlist and a connected cache service, and
     * without an audio service only the file checks run. onPostExecute redraws the list when any
     * record changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Instance whose playlist, services and recycler the task reads.
         */
        Radio5187 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null)
            {
                // Without storage available every file counts as missing; without a network no
                // queued download is started.
                boolean cachingAllowed = NetworkUtils.isStorageAvailable(),
                        downloadAllowed = NetworkUtils.isOnline();

                if (owner.audioService != null)
                {
                    boolean isPlaylistNowPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // For another playlist the comparison target is AudioItem.empty(), so no row
                    // here is treated as now playing.
                    AudioItem nowPlayingAudioItem = (isPlaylistNowPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty());

                    int trackCount = owner.playlist.size();

                    // Cancellation is checked before each item, so cancel(true) from onStop ends
                    // the loop at the next item.
                    for (int i = 0; i < trackCount; i++)
                    {
                        // check for cancelled
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fromUri = audioItem.uri;
                            boolean isNowPlayingAudioItem = audioItem.isSameAs(nowPlayingAudioItem);
                            if (owner.audioCacheService.containsItem(fromUri))
                            {
                                CacheItem item = owner.audioCacheService.getCacheItem(fromUri);
                                // Example: a persistent record whose file is gone loses its
                                // persistent flag; a non-persistent DOWNLOADED record becomes
                                // persistent if its file exists and drops to NONE otherwise.
                                if (item.persistent)
                                {
                                    boolean exists = cachingAllowed && owner.localFileExists(item.fileName);
                                    if (!exists)
                                    {
                                        owner.audioCacheService.setPersistent(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = cachingAllowed && owner.localFileExists(item.fileName);
                                    if (exists)
                                    {
                                        owner.audioCacheService.setPersistent(fromUri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // currentState is read from the CacheItem fetched before the
                                // updates above.
                                CacheItem.CacheState currentState = item.state;
                                // A queued item starts downloading only when the device is online
                                // and the item is downloadable and not a live stream.
                                if (downloadAllowed && currentState == CacheItem.CacheState.QUEUED)
                                {
                                    boolean downloadable = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
                                    if (downloadable)
                                    {
                                        owner.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) && (!isPlaylistNowPlaying || !isNowPlayingAudioItem))
                                {
                                    // an item which is PLAYING or STREAMING but isn't the now playing item gets reset
                                    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // if this is the now playing item, ensure its state is correct
                            if (isPlaylistNowPlaying && isNowPlayingAudioItem)
                            {
                                // The now-playing item's record is set to STREAMING, PLAYING or
                                // PAUSED from the live player state; a stopped player leaves it as
                                // it is.
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only cached items are visited, and only the
                    // persistent and DOWNLOADED checks run.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount; i++)
                    {
                        // check for cancelled
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fromUri = audioItem.uri;
                            // if not cached, there's nothing to do here
                            if (!owner.audioCacheService.containsItem(fromUri))
                            {
                                continue;
                            }
                            CacheItem item = owner.audioCacheService.getCacheItem(fromUri);
                            if (item.persistent)
                            {
                                boolean exists = cachingAllowed && owner.localFileExists(item.fileName);
                                if (!exists)
                                {
                                    owner.audioCacheService.setPersistent(fromUri, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean exists = cachingAllowed && owner.localFileExists(item.fileName);
                                if (exists)
                                {
                                    owner.audioCacheService.setPersistent(fromUri, true);
                                }
                                else
                                {
                                    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            // Boxed because this AsyncTask uses raw Object results; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // The redraw is skipped when the task was cancelled, nothing changed, or the recycler
            // is gone.
            if (!isCancelled() && changed && owner.recyclerView != null)
            {
                // refresh all visible items
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
