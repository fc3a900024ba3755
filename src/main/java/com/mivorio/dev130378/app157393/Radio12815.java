/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService that it hands its Playlist to. The playlist is either built
 * directly from resource arrays or loaded, expanded and saved as JSON by the
 * Radio12815_PlaylistManager service. That service reports back through local broadcasts handled
 * by PlaylistManagerReceiver, while AudioServiceReceiver keeps the title, time and buttons in step
 * with playback broadcasts. onStart binds the service and registers the receivers, and onStop
 * undoes both. Long-pressing a row offers track info (shown through managed dialogs 2 and 3),
 * ringtone, notification and alarm assignment behind permission checks, sharing and cache actions.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own listener for the control buttons and for the adapter's row clicks and
 * row context menus; refreshList passes `this` to PlaylistAdapter for all three roles.
 */
public class Radio12815 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private LocalBroadcastManager broadcastManager;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved under
     * "StatusText" so the title survives recreation, and the Stopped handling compares it with the
     * no_track string.
     */
    private String statusText;
    /**
     * Cached lookup of the title view. playTrack and onStop set it back to null on purpose,
     * because refreshPlaybackUi writes the now-playing text only while this reference is null.
     */
    private TextView trackTitleView;

    /**
     * Background cache reconciliation task; onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Root of the inflated track-info dialog layout; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo* fields below hold the contents of the track-info dialog so they survive
     * recreation through onSaveInstanceState and onCreate.
     */
    int  trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog. When it is non-null at save time,
     * it is stored so onCreate knows a fetch was in progress.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isDifferentFromLastBad. When a live stream's uri equals it, onPrepareDialog
     * skips the stream download and shows empty stream info at once. It is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Set when the resource arrays describe an expandable playlist. It decides whether the
     * playlist goes through the manager service (load, expand, save as JSON) or is built directly.
     * onStop saves and onRestart reloads only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are available.
     * onServiceConnected and refreshList consume and clear it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the options menu exists;
     * onCreateOptionsMenu replays it. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes it when
     * false.
     */
    private boolean needRefreshAction;
    /**
     * True while track-info dialog 2 is meant to be on screen. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private int toolbarColor;
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and nulled only in onDestroy, so after onStop it
     * can still point at the service although it is unbound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 marks the accent colour as not yet read; onCreate fetches it from ColorHelper only in
     * that case.
     */
    int accentColor = -1;
    /**
     * The pending ringtone request (request code 1, 2 or 3 and the playlist row), carried across
     * the permission dialog and the system settings screen. -1 in either field means nothing is
     * pending, and every completion path resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex  = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the current
     * toast.
     */
    private Toast toast = null;
    private int textColor = -0x20000001;
    private int toolbarTextColor = -0x20000001;
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private boolean ringtoneEnabled        = false;
    private boolean notificationEnabled    = false;
    private boolean alarmEnabled           = false;
    private boolean shareEnabled           = true;
    private boolean shareMenuVisible       = true;
    /**
     * Toggled on each Blinker tick to alternate the time view between visible and invisible.
     */
    private boolean blinkState = false;
    /**
     * Created with the thread that constructs the activity (the main thread), so posted runnables
     * can touch views and dialogs even when they are posted from background callbacks.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row to start playing from the launching intent's "AutoPlayTrack" extra, or -1. It is read
     * only on a fresh launch and cleared after one attempt.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose reference yields the AudioService. The
            // result can still be null, which is why the steps below test audioService before
            // using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Updates the controls before any playlist reconciliation, so a service already
            // playing this playlist shows its title and time at once.
            refreshPlaybackUi();

            // A paused service on this playlist makes the elapsed time blink, matching the Paused
            // branch of AudioServiceReceiver.
            if(audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if(blinker != null)
                    blinker.start();
            }

            if( playlist != null && audioService != null ) {

                // Take over the service's playlist if it is the same one,
                // otherwise hand this activity's playlist to the service.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is adopted only when isSameAs matches; a different
                // non-empty one is left alone so other playback is not replaced. A null or empty
                // service playlist receives this activity's playlist.
                if( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Sharing the service's instance means its current index and player state
                        // are the ones the list shows.
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if( adapter != null )
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit row from the intent wins over the generic pending request. Both
                // flags are cleared here so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Same ServiceBinder unwrapping as the audio connection, but here the result is used
            // directly.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The switch comes before the merge so the per-activity cache file is folded into the
            // newly selected "audio_cache.dat" cache rather than into whatever was active before.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio12815_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The helper is tied to the connection, so it is dropped when the cache service goes
            // away.
            cacheHelper = null;
        }
    };

    /**
     * While running, each tick flips the time view's visibility. Every place that stops it also
     * forces the view VISIBLE, since stopping on an odd tick would otherwise leave the time
     * hidden.
     */
    private final Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {

            if( currentTimeView != null ) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Writes the service position into the seek bar and time label and posts itself again one
     * second later, but only while the service reports playing, so the loop ends by itself on
     * pause or stop. It posts on the seek bar when there is one, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable(){
        @Override
        public void run() {
            if( audioService != null ) {

                if( seekBar != null ) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the time then reads "0:00".
                    // ProgressBar clamps the -1 progress to its minimum.
                    if( position != -1 ) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if( audioService.isPlaying() )
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    int position = audioService.getPosition();
                    if( position != -1 ) {
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTime("0:00");
                    }

                    if( audioService.isPlaying() )
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. The title is followed by the non-empty parts of album,
     * artist and year in brackets, and then the uri if the item has a shareable one. For example,
     * title "Jazz", no album, artist "Ann" and year "1999" give "Jazz (Ann, 1999)". A title-less
     * item falls back to its uri, and a null item to an empty string; the result is always passed
     * through the listening_to format.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if( item != null ) {
            String title = item.title;
            if( title != null && title.length() > 0 ) {
                String album  = item.album;
                String artist = item.artist;
                // Despite its name, this local holds the item's year.
                String genre = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                if( hasAlbum || hasArtist || hasGenre ) {
                    if( hasAlbum ) {
                        title += " (" + album;
                        if( hasArtist ) {
                            title += ", " + artist;
                            if( hasGenre )
                                title += ", " + genre;
                        }
                        else if( hasGenre )
                            title += ", " + genre;
                    }
                    else if( hasArtist ) {
                        title += " (" + artist;
                        if( hasGenre )
                            title += ", " + genre;
                    }
                    else {
                        title += " (" + genre;
                    }

                    title += ")";
                }

                if( item.hasShareableUri() ) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                text = title;
            }
            else {
                String uri = item.uri;
                if( uri != null && uri.length() > 0 )
                    text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request first, because the outcome may arrive later in
     * onRequestPermissionsResult, which gets only the request code. Without storage permission it
     * either explains the need first (when the platform asks for a rationale) or requests the
     * permission directly, and then returns. With permission it calls setRingtone at once.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {

        permissionRequestCode = requestCode;
        permissionTrackIndex  = trackIndex;

        if( android.support.v4.content.ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored field rather than the parameter; both
                                        // hold the same value unless another request has started
                                        // in the meantime.
                                        ActivityCompat.requestPermissions(Radio12815.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the rationale drops the pending
                                        // request so no stale row is acted on later.
                                        permissionRequestCode = -1;
                                        permissionTrackIndex  = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex  = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

            return;
        }

        // Request codes 1, 2 and 3 map to ringtone types 1 (ringtone), 2 (notification) and 4 (alarm).
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                setRingtone(trackIndex, 2);
                break;
            case 3:
                setRingtone(trackIndex, 4);
                break;
        }

        // Reached only when the permission was already granted; an unknown request code just
        // clears the pending state.
        permissionRequestCode = -1;
        permissionTrackIndex  = -1;
    }

    /**
     * Asks the playlist manager service to read the JSON playlist, passing the file name and a
     * maximum age in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the second one triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMillis) {

        Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio12815.PlaylistManager.action.LOAD",
                null, this, Radio12815_PlaylistManager.class );
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio12815_playlist.json" );
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * Can be reached from a background download callback, so the task state is cleared at once and
     * all dialog work is posted to the main-thread handler. It replaces progress dialog 3 with
     * track-info dialog 2 filled from the item and the stream data.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);

                        // StreamInfo.empty() is compared by identity, so only that shared instance
                        // counts as "no data"; any other instance is shown.
                        if (info != null && info != StreamInfo.empty()) {
                            String nl = System.getProperty("line.separator");

                            // A non-empty song title goes under the station title after a blank
                            // line, e.g. "Station" + nl + nl + "Song".
                            if (info.getSongTitle().length() > 0) {
                                trackInfoTitle = item.title + nl + nl
                                        + info.getSongTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }

                            // A non-zero streamStatus selects the online string; the listener,
                            // peak, max and bitrate lines follow, one per line.
                            String status = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                            trackInfoShoutcast = status + nl
                                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                                    + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                                    + getString(R.string.metadata_bitrate, info.bitrate);
                        }
                        else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }

                        // Streams have no artist, album or year, so these are emptied and
                        // onPrepareDialog hides those sections.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        // A fresh dialog starts at the top of its scroll view.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;

                        showDialog(2);
                        isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the `which` argument; the cancel
     * listener covers back-press and outside taps, so each caller can clear its pending state on
     * every dismissal path.
     */
    private void showConfirmDialog(String mssg,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog alertDialog;

        b.setMessage(mssg).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel);
        alertDialog = b.create();
        alertDialog.show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only when the service is on this activity's playlist; playback of another
        // list shows the play button here.
        isPlaying = isPlaying ? isPlayingCurrentPlaylist() : false;

        // Exactly one of play and pause is visible after this, each looked up lazily on first use.
        if( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if( playButton != null ) {
            if( isPlaying )
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            if( isPlaying )
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    //
    // returns true if url is not null and not equal to
    // lastBadHtml, otherwise false.
    //
    private boolean isDifferentFromLastBad(String url) {
        return url != null && (!url.equals(lastBadHtml));
    }

    /**
     * Requires the bound cache service to resolve the cached path; a null or empty name, or an
     * unbound service, gives false without touching the file system.
     */
    private boolean isCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping playback on the same item. If the service's
     * playlist is not equal to the activity's current `playlist` and also not the same list as
     * newPlaylist, it returns without replacing it. Otherwise it carries over the service's
     * current index (translated when needed) and player state, then gives the service newPlaylist.
     * A null service playlist is simply replaced.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if( servicePlaylist != null ) {
                Playlist.isDebugEnabled();
                if( !servicePlaylist.isEqualTo(playlist) ) {
                    if( !servicePlaylist.isSameAs(newPlaylist) )
                        return;

                    // Translate the service's track position into the new playlist.
                    int position = servicePlaylist.getCurrentIndex();
                    // The service playlist's own position is trusted only when newPlaylist holds
                    // the item the service is playing there. Otherwise the item is looked up in
                    // newPlaylist, first by identity and then by uri, and the result is -1 when
                    // neither matches.
                    if( position == -1 || !newPlaylist.isValidIndex(position) || !AudioItem.areSame(newPlaylist.getItem(position),
                            audioService.getCurrentItem()) ) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if( serviceItem != null ) {
                            position = newPlaylist.indexOf(serviceItem);
                            if( position == -1 )
                                position = newPlaylist.indexOfUri(serviceItem.uri);
                        }
                        else {
                            position = -1;
                        }
                    }

                    // A -1 or out-of-range result leaves newPlaylist's own current index
                    // unchanged.
                    if( newPlaylist.isValidIndex(position) )
                        newPlaylist.setCurrentIndex(position);
                }
                // Copied for both branches so the new list reports the same playing, paused or
                // stopped state as the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stores the pending request and, on OK, opens the system screen where the user can allow this
     * package to change system settings. Request code 50 is what onActivityResult matches to
     * resume with handleStoragePermission.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex  = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev130378.app157393"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Empty and null messages are ignored.
     */
    private void showToast(String mssg) {
        if (mssg != null && mssg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(mssg);
                toast.show();
            }
        }
    }

    /**
     * A textColor of -1 means "take it from the toolbar theme"; any other value is used as given.
     * If the theme attribute is missing, the previous this.textColor stays. The toolbar text
     * colour is then tinted from it, and the play, pause and stop icons plus the title and time
     * labels are recoloured.
     */
    private void applyThemeColors(int textColor) {

        if (textColor == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            this.textColor = textColor;
        }

        toolbarTextColor = this.textColor;

        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), this.textColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if( play != null )
            play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if( pause != null )
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if( title != null )
            title.setTextColor(this.textColor);
        TextView time = (TextView) findViewById(R.id.time_current);
        if( time != null )
            time.setTextColor(this.textColor);

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if( stop != null )
            stop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist and a valid
     * row, that the item is not a live stream, and that a ringtone (type 1) is set only on a
     * device with telephony. Each failure shows a toast and stops. On success the item, folder and
     * type go to SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if( Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState()) ) {
            if( playlist != null ) {
                AudioItem item = null;

                if( playlist.isValidIndex(trackIndex) )
                    item = playlist.getItem(trackIndex);
                if( item != null ) {
                    if( item.type.isLiveStream() ) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneDevice() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view on first use; it is a no-op if the layout has none.
     */
    private void setCurrentTime(String text) {

        if( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if( currentTimeView != null )
            currentTimeView.setText(text);
    }

    /**
     * Moves the playlist cursor first, then reads the item through the adapter. Nothing is started
     * when the row has no item or the service object is missing, though the cursor has already
     * moved. When unbound, it binds again and onServiceConnected refreshes the controls; when
     * bound, the controls refresh at once.
     */
    private void playTrack(int position) {
        if( playlist != null )
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if( adapter != null ) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if( audioService != null ) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent service = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                service.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", position);
                startService(service);

                // Clearing the cached title view makes the next refreshPlaybackUi write the new
                // track's title.
                trackTitleView = null;

                if( !serviceBound ) {
                    serviceStartRequested = true;
                    bindService(service, audioConnection, BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setTrackTitle(String title) {

        statusText = title;
        if( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if( trackTitleView != null )
            trackTitleView.setText(title);
    }

    /**
     * Callers pass only 1, 2 and 4, the types produced from request codes 1 to 3; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        switch(ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 4:
                return getString(R.string.alarm_sound);
            case 2:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: "+ringtoneType);
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventKey() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty expander-made playlist with this activity's path, modes and id, and
     * publishes it as the manager's current playlist before starting the EXPAND action. The intent
     * passes the four resource arrays and asks for a save after expanding. The refresh progress
     * started here is hidden again by PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio12815.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio12815_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio12815/radio_playlist_157393_130378_12815";
        expander.expandMode   = Playlist.ExpandMode.AUTOMATIC;
        // Keeps the shuffle mode that is in effect now; repeat mode always restarts as OFF.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();

        Radio12815_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio12815_track_files);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio12815_track_titles);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio12815_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio12815_track_types);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio12815_playlist.json" );
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved under "listIndex" by savePlaybackState (0 by default). Pending auto-play starts only
     * when the service is stopped, or paused on a different playlist, so it never interrupts
     * playback of this list. With nothing pending it returns early.
     */
    private void refreshList() {

        if( recyclerView == null )
            return;

        if( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio12815));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if( adapter != null )
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if( prefs != null ) {
            int selectedIndex = prefs.getInt("listIndex", 0);

            if( layoutManager != null )
                layoutManager.scrollToPosition(selectedIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isTheCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||, so this reads: stopped, or (paused and not this
                // playlist).
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isTheCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }

                // Cleared even when the play was skipped, so the request is attempted only once.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isTheCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() && !isTheCurrentPlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file holding the PLAYLIST_MODE and REPEAT_MODE keys, separate from the
     * per-activity getPreferences file used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app157393.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The activity's playlist wins, then the service's shuffle mode, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies the mode to the activity's and the service's playlists (they may be two objects),
     * persists its name with a synchronous commit and shows the optional message. mode must be
     * non-null because name() is called on it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if( playlist != null )
            playlist.shuffleMode = mode;

        Playlist servicePlaylist;
        if( audioService != null )
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if( servicePlaylist != null )
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if( message != null && message.length() > 0 )
            showToast(message);
    }

    /**
     * Sets the mode on the service and on the activity's playlist, then persists its name like
     * setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if( audioService != null )
            audioService.setRepeatMode(mode);
        if( playlist != null )
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if( message != null && message.length() > 0 )
            showToast(message);
    }

    /**
     * Stores the first fully visible row (0 when none is, since the lookup returns -1) so
     * refreshList can scroll back. It also stores the playlist's player state and current index
     * when there is a playlist. Nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int selectedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (selectedIndex == -1)
                selectedIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", selectedIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit(); // save preferences
                }
            }
        }
    }

    /**
     * The gate for most UI updates: true only when the bound service's playlist is the same list
     * as this activity's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null // WARNING: playlist may be null!
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if( Build.VERSION.SDK_INT >= 23 ) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules the device out.
     */
    private boolean isPhoneDevice() {

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the refresh progress by expanding the refresh item's action view. When the menu is not
     * built yet, the flag stays true so onCreateOptionsMenu does it later.
     */
    private void updateRefreshItem() {

        startProgressWhenReady = true;
        if( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Also clears the deferred flag so a later menu creation does not show progress again.
     */
    private void hideRefreshProgress() {
        if( refreshMenuItem != null )
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Only acts when the service plays this playlist. An inactive service shows "0:00". An active
     * one shows the title (only if the title view was reset), the position, and starts the
     * one-second progressUpdater when playing.
     */
    private void refreshPlaybackUi() {

        if( audioService != null && isPlayingCurrentPlaylist() ) {
            if( audioService.isActive() ) {
                if( trackTitleView == null ) {
                    setTrackTitle( audioService.getNowPlayingText() );
                }
                int position = audioService.getPosition();
                if( position != -1 ) {
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    setCurrentTime("0:00");
                }
                if( audioService.isPlaying() && currentTimeView != null )
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
            else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is published through the manager's static holder before the SAVE action starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio12815.PlaylistManager.action.SAVE",
                null, this, Radio12815_PlaylistManager.class );
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio12815_playlist.json");
        Radio12815_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions (no row) are ignored; the two calls after playTrack just compute
     * analytics values.
     */
    @Override
    public void onItemClick(int position) {

        if( position < 0 )
            return;

        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected reads both back. The ringtone entry also needs a telephony device,
     * matching setRingtone's own check.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if( playlist != null && playlist.isValidIndex(position) ) {
            AudioItem item = playlist.getItem(position);

            if( item != null ) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if( ringtoneEnabled && isPhoneDevice() ) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if( notificationEnabled ) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if( alarmEnabled ) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if( shareEnabled ) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio12815_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen. The permission is re-checked directly
     * instead of trusting resultCode; if it is granted and a request is pending, the flow
     * continues with the storage permission, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if( canWriteSettings() ) {
                    if( permissionRequestCode != -1 && permissionTrackIndex != -1 ) {
                        handleStoragePermission(permissionRequestCode, permissionTrackIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionTrackIndex  = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's playlist to the service and starts its current row (row 0 with no
     * playlist). Pause and stop are sent as service actions. Previous and next go to the service
     * only when it plays this playlist; otherwise only the list's cursor moves and the rows
     * redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {

        if( view != null ) {

            switch (view.getId()) {
                case R.id.play: {
                    if( audioService != null ) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if( audioService != null ) {

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if( audioService != null ) {

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.prev: {
                    if( isPlayingCurrentPlaylist() ) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            break;
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    break;
                }

                case R.id.next: {
                    if( isPlayingCurrentPlaylist() ) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            break;
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    break;
                }

                case R.id.indicator_shuffle: {
                    if( getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL )
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                    break;
                }

                case R.id.indicator_repeat: {
                    // A missing playlist or repeat mode counts as OFF, so the first tap then
                    // selects ONE_TRACK.
                    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    switch( mode ) {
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

                    break;
                }
            }

        }
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu and the group id selects the
     * action. Any known group returns true even if it did nothing, because its break leads to the
     * final return true; unknown groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item) {

        int data = item.getItemId();
        int index = data;
        Intent intent = null;

        if( data != -1 ) {
            switch(item.getGroupId()) {
                // Track info
                case 6:
                    if( playlist != null ) {
                        AudioItem itemObj = playlist.getItem(index);
                        if (itemObj != null) {
                            // The track-info path: dialog 3 is shown, and its onPrepareDialog
                            // starts the fetch for trackInfoItem.
                            itemObj.type.isLiveStream();
                            trackInfoItem = itemObj;
                            this.showDialog(3);
                        }
                    }
                    return true;

                // Set as ringtone
                case 1:
                    if( ringtoneEnabled ) {
                        // The ringtone, notification and alarm cases follow the same order: first
                        // the system-settings write permission, then the storage permission, then
                        // setRingtone with the type mapped from 1, 2 or 3.
                        if( canWriteSettings() ) {
                            handleStoragePermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                        return  true;
                    }
                    break;

                // Set as notification sound
                case 2:
                    if( notificationEnabled ) {
                        if( canWriteSettings() ) {
                            handleStoragePermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                        return  true;
                    }
                    break;

                // Set as alarm sound
                case 3:
                    if( alarmEnabled ) {
                        if( canWriteSettings() ) {
                            handleStoragePermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                        return  true;
                    }
                    break;

                // Share
                case 4:
                    if( shareEnabled ) {
                        if( playlist != null ) {
                            AudioItem itemObj = playlist.getItem(index);

                            if (itemObj != null) {
                                String text = describeItem(itemObj);
                                // Falls back to a "listening to" text built from the accent
                                // colour's name when the description comes out empty.
                                if( text.length() == 0 )
                                    text = getString(R.string.listening_to,
                                            ColorHelper.getColorName(this, accentColor));

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if( intent != null ) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                // Download and play
                case 11:
                    if( playlist != null ) {
                        AudioItem itemObj = playlist.getItem( index );

                        if( itemObj != null && itemObj.isDownloadable() && !itemObj.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator,
                            // because PendingIntents that differ only in extras would otherwise be
                            // treated as the same one and replace each other.
                            int requestCode = IdGenerator.next();
                            Playlist current = playlist;
                            String title = itemObj.title;

                            Intent playIntent = new Intent("com.mivorio.dev130378.app157393.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
                            if (current != null) {
                                playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_ID", current.id);
                            }
                            playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio12815_PlaylistManager.getPreferencesName());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TITLE", title);
                            }
                            // The load intent travels as a PendingIntent inside the play intent
                            // along with the playlist id and manager prefix, so the service can
                            // reload this playlist itself when the download completes.
                            Intent loadIntent = Radio12815_PlaylistManager.createLoadIntent(this,
                                    "Radio12815_playlist.json");
                            playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autoplayIntent != null) {
                                // When the cache service is bound the download is queued directly;
                                // otherwise the same request goes out as a DOWNLOAD intent with
                                // the auto-play intent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(itemObj.uri,
                                            false, true, autoplayIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", itemObj.uri);
                                    intent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        else {
                            break;
                        }
                    }
                    else {
                        break;
                    }

                    getEventKey();
                    getActivityTitleForAnalytics();

                    return true;

                // Download
                case 12:
                    if( playlist != null ) {
                        AudioItem itemObj = playlist.getItem( index );

                        // Only downloadable, non-live items are fetched; other rows fall through
                        // to the final return true.
                        if( itemObj != null && itemObj.isDownloadable() && !itemObj.type.isLiveStream() ) {

                            if (audioCacheService != null) {
                                audioCacheService.download(itemObj.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", itemObj.uri);
                                intent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                // Cancel download
                case 13:
                    // Cancelling needs the bound cache service; there is no intent-based path for
                    // it.
                    if( playlist != null && audioCacheService != null ) {
                        AudioItem itemObj = playlist.getItem( index );

                        if( itemObj != null ) {
                            audioCacheService.cancelDownload(itemObj.uri);
                            return true;
                        }
                    }
                    break;

                // Play
                case 14:
                case 15:
                    playTrack(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause
                case 16:
                    if( audioService != null && playlist != null ) {

                        // Pause, stop and reset act on the service only when its playlist is this
                        // one and the chosen row is the current track.
                        boolean isTheCurrentPlaylist =
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index);

                        if( isTheCurrentPlaylist ) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent service = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(service);
                        }
                    }
                    break;

                // Stop
                case 17:
                    if( audioService != null && playlist != null ) {

                        boolean isTheCurrentPlaylist =
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index);

                        if( isTheCurrentPlaylist ) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent service = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(service);
                        }
                    }
                    break;

                // Reset the playback position
                case 18:
                    if( audioService != null && playlist != null ) {

                        boolean isTheCurrentPlaylist =
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index);
                        // Reset zeroes the stored progress for the row's uri even when the row is
                        // not playing, as long as the cache service is bound; the rows then
                        // redraw.
                        boolean updated = false;

                        if( isTheCurrentPlaylist ) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay( false);
                            audioService.resetPlayback();

                            if( audioCacheService != null )
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                            updated = true;
                        }
                        else if( audioCacheService != null ) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                            updated = true;
                        }

                        if( updated ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if( adapter != null ) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Delete cached file
                case 19:
                    if( playlist != null ) {
                        AudioItem itemObj = playlist.getItem( index );

                        if( itemObj != null ) {

                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(itemObj.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", itemObj.uri);
                                startService(intent);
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

        return super.onContextItemSelected(item);
    }

    /**
     * Order matters here: controls are inflated and wired before the recycler and layout manager
     * are set up, and those exist before refreshList can run. Saved state is restored before
     * choosing how to obtain the playlist, because showingTrackInfo and restoringTrackInfo decide
     * the load's maximum age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio12815_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // -1 equals View.NO_ID, so the inflated controls keep the id defined in their own
            // layout.
            controls.setInflatedId(-1);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if( playButton != null ) {
            playButton.setOnClickListener(this);
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        if( stopButton == null ) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if( stopButton != null ) {
            stopButton.setOnClickListener(this);
        }

        boolean restoringTrackInfo = false;

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = ColorHelper.getAccentColor(this);

        // The keys read here match the ones written in onSaveInstanceState; missing keys give
        // null, false or 0.
        if( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml      = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a track-info fetch was under way when the activity was saved.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if( trackInfoItem != null ) {
                restoringTrackInfo = true;
            }

            trackInfoTitle   = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum   = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist  = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear    = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText       = savedInstanceState.getString("StatusText");

            if( statusText != null )
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.
                    getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation does not replay the
        // auto-play request.
        if( intent != null && savedInstanceState == null ) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // The playlist is loaded from JSON; if it can't be loaded, it is expanded
        // and saved as JSON again.

        if( !Radio12815_PlaylistManager.isLoadingOrExpanding(this)) {

            // Skipped when the manager service is already loading or expanding; that work will end
            // in a broadcast the receiver handles.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio12815_track_types,
                    R.array.Radio12815_track_files);

            if( playlistExpandable ) {
                needRefreshAction = true;
                // A maximum age of a day normally, or 0 when the track-info dialog is being shown
                // or restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
            }
            else {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once, with no manager service involved.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio12815/radio_playlist_157393_130378_12815";
                Playlist.PlaylistExpander expander = builder.withResources(this,
                        R.array.Radio12815_track_files,
                        R.array.Radio12815_track_titles,
                        R.array.Radio12815_track_descriptions,
                        R.array.Radio12815_track_types);

            expander.expandMode   = Playlist.ExpandMode.AUTOMATIC;
            expander.shuffleMode = getPlaylistMode();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.id = this.getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        }

        // Looks like we have a playlist load or expansion running...

        else {
            if( savedInstanceState == null ) {
                // Without saved state the flags must be computed, because the pending manager
                // broadcast will need them; with saved state they were restored above.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio12815_track_types,
                        R.array.Radio12815_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows refresh progress to match an expansion that is already running.
            if( Radio12815_PlaylistManager.isExpanding(this) ) {
                updateRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is taken once at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if( display != null )
            rotation = display.getRotation();

        // -1 makes applyThemeColors take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info dialog and 3 is the indeterminate "getting track info"
     * progress dialog. Any other id goes to the superclass. onPrepareDialog runs after creation
     * and on every later showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialogObj = null;

        switch(id) {

            // Track info
            case 2: {
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);

                dialogObj = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            // Getting track info
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        // Cancelling the progress dialog cancels the fetch and removes the dialog
                        // so the next showDialog(3) builds a fresh one. If no task is set, nothing
                        // is cleared.
                        if( trackInfoTask != null ) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialogObj = pd;
                break;
            }

            default:
                dialogObj = super.onCreateDialog(id);
                break;
        }

        return dialogObj;
    }

    /**
     * The share item is forced into the action bar with its icon, or removed when hidden. The
     * refresh item is kept only when needRefreshAction is set, and a deferred progress request is
     * applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if( shareMenuVisible ) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                updateRefreshItem();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {

        // Cancels any running track-info fetch and drops its item before the activity goes away.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();

    }

    /**
     * Items left unhandled fall through to the superclass. The shuffle items set the mode but
     * still report unhandled, so the superclass sees them too. The repeat items count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        switch(item.getItemId() ) {

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(service);
                }
                break;
            }

            case R.id.share: {
                String text = "";

                // With an active service, the share text is its now-playing text (unless that
                // equals the no_track string) plus the current item's shareable uri separated by a
                // space. Otherwise it is the description of the playlist's current item, with the
                // accent-colour fallback when the text is empty.
                if( audioService != null && audioService.isActive() ) {
                    String title = audioService.getNowPlayingText();

                    if( title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)) ) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if( currentItem != null && currentItem.hasShareableUri() ) {
                        // Add a space before the link when there is text.
                        if( text.length() > 0 )
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                }
                else if( playlist != null && playlist.getCurrentIndex() != -1 ){
                    AudioItem current = playlist.getCurrentItem();
                    text = describeItem(current);
                }

                if( text.length() == 0 )
                    text = getString(R.string.listening_to, ColorHelper.getColorName(this, accentColor));
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            case R.id.repeat_mode_off: {
                if( playlist != null )
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_single: {
                if( playlist != null )
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_all: {
                if( playlist != null )
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            default:
                handled = false;
                break;
        }

        if( !handled )
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    protected void onPause() {

        super.onPause();
        // The list position and playlist state are written on every pause, so onCreate and
        // refreshList can restore them.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For dialog 2 it fills the title and shows each of the artist, album, year, stream and
     * description sections only when its text is non-empty. For dialog 3 it starts the fetch whose
     * result later replaces the progress dialog with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        TextView textView;

        switch(id) {
            // Track info
            case 2:

                if( !showingTrackInfo || trackInfoView == null )
                    break;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if( textView != null ) {
                    // An empty title shows the track_has_no_title string rather than a blank line.
                    textView.setText(trackInfoTitle != null &&
                            trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line    = trackInfoView.findViewById(R.id.artist_line);
                textView     = (TextView) trackInfoView.findViewById(R.id.artist_text );
                if( trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if( heading != null )
                        heading.setVisibility(View.VISIBLE);
                    if( line != null )
                        line.setVisibility(View.VISIBLE);
                    if( textView != null ) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if( heading != null )
                        heading.setVisibility(View.GONE);
                    if( line != null )
                        line.setVisibility(View.GONE);
                    if( textView != null )
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line    = trackInfoView.findViewById(R.id.album_line);
                textView     = (TextView) trackInfoView.findViewById(R.id.album_text );
                if( trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if( heading != null )
                        heading.setVisibility(View.VISIBLE);
                    if( line != null )
                        line.setVisibility(View.VISIBLE);
                    if( textView != null ) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if( heading != null )
                        heading.setVisibility(View.GONE);
                    if( line != null )
                        line.setVisibility(View.GONE);
                    if( textView != null )
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line    = trackInfoView.findViewById(R.id.year_line);
                textView     = (TextView) trackInfoView.findViewById(R.id.year_text);
                if( trackInfoYear != null && trackInfoYear.length() > 0) {
                    if( heading != null )
                        heading.setVisibility(View.VISIBLE);
                    if( line != null )
                        line.setVisibility(View.VISIBLE);
                    if( textView != null ) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if( heading != null )
                        heading.setVisibility(View.GONE);
                    if( line != null )
                        line.setVisibility(View.GONE);
                    if( textView != null )
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line    = trackInfoView.findViewById(R.id.shoutcast_line);
                textView     = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if( heading != null )
                        heading.setVisibility(View.VISIBLE);
                    if ( line != null )
                        line.setVisibility(View.VISIBLE);
                    if( textView != null ) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( heading != null )
                        heading.setVisibility(View.GONE);
                    if ( line != null )
                        line.setVisibility(View.GONE);
                    if ( textView != null )
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line    = trackInfoView.findViewById(R.id.description_line);
                textView     = (TextView) trackInfoView.findViewById(R.id.description_text);
                if( trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if( heading != null )
                        heading.setVisibility(View.VISIBLE);
                    if( line != null )
                        line.setVisibility(View.VISIBLE);
                    if( textView != null ) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if( scrollView != null ) {

                           // The scroll is posted so it runs after the newly set description has
                           // been laid out; scrolling before layout would have nothing to scroll.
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
                    if( heading != null )
                        heading.setVisibility(View.GONE);
                    if( line != null )
                        line.setVisibility(View.GONE);
                    if( textView != null )
                        textView.setVisibility(View.GONE);
                }
                break;

            // Getting track info
            case 3:

                if( trackInfoItem != null ) {

                    // Files and non-live items get tag data through a track-info task; live
                    // streams get stream data instead, unless their uri matches lastBadHtml.
                    if( !trackInfoItem.type.isLiveStream() ) {
                        final AudioItem item = trackInfoItem;

                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo data) {

                                // WARNING: This may be called on a background thread!

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            // The tag title wins when it is non-empty; with null
                                            // data the album, artist and year become empty and
                                            // those sections are hidden.
                                            trackInfoTitle = data != null && data.title != null
                                                    && data.title.length() > 0 ? data.title : item.title;
                                            trackInfoAlbum = data != null ? data.album : "";
                                            trackInfoArtist = data != null ? data.artist : "";
                                            trackInfoYear = data != null ? data.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset files are opened through the asset manager, with the playlist
                        // folder prefixed when set, e.g. folder "a" and uri "b.mp3" give
                        // "a/b.mp3"; other items are read from their uri.
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd;
                                afd = getAssets().openFd(fileName);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showToast(getString(R.string.error_could_not_get_selected_item));
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                    else if( isDifferentFromLastBad(trackInfoItem.uri) ) {
                        final AudioItem item = trackInfoItem;
                        StreamInfoDownloader.Listener listener = new StreamInfoDownloader.Listener() {
                            @Override
                            public void onStreamInfo(final StreamInfo info) {

                                if( handler != null ) {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, info);
                                        }
                                    }, 0);
                                }
                            }
                        };

                        StreamInfoDownloader task = new StreamInfoDownloader(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        // Same uri as lastBadHtml: no download, the dialog opens at once with
                        // empty stream info.
                        showTrackInfo(trackInfoItem, StreamInfo.empty());
                    }
                }
                else if( handler != null ){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            showToast(getString(R.string.error_could_not_get_selected_item));
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Request codes 1, 2 and 3 match handleStoragePermission and map to ringtone types 1, 2 and 4.
     * The row comes from the stored permissionTrackIndex, since this callback carries only the
     * code. The pending state is cleared for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1: {
                // An empty grantResults (an interrupted request) counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(permissionTrackIndex, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(permissionTrackIndex, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(permissionTrackIndex, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        permissionTrackIndex  = -1;
    }

    /**
     * Only the manager-backed playlist is refreshed. An EXPANDED status triggers a new expansion,
     * SAVED a reload with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if( playlistExpandable ) {
            AdHelper.reset();

            PlaylistStatus status = Radio12815_PlaylistManager.readStatus(this);
            if( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            }
            else if( status == PlaylistStatus.SAVED ){
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

        // Marks that a configuration change is keeping this instance's retained object; onPause
        // resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if( trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the live dialog only while it is showing; otherwise no
        // value is written and onCreate falls back to 0.
        if( showingTrackInfo && trackInfoView != null ) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if( sv != null ) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and registers the three local receivers; onStop reverses each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Reloaded on each start so changes made elsewhere apply when the activity returns.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the service

        if(!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent service = new Intent("com.mivorio.dev130378.app157393.audio.action.START", null,
                    this, AudioService.class);
            service.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
            bindService(service, audioConnection, BIND_AUTO_CREATE);
        }

        // Set up receivers for broadcasts...

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null )
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app157393.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if( setRingtoneReceiver != null )
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app157393.Radio12815.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.Radio12815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.Radio12815.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.Radio12815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app157393.Radio12815.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null )
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Refreshes with whatever service reference remains from an earlier bind;
        // onServiceConnected refreshes again once the new binding arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Saves the manager-backed playlist unless the manager is already saving or expanding, to
        // avoid a second write.
        if( playlistExpandable ) {
            if( !Radio12815_PlaylistManager.isSavingOrExpanding(this) ) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both bind flags, but audioService keeps its reference.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next start looks the views up again and refreshPlaybackUi rewrites the
        // title.
        trackTitleView = null;
        seekBar        = null;
        hideRefreshProgress();
    }

    /**
     * A toolbar colour of -1 leaves the controls' background unchanged; the text colour is
     * forwarded, where -1 again means the themed default.
     */
    @Override
    protected void onToolbarSwatchReady(int  toolbarColor, int textColor) {

        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if( controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Every broadcast is dropped unless the service is playing this activity's playlist, so
     * playback of another list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignore updates that are not for this playlist.
            if( !isPlayingCurrentPlaylist() )
                return;

            if ("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an AudioService.PlaybackState constant name; valueOf throws on
                // null or an unknown name.
                switch( AudioService.PlaybackState.valueOf(state) ) {
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if( blinker != null && currentTimeView != null ) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Preparing: {
                        if( audioService != null )
                            setTrackTitle( audioService.getNowPlayingText() );
                        updatePlayPauseButtons(true);
                        if( blinker != null && currentTimeView != null ) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if( seekBar != null )
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        if( blinker != null )
                            blinker.start();
                        break;
                    }

                    case Stopped: {
                        if( seekBar == null )
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if( seekBar != null )
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if( blinker != null && currentTimeView != null ) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A real title is replaced by "" on stop, while the no_track placeholder
                        // is kept; e.g. "Song A" becomes "", and "" stays "" on later stops.
                        if( statusText != null &&
                                !statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }

            else if( "com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED".equals(action) ) {

                if( seekBar != null ) {
                    // A missing position extra counts as 0 and shows as "0:00".
                    int position = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            else if( "com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {

                String title = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. A real text arriving while the service
                // is stopped and the title is not the placeholder is blanked, so a stopped player
                // keeps an empty title.
                if( title == null || title.length() == 0 )
                    title = getString(R.string.no_track);
                else {
                    if( audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped && statusText != null &&
                            !statusText.equals(getString(R.string.no_track)) ) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }

            else if ("com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if( "com.mivorio.dev130378.app157393.broadcast.ERROR".equals(action) ) {

                String message = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.ERROR_MESSAGE" );
                // Errors are shown in the title line in place of the track name.
                if( message != null )
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Applies the manager's load, expand and error results to this activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if( "com.mivorio.dev130378.app157393.Radio12815.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {

                // Whether the service was on the old playlist is computed before the field is
                // replaced, because afterwards the comparison would be against the new list. The
                // shuffle mode is also read from the old playlist before the swap.
                boolean isSynchronized = false;
                if( audioService != null ) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isSynchronized = servicePlaylist == null ||
                            servicePlaylist.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio12815.this.getPlaylistMode();

                Playlist p = Radio12815_PlaylistManager.getCurrentPlaylist();
                if( p != null ) {
                    // The loaded list takes the activity's shuffle mode and restarts repeat as
                    // OFF, then the service position is carried over, the rows are refreshed and
                    // the list is written back through the manager.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    // isSynchronized can only be true with a non-null audioService, so the service
                    // gets the new list only when it had none or was on the old one.
                    if( isSynchronized ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if( "com.mivorio.dev130378.app157393.Radio12815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // A failed load falls back to building the playlist from resources; the resulting
                // EXPANDED broadcast completes it.
                expandPlaylist();
            }
            else if( "com.mivorio.dev130378.app157393.Radio12815.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {

                boolean isSynchronized = false;
                if( audioService != null ) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isSynchronized = servicePlaylist == null ||
                            servicePlaylist.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio12815.this.getPlaylistMode();

                Playlist p = Radio12815_PlaylistManager.getCurrentPlaylist();
                if( p != null ) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Same adoption as a load but without saving, since the expansion was asked to
                    // save on its own; the refresh progress is then hidden.
                    refreshList();

                    if( isSynchronized ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            }
            else if( "com.mivorio.dev130378.app157393.Radio12815.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
            }
            else if( "com.mivorio.dev130378.app157393.Radio12815.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String name = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS");
                if( name != null ) {
                    // The STATUS extra must hold a PlaylistStatus constant name, since valueOf
                    // throws on an unknown name. Only an expansion error hides the refresh
                    // progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);

                    switch(status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on storage and with the service's
     * playback state, off the main thread. It reads the activity through the `radio` field, and
     * onPostExecute redraws the rows when any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio12815 radio;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            // Check for changed cache status prior to updating the UI...
            // Start queued items if automatic downloads are enabled...

            boolean cacheChanged = false;
            // Work is done only with both a playlist and a bound cache service.
            if( radio.playlist != null && radio.audioCacheService != null ) {
                boolean hasCacheAccess    = NetworkUtils.isStorageAvailable();
                // Queued downloads start only while the device is online.
                boolean autoDownload = NetworkUtils.isOnline();
                AudioItem currentItem = null;
                boolean isTheCurrentPlaylist = false;

                if( radio.audioService != null ) {
                    isTheCurrentPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());

                    if( isTheCurrentPlaylist )
                        currentItem = radio.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int itemCount = radio.playlist.size();
                    // isCancelled is checked on every row, so cancelling the task from onStop ends
                    // the loop early.
                    for( int i = 0; i < itemCount && !isCancelled(); ++i ) {
                        AudioItem itemObj = radio.playlist.getItem(i);

                        if( itemObj != null ) {
                            String url = itemObj.uri;
                            boolean thisItemIsCurrentlyPlaying = itemObj.isSameAs(currentItem);

                            if( radio.audioCacheService.containsItem(url) ) {
                                CacheItem item = radio.audioCacheService.getCacheItem(url);

                                // A persistent entry whose file is missing loses persistence. A
                                // downloaded, non-persistent entry becomes persistent when its
                                // file exists, or is reset to NONE when it does not.
                                if( item.persistent ) {
                                    boolean cachedFileExists = hasCacheAccess &&
                                            radio.isCachedFile(item.fileName);

                                    if( !cachedFileExists ) {
                                        radio.audioCacheService.setPersistent(url, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if( item.state == CacheItem.CacheState.DOWNLOADED ) {
                                    boolean cachedFileExists = hasCacheAccess &&
                                            radio.isCachedFile(item.fileName);

                                    if( cachedFileExists )
                                        radio.audioCacheService.setPersistent(url, true);
                                    else
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState state = item.state;

                                if( autoDownload && state == CacheItem.CacheState.QUEUED ) {
                                    if( itemObj.isDownloadable() && !itemObj.type.isLiveStream() ) {
                                        radio.audioCacheService.download(itemObj.uri);
                                    }
                                }
                                else if( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) {

                                    if (!isTheCurrentPlaylist || !thisItemIsCurrentlyPlaying) {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused.
                            if( isTheCurrentPlaylist && thisItemIsCurrentlyPlaying ) {

                                if( radio.audioService.isPlaying() ) {
                                    if( radio.audioService.isStreaming() )
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    cacheChanged = true;
                                }
                                else if( radio.audioService.isPaused() ) {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file reconciliation runs; queueing and
                    // play states are left alone.
                    int itemCount = radio.playlist.size();
                    for( int i = 0; i < itemCount && !isCancelled(); ++i ) {
                        AudioItem itemObj = radio.playlist.getItem(i);

                        if( itemObj != null ) {
                            String url = itemObj.uri;

                            if( radio.audioCacheService.containsItem(url) ) {

                                CacheItem item = radio.audioCacheService.getCacheItem(url);

                                if( item.persistent ) {
                                    boolean cachedFileExists = hasCacheAccess &&
                                            radio.isCachedFile(item.fileName);

                                    if( !cachedFileExists ) {
                                        radio.audioCacheService.setPersistent(url, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if( item.state == CacheItem.CacheState.DOWNLOADED ) {
                                    boolean cachedFileExists = hasCacheAccess &&
                                            radio.isCachedFile(item.fileName);

                                    if( cachedFileExists )
                                        radio.audioCacheService.setPersistent(url, true);
                                    else
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if( radio.playlist != null ){
                AudioCacheService service = radio.audioCacheService;
            }

            return new Boolean(cacheChanged);
        }

        @Override
        protected void onPostExecute(Object result) {

            Boolean cacheChanged = (Boolean)result;

            // The rows redraw only when the task was not cancelled and at least one entry changed.
            if( !isCancelled() && cacheChanged ) {
                RecyclerView recyclerView = radio.recyclerView;
                if( recyclerView != null ) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null )
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Listens for the RINGTONE_SET and ERROR results from SetRingtoneService; onStart registers it
     * and onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if( "com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET".equals(action) ||
                    "com.mivorio.dev130378.app157393.SetRingtoneService.ERROR".equals(action) ) {

            }
        }
    }
}
