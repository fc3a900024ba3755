/*
 * Runs the screen for one radio playlist: it lists the tracks in a RecyclerView, starts and
 * controls playback through a bound AudioService, and keeps the play, pause, title and time views
 * in step with the service's local broadcasts. The playlist is either built directly in onCreate
 * from resource arrays or obtained from the Radio5203_PlaylistManager service. That service loads
 * a saved JSON file or expands the resources, then answers with broadcasts that replace the shared
 * playlist field and pass it on to the audio service. The row context menu offers track info,
 * sharing, setting a sound and cache actions, and several of these step through permission dialogs
 * and the system write-settings screen while two pending fields hold the request. onCreate must
 * run first because it creates the LocalBroadcastManager that onStart uses to register receivers;
 * onStart binds the audio service, and onStop unbinds it, unregisters all three receivers and
 * drops cached views.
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
import java.net.HttpURLConnection;

/**
 * Acts as the click listener for the transport buttons and as both listeners of its own
 * PlaylistAdapter, which refreshPlaylistView builds by passing this activity three times.
 */
public class Radio5203
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Asks the shared static ParentChecker, with the key "material", whether this activity's
     * parent can be reached.
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Reads the class names from the activity_000_classes string array resource on every call;
     * nothing is cached.
     */
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean logEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Fixed answers to the base activity: a toolbar is shown, this is not a detail screen, and the
     * window color is not handled here.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Holds -1 until onCreate resolves it through ColorHelper; both share paths turn it into a
     * color name for the fallback text when there is no track text.
     */
    int accentColor = -1;
    /**
     * Last background color given by onToolbarSwatchReady, which also paints it onto the music
     * controls.
     */
    private int swatchColor;
    /**
     * Text last passed to setTrackTitle. It is kept even when the title view is missing, so it
     * survives in the saved instance state and lets the receiver tell whether the title shows the
     * no_track string.
     */
    private String statusText;
    /**
     * Found in onCreate; the broadcast receivers, playTrack and the menu handlers reach the
     * PlaylistAdapter through it.
     */
    protected RecyclerView recyclerView;
    /**
     * Shared by savePlaybackState, which records the first fully visible row, and
     * refreshPlaylistView, which scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Created in onCreate; onStart and onStop use it to register and unregister the three
     * receivers, so the broadcasts stay within the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A sound request in progress: the menu type (1 ringtone, 2 notification, 3 alarm) and the
     * playlist position. Both are -1 when nothing is pending; together they carry the request
     * across the rationale dialog, the runtime permission prompt and the write-settings screen.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * Records the list position, player state and current track before the activity goes into the
     * background, then clears the flag that is set when the instance is retained across a
     * configuration change.
     */
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a track info lookup that is still running, with interruption allowed, drops the item
     * being looked up, and lets go of the service object.
     */
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called by the base activity when the deferred ad load is due; it fills the same
     * contentAdLayout that onCreate loads into.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Records the request first so that the dialog callbacks and onRequestPermissionsResult can
     * finish it later. If storage write permission is already granted, the sound is set at once.
     * If Android wants a rationale, a confirm dialog comes first. Otherwise the permission is
     * requested directly, with the menu type as the request code.
     */
    private void checkPermissionAndSetSound(int type, int position) {
        pendingRingtoneType = type;
        pendingItemIndex = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Maps the menu type to the sound type that setAsSound and getSoundTypeName expect: 1
            // stays 1, 2 stays 2, and 3 (alarm) becomes 4. Any other type falls through and sets
            // nothing.
            switch (type) {
                case 1:
                    setAsSound(position, 1);
                    break;
                case 2:
                    setAsSound(position, 2);
                    break;
                case 3:
                    setAsSound(position, 4);
                    break;
            }
            // Reset the pending request.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The confirm dialog uses one listener for both buttons, so the switch on which
            // decides between asking for the permission and dropping the request.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the stored menu type, 1 to 3, which
                                    // onRequestPermissionsResult maps to a sound type. For
                                    // example, an alarm request uses code 3 and ends in
                                    // setAsSound(position, 4).
                                    ActivityCompat.requestPermissions(Radio5203.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                // The negative button and any other button give up the request, so
                                // a later result cannot act on a stale position.
                                default:
                                    pendingRingtoneType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dlg) {
                            // Cancelling the dialog, for example with back, also clears the
                            // request.
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                        }
                    });
        } else {
            // No rationale is needed here: the request code is the menu type itself, the same as
            // on the dialog path.
            ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    /**
     * Request codes 1 to 3 come from checkPermissionAndSetSound. A denial, or an empty
     * grantResults array (which Android delivers when the request is interrupted), does nothing.
     * Other codes go to super. The pending fields are cleared after every result, including those
     * handled by super.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Sends the LOAD action to Radio5203_PlaylistManager with the file Radio5203_playlist.json and
     * maxAgeInMilliSeconds as the MAX_AGE_MILLISECS extra. The answer arrives later as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast for PlaylistManagerReceiver; the second one
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMilliSeconds) {
        Intent intent =
                new Intent("com.mivorio.dev130378.app157393.Radio5203.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Radio5203_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio5203_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSeconds);
        startService(intent);
    }

    /**
     * Acts only for expandable playlists: it resets the ad helper and asks the manager for its
     * status. EXPANDED starts a new expansion, and SAVED reloads the file with an age of 86400000
     * ms (one day). Any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio5203_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    /**
     * Lowercases "Radio" and appends "_event", so the method returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored; any other
     * position starts playing through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu for one row. Each entry stores the row position as its item id and the
     * action as its group id, which onContextItemSelected decodes. A null playlist or an invalid
     * position leaves the menu empty. The ringtone, notification and alarm entries depend on flags
     * that start false, and the ringtone entry also needs a phone radio; sharing starts enabled.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // A missing item still gets the generic header below, but then has no track info
                // entry.
                menu.setHeaderTitle(item.title);
                menu.add(
                        MENU_GROUP_TRACK_INFO,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(
                        MENU_GROUP_SET_AS_RINGTONE,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(
                        MENU_GROUP_SET_AS_NOTIFICATION,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(
                        MENU_GROUP_SET_AS_ALARM,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(
                        MENU_GROUP_SHARE,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids for the row context menu. The first three values, 1 ringtone, 2 notification and 3
     * alarm, equal the menu types that checkPermissionAndSetSound takes.
     */
    private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int MENU_GROUP_SET_AS_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_AS_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_ADD_TO_QUEUE = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_PAUSE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * The item id carries the playlist position set by onCreateItemContextMenu, and the group id picks
     * the action. An id of -1 goes to super. A known group that breaks out of the switch still
     * returns true at the end, so only unknown groups reach super.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();

        switch (groupId) {
            // Share builds the row's listening text; if that text is empty, it falls back to the
            // listening_to string with the accent color's name. A missing playlist or item shows a
            // Toast; the case then reaches the break and the method still returns true.
            case MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildListeningText(audioItem);
                            if (shareText.length() == 0) {
                                String colorName = ColorHelper.getColorName(this, accentColor);
                                shareText = getString(R.string.listening_to, colorName);
                            }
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
                }
            }
            break;
            // Each set-as-sound entry first needs system-settings write access, which Android
            // checks separately from API 23. With that access the request goes on to the storage
            // permission step; without it the write-settings dialog is shown. Both paths return
            // true, so an enabled entry counts as handled even if it later fails.
            case MENU_GROUP_SET_AS_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_SET_AS_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_SET_AS_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            // Stores the item and opens the progress dialog; onPrepareDialog then starts the
            // lookup for trackInfoItem. The case returns true even when the playlist or the item
            // is missing.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                return true;
            // Live streams and items that are not downloadable are skipped and fall to the break.
            // A bound cache service downloads directly; otherwise the same request goes to
            // AudioCacheService as a DOWNLOAD intent with AUTOPLAY false.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    Intent intent =
                                            new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                    }
                }
                break;
            // Cancelling works only through the bound cache service; without it the case reaches
            // the break.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }

                }
                break;
            // Queues a download together with a PLAY intent for AudioService wrapped in a
            // PendingIntent. The bound cache service receives it through enqueueDownload; the
            // fallback DOWNLOAD intent carries it as AUTOPLAY_INTENT with AUTOPLAY true. The play
            // intent holds the position, player type 3, the playlist id, the manager's action
            // prefix, the title and a second PendingIntent that loads the playlist file.
            case MENU_GROUP_ADD_TO_QUEUE:
                if (playlist != null) {
                    AudioItem playableItem = playlist.getItem(position);
                    if (playableItem != null) {
                        if (playableItem.isDownloadable()) {
                            if (!playableItem.type.isLiveStream()) {
                                // Both PendingIntents get fresh request codes from
                                // IdGenerator.next(). Intents that differ only in their extras
                                // count as the same PendingIntent when the request code matches,
                                // and with flags 0 the existing one comes back with its old
                                // extras; distinct codes keep each track's extras.
                                int privateCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = playableItem.title;
                                Intent playIntent =
                                        new Intent("com.mivorio.dev130378.app157393.audio.action.PLAY",
                                                null,
                                                this,
                                                AudioService.class);
                                playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_MANAGER_PREFIX", Radio5203_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio5203_PlaylistManager.createLoadIntent(this, "Radio5203_playlist.json");
                                playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent intent = PendingIntent.getService(this, privateCode, playIntent, 0);
                                if (intent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(playableItem.uri, false, true, intent);
                                    } else {
                                        Intent downloadIntent =
                                                new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", playableItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY_INTENT", intent);
                                        startService(downloadIntent);
                                    }
                                } else {
                                    // When no PendingIntent comes back, a Toast reports it and the
                                    // entry still counts as handled.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                    }
                }
                break;

            // The play entry and the play/pause entry both start the row's track.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_PAUSE:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when this activity's playlist is the one the service holds
            // and the position is its current track; otherwise nothing is sent, but the entry
            // still counts as handled while the service is bound. Player type 3 and autoplay off
            // are set on the service before the intent goes out.
            case MENU_GROUP_PAUSE:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }
                break;

            // Reset sets the row's progress to 0 through setProgress2. For the track the service
            // is playing, it also calls resetPlayback; for any other row the cache service must be
            // bound. The list is then redrawn so the rows show the cleared progress.
            case MENU_GROUP_RESET:
                if (audioService != null) {
                    boolean reset = false;
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            reset = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                                reset = true;
                            }
                        }
                        if (reset) {
                            RecyclerView.Adapter ra = recyclerView.getAdapter();
                            if (ra != null) {
                                ra.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;

            // Delete calls deleteCached on the bound cache service, or sends a DELETE intent to
            // AudioCacheService when it is not bound.
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audiItem = playlist.getItem(position);
                    if (audiItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audiItem.uri);
                        } else {
                            Intent deleteIntent =
                                    new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", audiItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the request and asks the user to allow system-settings writes. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult picks the
     * request up again from there. The cancel button, any other button or cancelling the dialog
     * clears the request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingItemIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The URI must name the app's own package so that the settings
                                // screen opens on its toggle.
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev130378.app157393"));
                                startActivityForResult(permissionIntent, 50);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 (M), the write-settings permission has no runtime check, so the method returns
     * true; from M on, it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * One Toast is reused, so repeated mode changes replace its text instead of queueing a new
     * Toast each time.
     */
    private Toast toast = null;

    /**
     * Null or empty text shows nothing. The Toast is created on first use with an empty text and
     * then updated.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio5203.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Request 50 is the return from the write-settings screen. The result code is not checked;
     * whether writing is now allowed is asked again. If it is allowed and a request is pending,
     * the request continues with the storage permission step; if not, the request is dropped.
     * Every result then goes to super.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        checkPermissionAndSetSound(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds and shows an OK/Cancel dialog. Both buttons share clickListener, which must switch on
     * the button it receives; cancelListener covers the dialog being cancelled, for example with
     * back.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Colors for the control icons and texts until applyToolbarColor replaces them.
     */
    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * Passing -1 takes the text color from the toolbar_theme attribute; if that attribute is
     * missing, textColor keeps its previous value. tintColor starts as textColor and is refined
     * from the theme when there is one. Play, pause and stop are tinted with SRC_IN, which keeps
     * each icon's shape and alpha but paints it in textColor. The title and time texts take the
     * same color.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        tintColor = textColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(textColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(textColor);
        }
        v = (ImageView) findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A background of -1 leaves the controls' background unchanged; any other value is stored in
     * swatchColor and painted onto the controls. The foreground goes to applyToolbarColor, where
     * -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    /**
     * Checks in order: external storage is mounted, there is a playlist, the index is valid, the
     * item is not a live stream, and there is a phone radio when the type is 1 (ringtone). Each
     * failure shows its own Toast. On success, SetRingtoneService receives the item, the playlist
     * folder and the sound type. On the Toast paths, getSoundTypeName throws for any type other
     * than 1, 2 or 4.
     */
    private void setAsSound(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem playableItem = null;
                if (playlist.isValidIndex(index)) {
                    playableItem = playlist.getItem(index);
                }
                if (playableItem != null) {
                    // Live streams can't be set as a sound.
                    if (playableItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_ITEM", playableItem);
                    intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a sound type into its display name: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Any other value, including the menu type 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Saves what onCreate needs to rebuild the track info dialogs after recreation: the item of a
     * lookup still in progress, the last bad URI, whether the info dialog is open, and its fields.
     * The scroll offset is read from the dialog's scrollview only while the dialog is showing. The
     * pending refresh flags, the expandable flag and the status text are saved too.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // This key must match the one onCreate reads back.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * True when the playlist has to be loaded or expanded by Radio5203_PlaylistManager rather than
     * built directly. onCreate decides it, the saved state keeps it, and onRestart and onStop act
     * on it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays once the service connects or the playlist view refreshes. onCreate
     * sets it false, and it is cleared after one use.
     */
    private boolean playFirstOnConnect;
    /**
     * Set when the instance is retained across a configuration change, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The refresh item from the options menu, or null when the menu is not built yet or the item
     * was removed. progressPending records a request to show refresh progress that arrived while
     * the item was null; onCreateOptionsMenu replays it. refreshActionPending decides whether the
     * refresh item stays in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean refreshActionPending;

    /**
     * The playlist that the adapter shows and that is handed to the service. Loaded or expanded
     * playlists replace it, and on connection it becomes the service's own instance when isSameAs
     * holds between the two.
     */
    private Playlist playlist;

    /**
     * Set only while cacheConnection is connected; when it is null, the menu handlers fall back to
     * intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheApi loader;


    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * audioServiceBound is true from onServiceConnected until unbinding or disconnection.
     * serviceBindRequested stops onStart from calling bindService again while an earlier bind is
     * still waiting for its connection. onStop resets both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Taken from the binder's service reference. It stays set after onServiceDisconnected and is
     * cleared only in onDestroy.
     */
    private AudioService audioService;

    /**
     * Feature switches for the row context menu: ringtone, notification and alarm start off, while
     * sharing and the share toolbar button start on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareButton = true;

    /**
     * Receives the audio service's local broadcasts while registered, between onStart and onStop.
     * Every broadcast is ignored unless this activity's playlist is the one the service is
     * playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) return;
            if ("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 0);
                // STATE must hold the exact name of a PlaybackState constant; valueOf throws for
                // an unknown name or for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the now-playing text and the pause button, stops any
                    // blinking and leaves the time visible, and resets the seek bar and time to
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped looks the seek bar up again, because onStop clears the cached view.
                    // The title is cleared unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the title and time and restarts the once-a-second progress
                    // updates through updateNowPlayingUi.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blinker, which flashes the time
                    // text until another state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so they reflect the new state.
                RecyclerView.Adapter ra = recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED".equals(action)) {
                // The same SEEK_POSITION value sets the seek bar progress and, formatted by
                // TimeFormatter, the time text; without a seek bar only the text changes.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no_track string. While the service is
                // stopped, any other text is blanked unless the title currently shows no_track, in
                // which case the new text is shown.
                String status = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.NOW_PLAYING_TEXT");
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            status = "";
                        }
                    }
                }
                setTrackTitle(status);
            } else if (!"com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app157393.broadcast.ERROR".equals(action)) {
                // For ERROR broadcasts the error message replaces the title; a missing message
                // leaves the title unchanged.
                String error = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Does nothing unless the service is bound and playing this playlist. For an active service,
     * it writes the title only when the title view has not been found yet. It sets the time from
     * the service position, or "0:00" when the position is -1, and schedules progressUpdater one
     * second later while playing. The buttons then follow isPlaying.
     */
    private void updateNowPlayingUi() {
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.isActive()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        timeText = TimeFormatter.format(position);
                    } else {
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Exactly one of play and pause is shown and the other is GONE: pause appears only when
     * playing is true and the service is playing this playlist. Both views are looked up on first
     * use and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks the time view up on first use and caches it; if there is no such view, the text is
     * dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is set before the view lookup, so it records the title even when the view cannot
     * be found.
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

    /**
     * Marks the position as current on the local playlist, and plays it only when the adapter has
     * an item there and the service object exists. Clearing trackTitleView makes the later
     * updateNowPlayingUi write the now-playing title, since that method sets the title only while
     * the cached view is null. If the service is not bound, the play intent is also used to bind,
     * and the UI update then waits for onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!audioServiceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * Created with the activity on its main thread, so posted runnables run there. The track info
     * paths use it to remove and show dialogs outside the current call.
     */
    private final Handler handler = new Handler();
    /**
     * Index from the launching intent's AutoPlayTrack extra, or -1 for none. onServiceConnected or
     * refreshPlaylistView consumes it once and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * True only when the service object exists, there is a local playlist, and isSameAs reports
     * that it matches the service's playlist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        // On connection the UI catches up, and a paused playback of this playlist starts the time
        // blinking again. The playlists are then reconciled: an empty or missing service playlist
        // receives the local one, and a matching one replaces the local playlist so that the
        // activity and the service share one object. A different playlist is left with the
        // service. Finally, a pending autoplay index, or else the play-first flag, starts a track
        // once.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder. The service reference it holds may come back null,
            // which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            updateNowPlayingUi();
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter ra = (PlaylistAdapter) recyclerView.getAdapter();
                    if (ra != null) {
                        ra.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        // Called when the service's process goes away; only the bound flag is cleared, and
        // audioService keeps its old reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * Polls the service position once a second and reschedules itself only while the service is
     * playing, so the polling stops on pause or stop. A position of -1 shows "0:00". It posts
     * through the seek bar when there is one, otherwise through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Saves the first fully visible row as listIndex, using 0 when no row is fully visible, for
     * example while the list is empty. With a playlist, it also saves the player state name and
     * the current track index. commit writes synchronously, so the values are stored before
     * onPause continues.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

    /**
     * Preferences file into which setShuffleMode and setRepeatMode write PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app157393.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Ids for the managed dialogs: the progress dialog shown while track info is fetched, and the
     * info dialog itself.
     */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Inflated by onCreateDialog and filled by onPrepareDialog from the trackInfo fields below,
     * which the saved instance state also keeps.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * trackInfoItem is the item whose info is being fetched, and trackInfoTask is the running
     * lookup; showTrackInfo, cancellation and errors clear both.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * Volatile, so writes from any thread are visible to the main thread. A live stream whose URI
     * equals this value is shown with empty stream info instead of being downloaded.
     */
    volatile String lastBadHtml;

    /**
     * Runs every time showDialog shows one of the managed dialogs. For the info dialog it fills
     * the title and toggles each section; for the progress dialog it starts the lookup.
     */
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView title;

                    title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading;
                    View line;
                    TextView text;

                    // Each section shows its heading, line and text only when its value is
                    // non-empty; otherwise all three are GONE, so a heading never appears without
                    // a value. The same pattern repeats for album, year, shoutcast and
                    // description.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out, when the restored trackInfoScrollY offset can actually be
                            // reached.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (dialogId == GETTING_TRACK_INFO_DIALOG_ID) {
            // Live streams are queried with StreamInfoDownloader unless their URI is the last bad
            // one, in which case empty stream info is shown at once. Other items use
            // AssetTrackInfoTask for assets and UrlTrackInfoTask otherwise, and both report to
            // ShowTrackInfoCallback.
            if (trackInfoItem != null) {
                if (trackInfoItem.type.isLiveStream()) {
                    if (differsFromLastBad(trackInfoItem.uri)) {
                        final AudioItem audioItem = trackInfoItem;
                        StreamInfoDownloader downloader = new StreamInfoDownloader(new Radio5203TrackInfoDownloadListener(this, audioItem));
                        trackInfoTask = downloader;
                        downloader.execute(trackInfoItem.uri);
                    } else {
                        showTrackInfo(trackInfoItem, StreamInfo.empty());
                    }
                } else {
                    final AudioItem audioItem = trackInfoItem;
                    TrackInfoCallback listener = new ShowTrackInfoCallback(this, audioItem);
                    if (trackInfoItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            // Asset URIs are relative to the playlist folder when it is set:
                            // folder "music" and URI "song.mp3" open "music/song.mp3". With no
                            // folder, the URI is used as it is.
                            String path = trackInfoItem.uri;
                            String directory = playlist != null ? playlist.folder : null;
                            if (directory != null && !"".equals(directory)) {
                                path = directory + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        final String text = getString(R.string.error_get_info_could_not_open_asset, audioItem.uri);
                                        Toast.makeText(Radio5203.this, text, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(trackInfoItem.uri);
                    }
                }
            } else {
                // With no item to look up, for example a restored progress dialog without a saved
                // item, the dialog is removed and an error is shown, again by posting.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            String text = getString(R.string.error_get_info_did_not_find_uri);
                            Toast.makeText(Radio5203.this, text, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * True while the info dialog is open; its OK button and cancelling clear it, and
     * onSaveInstanceState keeps it.
     */
    boolean showingTrackInfo;

    /**
     * Clears the lookup state first, so a late cancel of the progress dialog finds no task to
     * cancel. The posted step removes the progress dialog, fills the dialog fields and shows the
     * info dialog, which onPrepareDialog then populates. With no stream info, or the empty one,
     * the title is the item's title and the shoutcast text is empty.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    String shoutcastInfoText = "";
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        // The song title goes under the item title after a blank line: "Station"
                        // with song "Song" becomes "Station", an empty line, then "Song". The
                        // status text lists online or offline (a streamStatus other than 0 means
                        // online), then current and unique listeners, peak, maximum and bitrate,
                        // one per line.
                        String nl = System.getProperty("line.separator");
                        String description = streamInfo.getSongTitle();
                        trackInfoTitle = (description.length() > 0) ?
                                audioItem.title + nl + nl + streamInfo.getSongTitle() :
                                audioItem.title;
                        shoutcastInfoText =
                                getString(streamInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                        getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // Artist, album and year are cleared so that values from an earlier item do
                    // not show, and the dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    differsFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Returns false for a null URI, so such a live stream gets empty info without a download.
     */
    private boolean differsFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Starts with the title and adds album, artist and year, in that order, inside brackets and
     * separated by commas, skipping empty ones: title "Song", album "Live", no artist and year
     * "1999" give "Song (Live, 1999)". A shareable URI is appended after a space. Without a title,
     * the text is just the URI. The result is always wrapped in the listening_to string, even when
     * empty.
     */
    private String buildListeningText(AudioItem audioItem) {
        String listeningText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                listeningText = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean albumOk = album != null && album.length() > 0;
                boolean artistOk = artist != null && artist.length() > 0;
                boolean yearOk = year != null && year.length() > 0;
                if (albumOk || artistOk || yearOk) {
                    listeningText += " (";
                    if (albumOk) {
                        listeningText += album;
                        if (artistOk) {
                            listeningText += ", ";
                            listeningText += artist;
                        }
                        if (yearOk) {
                            listeningText += ", ";
                            listeningText += year;
                        }
                    } else {
                        if (artistOk) {
                            listeningText += artist;
                            if (yearOk) {
                                listeningText += ", ";
                                listeningText += year;
                            }
                        } else {
                            if (yearOk) {
                                listeningText += year;
                            }
                        }
                    }
                    listeningText += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    listeningText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Dispatches the transport and mode buttons by view id. Play, pause and stop need the service
     * object and do nothing without it.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // The service plays the playlist's current index, or 0 when there is no
                    // playlist.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it is playing this playlist; otherwise
                // only the local current index moves and the list is redrawn, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter ra = recyclerView.getAdapter();
                        if (ra != null) {
                            ra.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter ra = recyclerView.getAdapter();
                        if (ra != null) {
                            ra.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL,
                // and each change shows its Toast.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist or no
                // mode set, it starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Writes the mode into both the local playlist and the service's playlist, which may be
     * separate objects, then stores it under PLAYLIST_MODE. A null or empty message skips the
     * Toast, as in the options menu calls.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * The service takes the mode through setRepeatMode and the local playlist takes it directly;
     * the mode is stored under REPEAT_MODE, and the Toast follows the same rule as for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * On connection, it keeps the service object, calls switchTo with "audio_cache.dat" and then
     * mergeAndDelete with this screen's own cache file name, in that order. Disconnection clears
     * the bound flag and the loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio5203_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loader = null;
        }
    };

    // Hands the freshly loaded playlist to the service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new playlist to the playlist field first, so the isEqualTo check
        // compares the service's playlist with the new one. If the service is playing a playlist
        // that is neither equal to nor the same as the new one, it is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the service's
                    // current item in the new playlist. Otherwise the item is searched for; -1
                    // means it is gone, and the new playlist's index then stays unchanged.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !newPlaylist.isValidIndex(currentTrack) || !AudioItem.areSame(newPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // First, try to find it by ID.
                            currentTrack = newPlaylist.indexOf(audioItem);
                            if (currentTrack == -1) {
                                // Otherwise, try to find it by URI.
                                currentTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's local broadcasts. Loaded and expanded playlists replace the
     * shared playlist field, take repeat OFF and the current shuffle mode, and are passed to the
     * service; PLAYLIST_NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app157393.Radio5203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                boolean restorePlayerState = false;
                if (audioService != null) {
                    // Keep track of the fact that the UI playlist is being played by the service.
                    Playlist current = audioService.getPlaylist();
                    // Computed before the playlist field is replaced: true when the service has no
                    // playlist or still holds the old UI playlist. It can be true only when a
                    // service exists, so the later audioService calls run only then.
                    restorePlayerState = current == null || current.isSameAs(playlist);
                }
                // Read before the replacement, so the old playlist's shuffle mode carries over to
                // the loaded one.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio5203_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is saved back, which also publishes it as the manager's
                    // current playlist.
                    savePlaylist();
                    if (restorePlayerState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app157393.Radio5203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Builds the playlist from the resource arrays through the manager instead.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app157393.Radio5203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as for a loaded playlist except the save, since the
                // expand requests already ask the manager to save after expanding. The refresh
                // progress is then hidden.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                boolean restorePlayerState = false;
                if (audioService != null) {
                    // Keep track of the fact that the UI playlist is being played by the service.
                    Playlist current = audioService.getPlaylist();
                    restorePlayerState = current == null || current.isSameAs(playlist);
                }
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio5203_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (restorePlayerState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev130378.app157393.Radio5203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app157393.Radio5203.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant, since valueOf throws otherwise. Only
                // ERROR_EXPANDING has an effect: it hides the refresh progress that expandPlaylist
                // started.
                String statusCodeText = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS");
                if (statusCodeText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCodeText);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as context and both listeners, and
     * afterwards only swaps in the playlist. The list then scrolls to the row that
     * savePlaybackState stored, or to 0. A pending autoplay index, or else the play-first flag, is
     * consumed here once the service exists.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        PlaylistAdapter ra;
        if (recyclerView.getAdapter() == null) {
            ra = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio5203);
            recyclerView.setAdapter(ra);
        } else {
            ra = (PlaylistAdapter) recyclerView.getAdapter();
            if (ra != null) {
                ra.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean different = !playlist.isSameAs(servicePlaylist);
                // Autoplay runs only when the service is stopped, or when it is paused on a
                // different playlist. The request is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && different)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            } else if (playFirstOnConnect) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean different = !playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && different)) {
                    playTrack(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Publishes a playlist built by a PlaylistExpander, holding the path, the current shuffle
     * mode, repeat OFF and this class name as id, as the manager's current playlist before
     * starting the EXPAND action. The intent carries the resource array ids for files, titles,
     * descriptions and types, and asks for the result to be saved to Radio5203_playlist.json.
     * Refresh progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev130378.app157393.Radio5203.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Radio5203_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio5203/radio_playlist_157393_130378_5203";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Radio5203_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID", R.array.Radio5203_track_files);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio5203_track_titles);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio5203_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio5203_track_types);

        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio5203_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent is
     * sent, since that intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev130378.app157393.Radio5203.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Radio5203_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio5203_playlist.json");
        Radio5203_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app157393.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Each receiver field is null while unregistered; onStart creates and registers the receiver,
     * and onStop unregisters it and sets the field back to null.
     */
    private Radio5203.AudioServiceReceiver audioServiceReceiver;
    private Radio5203.SetRingtoneReceiver setRingtoneReceiver;
    private Radio5203.PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Reconciles the cache entry of every playlist item on a worker thread. It checks persistent
     * files, turns finished downloads into persistent entries or back to NONE, restarts queued
     * downloads when online, resets leftover play states, and writes the service's current play
     * state. The radio field must be set before execute. The result tells onPostExecute whether to
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        Radio5203 radio;

        protected Boolean doInBackground(Object ... params) {
            boolean changed = false;
            Radio5203 radio = this.radio;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // onWifi holds the isStorageAvailable result and gates every file check below;
                // onLine gates the restart of queued downloads.
                boolean onWifi = NetworkUtils.isStorageAvailable();
                boolean onLine = NetworkUtils.isOnline();
                if (radio.audioService != null) {
                    boolean playing = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service is playing another playlist, playing is false, so the block
                    // that writes PLAYING, STREAMING or PAUSED never runs for any row.
                    AudioItem current = playing ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int n = radio.playlist.size();
                    // The loop checks isCancelled before each item, so a cancel from onStop ends
                    // it between items.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (radio.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.persistent) {
                                    boolean ok = false;
                                    // Persistence is confirmed only with storage available and only
                                    // when the cached file exists. Otherwise the flag is dropped.
                                    if (onWifi) {
                                        ok = radio.audioCacheService != null && !(cacheItem.fileName == null || cacheItem.fileName.length() <= 0) && new File(radio.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    }
                                    if (!ok) {
                                        radio.audioCacheService.setPersistent(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A finished download becomes persistent when its file checks
                                    // out with storage available. Otherwise it goes back to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean ok = false;
                                        if (onWifi) {
                                            ok = radio.audioCacheService != null && !(cacheItem.fileName == null || cacheItem.fileName.length() <= 0) && new File(radio.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                        }
                                        if (ok) {
                                            radio.audioCacheService.setPersistent(uri, true);
                                        } else {
                                            radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item restarts its download only when online,
                                // downloadable and not a live stream. Otherwise, a leftover
                                // PLAYING or STREAMING state becomes STOPPED unless the row is the
                                // service's current item in this playlist.
                                if (onLine && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!(playing && isCurrent)) {
                                            radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The service's current item mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A player in any other state
                            // leaves the item's state as it is.
                            if (playing && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else { /* radio.audioService == null */
                    // Without the audio service, only the persistence checks run and play states
                    // are not touched.
                    int n = radio.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.persistent) {
                                    boolean ok = false;
                                    if (onWifi) {
                                        ok = radio.audioCacheService != null && !(cacheItem.fileName == null || cacheItem.fileName.length() <= 0) && new File(radio.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    }
                                    if (!ok) {
                                        radio.audioCacheService.setPersistent(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean ok = false;
                                        if (onWifi) {
                                            ok = radio.audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && new File(radio.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                        }
                                        if (ok) {
                                            radio.audioCacheService.setPersistent(uri, true);
                                        } else {
                                            radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            return new Boolean(changed);
        }

        protected void onCancelled() {
        }

        /**
         * Redraws the rows only when the task was not cancelled and something changed.
         */
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter ra = radio.recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The running cache sync, which onStop cancels.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Reads the player type, binds to AudioService once with the START action and player type 3,
     * and registers the three local receivers, each only if it is not registered yet.
     * localBroadcastManager must already exist, so onCreate has to run first. The final update
     * covers a service that is still bound.
     */
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.mivorio.dev130378.app157393.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157393.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio5203.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app157393.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio5203.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157393.Radio5203.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app157393.Radio5203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app157393.Radio5203.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app157393.Radio5203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app157393.Radio5203.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio5203.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateNowPlayingUi();
    }

    protected void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        if (playlistExpandable && !Radio5203_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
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

        // Cached views are dropped and looked up again on next use; the refresh progress is hidden
        // and its pending flag cleared.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise PHONE_TYPE_NONE, as on a
     * device without a phone radio, means none.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu is built, the refresh action view is expanded at once; otherwise progressPending
     * remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the action view if there is one, and clears the pending request in every case.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Prefers the local playlist's shuffle mode, then the service's, and uses SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode defaultMode = null;
        if (defaultMode == null) {
            if (playlist != null) {
                defaultMode = playlist.shuffleMode;
            } else if (audioService != null) {
                defaultMode = audioService.getShuffleMode();
            } else {
                defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return defaultMode;
    }

    /**
     * The blinker flashes the time text while paused, and blinkVisible flips on every tick. Every
     * state other than Paused stops it and makes the time visible again.
     */
    private Blinker blinker;
    private boolean blinkVisible;

    /**
     * The blinker is built in the constructor, before any view exists, so its runnable checks the
     * time view for null on each tick.
     */
    public Radio5203() {
        blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Supplies audio_main as this activity's layout.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Names reported to analytics: the activity title resource here, and the fixed text "Radio" as
     * the type below.
     */
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio5203_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Creates the broadcast manager, inflates the radio controls, wires the buttons, sets up the
     * list and restores the saved state. It then obtains the playlist, either built at once from
     * resource arrays or requested from the manager when it has to be loaded or expanded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio5203_activity_title);

        // The stub is replaced by radio_controls; NO_ID lets the inflated layout keep its own id.
        // If inflation returns null, the stub is hidden.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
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

        if (accentColor == -1) {
            accentColor = ColorHelper.getAccentColor(this);
        }

        // True when the info dialog was open or a lookup was in progress; either case makes the
        // playlist load below pass 0 as the age instead of 86400000 ms.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved lookup item counts as restoring track info even when the dialog flag was
            // false.
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Only a fresh start reads AutoPlayTrack, so recreating the activity does not play the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;

        // When the manager is idle, the playlist is either loaded through it (expandable) or built
        // here from the four resource arrays and shown at once. When the manager is busy, a fresh
        // start only recomputes the flags, and the progress shows if it is expanding; the result
        // arrives by broadcast.
        if (!Radio5203_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio5203_track_types, R.array.Radio5203_track_files);
            if (playlistExpandable) {
                refreshActionPending = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed while track info is
                // being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio5203/radio_playlist_157393_130378_5203";
                Playlist.PlaylistExpander tracksExpander =
                        playlistExpander.withResources(
                                this,
                                R.array.Radio5203_track_files,
                                R.array.Radio5203_track_titles,
                                R.array.Radio5203_track_descriptions,
                                R.array.Radio5203_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaylistMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio5203_track_types, R.array.Radio5203_track_files);
                refreshActionPending = playlistExpandable;
            }
            if (Radio5203_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            // Records the display rotation at creation.
            rotation = defaultDisplay.getRotation();
        }
        // Passing -1 takes the text color from the toolbar theme.
        applyToolbarColor(-1);
    }
    private int rotation = -1;

    /**
     * Creates each managed dialog once. The info dialog inflates trackInfoView, and both OK and
     * cancel clear showingTrackInfo so that a later save does not reopen it. The progress dialog
     * is indeterminate; cancelling it cancels the running lookup and removes the dialog so the
     * next request builds a new one.
     */
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this).
                                setTitle(R.string.track_info_dialog_title).
                                setView(trackInfoView).
                                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is forced onto the toolbar with its icon, or removed when the button is off.
     * The refresh item stays only when refreshActionPending is set, and a progress request made
     * before the menu existed is replayed. The base three-argument variant finishes the menu.
     */
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, optionsMenu);
        if (showShareButton) {
            MenuItem item = optionsMenu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }
        if (refreshActionPending) {
            refreshMenuItem = optionsMenu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, optionsMenu, true);
    }

    /**
     * The shuffle items change the mode but leave handled false, so they are also offered to
     * super. The repeat items count as handled only when there is a playlist. Anything unhandled
     * returns super's answer.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        int id = item.getItemId();
        switch (id) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String shareText = "";
                // While the service is active, sharing uses its now-playing text, skipping the
                // no_track text, plus the current item's URI when that URI can be shared.
                // Otherwise the local playlist's current item is described through
                // buildListeningText. Empty text falls back to the accent color's name.
                if (audioService != null && audioService.isActive()) {
                    String listeningTo = audioService.getNowPlayingText();
                    if (listeningTo != null && listeningTo.length() > 0) {
                        if (!listeningTo.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, listeningTo);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int currentIndex = playlist.getCurrentIndex();
                        if (currentIndex != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            shareText = buildListeningText(audioItem);
                        }
                    }
                }
                if (shareText.length() == 0) {
                    String colorName = ColorHelper.getColorName(this, accentColor);
                    shareText = getString(R.string.listening_to, colorName);
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            // This entry only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(Radio5203.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Refresh saves the list position first, so refreshPlaylistView can scroll back to it
            // after the expansion replaces the playlist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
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

}
