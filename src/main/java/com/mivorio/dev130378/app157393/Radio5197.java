/*
 * Shows a fixed radio playlist, drives the bound audio playback service through intents, and
 * mirrors that service's state in play and pause buttons, a title, a time label and an optional
 * seek bar. The playlist is either built straight from resource arrays or obtained from a playlist
 * manager service that loads, expands and saves a JSON file and reports back through local
 * broadcasts. onStart binds the service and registers the receivers, and onStop tears both down;
 * the receivers and refreshPlaybackUi rely on the audioService reference that the connection
 * callback fills. Each track has a context menu for track info, sharing and setting it as a
 * ringtone, notification or alarm sound, with the permission steps chained through dialogs, the
 * settings screen and request callbacks. Track info is fetched by background tasks started from a
 * managed progress dialog and shown in a second managed dialog whose content survives recreation
 * through the saved state bundle.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio5197 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean enabledFlag = true;
    /**
     * Static, so every instance shares one checker; isParentReachable queries it with the key
     * material.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    /**
     * Assigned in onCreate. playTrackAt and AudioServiceReceiver call getAdapter on it without a
     * null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to scroll to the saved index in updatePlaylistView and to read the first fully visible
     * row in saveListPosition.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText, and the state and now-playing handlers compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * The list this screen shows and edits. It is replaced wholesale on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED. When onServiceConnected finds the two are the same playlist, it is
     * swapped for the service's own instance, so later index changes land on the object the
     * service reads.
     */
    private Playlist playlist;
    /**
     * Found lazily by setTimeText and then kept. The blink runnable and stopBlinking change its
     * visibility, and progressUpdater may repost itself on it.
     */
    private TextView currentTimeView;
    /**
     * Looked up only by resetProgressDisplay and set back to null in onStop, so it is often null.
     * Every reader checks for null and then updates just the time label.
     */
    private SeekBar progressSeekBar;
    /**
     * Vertical scroll of the info dialog's scroll view. onSaveInstanceState captures it while the
     * dialog shows, onPrepareDialog scrolls back to it, and showTrackInfo resets it to 0 for
     * freshly fetched info.
     */
    int trackInfoScrollY;
    /**
     * These texts feed the info dialog. applyTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides any section whose text is
     * null or empty, so redrawing needs no new fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK or cancel. It is saved across recreation, and
     * onCreate uses it to choose a max age of 0 for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared by
     * showTrackInfo, by cancel or by destroy. It is saved as the GettingTrackInfo parcelable so a
     * recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info lookup came back null or empty. isNewBadHtml compares
     * against it, and it is saved under LastBad7Html so the skip survives recreation.
     */
    volatile String lastBadHtml;
    /**
     * Inflated when dialog 2 is first created. onPrepareDialog and onSaveInstanceState find the
     * section views and the scroll view inside it, and both check it for null first.
     */
    private View trackInfoView;
    /**
     * Whether the playlist goes through the playlist manager service. It selects the async load
     * path in onCreate, the save in onStop and the reload in onRestart, and is saved as
     * PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * When true, whichever of onServiceConnected and updatePlaylistView first sees both a playlist
     * and a service starts track 0 and clears the flag. In both places autoPlayTrack takes
     * precedence over it.
     */
    private boolean startPlaybackPending;
    private boolean configChanging;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshMenu runs before the options menu exists; onCreateOptionsMenu calls
     * showRefreshMenu again once refreshMenuItem is found. Saved as StartProgressWhenActionReady.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * The three local receivers are non-null only between onStart, which registers them, and
     * onStop, which unregisters them. The null checks in onStart keep a receiver from being
     * registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Cancelled and cleared in onStop. Its loop checks isCancelled, so cancellation ends a pass
     * early.
     */
    private Radio5197.CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Filled by cacheConnection. Several context actions call it directly when it is set and
     * otherwise send an equivalent intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheListener;
    /**
     * -1 means not yet read; onCreate fills it from ColorHelper. Its color name becomes the share
     * text when no track text is available.
     */
    int accentColor = -1;
    /**
     * permissionRequestCode holds the menu kind (1 ringtone, 2 notification, 3 alarm) and
     * permissionPendingType the playlist index while a permission step is open. Both return to -1
     * once the step ends, whether by grant, refusal or cancel.
     */
    private int permissionRequestCode = -1;
    private int permissionPendingType = -1;
    private PlayerType playbackSource = PlayerType.STREAM;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One Toast is created on demand and reused, so showToast replaces the text of the current
     * toast instead of stacking new ones.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons, the track title and the time label. applyThemeColor replaces the
     * starting value with a theme or swatch color, and highlightColor starts from it.
     */
    private int iconColor = -536870913;
    private int toolbarColor;
    private int highlightColor = -536870913;
    private AudioService audioService;
    /**
     * serviceBindRequested is set before bindService so that onStart and playTrackAt do not bind a
     * second time while the first connection is pending. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the context menu entries and the handling of the matching selections
     * in onContextItemSelected.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;
    private boolean showShareIcon = true;
    /**
     * Phase of the blink: the blink runnable applies it and then flips it.
     */
    private boolean titleVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread. showTrackInfo
     * and the dialog 3 setup post through it so that dialogs are touched there.
     */
    private final Handler handler = new Handler();
    private int screenRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. Whichever of onServiceConnected and updatePlaylistView handles it sets it back
     * to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Runs after bindService from onStart or playTrackAt. It fills audioService, updates the
     * controls, then reconciles the playlists: a non-empty service list that isSameAs ours
     * replaces our instance, while a missing or empty one receives ours. Last it starts any
     * pending autoplay, which needs both the service and the playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through a reference whose get() may give null, which is
            // why the checks below allow for a null service.
            Radio5197.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            Radio5197.this.serviceBound = true;
            Radio5197.this.refreshPlaybackUi();
            // A service already paused on this playlist starts the blinking time label, just as a
            // Paused broadcast would.
            if (Radio5197.this.audioService != null && Radio5197.this.isPlayingCurrentPlaylist() && Radio5197.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio5197.this.startBlinking();
            }

            if (Radio5197.this.playlist != null && Radio5197.this.audioService != null) {
                Playlist servicePlaylist = Radio5197.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Taking the service's instance keeps the current index and state it already
                    // tracks. The adapter is switched too, so the rows show that same object.
                    if (Radio5197.this.playlist.isSameAs(servicePlaylist)) {
                        Radio5197.this.playlist = servicePlaylist;
                        Radio5197.this.audioService.playerType = 3;
                        Radio5197.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Radio5197.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no usable list here, so ours becomes its list.
                    Radio5197.this.audioService.setPlaylist(Radio5197.this.playlist);
                    Radio5197.this.audioService.playerType = 3;
                    Radio5197.this.audioService.setAutoPlay(false);
                }

                // autoPlayTrack wins over startPlaybackPending, and both are cleared so the start
                // happens once. Example: launched with AutoPlayTrack 2, the service plays index 2
                // and track 0 is not started.
                if (Radio5197.this.autoPlayTrack >= 0) {
                    Radio5197.this.playTrackAt(Radio5197.this.autoPlayTrack);
                    Radio5197.this.autoPlayTrack = -1;
                    Radio5197.this.startPlaybackPending = false;
                } else if (Radio5197.this.startPlaybackPending) {
                    Radio5197.this.playTrackAt(0);
                    Radio5197.this.startPlaybackPending = false;
                }
            }

        }

        // Only the flag drops; audioService keeps its last value. onStop uses the flag to decide
        // whether to unbind.
        public final void onServiceDisconnected(ComponentName name) {
            Radio5197.this.serviceBound = false;
        }
    };
    /**
     * On connect it sets cacheServiceBound and calls switchTo with audio_cache.dat before
     * mergeAndDelete with Radio5197_cache.dat. On disconnect cacheListener is cleared along with
     * the flag, while audioCacheService keeps its reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Radio5197.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            Radio5197.this.cacheServiceBound = true;
            Radio5197.this.audioCacheService.switchTo("audio_cache.dat");
            Radio5197.this.audioCacheService.mergeAndDelete("Radio5197_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name) {
            Radio5197.this.cacheServiceBound = false;
            Radio5197.this.cacheListener = null;
        }
    };
    // Toggles the current-time view on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        // Visibility is taken from titleVisible before the flip: false gives INVISIBLE (4) and the
        // next run gives VISIBLE (0). The label is never set to GONE here, so the layout keeps its
        // space.
        public final void run() {
            if(Radio5197.this.currentTimeView != null) {
                Radio5197.this.currentTimeView.setVisibility(Radio5197.this.titleVisible?0:4);
                Radio5197.this.titleVisible = !Radio5197.this.titleVisible;
            }

        }
    });
    /**
     * Copies the service position into the seek bar, when one was found, and into the time label.
     * It reposts itself one second later only while the service is playing, so the chain ends by
     * itself after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if(Radio5197.this.audioService != null) {
                int position;
                if(Radio5197.this.progressSeekBar != null) {
                    position = Radio5197.this.audioService.getPosition();
                    // -1 means there is no position, so TimeFormatter only ever gets real
                    // positions and the label shows 0:00 instead.
                    if(position != -1) {
                        Radio5197.this.progressSeekBar.setProgress(position);
                        Radio5197.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio5197.this.progressSeekBar.setProgress(position);
                        Radio5197.this.setTimeText("0:00");
                    }

                    if(Radio5197.this.audioService.isPlaying()) {
                        // The repost goes to whichever view exists, so the chain runs on the seek
                        // bar while one is held.
                        Radio5197.this.progressSeekBar.postDelayed(Radio5197.this.progressUpdater, 1000L);
                    }
                } else {
                    position = Radio5197.this.audioService.getPosition();
                    if(position != -1) {
                        Radio5197.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio5197.this.setTimeText("0:00");
                    }

                    if(Radio5197.this.audioService.isPlaying()) {
                        Radio5197.this.currentTimeView.postDelayed(Radio5197.this.progressUpdater, 1000L);
                    }
                }
            }

        }
    };

    /**
     * Builds the share text. For example, title Song, album A, artist B and an empty year give
     * Song (A, B). With a shareable uri the uri follows after a space; without a title only the
     * uri is used. The result is always passed through listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // The item's year field, not its description, fills the parentheses.
                String description = item.year;
                // Each part counts only when it is non-null and non-empty, so a blank artist adds
                // no stray comma.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDescription = description != null && description.length() > 0;
                // Parts join with ", " in the order album, artist, year. Example: no album, artist
                // B and year Y give Song (B, Y). When none of the three is set, Song stays without
                // parentheses.
                if(hasAlbum || hasArtist || hasDescription) {
                    String details = title + " (";
                    if(hasAlbum) {
                        details = details + album;
                        if(hasArtist) {
                            details = details + ", " + artist;
                        }

                        if(hasDescription) {
                            details = details + ", " + description;
                        }
                    } else if(hasArtist) {
                        details = details + artist;
                        if(hasDescription) {
                            details = details + ", " + description;
                        }
                    } else if(hasDescription) {
                        details = details + description;
                    }

                    title = details + ")";
                }

                // hasShareableUri decides whether the uri is appended; without it the text is the
                // title alone.
                if(item.hasShareableUri()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                // With no title, the uri is used as is, without the shareable check.
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // A null item, or one with neither title nor uri, formats an empty string into
        // listening_to.
        return this.getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Starts a set-as-sound request once WRITE_SETTINGS has been dealt with. It records the kind
     * and index, then checks the storage write permission. If the permission is missing, the code
     * either shows a rationale dialog whose OK issues the system request, or makes that request
     * directly; onRequestPermissionsResult finishes both paths, using the kind as the request
     * code. If the permission is already granted, the service starts at once.
     */
    private void requestRingtonePermission(int ringtoneType, int itemIndex) {
        this.permissionRequestCode = ringtoneType;
        this.permissionPendingType = itemIndex;
        // 0 is PERMISSION_GRANTED, so this branch runs while the storage write permission is
        // missing.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is the positive button and -2 the negative one; every answer but OK
                        // drops the pending request.
                        switch(which) {
                            case -2:
                                Radio5197.this.permissionRequestCode = -1;
                                Radio5197.this.permissionPendingType = -1;
                                break;
                            case -1:
                                // The request code is read back from the field, so the kind must
                                // still be stored when OK is tapped.
                                ActivityCompat.requestPermissions(Radio5197.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio5197.this.permissionRequestCode);
                                break;
                            default:
                                Radio5197.this.permissionRequestCode = -1;
                                Radio5197.this.permissionPendingType = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    // Back or a touch outside closes the dialog without any button, which also
                    // drops the pending request.
                    public final void onCancel(DialogInterface dialog) {
                        Radio5197.this.permissionRequestCode = -1;
                        Radio5197.this.permissionPendingType = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt appears directly, with the kind as
                // the request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }

        } else {
            // Kinds 1 and 2 pass through unchanged and kind 3 becomes service type 4, the same
            // mapping onRequestPermissionsResult uses. getRingtoneTypeName rejects 3, so only the
            // mapped value may be passed on.
            switch(ringtoneType) {
                case 1:
                    this.startSetRingtoneService(itemIndex, 1);
                    break;
                case 2:
                    this.startSetRingtoneService(itemIndex, 2);
                    break;
                case 3:
                    this.startSetRingtoneService(itemIndex, 4);
            }

            // Cleared here because no asynchronous step remains.
            this.permissionRequestCode = -1;
            this.permissionPendingType = -1;
        }
    }

    /**
     * The intent carries Radio5197_playlist.json and this max age; onCreate passes 0 or 86400000
     * (one day), and onRestart passes one day. A PLAYLIST_LOADED answer makes the receiver adopt
     * the list, while PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylistAsync(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio5197.PlaylistManager.action.LOAD", null, this, Radio5197_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio5197_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Ends a fetch. The task and the pending item are cleared at once on the calling thread, and
     * the dialog swap is posted to the handler so it runs on the handler's thread, whatever thread
     * calls this. removeDialog(3) discards the progress dialog before dialog 2 opens.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo, final TrackInfo tags) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    Radio5197.this.removeDialog(3);
                    Radio5197.this.applyTrackInfo(item, streamInfo, tags);
                    // New info starts at the top. showingTrackInfo is set before showDialog so
                    // that onPrepareDialog fills the sections.
                    Radio5197.this.trackInfoScrollY = 0;
                    Radio5197.this.showingTrackInfo = true;
                    Radio5197.this.showDialog(2);
                    Radio5197.this.isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Our list and the service's list may be different objects, so the mode goes to both before it
     * is stored under PLAYLIST_MODE as the enum name. A null or empty message, as the options menu
     * passes, shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The repeat mode reaches the service through its setter and our list through its field. It is
     * then stored under REPEAT_MODE as the enum name, with the same toast rule as setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * StreamInfo.empty() is compared by identity and counts as no stream data. With stream data
     * the title is the item title, two line separators, then the song title; an empty song title
     * leaves just the item title. Artist, album and year come from a file's tags; without them
     * they are cleared, so those sections stay hidden in the dialog.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo streamInfo, TrackInfo tags) {
        String albumText;
        if(streamInfo != null && streamInfo != StreamInfo.empty()) {
            // albumText holds the platform line separator and joins all the multi-line texts
            // below.
            albumText = System.getProperty("line.separator");
            // Example: item title Station and song title Tune give Station, a blank line, then
            // Tune.
            this.trackInfoTitle = streamInfo.getSongTitle().length() > 0?item.title + albumText + albumText + streamInfo.getSongTitle():item.title;
            // Five lines: online when streamStatus is non-zero and offline otherwise; current and
            // unique listeners; peak listeners; maximum listeners; bitrate.
            this.trackInfoShoutcast = this.getString(streamInfo.streamStatus != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + albumText + this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)}) + albumText + this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamInfo.peakListeners)}) + albumText + this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamInfo.maxListeners)}) + albumText + this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamInfo.bitrate)});
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        // Tags are null for streams and for failed reads, which gives empty strings that hide
        // those sections.
        this.trackInfoArtist = tags != null ? tags.artist : "";
        this.trackInfoAlbum = tags != null ? tags.album : "";
        this.trackInfoYear = tags != null ? tags.year : "";
        // The description comes from the item in every case, regardless of stream data or tags.
        this.trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. The cancel
     * listener covers a close without any button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Despite its name, the argument means playing. Pause shows only when the argument is true and
     * this playlist is the service's list; otherwise play shows. The buttons are looked up on
     * first use and cached, and since 8 is GONE and 0 is VISIBLE, only one of the two takes space
     * when both exist.
     */
    private void updatePlayPauseButtons(boolean reset) {
        boolean isPlaying = reset && this.isPlayingCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(isPlaying) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isPlaying) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * Asks the cache service for the local path of a cached file name and checks that file on
     * disk. It reports false when there is no cache service or when the name is null or empty.
     * CacheSyncTask calls it from its background work.
     */
    private boolean isCachedFile(String filePath) {
        if(this.audioCacheService != null && filePath != null && filePath.length() > 0) {
            String cachedPath = this.audioCacheService.getCachedPath(filePath);
            File cachedFile = new File(cachedPath);
            return cachedFile.exists();
        } else {
            return false;
        }
    }

    /**
     * A non-null uri passes unless it is the last failed one; a null uri fails. Example: once a
     * stream at uri U has failed, U returns false and dialog 3 shows it with empty stream data,
     * while any other uri is still looked up.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Reached only on API 23 and up, since canWriteSettings is true below that. OK opens the
     * system write-settings screen for this package with request code 50. onActivityResult then
     * rechecks and, if writing is allowed, continues into requestRingtonePermission with the
     * stored pair.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        this.permissionRequestCode = ringtoneType;
        this.permissionPendingType = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Radio5197.this.permissionRequestCode = -1;
                        Radio5197.this.permissionPendingType = -1;
                        break;
                    case -1:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri narrows the settings screen to this app.
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev130378.app157393"));
                        Radio5197.this.startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        Radio5197.this.permissionRequestCode = -1;
                        Radio5197.this.permissionPendingType = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Radio5197.this.permissionRequestCode = -1;
                Radio5197.this.permissionPendingType = -1;
            }
        });
    }

    /**
     * Prepares a freshly loaded or expanded list before handing it to the service. If the service
     * holds a list that is neither equal to the new one nor the same playlist, the method returns
     * and the service keeps its own list. Otherwise the new list takes the service's current index
     * where the item still matches, plus the service's player state, and then becomes the
     * service's list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // Both callers assign the new list to playlist first, so this compares the
                // service's list with the new list itself. An equal list skips the index step.
                if(!servicePlaylist.isEqualTo(this.playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Trust the service's own index only while the new list holds the item the
                    // service reports as current at that index. Otherwise look that item up in the new list,
                    // first by item and then by uri, so a rebuilt list made of new objects still
                    // finds it.
                    int filter = servicePlaylist.getCurrentIndex();
                    if(filter == -1 || !newPlaylist.isValidIndex(filter) || !AudioItem.areSame(newPlaylist.getItem(filter), this.audioService.getCurrentItem())) {
                        AudioItem newIndex = this.audioService.getCurrentItem();
                        if(newIndex != null) {
                            filter = newPlaylist.indexOf(newIndex);
                            if(filter == -1) {
                                filter = newPlaylist.indexOfUri(newIndex.uri);
                            }
                        } else {
                            filter = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's own index in place.
                    if(newPlaylist.isValidIndex(filter)) {
                        newPlaylist.setCurrentIndex(filter);
                    }
                }

                // Copying the state lets the new list report what the service is doing.
                newPlaylist.playerState = this.audioService.getState();
            }

            // A service with no list comes straight here and takes the new one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }

    }

    /**
     * Null or empty texts are ignored.
     */
    private void showToast(String toastText) {
        if(toastText != null && toastText.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }

    }

    /**
     * -1 means the icon color comes from the toolbar theme's text color; if that theme attribute
     * is missing, iconColor keeps its value. highlightColor is the theme's tint, with iconColor as
     * the default. The play, pause and stop images get an SRC_IN filter, which keeps their shapes
     * and replaces their color, and the title and time texts are recolored.
     */
    private void applyThemeColor(int themeColor) {
        if(themeColor == -1) {
            // This local holds a theme resource id, not a color, and it shadows the field of the
            // same name.
            int highlightColor = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(highlightColor != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, highlightColor));
                this.iconColor = themeColor;
            }
        } else {
            this.iconColor = themeColor;
        }

        this.highlightColor = this.iconColor;
        int hlColorIndex = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if(hlColorIndex != 0) {
            this.highlightColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, hlColorIndex), this.iconColor);
        }

        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView)this.findViewById(R.id.track_title);
        if(t != null) {
            t.setTextColor(this.iconColor);
        }

        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(this.iconColor);
        }

        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if(stopView != null) {
            stopView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * The checks run in order: mounted external storage, a playlist, a valid index, not a live
     * stream, and telephony for ringtones (type 1). Each failure shows a long toast and stops. The
     * service gets the item, the playlist folder and the type, and its answer comes back as a
     * RINGTONE_SET or ERROR broadcast.
     */
    private void startSetRingtoneService(int pos, int ringtoneType) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(pos)) {
                    item = this.playlist.getItem(pos);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Without a phone radio only the ringtone is refused; notification and alarm
                    // sounds still go ahead.
                    if(!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Finds the time label once and keeps it; when there is no label, the call does nothing.
     */
    private void setTimeText(String timeText) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    /**
     * Marks the index current, checks through the adapter that a row exists there, then gives the
     * service our list and sends a play intent with the track index. If the service is not yet
     * bound, the same intent binds it and the connection callback updates the UI; if it is bound,
     * the UI updates at once. Without a row or a service, only the index changes.
     */
    private void playTrackAt(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // recyclerView must already have been set by onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
            item = adapter.getItem(position);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", position);
            this.startService(intent);
            // refreshPlaybackUi sets the title only while this view is null, so forgetting it here
            // makes the UI read the now-playing text anew.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.serviceBindRequested = true;
                // Flag 1 is BIND_AUTO_CREATE, so binding also creates the service if it does not
                // exist yet.
                this.bindService(intent, this.serviceConnection, 1);
            } else {
                this.refreshPlaybackUi();
            }
        }

    }

    private void setTrackTitle(String newTitle) {
        // Stored before the view check so that onSaveInstanceState keeps the text even when no
        // title view exists.
        this.statusText = newTitle;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(newTitle);
        }

    }

    /**
     * Takes service type codes, not menu kinds: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Kind 3 and any other value throw IllegalArgumentException, so callers map 3 to 4 first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int textResourceId;
        switch(ringtoneType) {
            case 1:
                textResourceId = R.string.ringtone;
                break;
            case 2:
                textResourceId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                textResourceId = R.string.alarm_sound;
        }

        return this.getString(textResourceId);
    }

    /**
     * Lower-casing Radio gives radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist with AUTOMATIC expansion, repeat OFF and the current shuffle mode, and
     * stores it through Radio5197_PlaylistManager.setCurrentPlaylist. It then starts the EXPAND
     * action with the four track resource arrays and the JSON file name, asking for a save
     * afterwards. The refresh progress view shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio5197.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio5197_PlaylistManager.class);
        Playlist.PlaylistExpander helper = new Playlist.PlaylistExpander(this);
        helper.path = "Radio5197/radio_playlist_157393_130378_5197";
        helper.expandMode = Playlist.ExpandMode.AUTOMATIC;
        helper.shuffleMode = this.getPlaylistMode();
        helper.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the id, the same one onCreate gives the list it builds from
        // resources.
        helper.id = this.getClass().getName();
        Playlist newPlaylist = helper.build();
        Radio5197_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID", R.array.Radio5197_track_files);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio5197_track_titles);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio5197_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio5197_track_types);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio5197_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshMenu();
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, and
     * afterwards only swaps its list. It scrolls to the index saved by saveListPosition, then
     * handles any pending autoplay. Example: with autoPlayTrack 2 and the service playing this
     * same list, playback is left alone; with the service stopped, or paused on another list,
     * track 2 starts. Either way the request is consumed.
     */
    private void updatePlaylistView() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio5197));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // Reads the per-activity preferences written by saveListPosition; the index is 0 when
            // nothing was saved.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            // Autoplay waits for both the list and the service; if either is missing, the requests
            // stay pending for onServiceConnected.
            if(this.playlist != null && this.audioService != null) {
                if(this.autoPlayTrack >= 0) {
                    boolean playingCurrentList = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // A playing service, or one paused on this same list, is left as it is.
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !playingCurrentList) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // When nothing is pending, the method returns before startPlaybackPending is
                    // touched.
                    if(!this.startPlaybackPending) {
                        return;
                    }

                    boolean playingCurrentList = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !playingCurrentList) {
                        this.playTrackAt(0);
                    }
                }

                this.startPlaybackPending = false;
            }
        }

    }

    /**
     * A named preferences file for PLAYLIST_MODE and REPEAT_MODE, separate from the per-activity
     * preferences that hold the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev130378.app157393.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * mode starts as null, so the lookup runs on every call: our list's mode first, then the
     * service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if(mode == null) {
            if(this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if(this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (-1), plus the player
     * state name and the current index when a list exists. commit writes synchronously, so the
     * values are stored before the method returns. It runs from onPause and before a refresh.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * True when the service holds a list that isSameAs ours, whether or not it is playing. Most UI
     * updates from the service are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Leaves the label VISIBLE so that a stop in the middle of a blink does not keep it hidden.
     */
    private void stopBlinking() {
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Below API 23 there is no such permission, so it reports true; from 23 on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean hasNotificationPermission = true;
        if(Build.VERSION.SDK_INT >= 23) {
            hasNotificationPermission = Settings.System.canWrite(this);
        }

        return hasNotificationPermission;
    }

    /**
     * PHONE_TYPE_NONE is 0, so a device without a phone radio reports false. When no
     * TelephonyManager is returned, it assumes a phone is present.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        if(telephonyManager != null) {
            hasPhone = telephonyManager.getPhoneType() != 0;
        }

        return hasPhone;
    }

    /**
     * Expands the refresh item's action view as a progress indicator. Before the options menu
     * exists the item is null, so the request is kept in progressStartPending for
     * onCreateOptionsMenu; a successful expand clears it.
     */
    private void showRefreshMenu() {
        boolean refreshFallback = false;
        if(this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        } else {
            refreshFallback = true;
        }

        this.progressStartPending = refreshFallback;
    }

    /**
     * The only place the seek bar is looked up. It zeroes the bar and sets the time label to 0:00.
     */
    private void resetProgressDisplay() {
        if(this.progressSeekBar == null) {
            this.progressSeekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.progressSeekBar != null) {
            this.progressSeekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    /**
     * Collapses the action view and drops any request still waiting for the menu.
     */
    private void hideRefreshMenu() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressStartPending = false;
    }

    /**
     * Runs only while the service holds our list. An active service sets the title (if the title
     * view has not yet been found) and the time label, and while it plays, the per-second progress
     * updater starts after one second. An inactive service shows 0:00. The buttons then follow
     * isPlaying.
     */
    private void refreshPlaybackUi() {
        if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
            int position;
            if(this.audioService.isActive()) {
                // A non-null title view means a title was already set, from a broadcast or from
                // saved state, so it is not overwritten here.
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                position = this.audioService.getPosition();
                String timeText = position != -1?TimeFormatter.format(position):"0:00";
                this.setTimeText(timeText);
                if(this.audioService.isPlaying()) {
                    if(this.currentTimeView != null) {
                        this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                    }
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Stores our list through setCurrentPlaylist and asks the manager service to save it to
     * Radio5197_playlist.json. PlaylistManagerReceiver takes no action on the resulting
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio5197.PlaylistManager.action.SAVE", null, this, Radio5197_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio5197_playlist.json");
        Radio5197_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if(this.blinker != null) {
            this.blinker.start();
        }

    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if(position < 0) {
            return;
        }

        this.playTrackAt(position);
        String eventName = getAnalyticsEventName();
        String activityTitle = this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id the playlist position;
     * onContextItemSelected reads both back. The groups are 6 info, 1 ringtone, 2 notification, 3
     * alarm and 4 share. An invalid position adds no entries.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // Track info needs an item, so a null item gets the generic header and no info
                // entry.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio.
            if(this.allowRingtone && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio5197_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reads the parent class names from the activity_000_classes resource array.
     */
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the key material.
     */
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 comes back from the write-settings screen opened by requestWriteSettingsPermission.
     * If writing is now allowed and a request is pending, the storage step follows; otherwise the
     * pending request is dropped. Every code still reaches super.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.permissionRequestCode != -1 && this.permissionPendingType != -1) {
                    this.requestRingtonePermission(this.permissionRequestCode, this.permissionPendingType);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionPendingType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Pause and stop send intents to the service. Previous and next move the service when it holds
     * our list; otherwise they only move our list's index and redraw the rows, without playback.
     * Play hands our list over and plays its current index, or 0 when there is no list. Shuffle
     * and repeat cycle their modes with a toast.
     */
    public void onClick(View view) {
        if(view != null) {
            switch(view.getId()) {
                case R.id.pause:
                    if(this.audioService != null) {
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if(this.audioService != null) {
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    Playlist currentPlaylist;
                    RecyclerView.Adapter adapter;
                    if(this.isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(prevIntent);
                    } else if(this.playlist != null) {
                        currentPlaylist = this.playlist;
                        currentPlaylist.previous();
                        adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.play:
                    if(this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                        playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
                        this.startService(playIntent);
                        String eventName = getAnalyticsEventName();
                        String activityTitle = this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.next:
                    if(this.isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(nextIntent);
                    } else if(this.playlist != null) {
                        currentPlaylist = this.playlist;
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode = this.getPlaylistMode();
                    // Only SEQUENTIAL turns into SHUFFLE; any other mode, null included, goes back
                    // to SEQUENTIAL.
                    if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // A missing list or repeat mode counts as OFF, so the cycle OFF, ONE_TRACK,
                    // ALL_TRACKS, OFF starts from a known step.
                    Playlist.RepeatMode repeat = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch(repeat) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
            }

        }
    }

    /**
     * The item id is the playlist position and the group id is the action, as set by
     * onCreateItemContextMenu; an id of -1 goes to super. Handled groups return true even when a
     * guard stops the action, so the selection counts as consumed. Cases that break out reach the
     * common return at the end.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        } else {
            boolean handled;
            AudioItem audioItem;
            switch(item.getGroupId()) {
                // Ringtone, notification and alarm share one flow. With write-settings permission
                // the storage step runs; without it the settings dialog comes first. Either way
                // the kind and position are stored.
                case 1:
                    if(this.allowRingtone) {
                        if(this.canWriteSettings()) {
                            this.requestRingtonePermission(1, position);
                            return true;
                        }

                        this.requestWriteSettingsPermission(1, position);
                        return true;
                    }
                    return true;
                case 2:
                    if(this.allowNotificationSound) {
                        if(this.canWriteSettings()) {
                            this.requestRingtonePermission(2, position);
                            return true;
                        }

                        this.requestWriteSettingsPermission(2, position);
                        return true;
                    }
                    return true;
                case 3:
                    if(this.allowAlarmSound) {
                        if(this.canWriteSettings()) {
                            this.requestRingtonePermission(3, position);
                            return true;
                        }

                        this.requestWriteSettingsPermission(3, position);
                        return true;
                    }
                    return true;
                // Builds a plain-text SEND intent from the item; a missing list or item shows a
                // long toast instead.
                case 4:
                    if(this.allowShare) {
                        Intent shareIntent = null;
                        if(this.playlist != null) {
                            audioItem = this.playlist.getItem(position);
                            if(audioItem != null) {
                                String text = this.buildNowPlayingText(audioItem);
                                // Falls back to the accent color's name when the built text is
                                // empty.
                                if(text.length() == 0) {
                                    text = this.getString(R.string.listening_to, new Object[]{ColorHelper.getColorName(this, this.accentColor)});
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                int messageId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int messageId = R.string.error_no_playlist;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                            return true;
                        }
                    }
                    return true;
                // Stores the item and opens the progress dialog; the fetch itself starts in
                // onPrepareDialog for id 3.
                case 6:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.pendingTrackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    return true;
                // Applies only to downloadable items that are not live streams. A play intent is
                // built with the position, playlist id, manager prefix and title, plus a pending
                // load intent for the playlist file. It is wrapped in a PendingIntent and handed
                // to the download as its autoplay action.
                case 11: {
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // PendingIntents whose intents differ only in extras match when their
                            // request codes are equal, so each one gets its own code from
                            // IdGenerator.next().
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev130378.app157393.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_MANAGER_PREFIX", Radio5197_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio5197_PlaylistManager.createLoadIntent(this, "Radio5197_playlist.json");
                            // With flags 0, a matching existing PendingIntent would be returned
                            // with its old extras, which is why the codes must differ.
                            playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(autoplayIntent != null) {
                                // A connected cache service queues the download directly.
                                // Otherwise the same request goes out as a DOWNLOAD intent
                                // carrying the autoplay flag and action.
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                                    break;
                                }

                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                                break;
                            }

                            // A null PendingIntent means no autoplay action could be built.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                }
                // Downloads without autoplay, through the cache service when connected or through
                // a DOWNLOAD intent otherwise.
                case 12:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri);
                                return true;
                            }

                            Intent downloadIntent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            return true;
                        }
                    }
                    return true;
                // Cancelling needs a connected cache service; without one nothing happens.
                case 13:
                    if(this.playlist != null && this.audioCacheService != null) {
                        audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    return true;
                // Both groups play the track at this position.
                case 14:
                case 15:
                    this.playTrackAt(position);
                    break;
                // Pause, like stop in group 17, acts only when the service holds our list and this
                // position is its current index.
                case 16:
                    if(this.audioService != null && this.playlist != null) {
                        handled = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if(handled) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                            return true;
                        }
                    }
                    return true;
                case 17:
                    if(this.audioService != null && this.playlist != null) {
                        handled = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if(handled) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                            return true;
                        }
                    }
                    return true;
                // For the current track, the service's playback is reset along with the cached
                // progress. For any other track, only the cached progress is set to 0, which needs
                // a cache service. The rows redraw when anything changed.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        boolean playingCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if(playingCurrent) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPlayback();
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                // Deletes the cached file, either directly or through a DELETE intent.
                case 19:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteCached(audioItem.uri);
                                return true;
                            }

                            Intent deleteIntent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                            return true;
                        }
                    }
                    return true;
                // Unknown groups are left to super.
                default:
                    return super.onContextItemSelected(item);
            }

            String eventName = getAnalyticsEventName();
            String activityTitle = this.getActivityTitleForAnalytics();
            return true;
        }
    }

    /**
     * Sets up the views, restores saved state and reads the launch intent on a fresh start. It
     * then gets the playlist: from the manager service when that service is idle and the resources
     * are expandable, built from resource arrays otherwise, or from a running job's broadcast. The
     * receivers and the service binding are set up later, in onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio5197_activity_title);
        // The controls layout is inflated into the stub; if inflation yields nothing, the stub is
        // hidden.
        ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            musicControlsStub.setInflatedId(-1);
            View musicControls = musicControlsStub.inflate();
            if(musicControls == null) {
                musicControlsStub.setVisibility(8);
            }
        }

        // The play, pause and stop buttons all route to onClick.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check from here on, so the layout must contain
        // R.id.recycler.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Only -1 triggers the lookup, so a known color is kept.
        if(this.accentColor == -1) {
            this.accentColor = ColorHelper.getAccentColor(this);
        }

        boolean wasShowingTrackInfo = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Despite its name, this is true when a track info fetch was in progress at save time.
            wasShowingTrackInfo = this.pendingTrackInfoItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title text back on screen.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = this.getIntent();
        // Only a fresh start reads the autoplay track, so recreation does not start it again.
        if(launchIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        // startPlaybackPending is reset before any playlist path below can consume it.
        this.startPlaybackPending = false;
        // When the manager service is neither loading nor expanding, this screen decides how to
        // get the list.
        if(!Radio5197_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio5197_track_types, R.array.Radio5197_track_files);
            if(this.playlistExpandable) {
                this.refreshNeeded = true;
                long playlist = 0L;
                // A showing or pending info dialog makes the load use a max age of 0; otherwise it
                // uses one day (86400000 ms). The local named playlist holds this age.
                if(!this.showingTrackInfo && !wasShowingTrackInfo) {
                    playlist = 86400000L;
                }

                this.loadPlaylistAsync(playlist);
            } else {
                // Lists that cannot be expanded are built here from the four resource arrays and
                // shown at once, with the same settings expandPlaylist uses.
                Playlist.PlaylistExpander helper = new Playlist.PlaylistExpander(this);
                helper.path = "Radio5197/radio_playlist_157393_130378_5197";
                Playlist.PlaylistExpander builder = helper.withResources(this, R.array.Radio5197_track_files, R.array.Radio5197_track_titles, R.array.Radio5197_track_descriptions, R.array.Radio5197_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                this.updatePlaylistView();
            }
        } else {
            // A job is already running. The flags are recomputed only on a fresh start, because
            // saved state restored them otherwise, and the progress view shows while it expands.
            // The list then comes from the job's broadcast.
            if(savedInstanceState == null) {
                this.playlistExpandable = this.refreshNeeded = Playlist.isExpandable(this, R.array.Radio5197_track_types, R.array.Radio5197_track_files);
            }

            if(Radio5197_PlaylistManager.isExpanding(this)) {
                this.showRefreshMenu();
            }
        }

        // 3 is STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
        // Records the display rotation in screenRotation.
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            this.screenRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive colors from the toolbar theme until a swatch arrives.
        this.applyThemeColor(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 is the indeterminate progress shown while
     * info loads. Each is reused until removeDialog discards it, and onPrepareDialog refills it on
     * each show.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog3;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog3 = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // OK and cancel both clear showingTrackInfo, so saved state no longer
                        // marks the dialog as showing.
                        Radio5197.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Radio5197.this.showingTrackInfo = false;
                    }
                }).create();
                return dialog3;
            case 3:
                ProgressDialog dialog2 = new ProgressDialog(this);
                dialog2.setMessage(this.getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                // Cancelling stops a running fetch and discards the dialog; when no task is set,
                // cancel just closes it.
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if(Radio5197.this.trackInfoTask != null) {
                            Radio5197.this.trackInfoTask.cancel(true);
                            Radio5197.this.trackInfoTask = null;
                            Radio5197.this.pendingTrackInfoItem = null;
                            Radio5197.this.removeDialog(3);
                        }

                    }
                });
                dialog3 = dialog2;
                return dialog3;
        }

        return super.onCreateDialog(id);
    }

    /**
     * The share action is pinned to the toolbar (2 is SHOW_AS_ACTION_ALWAYS) with its icon, or
     * removed. The refresh item stays only when refreshNeeded is set, and a progress request made
     * before the menu existed is replayed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.showShareIcon) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
            }

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressStartPending) {
                this.showRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the ad into the same layout that onCreate used.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    /**
     * Cancels any running fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    protected void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Anything that leaves handled false goes on to super, whose answer is returned. That includes
     * the shuffle items after they change the mode, and the repeat items when there is no list.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode newMode;
        Playlist.ShuffleMode newSMode;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saving the row position first lets updatePlaylistView scroll back to it once the
                // expanded list arrives.
                this.saveListPosition();
                this.expandPlaylist();
                String eventName = getAnalyticsEventName();
                String activityTitle = this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    newMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            // Prefers the service's now-playing text when the service is active and the text is
            // not the no_track string, adding the current item's uri when it is shareable.
            // Otherwise the text is built from our list's current item. An empty result falls back
            // to the accent color name.
            case R.id.share:
                String trackTitle = "";
                String shareIntent;
                if(this.audioService != null && this.audioService.isActive()) {
                    shareIntent = this.audioService.getNowPlayingText();
                    if(shareIntent != null && shareIntent.length() > 0 && !shareIntent.equals(this.getString(R.string.no_track))) {
                        trackTitle = this.getString(R.string.listening_to, new Object[]{shareIntent});
                    }

                    AudioItem intent = this.audioService.getCurrentItem();
                    if(intent != null && intent.hasShareableUri()) {
                        if(trackTitle.length() > 0) {
                            trackTitle = trackTitle + " ";
                        }

                        trackTitle = trackTitle + intent.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackTitle = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if(trackTitle.length() == 0) {
                    trackTitle = this.getString(R.string.listening_to, new Object[]{ColorHelper.getColorName(this, this.accentColor)});
                }

                Intent shareIntent1 = new Intent("android.intent.action.SEND");
                shareIntent1.setType("text/plain");
                shareIntent1.putExtra("android.intent.extra.TEXT", trackTitle);
                this.startActivity(shareIntent1);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                newSMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(newSMode, null);
                break;
            case R.id.shuffle_mode_on:
                newSMode = Playlist.ShuffleMode.SHUFFLE;
                this.setPlaylistMode(newSMode, null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;
        }

        if(!handled) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Saves the list position and clears the configuration-change mark.
     */
    protected void onPause() {
        super.onPause();
        this.saveListPosition();
        this.configChanging = false;
    }

    /**
     * For id 2 it fills each of five sections from the stored texts; for id 3 it starts the fetch
     * for pendingTrackInfoItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // An empty or null title shows track_has_no_title.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                // Each section's heading, divider line and text are VISIBLE together when its text
                // is non-empty and GONE together otherwise. detailView is reused for each heading
                // in turn.
                View detailView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(detailView != null) {
                        detailView.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(detailView != null) {
                        detailView.setVisibility(8);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(8);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(8);
                    }
                }

                detailView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(detailView != null) {
                        detailView.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(detailView != null) {
                        detailView.setVisibility(8);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(8);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(8);
                    }
                }

                detailView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(detailView != null) {
                        detailView.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(detailView != null) {
                        detailView.setVisibility(8);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(8);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(8);
                    }
                }

                detailView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(detailView != null) {
                        detailView.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(detailView != null) {
                        detailView.setVisibility(8);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }

                detailView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(detailView != null) {
                        detailView.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is restored only when a description is shown. The
                        // scroll is posted so it runs later on the view's thread, after the texts
                        // set here have taken effect.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Radio5197.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(detailView != null) {
                        detailView.setVisibility(8);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if(id == 3) {
            // Chooses how to read track info. Live streams use StreamInfoDownloader unless their uri
            // already failed, assets use AssetTrackInfoTask on a file descriptor, and anything else
            // uses UrlTrackInfoTask.
            final AudioItem audioItem = this.pendingTrackInfoItem;
            // Without a pending item, the posted removeDialog closes the progress dialog.
            if(audioItem != null) {
                if(audioItem.type.isLiveStream()) {
                    if(this.isNewBadHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        final StreamInfoDownloader.Listener listener = new StreamInfoDownloader.Listener() {
                            public final void onStreamInfo(StreamInfo info) {
                                if(info == null || info == StreamInfo.empty()) {
                                    // A null or empty result records this uri as failed, so the next
                                    // request skips the lookup and shows the stream with empty
                                    // data.
                                    Radio5197.this.lastBadHtml = audioItem.uri;
                                }

                                Radio5197.this.showTrackInfo(audioItem, info, null);
                            }
                        };
                        // Kept as trackInfoTask so that cancelling dialog 3 can stop it.
                        StreamInfoDownloader downloader = new StreamInfoDownloader(listener);
                        this.trackInfoTask = downloader;
                        downloader.execute(new String[]{audioItem.uri});
                    } else {
                        this.showTrackInfo(audioItem, StreamInfo.empty(), null);
                    }
                } else {
                    this.pendingTrackInfoItem = audioItem;
                    // Callback for non-stream items, so the stream data passed on is
                    // StreamInfo.empty().
                    final TrackInfoCallback listener = new TrackInfoCallback() {
                        public final void onTrackInfo(TrackInfo info) {
                            Radio5197.this.trackInfoTask = null;
                            Radio5197.this.showTrackInfo(audioItem, StreamInfo.empty(), info);
                        }
                    };
                    if(audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        this.trackInfoTask = assetTask;

                        try {
                            String errorMsg = audioItem.uri;
                            // Asset paths get the playlist folder as a prefix when one is set.
                            // Example: folder radio and uri a.mp3 open radio/a.mp3; with no
                            // folder, a.mp3 is opened.
                            String folderName = this.playlist != null ? this.playlist.folder : null;
                            if(folderName != null && !"".equals(folderName)) {
                                errorMsg = folderName + "/" + errorMsg;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(errorMsg)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the info is still shown through the
                            // handler, with no stream data and no tags.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    public final void run() {
                                        Radio5197.this.showTrackInfo(audioItem, null, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are read from their uri.
                        UrlTrackInfoTask fetchTask = new UrlTrackInfoTask(listener);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Runnable() {
                    public final void run() {
                        Radio5197.this.removeDialog(3);
                    }
                });
            }
        }

    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu kind. On a grant (first result 0), the service starts for the
     * stored index, with kind 3 mapped to type 4; a refusal or an empty result starts nothing.
     * Every path clears the pending pair, including codes handed to super.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtoneService(this.permissionPendingType, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtoneService(this.permissionPendingType, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtoneService(this.permissionPendingType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.permissionPendingType = -1;
    }

    /**
     * Expandable lists resynchronize on return: an EXPANDED status expands again, SAVED reloads
     * with a one-day max age, and other statuses do nothing. AdHelper.reset runs first.
     */
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio5197_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylistAsync(86400000L);
            }
        }

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is under way; onPause clears the mark.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state and the flags that onCreate reads back. The pending item is
     * saved only when set, and the scroll only while the dialog shows; otherwise onCreate reads
     * the default 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the service once, registers the three local receivers if they are absent, and
     * refreshes the controls. refreshPlaybackUi does nothing until audioService is set, so after a
     * fresh bind onServiceConnected runs it again.
     */
    protected void onStart() {
        super.onStart();
        this.playbackSource = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev130378.app157393.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
            // Uses the START action with player type 3; flag 1 is BIND_AUTO_CREATE.
            this.bindService(intent, this.serviceConnection, 1);
        }

        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157393.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app157393.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157393.Radio5197.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app157393.Radio5197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app157393.Radio5197.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app157393.Radio5197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app157393.Radio5197.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * cache sync, unbinds, unregisters the receivers and forgets cached views so they are found
     * again, and the refresh progress view collapses.
     */
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Radio5197_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Nulling trackTitleView also makes the next refreshPlaybackUi reload the title from the
        // service.
        this.trackTitleView = null;
        this.progressSeekBar = null;
        this.hideRefreshMenu();
    }

    /**
     * A background of -1 means no swatch color, which leaves the controls background unchanged.
     * The title color goes to applyThemeColor, where -1 again means derive it from the theme.
     */
    protected void onToolbarSwatchReady(int headerBgColor, int titleTextColor) {
        if(headerBgColor != -1) {
            this.toolbarColor = headerBgColor;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(titleTextColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app157393.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded list replaces ours, keeps
     * the previous shuffle mode with repeat OFF, is synced with the service and is shown; only a
     * loaded list is saved again. Not-loaded starts an expansion, saved needs no action, and an
     * ERROR_EXPANDING status hides the progress view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev130378.app157393.Radio5197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service gets the new list afterwards if
                // it has none or its list isSameAs our old one. A true value implies audioService
                // is non-null.
                boolean updateService = false;
                if(Radio5197.this.audioService != null) {
                    updateService = Radio5197.this.audioService.getPlaylist() == null || Radio5197.this.audioService.getPlaylist().isSameAs(Radio5197.this.playlist);
                }

                Playlist.RepeatMode repeatMode1 = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the new list inherits the old list's shuffle
                // mode.
                Playlist.ShuffleMode mode = Radio5197.this.getPlaylistMode();
                Playlist playlist1 = Radio5197_PlaylistManager.getCurrentPlaylist();
                if(playlist1 != null) {
                    Radio5197.this.playlist = playlist1;
                    Radio5197.this.playlist.repeatMode = repeatMode1;
                    Radio5197.this.playlist.shuffleMode = mode;
                    Radio5197.this.syncServicePlaylist(Radio5197.this.playlist);
                    Radio5197.this.updatePlaylistView();
                    // Saves the loaded list back through the manager.
                    Radio5197.this.savePlaylist();
                    if(updateService) {
                        Radio5197.this.audioService.setPlaylist(Radio5197.this.playlist);
                        Radio5197.this.audioService.playerType = 3;
                    }

                    Radio5197.this.refreshPlaybackUi();
                    // A paused service on this list makes the time label blink, as
                    // onServiceConnected does.
                    if(Radio5197.this.audioService != null && Radio5197.this.isPlayingCurrentPlaylist() && Radio5197.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio5197.this.startBlinking();
                    }
                }
            } else {
                // No saved list could be loaded, so the list is built by expansion instead.
                if("com.mivorio.dev130378.app157393.Radio5197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    Radio5197.this.expandPlaylist();
                    return;
                }

                if("com.mivorio.dev130378.app157393.Radio5197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean updateService = false;
                    if(Radio5197.this.audioService != null) {
                        updateService = Radio5197.this.audioService.getPlaylist() == null || Radio5197.this.audioService.getPlaylist().isSameAs(Radio5197.this.playlist);
                    }

                    Playlist.RepeatMode repeatMode1 = Playlist.RepeatMode.OFF;
                    Playlist.ShuffleMode mode = Radio5197.this.getPlaylistMode();
                    Playlist playlist1 = Radio5197_PlaylistManager.getCurrentPlaylist();
                    if(playlist1 != null) {
                        Radio5197.this.playlist = playlist1;
                        Radio5197.this.playlist.repeatMode = repeatMode1;
                        Radio5197.this.playlist.shuffleMode = mode;
                        Radio5197.this.syncServicePlaylist(Radio5197.this.playlist);
                        Radio5197.this.updatePlaylistView();
                        if(updateService) {
                            Radio5197.this.audioService.setPlaylist(Radio5197.this.playlist);
                            Radio5197.this.audioService.playerType = 3;
                        }
                    }

                    // Collapses the progress view even when no list is available.
                    Radio5197.this.hideRefreshMenu();
                    return;
                }

                if(!"com.mivorio.dev130378.app157393.Radio5197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev130378.app157393.Radio5197.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS");
                    if(statusString != null) {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // PlaylistStatus.
                        PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusString);
                        switch(errorStatus) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                Radio5197.this.hideRefreshMenu();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts into the controls, and ignores them unless the service holds our
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Radio5197.this.isPlayingCurrentPlaylist()) {
                if("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED".equals(action)) {
                    // The state name must match a PlaybackState constant, or valueOf throws.
                    String stateName = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch(state) {
                        // Preparing: the title comes from the service, pause shows, the label
                        // stops blinking and the progress is zeroed.
                        case Preparing:
                            if(Radio5197.this.audioService != null) {
                                Radio5197.this.setTrackTitle(Radio5197.this.audioService.getNowPlayingText());
                            }

                            Radio5197.this.updatePlayPauseButtons(true);
                            Radio5197.this.stopBlinking();
                            if(Radio5197.this.progressSeekBar != null) {
                                Radio5197.this.progressSeekBar.setProgress(0);
                            }

                            Radio5197.this.setTimeText("0:00");
                            break;
                        // The title is blanked only when it shows something other than the
                        // no_track text, so that text stays in place.
                        case Stopped:
                            Radio5197.this.resetProgressDisplay();
                            Radio5197.this.updatePlayPauseButtons(false);
                            Radio5197.this.stopBlinking();
                            if(Radio5197.this.statusText != null && !Radio5197.this.statusText.equals(Radio5197.this.getString(R.string.no_track))) {
                                Radio5197.this.setTrackTitle("");
                            }
                            break;
                        // refreshPlaybackUi starts the progress updater, and the buttons are
                        // forced to show pause.
                        case Playing:
                            Radio5197.this.refreshPlaybackUi();
                            Radio5197.this.updatePlayPauseButtons(true);
                            Radio5197.this.stopBlinking();
                            break;
                        // Paused shows play and starts the blinking label.
                        case Paused:
                            Radio5197.this.updatePlayPauseButtons(false);
                            Radio5197.this.startBlinking();
                    }

                    // The rows redraw after each state change.
                    RecyclerView.Adapter adapter = Radio5197.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Radio5197.this.progressSeekBar != null) {
                        // A missing extra counts as position 0.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
                        Radio5197.this.progressSeekBar.setProgress(seekPosition);
                        Radio5197.this.setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
                        Radio5197.this.setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Example: while stopped with the title Tune on
                    // screen, a non-empty text is replaced by an empty one; with no_track on
                    // screen, the text is shown.
                    if(nowPlayingText != null && nowPlayingText.length() != 0) {
                        if(Radio5197.this.audioService != null && Radio5197.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio5197.this.statusText != null && !Radio5197.this.statusText.equals(Radio5197.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Radio5197.this.getString(R.string.no_track);
                    }

                    Radio5197.this.setTrackTitle(nowPlayingText);
                } else if(!"com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev130378.app157393.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Radio5197.this.setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }

    /**
     * Reconciles the cache entry of each playlist item with the file on disk and with playback,
     * then redraws the rows if anything changed. The loop checks isCancelled, so onStop can end a
     * pass early.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads it without a null check.
         */
        Radio5197 activity;

        protected final Object doInBackground(Object[] params) {
            boolean anyChanges = false;
            if(this.activity.playlist != null && this.activity.audioCacheService != null) {
                // isQueued holds the online state; queued downloads resume only when it is true.
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean isQueued = NetworkUtils.isOnline();
                if(this.activity.audioService != null) {
                    boolean isCurrentList = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    // For another list a placeholder from AudioItem.empty() is compared instead;
                    // isCurrent is only used together with isCurrentList.
                    currentItem = isCurrentList?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    int count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if(this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem ci = this.activity.audioCacheService.getCacheItem(uri);
                                // A persistent entry loses that mark when storage is unavailable
                                // or its file is gone. A downloaded entry becomes persistent when
                                // its file exists and is reset to NONE otherwise.
                                if(ci.persistent) {
                                    boolean status = storageAvailable && this.activity.isCachedFile(ci.fileName);
                                    if(!status) {
                                        this.activity.audioCacheService.setPersistent(uri, false);
                                        anyChanges = true;
                                    }
                                } else if(ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(storageAvailable && this.activity.isCachedFile(ci.fileName)) {
                                        this.activity.audioCacheService.setPersistent(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    anyChanges = true;
                                }

                                CacheItem.CacheState state = ci.state;
                                // Queued entries start downloading only when online and when the
                                // item is downloadable and not live. PLAYING or STREAMING entries
                                // that are not the service's current item drop to STOPPED.
                                if(isQueued && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentList || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    anyChanges = true;
                                }
                            }

                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused.
                            if(isCurrentList && isCurrent) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    anyChanges = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run.
                    int count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if(cacheItem.persistent) {
                                    boolean fileCached = storageAvailable && this.activity.isCachedFile(cacheItem.fileName);
                                    if(!fileCached) {
                                        this.activity.audioCacheService.setPersistent(uri, false);
                                        anyChanges = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(storageAvailable && this.activity.isCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPersistent(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    anyChanges = true;
                                }
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            // The Boolean tells onPostExecute whether to redraw.
            return new Boolean(anyChanges);
        }

        protected final void onCancelled() {
        }

        protected final void onPostExecute(Object result) {
            Boolean anyChanges = (Boolean)result;
            // There is no redraw after cancellation or when nothing changed.
            if(!this.isCancelled() && anyChanges.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
