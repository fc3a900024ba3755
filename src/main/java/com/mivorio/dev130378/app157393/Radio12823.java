/*
 * Shows a radio playlist in a list and drives playback through a bound AudioService, whose local
 * broadcasts keep the bottom control bar, the time text and the row indicators up to date. A
 * playlist with no expansion is built here from string-array resources. An expandable one is
 * loaded or expanded by Radio12823_PlaylistManager, and its result arrives in
 * PlaylistManagerReceiver, where syncWithServicePlaylist hands it to the service. The activity's
 * playlist and the service's playlist are compared with isSameAs throughout, and most screen
 * updates run only when they match. Row context menus start a track-info lookup shown in two
 * managed dialogs, or set a track as ringtone, notification or alarm sound once permissions are
 * settled.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Handles its own button clicks and also receives row taps and row context-menu creation from
 * PlaylistAdapter, because refreshPlaylistView builds that adapter with this activity passed in as
 * both listeners.
 */
public class Radio12823 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Managed dialog ids. The progress dialog (3) starts the lookup from onPrepareDialog, and the
     * result dialog (2) is filled from the trackInfo* fields each time it is prepared.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Storage-permission request codes. Each one maps to a RingtoneManager type when the action
     * runs: ringtone 1 gives type 1, notification 2 gives type 2, alarm 3 gives type 4. The same
     * mapping is repeated in applyWithPermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult resumes the pending
     * action only under this code.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, with -1 meaning none. It
     * is used once and reset to -1 by whichever comes first: onServiceConnected, or
     * refreshPlaylistView running while a service is bound.
     */
    private int autoPlayTrack = - 1;
    private View trackInfoView;
    /**
     * Static, so every instance asks the same checker in isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Builds share text for one item: the title, then a bracket holding whichever of artist, album
     * and year are non-empty, joined by commas, then the uri if the item has a shareable one. The
     * whole is wrapped in the listening_to string. For example, title Song, artist A, album B and
     * no year give Song (A, B). An untitled item falls back to its bare uri. A null item, or one
     * with no title and no uri, passes an empty argument, so the result is never itself empty.
     */
    private
    @NonNull
    String buildNowPlayingText(@Nullable AudioItem item) {
        String temp = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The bracket is added only if at least one detail exists, so a plain title gets
                // no empty brackets.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Only titled items get this shareability check. The untitled branch below always
                // shares the uri.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                temp = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    temp = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, temp);
    }

    /**
     * Action waiting on a permission: the REQUEST_* code and the playlist row. Both are -1 when
     * nothing is waiting. They are set and cleared together on every decline, cancel, denial or
     * completion, so onActivityResult can tell whether anything is left to resume.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * Runs the sound-setting action for a row once WRITE_EXTERNAL_STORAGE is granted. Without the
     * grant it records the request in the pending fields. It then either shows a rationale dialog
     * first, or asks the system directly with the request type as request code, and
     * onRequestPermissionsResult finishes the job. Callers reach this only after the
     * write-settings check, either in onContextItemSelected or on return from the settings screen
     * in onActivityResult.
     */
    private void applyWithPermission(int requestType, int index) {
        pendingRequestType = requestType;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The positive button repeats the system request with the pending type as
                        // code. Any other button, negative included, drops the pending action so
                        // it cannot run later by mistake.
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio12823.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }

                    }
                };
                // Back press or an outside tap closes the dialog without a button, so the pending
                // action is cleared here too.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
            // Nothing runs now. The action continues from onRequestPermissionsResult if the grant
            // arrives.
            return;
        }
        // Permission already held: map the request code to RingtoneManager type 1, 2 or 4 and run
        // it at once. The pending fields are then cleared because nothing is waiting any more.
        switch (requestType) {
            case REQUEST_RINGTONE_PERMISSION:
                setRingtone(index, 1);
                break;

            case REQUEST_NOTIFICATION_PERMISSION:
                setRingtone(index, 2);
                break;

            case REQUEST_ALARM_PERMISSION:
                setRingtone(index, 4);
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * the max-age extra. onCreate passes 0 while a track-info dialog is being restored and a day
     * otherwise; onRestart passes a day. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second one leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        final String FILENAME = "Radio12823_playlist.json";
        Intent loadIntent = new Intent("com.mivorio.dev130378.app157393.Radio12823.PlaylistManager.action.LOAD", null, this, Radio12823_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", FILENAME);
        loadIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * True while the result dialog should be on screen. It is saved across recreation so
     * onPrepareDialog refills the view only when set, and the dialog's OK and cancel listeners
     * clear it.
     */
    boolean showingTrackInfo;

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Contents of the track-info dialog. They are filled by showTrackInfoDialog or by the
     * track-info callback, and stored in the saved-instance bundle so a recreated dialog shows the
     * same text at the same scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Called when a stream lookup finishes, from the listener, so the dialog work is posted to the
     * main-thread handler. Clearing trackInfoTask and trackInfoItem first marks the lookup as
     * done. A later onSaveInstanceState then stores no item, and a recreated activity will not
     * start the lookup again.
     */
    void showTrackInfoDialog(@NonNull final AudioItem item,
                                     @Nullable final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String metadata;
                    // Real stream info puts the current song under the station title after a blank
                    // line and builds a status block. Null and the shared StreamInfo.empty()
                    // instance both leave just the item title and no status block.
                    if (info != null && info != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A streamStatus of zero is shown as offline; any other value is shown as
                        // online.
                        metadata = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        metadata += newLine;
                        metadata += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        metadata += newLine;
                        metadata += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        metadata += newLine;
                        metadata += getString(R.string.metadata_max_listeners, info.maxListeners);
                        metadata += newLine;
                        metadata += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        metadata = "";
                    }
                    trackInfoShoutcast = metadata;
                    // Streams carry no tag data here, so artist, album and year are blanked and
                    // their rows hide in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content always opens at the top. Only a restored bundle brings back an
                    // earlier scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Handles toolbar items and sends anything left unhandled to the superclass. The shuffle items
     * change the mode and then also reach the superclass, because they leave handled false.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        switch (item.getItemId()) {
            // Refresh stores the scroll position and player state first, because expandPlaylist
            // replaces the playlist. It then rebuilds the playlist through the manager service,
            // which also starts the refresh animation.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Share prefers the service's now-playing text while the service is active, skipping
            // the no_track placeholder, and appends the current item's uri if it is shareable.
            // Without an active service, it builds the text from the activity playlist's current
            // item. If the text is still empty, the theme colour's name is shared instead.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorHelper.getColorName(this, themeColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            // Repeat items act only when a playlist exists. setRepeatMode updates the service, the
            // playlist and the stored preference together, with no toast because null is passed.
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

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            // This item always answers with the no-current-track message, whatever is playing.
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
        }

        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Applies a shuffle mode to both the activity playlist and the service's playlist, which can
     * be different objects, and stores its name under PLAYLIST_MODE in the audio preferences. A
     * toast appears only for a non-empty message, so menu paths pass null for a silent change.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, @Nullable String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Same pattern as setShuffleMode, with two differences: the service is told through its own
     * setRepeatMode instead of a field on its playlist, and the stored key is REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, @Nullable String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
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
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Inflates the options menu and removes share or refresh when they are not wanted.
     * refreshMenuItem is captured because the refresh animation expands that item's action view.
     * If startRefreshAnimation ran before the menu existed, it only set startProgressWhenReady,
     * and the animation starts here instead.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * A row tap plays that row. Negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        String action = getAnalyticsEventName();
        String label = getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu. The group id selects the action, and the item id carries the row index
     * that onContextItemSelected reads back. Track info is offered only for an existing item.
     * Ringtone needs both its flag and telephony, while the other entries need only their flags.
     * Of these flags, only shareAllowed starts true.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause while playing, play otherwise. Playing counts
     * only if the service's playlist is this one, so playback started from another screen shows
     * the play button here. Both views are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean allowed) {
        boolean playing = allowed && isCurrentPlaylistLoaded();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the url is non-null and differs from lastBadHtml, the last stream url whose status
     * page failed. onPrepareDialog uses it to skip the network lookup for a url that has just
     * failed.
     */
    private boolean isNewBadHtml(String url) {
        if (url == null || url.equals(lastBadHtml)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Explains why the system write-settings permission is needed. On OK it opens the system
     * screen for this package with startActivityForResult, and onActivityResult then rechecks
     * canWriteSettings and resumes through applyWithPermission. Any other button, or a cancel,
     * drops the pending action.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        pendingRequestType = requestType;
        pendingItemIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the settings screen directly on this app's own
                        // entry instead of the full list.
                        Uri uri = Uri.parse("package:com.mivorio.dev130378.app157393");
                        permissionIntent.setData(uri);
                        startActivityForResult(permissionIntent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;

                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(message, listener, onCancelListener);
    }

    /**
     * On return from the write-settings screen, resumes the pending action only if the permission
     * is now held and both pending fields are set; otherwise the action is discarded. Every result
     * still reaches the superclass afterwards.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingItemIndex != -1) {
                        applyWithPermission(pendingRequestType, pendingItemIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reuses one Toast and replaces its text, so quick taps on shuffle or repeat update a single
     * message instead of queueing several. Null or empty text shows nothing.
     */
    private void showToast(@Nullable String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the item id as the row
     * index. An item id of -1, or an unknown group, goes to the superclass. Every group handled
     * here returns true whether or not it acted.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Track info: store the item, then show the progress dialog. The dialog's
                // onPrepareDialog starts the lookup from trackInfoItem, so the item has to be
                // stored before showDialog runs.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            boolean isStream = audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Ringtone, notification and alarm first need the write-settings permission, which
                // canWriteSettings treats as held below Android M. If it is missing, the request
                // is parked in the pending fields and resumed from onActivityResult.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            applyWithPermission(REQUEST_RINGTONE_PERMISSION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            applyWithPermission(REQUEST_NOTIFICATION_PERMISSION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            applyWithPermission(REQUEST_ALARM_PERMISSION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, index);
                        }
                    }
                    break;

                // Shares one row's text built by buildNowPlayingText. Unlike the menu share it
                // never asks the service. Separate toasts report a missing playlist or a missing
                // item.
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ColorHelper.getColorName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                int errorMessageId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int errorMessageId = R.string.error_no_playlist;
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Both groups play the row, just as a tap does.
                case 14:
                case 15:
                    playTrack(index);

                    String action = getAnalyticsEventName();
                    String label = getActivityTitleForAnalytics();
                    break;

                // Pause acts only when the row is the service's current track on this same
                // playlist, so it cannot touch another screen's playback.
                case 16:
                    if (audioService != null) {
                        boolean canPlay = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (canPlay) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // Stop uses the same guard as pause, then sends the service's stop action.
                case 17:
                    if (audioService != null) {
                        boolean canPlay = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (canPlay) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // Resets the row's stored position to 0 in the cache service. If the row is the
                // service's current track, playback is reset as well. With no bound cache service
                // a non-current row changes nothing, and the list is redrawn only when something
                // changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean canPlay = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        boolean doUpdate = false;
                        if (canPlay) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            doUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                            doUpdate = true;
                        }
                        if (doUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Download then play. A PendingIntent is built that asks AudioService to play this
                // row from this playlist, and it carries a second PendingIntent that reloads the
                // playlist file. The download is queued in the bound cache service or, with none
                // bound, started by an intent to AudioCacheService, which gets the play intent as
                // its autoplay extra. Live streams and non-downloadable items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes keep each PendingIntent separate, because equal
                            // codes with equal intents would give back the same PendingIntent.
                            int downloadId = IdGenerator.next();
                            Playlist downloadPlaylist = playlist;
                            String playTitle = audioItem.title;
                            Intent downloadIntent = new Intent("com.mivorio.dev130378.app157393.audio.action.PLAY", null, this, AudioService.class);
                            downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", index);
                            downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
                            if (downloadPlaylist != null) {
                                downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_ID", downloadPlaylist.id);
                            }
                            downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_MANAGER_PREFIX", Radio12823_PlaylistManager.getActionPrefix());
                            if (! (playTitle == null || playTitle.isEmpty())) {
                                downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.TITLE", playTitle);
                            }
                            String filename = "Radio12823_playlist.json";
                            Intent loadIntent = Radio12823_PlaylistManager.createLoadIntent(this, filename);
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, downloadId, downloadIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                String downloadAction = getAnalyticsEventName();
                                String downloadLabel = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Plain download with no autoplay, using the same choice between the bound cache
                // service and an intent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Deletes the cached copy of the row's uri, directly or through a DELETE intent
                // when no cache service is bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The save intent carries only the file name, so the playlist itself is handed to the manager
     * through its static setter before the service starts. A PLAYLIST_SAVED broadcast is the
     * reply, and the receiver does nothing with it.
     */
    private void savePlaylist() {
        String fileName = "Radio12823_playlist.json";
        Intent saveIntent = new Intent("com.mivorio.dev130378.app157393.Radio12823.PlaylistManager.action.SAVE", null, this, Radio12823_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", fileName);
        Radio12823_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * cancel listener covers dismissal without any button.
     */
    private void showPermissionDialog(@NonNull String message,
                                      @NonNull DialogInterface.OnClickListener onClickListener,
                                      @NonNull DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Runs each time a managed dialog is shown, including after recreation. For the result dialog
     * it copies the trackInfo* fields into the inflated view. For the progress dialog it starts
     * the lookup for trackInfoItem, or removes both dialogs when there is no item, as after a
     * restore with nothing pending.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            // trackInfoView exists only after onCreateDialog has built the result dialog.
            // showingTrackInfo stops a dialog the user already closed from being refilled.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title string instead of a
                    // blank line.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each optional field has a heading, a divider and a text view that are shown or
                // hidden together, so an empty field leaves no gap. The same block repeats below
                // for album, year, shoutcast and description.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description is laid out
                        // and the restored offset can be reached.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams fetch the station status page unless the url has just failed, in which
            // case the dialog opens at once with empty info. Other items read tags from a bundled
            // asset or from their url through Radio12823TrackInfoCallback. Every path stores its
            // task in trackInfoTask, so cancelling the progress dialog or destroying the activity
            // can cancel it.
            if (trackInfoItem != null) {
                final AudioItem audioItem = trackInfoItem;
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        StreamInfoDownloader.DownloadListener2 listener = new StreamInfoDownloader.DownloadListener2() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                showTrackInfoDialog(audioItem, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // -1 (no status page) and -3 (unreadable page) mark the url bad.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoDownloader downloader = new StreamInfoDownloader(listener);
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfoDialog(audioItem, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    // The callback receives the tag results for this item and is expected to fill
                    // the dialog fields from them.
                    TrackInfoCallback callback = new Radio12823TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String url = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset uris are relative to the playlist folder when one is set; for
                            // example, folder a and uri b.mp3 open a/b.mp3.
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlTrackInfoTask fetchTask = new UrlTrackInfoTask(callback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // No item to look up: both dialogs are removed, posted so the removal runs after
                // this preparation returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            removeDialog(DIALOG_SHOW_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each managed dialog is created once and reused by showDialog until removeDialog. The result
     * dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, okListener);
                builder.setOnCancelListener(cancelListener);
                AlertDialog dialog = builder.create();
                return dialog;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog tells the running lookup to stop, forgets the
                // item so it is not saved, and removes the dialog. With no task running, nothing
                // is done.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                dlg.setOnCancelListener(onCancelListener);
                return dlg;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Title string reported to analytics calls. The event name comes from getAnalyticsEventName.
     */
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio12823_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent screen counts as reachable when the shared checker says so for the material
     * variant.
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * -1 means not chosen yet, and onCreate then takes the accent colour. Its name is the share
     * text used when nothing else is available.
     */
    int themeColor = -1;
    private Toast toast = null;
    /**
     * Control-bar tint colours, overwritten by applyToolbarTheme before any control is tinted.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private LocalBroadcastManager localBroadcastManager;

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Keeps statusText in step with the shown title, because the Stopped and text-changed handlers
     * compare against it and onSaveInstanceState stores it.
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Selects the row in the activity playlist, hands that playlist to the service and starts the
     * play action for the index. Nothing is sent if the adapter has no item there or no service is
     * bound yet. Clearing trackTitleView makes updateNowPlaying read the now-playing text again.
     * If no binding exists, binding with the play intent lets onServiceConnected refresh the
     * screen instead.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = pa != null ? pa.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", index);
                startService(playIntent);
                trackTitleView = null;
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * serviceBinding marks a bind in flight so onStart does not bind twice. serviceBound is set
     * only in onServiceConnected, and onStop clears both when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches read when the row menu is built and again when an entry is chosen, so an
     * entry cannot act if its flag was off.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Next visibility the blinker will apply to the time text; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Main-thread handler that lookup results and dialog removals are posted to.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes the seek bar and time text from the service once a second and reschedules itself
     * only while playing, so it stops by itself at pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                int pos;
                if (seekBar != null) {
                    pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    pos = audioService.getPosition();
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

    // Toggles the time text on each tick so it blinks while paused.
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private int toolbarColor;

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lower-cases the type name and appends _event, giving radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * When the base class reports toolbar colours, the control panel takes the background unless
     * it is -1. The controls are then tinted with the foreground colour through applyToolbarTheme.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
            if (panel != null) {
                panel.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    /**
     * Sets up the control bar, list and restored state, then obtains the playlist. If the manager
     * is idle, an expandable playlist is loaded from file, and expanded if that fails, while a
     * fixed one is built here from the string arrays. If the manager is busy, its result will
     * arrive by broadcast, and only the refresh state is set up. Binding to the service and
     * registering receivers wait for onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio12823_activity_title);

        // The control bar comes from a ViewStub replaced by radio_controls. NO_ID keeps the
        // inflated layout's own root id instead of renaming it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View bottomView = stub.inflate();
            if (bottomView == null) {
                stub.setVisibility(View.GONE);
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

        // Kept if already chosen, so the colour does not change within one instance.
        if (themeColor == -1) {
            themeColor = ColorHelper.getAccentColor(this);
        }

        boolean savedGettingMetadata = false;
        // Restores the dialog contents and refresh state. A saved GettingTrackInfo item means a
        // lookup was running when the activity went away. savedGettingMetadata then forces a fresh
        // load with max age 0, and the managed progress dialog restarts the lookup in
        // onPrepareDialog.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            savedGettingMetadata = trackInfoItem != null;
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
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not repeat
        // the auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (! Radio12823_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio12823_track_types, R.array.Radio12823_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // Max age 0 while a track-info dialog is being restored, otherwise
                // DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
                startPlaylistLoad(showingTrackInfo || savedGettingMetadata ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // The fixed build uses the same path, modes and class-name id as expandPlaylist,
                // but fills its rows straight from the four resource arrays.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio12823/radio_playlist_157393_130378_12823";
                builder = builder.withResources(this, R.array.Radio12823_track_files, R.array.Radio12823_track_titles, R.array.Radio12823_track_descriptions, R.array.Radio12823_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getCurrentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation these flags come from the bundle instead; on a fresh start they are
            // worked out here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio12823_track_types, R.array.Radio12823_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            if (Radio12823_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation at creation time, stored for comparison.
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take colours from the toolbar_theme attribute until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarTheme(-1);
    }

    private int lastRotation = -1;

    /**
     * Chooses primaryColor: the passed colour, or for -1 the text colour of the toolbar theme,
     * left unchanged if the attribute is missing. Play, pause, stop and both text views are tinted
     * with it. secondaryColor is derived from the theme's tint for that primary, or equals the
     * primary when there is no theme.
     */
    private void applyToolbarTheme(int backgroundColor) {
        int color;
        if (backgroundColor == -1) {
            int resid = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resid != 0) {
                backgroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resid));
                primaryColor = backgroundColor;
            }
        } else {
            primaryColor = backgroundColor;
        }
        secondaryColor = primaryColor;
        color = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (color != 0) {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, color), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Binds to AudioService with a START action unless a bind is already done or in flight, and
     * registers the three local receivers. Each receiver is created only when null, so repeated
     * starts never register twice. updateNowPlaying may find no service yet, in which case
     * onServiceConnected repeats it.
     */
    protected void onStart() {
        super.onStart();
        playbackSource = PodcastPreferences.getPlayerType(this);
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev130378.app157393.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157393.Radio12823.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app157393.Radio12823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app157393.Radio12823.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app157393.Radio12823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app157393.Radio12823.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();

    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding, any cache sync is cancelled, the service is unbound and the receivers
     * unregistered. Cached views are dropped so the next start looks them up again.
     */
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (! Radio12823_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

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

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Writes the same keys onCreate reads back. The scroll offset is taken from the live dialog
     * view only while the result dialog is showing; otherwise that key is not written, and
     * onCreate defaults it to 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The write-settings check exists only from Android M; earlier versions are treated as always
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the first fully visible row, using 0 when the layout manager reports -1 because no
     * row is fully visible. The playlist's player state and current index go into this activity's
     * private preferences. commit writes synchronously, and refreshPlaylistView later scrolls back
     * to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == -1) {
                scrollPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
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
     * Set when the refresh animation was requested before the menu existed. It is saved in the
     * bundle, so a rotation mid-refresh restarts the animation.
     */
    private boolean startProgressWhenReady;

    /**
     * Expands the refresh item's action view if the menu already exists. Otherwise it records that
     * onCreateOptionsMenu should start it.
     */
    private void startRefreshAnimation() {
        boolean needProgress = true;
        if (refreshMenuItem != null) {
            needProgress = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = needProgress;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the control bar from the service, but only when the service holds this playlist.
     * The title is read again only when trackTitleView is null, which playTrack and onStop
     * arrange. While playing, progressUpdater is scheduled one second ahead.
     */
    private void updateNowPlaying() {
        if (audioService != null && isCurrentPlaylistLoaded()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * On connect, takes the service from the binder's reference, refreshes the bar and starts
     * blinking if paused on this playlist. The two playlists are then reconciled. A non-empty
     * service playlist that matches replaces the activity's and goes to the adapter, keeping the
     * service's index and state. A null or empty one is replaced by this playlist. Finally a
     * pending auto-play track, or track 0 when autoPlayPending, is played once.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder localBinder = (ServiceBinder) binder;
            audioService = (AudioService) localBinder.serviceReference.get();
            serviceBound = true;
            updateNowPlaying();

            if (audioService != null && isCurrentPlaylistLoaded()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                            if (pa != null) {
                                pa.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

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

        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private AudioCacheApi metadataLoader;
    private boolean cacheConnected;

    /**
     * On connect, switches the cache service to the shared audio_cache.dat store and calls
     * mergeAndDelete with this screen's own Radio12823_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder localBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) localBinder.serviceReference.get();
            cacheConnected = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio12823_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            metadataLoader = null;
        }
    };

    /**
     * The test most screen updates depend on: true only with a bound service whose playlist
     * isSameAs the activity's.
     */
    private boolean isCurrentPlaylistLoaded() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private CacheSyncTask cacheTask;
    /**
     * Item whose info is being looked up. Non-null means a lookup is pending; it is saved so
     * recreation restarts it.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Written from the stream lookup's onError and read when the next lookup is prepared. volatile
     * makes a write from the listener's thread visible there.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Marks that the instance is being retained; onPause resets it.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Loads the ad into the same layout onCreate uses, after the base class's delayed load.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the freshly loaded playlist in line with the one the audio service holds.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist equals the activity's old one, no index mapping is needed.
        // Otherwise, a service playlist that is not the same list stops the method early, and
        // newPlaylist is not handed to the service. For the same list, the service's index is kept
        // if it still points at the service's current item. If not, the item is searched for in
        // newPlaylist by identity and then by uri.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, the service is at index 3 but the reloaded list has one extra
                    // row at the front. Row 3 differs, indexOf finds the item at 4, and 4 becomes
                    // current.
                    if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state and then becomes the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reacts to the manager's broadcasts. LOADED and EXPANDED both adopt the manager's current
     * playlist with repeat off and the current shuffle mode, sync it with the service and redraw.
     * LOADED also saves it and refreshes the control bar. EXPANDED ends the refresh animation even
     * when no playlist came back. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app157393.Radio12823.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced. It is true when the service has no
                // playlist or is already on this one, so the service may be switched to the new
                // list, and false with no service.
                boolean isSamePlaylist = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) : false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist newPlaylist = Radio12823_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isCurrentPlaylistLoaded()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app157393.Radio12823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app157393.Radio12823.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) : false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist newPlaylist = Radio12823_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev130378.app157393.Radio12823.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app157393.Radio12823.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status = null;
                // Enum.valueOf throws for a status string that names no PlaylistStatus constant.
                // Only ERROR_EXPANDING has any effect: it ends the refresh animation that
                // expandPlaylist started.
                String stringPlaylistStatus  = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS");
                if (stringPlaylistStatus != null) {
                    status = Enum.valueOf(PlaylistStatus.class, stringPlaylistStatus);
                }
                if (status != null) {
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app157393.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Scroll position and player state are saved at every pause, so a later refreshPlaylistView
     * can restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Cancels any running lookup and drops the item, so no result dialog follows. audioService is
     * nulled here, not on disconnect.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    private MenuItem refreshMenuItem;
    private boolean refreshActionNeeded;

    /**
     * Reports telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE; with no
     * manager it returns true.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks, in order: storage mounted, playlist present, index valid, item not a live stream,
     * and telephony available for ringtone type 1 only. Each failure toasts its reason. On success
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and its
     * outcome is broadcast to SetRingtoneReceiver.
     */
    @SuppressWarnings("SameParameterValue")
    private void setRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        int messageId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    int messageId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
            } else {
                int messageId = R.string.error_no_playlist;
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException, so callers pass only 1, 2 or 4.
     */
    private String getSoundTypeName(int soundType) {
        int textId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(textId);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so scroll and view
     * holders survive. It then scrolls to the stored listIndex, or 0 if none is stored.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter pa = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio12823);
            recyclerView.setAdapter(pa);
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending auto-play starts only if the service is stopped, or paused on a different
        // playlist. A paused track from this same list is left alone.
        if (playlist != null && audioService != null) {
            boolean isSamePlaylist;
            if (autoPlayTrack >= 0) {
                isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The request is used up whether or not it played, so it fires at most once.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Ignores every broadcast while the service plays a different playlist, so another screen's
     * playback leaves this bar alone. For STATE_CHANGED it updates buttons, blinker, time and
     * title for each state, then redraws the list so row indicators follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistLoaded()) {
                return;
            }
            if ("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a null or unknown state name.
                AudioService.PlaybackState state = Enum.valueOf(AudioService.PlaybackState.class, stateName);
                switch (state) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped zeroes the bar, stops the blinker with the time left visible, and
                    // blanks the title unless it already shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes from the service, which also schedules progressUpdater,
                    // and stops the blinker with the time visible.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Preparing shows the new now-playing text and the pause button early, and
                    // resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. Non-empty text arriving while
                // stopped blanks the title instead, unless the title already shows the
                // placeholder.
                String text = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.NOW_PLAYING_TEXT");
                boolean haveText = text != null && text.length() != 0;
                if (! haveText) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app157393.broadcast.ERROR".equals(action)) {
                // Only a present error message replaces the title; a missing one leaves it
                // unchanged.
                String errorText = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Starts as STREAM and is replaced from preferences in every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * Play hands the activity's playlist to the service along with its current index. Pause and
     * stop go straight to the service. Prev and next go through the service only when it plays
     * this playlist; otherwise they move the activity playlist's selection and redraw the list
     * without playing anything.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index sent is 0 when there is no playlist.
                    int initialTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", initialTrackIndex);
                    playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    String action = getAnalyticsEventName();
                    String label = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistLoaded()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        int messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistLoaded()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        int messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    String text = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, text);
                } else {
                    String text = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, text);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from
                // OFF when there is no playlist or no mode set.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String text = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, text);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        text = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, text);
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        text = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, text);
                        break;
                }
            }
        }
    }

    /**
     * Last title shown in the control bar, compared against no_track by the receivers and saved in
     * the bundle.
     */
    private String statusText;

    /**
     * A named preferences file, so any code opening the same name sees the same modes.
     * getPreferences, used for scroll state, is instead keyed to this activity's class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app157393.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the mode from the activity playlist, then from the service, and otherwise uses
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            shuffleMode = playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * Has the manager service rebuild the playlist from the string-array resources. A playlist
     * built with the same path, modes and id as onCreate's, but without the arrays, is set as the
     * manager's current playlist. The intent passes the array ids and asks for the result to be
     * saved to the playlist file. The manager replies with EXPANDED or ERROR, and both stop the
     * animation started here.
     */
    private void expandPlaylist() {
        String fileName = "Radio12823_playlist.json";
        Intent expandIntent = new Intent("com.mivorio.dev130378.app157393.Radio12823.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio12823_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio12823/radio_playlist_157393_130378_12823";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getCurrentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio12823_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID", R.array.Radio12823_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio12823_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio12823_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio12823_track_types);
        expandIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", fileName);
        expandIntent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Completes the pending action if the first result is granted, using pendingItemIndex, because
     * the request code names only the type. A denial just drops it. The pending fields are cleared
     * in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 1);
                }
                break;

            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 2);
                }
                break;

            case REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return to an expandable playlist, the manager's stored status decides the refresh.
     * EXPANDED expands again from resources, SAVED reloads the file with a one-day max age, and
     * any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio12823_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the cache's
     * path for it.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    // Brings the cache states of the playlist's items in line with storage and playback.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Walks every row on a background thread and stops early if cancelled. A persistent entry
         * whose storage or file is gone loses persistence. A downloaded non-persistent entry
         * becomes persistent if its file exists, and goes back to NONE if not. With a service
         * bound, queued entries download when online, stale PLAYING or STREAMING marks on other
         * rows become STOPPED, and the current row gets STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean downloadAllowed = NetworkUtils.isOnline();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Rows are compared with the service's current item only when the service
                    // plays this list; otherwise they are compared with AudioItem.empty().
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if (cacheItem.persistent) {
                                    if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName))) {
                                        audioCacheService.setPersistent(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setPersistent(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current row that is neither playing nor paused keeps
                                    // whatever state the checks above left it with.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the storage checks run. Each continue skips a row
                    // that needs no change, so changed is set only by rows that were updated.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if (cacheItem.persistent) {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setPersistent(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setPersistent(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag goes to onPostExecute, which decides whether to redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when something changed, the task was not cancelled and the list
         * view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
