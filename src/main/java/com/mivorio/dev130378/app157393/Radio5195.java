/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService by sending it
 * start-service commands for play, pause, stop, previous and next, while a control bar mirrors the
 * service's state. The playlist is either built straight from resource arrays or loaded, expanded
 * and saved by Radio5195_PlaylistManager. The manager's results return through
 * PlaylistManagerReceiver and reach the service through syncWithService and
 * refreshPlaylistAdapter. onStart binds the service and registers the local receivers, and onStop
 * undoes both, so service-driven UI updates happen between those calls. Track details are fetched
 * by background tasks behind a progress dialog and shown in a managed dialog whose texts survive
 * recreation through the saved instance state.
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
 * Listens for clicks on the control buttons and for taps and context menus on PlaylistAdapter
 * rows, so the adapter calls back into onItemClick and onCreateItemContextMenu with a row
 * position.
 */
public class Radio5195 extends MivorioActivity implements
    View.OnClickListener,
    PlaylistAdapter.OnItemClickListener,
    PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Text of the track-info dialog, one field per section, plus its scroll offset. showTrackInfo
     * and the lookup callbacks fill these fields, and onPrepareDialog copies them into the views.
     * onSaveInstanceState stores each one so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up while the progress dialog is up. It is saved under
     * GettingTrackInfo, and onCreate treats a restored value as a reason to request the playlist
     * with a zero max age.
     */
    AudioItem pendingTrackItem;
    /**
     * Background lookup behind the progress dialog. Cancelling that dialog or destroying the
     * activity cancels it with interruption, and each completion path clears it before posting the
     * result.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is absent so it can be
     * saved and restored, and it is compared with the no_track placeholder when playback stops.
     */
    private String statusText;
    /**
     * -1 marks the accent color as not yet resolved. onCreate fills it from ColorHelper, and the
     * share actions name this color when no track text is available.
     */
    int accentColor = -1;
    /**
     * True from the moment the info dialog is filled until its OK button or a cancel clears it.
     * onPrepareDialog fills the dialog only while this holds, and the value is saved so a
     * recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * Static, so every instance shares it; isParentReachable is its only caller here.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    /**
     * True when Radio5195_PlaylistManager keeps the playlist as a saved file instead of it being
     * built in memory. It gates the save in onStop, the reload in onRestart and the refresh
     * action.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and the playlist exist. onServiceConnected or
     * refreshPlaylistAdapter consumes it, whichever runs with both available.
     */
    private boolean autoPlayPending;
    private static boolean enabled = true;
    /**
     * Menu group of a waiting ringtone, notification or alarm request (1, 2 or 3), also used as
     * the permission request code; -1 when nothing waits.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the list position of the track the waiting request targets; it is reset to -1 together
     * with pendingPermissionRequest.
     */
    private int pendingPermissionType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * Service instance taken from the binder on connection and set to null in onDestroy; callers
     * check it for null before sending commands.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true on connection. serviceBinding turns true as soon as bindService is
     * called, so onStart does not bind again while a connection is still pending. onStop resets
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * When this is set, cache actions call the service object directly; otherwise the same actions
     * are sent as intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheListener;
    /**
     * Cancelled and dropped in onStop.
     */
    private Radio5195.CacheSyncTask cacheSyncTask;
    /**
     * One Toast is reused, so a new status message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Color for the control icons and texts, replaced by applyTheme; themeTintColor is derived
     * from it there.
     */
    private int themeColor = -536870913;
    private int themeTintColor = -536870913;
    private int toolbarColor;
    /**
     * Content view of the track-info dialog. onCreateDialog inflates it, and onPrepareDialog and
     * onSaveInstanceState later read its text views and scroll position.
     */
    private View trackInfoView;
    /**
     * Feature switches for the row context menu. Each adds its entry in onCreateItemContextMenu
     * and is checked again in onContextItemSelected before the action runs.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Whether the share action appears in the toolbar; when false, onCreateOptionsMenu removes it.
     */
    private boolean shareMenuVisible = true;
    /**
     * These views are looked up on first use and cached. onStop drops the seek bar and title view
     * so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Visibility the next blink tick applies to the time text; it is flipped after every tick.
     */
    private boolean blinkVisible = false;
    private Radio5195.AudioServiceReceiver audioReceiver;
    /**
     * Created on the thread that constructs the activity, so runnables posted from background
     * callbacks run on the main thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private Radio5195.SetRingtoneReceiver ringtoneReceiver;
    private Radio5195.PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate. Every receiver below is registered and unregistered through it, so they
     * only see broadcasts sent inside the app.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * needRefreshAction keeps the refresh menu item. progressWhenReady records that refresh
     * progress was wanted before that item existed, so onCreateOptionsMenu can show it once the
     * menu is built.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    private MenuItem refreshItem;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int initialRotationIndex = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    /**
     * Track index taken from the AutoPlayTrack intent extra on a fresh start; -1 means none. It is
     * consumed once and takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * hasNewBadHtml compares a track URI against this value. It is saved and restored under
     * LastBad7Html, and volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Both are created in onCreate. playTrack and several handlers read the adapter from this
     * view, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Connection to AudioService. On connect it refreshes the controls, then reconciles the
     * service's playlist with the activity's, and finally serves any pending auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder wraps a reference to the service; the null checks that follow cover a
            // reference that yields nothing.
            Radio5195.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Radio5195.this.serviceBound = true;
            // The controls are refreshed before the playlists are merged, so they use whatever
            // playlist the service already holds.
            Radio5195.this.refreshPlaybackUi();
            if(Radio5195.this.audioService != null && Radio5195.this.isPlayingThisPlaylist()
                    && Radio5195.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio5195.this.startBlinking();
            }

            // Reconciliation needs both a playlist and a service. If the service holds a non-empty
            // list that isSameAs the activity's, the activity adopts the service's instance. If
            // the service list is null or empty, the activity's list is handed over. A different
            // non-empty list on the service is left alone.
            if(Radio5195.this.playlist != null && Radio5195.this.audioService != null) {
                Playlist playlist = Radio5195.this.audioService.getPlaylist();
                if(playlist != null && playlist.size() != 0) {
                    if(Radio5195.this.playlist.isSameAs(playlist)) {
                        // After adopting the service's instance, both sides share one object, so
                        // index changes made by the service show in the adapter without copying.
                        Radio5195.this.playlist = playlist;
                        Radio5195.this.audioService.playerType = 3;
                        Radio5195.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Radio5195.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Radio5195.this.audioService.setPlaylist(Radio5195.this.playlist);
                    Radio5195.this.audioService.playerType = 3;
                    Radio5195.this.audioService.setAutoPlay(false);
                }

                // An explicit track wins, and the return skips the track-0 request, which is
                // cleared as well. Example: AutoPlayTrack 4 starts track 4 and resets both
                // requests.
                if(Radio5195.this.autoPlayTrack >= 0) {
                    Radio5195.this.playTrack(Radio5195.this.autoPlayTrack);
                    Radio5195.this.autoPlayTrack = -1;
                    Radio5195.this.autoPlayPending = false;
                    return;
                }
                if(Radio5195.this.autoPlayPending) {
                    Radio5195.this.playTrack(0);
                    Radio5195.this.autoPlayPending = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio5195.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it selects the file audio_cache.dat and then
     * calls mergeAndDelete with this activity's own cache file name, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Radio5195.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Radio5195.this.cacheBound = true;
            Radio5195.this.audioCacheService.switchTo("audio_cache.dat");
            Radio5195.this.audioCacheService.mergeAndDelete("Radio5195_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The cache listener is dropped along with the binding.
            Radio5195.this.cacheBound = false;
            Radio5195.this.cacheListener = null;
        }
    };
    /**
     * Blink tick: applies blinkVisible, then flips it. Starting from false, the first tick hides
     * the time, the second shows it, and so on. stopBlinking forces the time visible because the
     * timer can stop on either phase.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if(Radio5195.this.currentTimeView != null) {
                if(Radio5195.this.blinkVisible) {
                    Radio5195.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio5195.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Radio5195.this.blinkVisible = !Radio5195.this.blinkVisible;
            }

        }
    });
    /**
     * Once a second while the service plays, copies its position into the seek bar and time text
     * and re-posts itself. Once playback stops playing, the chain ends by itself, so
     * refreshPlaybackUi posts it again when needed.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Radio5195.this.audioService != null) {
                int pos;
                if(Radio5195.this.seekBar != null) {
                    pos = Radio5195.this.audioService.getPosition();
                    // -1 means the service has no position. The time shows 0:00, and the bar
                    // receives -1, which ProgressBar clamps to its minimum.
                    if(pos != -1) {
                        Radio5195.this.seekBar.setProgress(pos);
                        Radio5195.this.setTimeText(TimeFormatter.format(pos));
                    } else {
                        Radio5195.this.seekBar.setProgress(pos);
                        Radio5195.this.setTimeText("0:00");
                    }

                    if(Radio5195.this.audioService.isPlaying()) {
                        Radio5195.this.seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    pos = Radio5195.this.audioService.getPosition();
                    if(pos != -1) {
                        Radio5195.this.setTimeText(TimeFormatter.format(pos));
                    } else {
                        Radio5195.this.setTimeText("0:00");
                    }

                    if(Radio5195.this.audioService.isPlaying()) {
                        Radio5195.this.currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }

        }
    };

    /**
     * Analytics label for this screen type.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Localized screen title, also used as the analytics title.
        return this.getString(R.string.Radio5195_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets the control icons and texts to one color. An argument of -1 means derive it: the
     * toolbar theme's text color is used when the theme attribute resolves, and otherwise
     * themeColor keeps its previous value. The tint color is then computed from that color under
     * the same theme.
     */
    private void applyTheme(int themeColor) {
        if(themeColor == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }

        // themeTintColor falls back to the plain color when the toolbar theme attribute is
        // missing.
        this.themeTintColor = this.themeColor;
        int themeResId1 = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if(themeResId1 != 0) {
            this.themeTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId1), this.themeColor);
        }

        // SRC_IN keeps each icon's shape and replaces its pixels with the color. Missing views are
        // skipped, so a control layout without some button still works.
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.themeColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.themeColor);
        }

        imageView = (ImageView)this.findViewById(R.id.stop);
        if(imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Lower-cases the fixed label, giving radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the material key.
        return Radio5195.helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Saves, in this activity's private preferences, the first fully visible row, with 0 standing
     * in when the layout manager reports -1 because no row is fully visible. The playlist's player
     * state name and current index are saved with it, and refreshPlaylistAdapter reads listIndex
     * back to restore the scroll. commit writes synchronously, so the values are stored before
     * this method returns.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int favIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(favIndex == -1) {
                favIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", favIndex);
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
     * Named preferences file for the shuffle and repeat modes, kept apart from getPreferences,
     * which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev130378.app157393.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode in a fixed order: the activity playlist's mode, then the service's,
     * then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if(shuffleMode == null) {
            if(this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if(this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * A primaryColor of -1 leaves the control bar background unchanged. textColor goes to
     * applyTheme, where -1 means derive the color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if(primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout contLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(contLayout != null) {
                contLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyTheme(textColor);
    }

    /**
     * True only when the service exists and its playlist is the same as the activity's by
     * isSameAs. Broadcast handling and button states depend on this, so playback of a different
     * playlist leaves these controls alone.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Before API 23 there is no runtime check, so the answer is true. From 23 on, the system
     * reports whether this app may modify system settings.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE, the only case treated as no telephony; a missing
     * TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        if(tm != null && tm.getPhoneType() == 0) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * Builds the share sentence for one item and wraps it in the listening_to string. Metadata
     * goes in parentheses in artist, album, year order with comma separators, and a shareable URI
     * is appended after a space.
     */
    private String buildShareText(AudioItem audioItem) {
        String title = "";
        if(audioItem != null) {
            title = audioItem.title;
            if(title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Examples: title Song, artist A and year 1999 give Song (A, 1999). Album B and
                // year 1999 without an artist give Song (B, 1999). Year alone gives Song (1999),
                // and none of the three gives plain Song.
                if(hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if(hasArtist) {
                        title = title + artist;
                        if(hasAlbum) {
                            title = title + ", " + album;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(!hasAlbum) {
                        if(hasYear) {
                            title = title + year;
                        }
                    } else {
                        title = title + album;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    }

                    title = title + ")";
                }

                // The URI is added only when the item reports it as shareable. Example: Song (A)
                // plus uri u gives Song (A) u.
                if(audioItem.hasShareableUri()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + audioItem.uri;
                }
            } else {
                // An item without a title falls back to its raw URI, shareable or not, and to an
                // empty string when that is missing too. A null item also yields an empty title.
                title = audioItem.uri;
                if(title == null || title.length() <= 0) {
                    title = "";
                }
            }
        }

        return this.getString(R.string.listening_to, title);
    }

    /**
     * Returns true for handled items. Shuffle items, and repeat items when there is no playlist,
     * leave handled false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Saves scroll position and player state before asking the playlist manager to
                // rebuild the list.
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Share text sources, in order of preference. First comes the service's current
                // title, skipped when empty or equal to the no_track placeholder, plus the URI
                // when the item shows it. Next comes the activity playlist's current item, and
                // last the accent color through ColorHelper.getColorName.
                String text = "";
                // Only an active service is used as the source here, and the placeholder check
                // keeps no_track out of the shared text.
                if(this.audioService != null && this.audioService.isActive()) {
                    String description = this.audioService.getNowPlayingText();
                    if(description != null && description.length() > 0 && !description.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, description);
                    }

                    AudioItem intentText = this.audioService.getCurrentItem();
                    if(intentText != null && intentText.hasShareableUri()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + intentText.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem app1 = this.playlist.getCurrentItem();
                    text = this.buildShareText(app1);
                }

                // Reached when both sources gave nothing, including an active service with no
                // title and no shareable URI; the accent color's name is used instead.
                if(text.length() == 0) {
                    text = this.getString(R.string.listening_to, ColorHelper.getColorName(this, this.accentColor));
                }

                // Hands the text to whichever app handles a plain-text ACTION_SEND.
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(sendIntent);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    // The stop action string comes from the service, and the intent targets the
                    // service's own class, so startService delivers it as a command to the running
                    // instance.
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes the controls only when the service plays this playlist. The title is set only
     * while trackTitleView is not cached, as after onStop or playTrack clears it; otherwise
     * broadcasts keep the title current. A playing service gets the progress updater queued one
     * second ahead, and an inactive one shows 0:00.
     */
    private void refreshPlaybackUi() {
        if(this.audioService != null && this.isPlayingThisPlaylist()) {
            if(this.audioService.isActive()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                if(position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                } else {
                    this.setTimeText("0:00");
                }

                if(this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            // The buttons are updated last, from the service's playing flag.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * True only for a non-null html that differs from lastBadHtml. Example: lastBadHtml null and
     * uri s give true, both equal to s give false, and a null uri gives false.
     */
    private boolean hasNewBadHtml(String html) {
        boolean newBadHtml = html != null;
        if(newBadHtml) {
            newBadHtml = !html.equals(this.lastBadHtml);
        }

        return newBadHtml;
    }

    /**
     * Result handler for the live-stream lookup. The task and pending item are cleared at once,
     * and the dialog work is posted to the handler so it runs on the main thread. The progress
     * dialog is removed and the info dialog shown, with text from the stream statistics when any
     * came back.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcast;
                    Radio5195.this.removeDialog(3);
                    // info is compared with StreamInfo.empty() by reference. Either null or that
                    // value leaves only the item title and no stream block.
                    if(info != null && info != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A reported song title is placed two line breaks below the station title.
                        // Example: Station and Song give Station, a blank line, then Song.
                        if(info.getSongTitle().length() > 0) {
                            Radio5195.this.trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            Radio5195.this.trackInfoTitle = item.title;
                        }

                        // streamStatus 0 reads as offline and any other value as online. The
                        // listener counts and the bitrate follow, one per line.
                        shoutcast = Radio5195.this.getString(info.streamStatus != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + newLine + Radio5195.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + newLine + Radio5195.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + newLine + Radio5195.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + newLine + Radio5195.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    } else {
                        Radio5195.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    Radio5195.this.trackInfoShoutcast = shoutcast;
                    // Live streams carry no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    Radio5195.this.trackInfoArtist = "";
                    Radio5195.this.trackInfoAlbum = "";
                    Radio5195.this.trackInfoYear = "";
                    Radio5195.this.trackInfoDescription = item.description;
                    // The new dialog opens scrolled to the top.
                    Radio5195.this.trackInfoScrollY = 0;
                    Radio5195.this.showingTrackInfo = true;
                    Radio5195.this.showDialog(2);
                    Radio5195.this.hasNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Saves the in-memory playlist to Radio5195_playlist.json. The playlist goes into the
     * manager's static slot before startService, because the intent itself carries only the action
     * and file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio5195.PlaylistManager.action.SAVE", (Uri)null, this, Radio5195_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio5195_playlist.json");
        Radio5195_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Scroll position and player state are stored every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainedInstance = false;
    }

    /**
     * Asks the playlist manager to load the saved file, passing maxAge in milliseconds. onCreate
     * passes one day (86400000), or 0 when a dialog or lookup was active before recreation.
     * onRestart passes one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio5195.PlaylistManager.action.LOAD", (Uri)null, this, Radio5195_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio5195_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Shows exactly one of play and pause: pause while this playlist is playing, play otherwise. A
     * service playing another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * statusText is recorded even when the view is missing, so the text reaches the saved state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    private void setTimeText(String timeText) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    // Stops the time blinking and leaves the time visible.
    private void stopBlinking() {
        if(this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Makes the time blink while playback is paused.
    private void startBlinking() {
        if(this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Zeroes the bar and the time text, looking up the bar first when needed.
     */
    private void resetSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    // Hands the given playlist to the service, keeping the service's current track selected in it.
    private void syncWithService(Playlist targetPlaylist) {
        if(this.audioService != null && targetPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service list equals the activity's own list by isEqualTo, index
                // matching is skipped and only the player state is copied.
                if(!servicePlaylist.isEqualTo(this.playlist)) {
                    // When the target is not the same playlist as the service's, the service is
                    // left untouched and even the handover below is skipped.
                    if(!servicePlaylist.isSameAs(targetPlaylist)) {
                        return;
                    }

                    // The service list's own index is used only when the target holds the service's
                    // current item there. Otherwise that item is searched for in the target, first
                    // as an item and then by its URI, giving -1 when it is not found.
                    int position = servicePlaylist.getCurrentIndex();
                    // Example: service index 4, with the target holding the same item at 4, keeps
                    // 4. If the target holds that item at 2 instead, indexOf finds 2. An item
                    // found neither way gives -1, and the target's index stays as it was.
                    if(position == -1 || !targetPlaylist.isValidIndex(position) || !AudioItem.areSame(targetPlaylist.getItem(position), this.audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = this.audioService.getCurrentItem();
                        if(currentAudioItem != null) {
                            position = targetPlaylist.indexOf(currentAudioItem);
                            if(position == -1) {
                                position = targetPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    if(targetPlaylist.isValidIndex(position)) {
                        targetPlaylist.setCurrentIndex(position);
                    }
                }

                // The player state is copied whenever the service has a playlist, so a paused
                // service shows as paused in the target.
                targetPlaylist.playerState = this.audioService.getState();
            }

            // When the service has no playlist, the target is handed over directly with no index
            // matching.
            this.audioService.setPlaylist(targetPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Selects and starts one track. The index is set on the playlist first, then the item is read
     * from the adapter. Nothing starts unless both the item and the service exist; otherwise the
     * service gets this playlist and a play intent carrying the track index.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // The adapter is built on this.playlist, so its item at trackIndex is the one just
        // selected.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent startINTENT = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            startINTENT.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", trackIndex);
            this.startService(startINTENT);
            // Clearing the cached title view makes the next refreshPlaybackUi set the title from
            // the service again.
            this.trackTitleView = null;
            // The play intent also serves as the bind intent; flag 1 is BIND_AUTO_CREATE. When
            // already bound, the controls refresh at once instead of waiting for the connection.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(startINTENT, this.serviceConnection, 1);
            } else {
                this.refreshPlaybackUi();
            }
        }

    }

    /**
     * Null or empty messages are ignored. The shared Toast gets the new text and is shown again.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Managed dialogs: id 2 is the track-info dialog built around trackInfoView, and id 3 is the
     * indeterminate progress dialog shown while details load. OK and cancel on the info dialog
     * both clear showingTrackInfo, so the saved state no longer marks it as showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio5195.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio5195.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup with interruption and removes
                // the dialog, so the next showDialog builds it anew. With no task running, the
                // dialog just closes.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Radio5195.this.trackInfoTask != null) {
                            Radio5195.this.trackInfoTask.cancel(true);
                            Radio5195.this.trackInfoTask = null;
                            Radio5195.this.pendingTrackItem = null;
                            Radio5195.this.removeDialog(3);
                        }

                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog. For the info dialog it copies the stored strings into the views
     * and hides each section whose text is null or empty. For the progress dialog it starts the
     * lookup matching the pending item's kind: stream statistics for live streams, an asset
     * descriptor for bundled files, and a URL read for the rest.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Nothing is filled when the dialog is not marked as showing or its view was never
            // inflated.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the new text is laid out;
                        // ScrollView clamps a scroll to the content height it has at that moment.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio5195.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if(id == 3) {
            // The item comes from the field, which onCreate may have restored, so a lookup can
            // start for a request made before recreation.
            final AudioItem trackItem = this.pendingTrackItem;
            if(trackItem != null) {
                // A live stream is queried for statistics only when hasNewBadHtml accepts its URI;
                // otherwise the info dialog opens at once with empty statistics.
                if(trackItem.type.isLiveStream()) {
                    if(this.hasNewBadHtml(trackItem.uri)) {
                        // pendingTrackItem is set again to the same item, so it stays set while
                        // the download runs and is saved if the activity is recreated in the
                        // meantime.
                        this.pendingTrackItem = trackItem;
                        StreamInfoDownloader.Listener streamCallback = new StreamInfoDownloader.Listener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                Radio5195.this.showTrackInfo(trackItem, info);
                            }
                        };
                        StreamInfoDownloader streamTask = new StreamInfoDownloader(streamCallback);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    this.showTrackInfo(trackItem, StreamInfo.empty());
                    return;
                }

                this.pendingTrackItem = trackItem;
                // Callback shared by the asset and URL lookups. It clears the task and pending
                // item at once and posts the switch between dialogs to the main thread.
                TrackInfoCallback infoCallback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // A null result leaves the title null and the other fields empty, so the
                        // dialog shows only the item's own title and description.
                        final String title = info == null ? null : info.title, album = info == null ? "" : info.album, artist = info == null ? "" : info.artist, year = info == null ? "" : info.year;
                        Radio5195.this.trackInfoTask = null;
                        Radio5195.this.pendingTrackItem = null;
                        if(Radio5195.this.handler != null) {
                            Radio5195.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio5195.this.removeDialog(3);
                                    // Example: a lookup title of Song replaces the item title,
                                    // while a null or empty one keeps the item title.
                                    Radio5195.this.trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                                    Radio5195.this.trackInfoAlbum = album;
                                    Radio5195.this.trackInfoArtist = artist;
                                    Radio5195.this.trackInfoYear = year;
                                    Radio5195.this.trackInfoShoutcast = "";
                                    Radio5195.this.trackInfoDescription = trackItem.description;
                                    Radio5195.this.trackInfoScrollY = 0;
                                    Radio5195.this.showingTrackInfo = true;
                                    Radio5195.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Bundled assets are read through an AssetFileDescriptor, with the playlist's
                // folder prepended when set: folder "dir" and uri "x" give "dir/x".
                if(trackItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoCallback);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = trackItem.uri;
                        String folderPath = this.playlist != null ? this.playlist.folder : null;
                        String assetPath = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + uri : uri;
                        // openFd runs here on the calling thread before the task starts, so a
                        // missing asset throws here rather than inside the task.
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // On failure the dialog still opens, with only the item's title and
                        // description.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio5195.this.removeDialog(3);
                                    Radio5195.this.trackInfoTitle = trackItem.title;
                                    Radio5195.this.trackInfoAlbum = "";
                                    Radio5195.this.trackInfoArtist = "";
                                    Radio5195.this.trackInfoYear = "";
                                    Radio5195.this.trackInfoShoutcast = "";
                                    Radio5195.this.trackInfoDescription = trackItem.description;
                                    Radio5195.this.trackInfoScrollY = 0;
                                    Radio5195.this.showingTrackInfo = true;
                                    Radio5195.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Anything that is neither a live stream nor an asset is read from its URI.
                UrlTrackInfoTask urlTask = new UrlTrackInfoTask(infoCallback);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[]{trackItem.uri});
                return;
            }

            // Without a pending item there is nothing to look up, so the progress dialog is
            // removed, posted so the removal runs after this preparation returns.
            if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio5195.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Builds the screen in a fixed order: control bar, button listeners, list, accent color,
     * restored state, launch extras, then the playlist source. The playlist either comes straight
     * from resource arrays or is requested from the playlist manager. The manager's answer arrives
     * through PlaylistManagerReceiver once onStart registers it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // broadcastManager must be set here because onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio5195_activity_title);
        ViewStub playWrap = (ViewStub) this.findViewById(R.id.music_controls);
        if (playWrap != null) {
            // The control stub is replaced by radio_controls, and NO_ID as the inflated id lets
            // the inflated root keep the id from its own layout.
            playWrap.setLayoutResource(R.layout.radio_controls);
            playWrap.setInflatedId(View.NO_ID);
            View playView = playWrap.inflate();
            if (playView == null) {
                playWrap.setVisibility(View.GONE);
            }
        }

        // The buttons are wired to this activity's onClick, which tells them apart by view id.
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

        boolean autoStartLastTrack;
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip re-measuring itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.accentColor == -1) {
            this.accentColor = ColorHelper.getAccentColor(this);
        }
        // autoStartLastTrack becomes true when the info dialog was showing or a lookup was
        // pending, and it later sets the playlist max age to 0.
        if(savedInstanceState != null) {
            autoStartLastTrack = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = autoStartLastTrack;
            // The restored title is pushed into the view at once, so the control bar shows it
            // before the service connects.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackItem != null) {
                autoStartLastTrack = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            autoStartLastTrack = false;
        }

        Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so recreation does not replay the
        // auto-play request.
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // While the manager is idle, an expandable playlist is loaded from its saved file with the
        // refresh action enabled. Otherwise the list is built in memory from the resource arrays
        // and shown at once. While the manager is busy, the result is awaited through the
        // receiver, with refresh progress shown if it is expanding.
        if(!Radio5195_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio5195_track_types, R.array.Radio5195_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = 86400000L;
                // Example: a restored info dialog sets maxAge to 0 instead of 86400000, which is
                // one day in milliseconds.
                if(this.showingTrackInfo || autoStartLastTrack) {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio5195/radio_playlist_157393_130378_5195";
                expander = expander.withResources(this, R.array.Radio5195_track_files, R.array.Radio5195_track_titles, R.array.Radio5195_track_descriptions, R.array.Radio5195_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Neither a playlist nor a service is set yet at this point, so getPlaylistMode
                // yields SEQUENTIAL.
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            if(savedInstanceState == null) {
                // On a fresh start both flags are recomputed; after recreation the restored values
                // are kept.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio5195_track_types, R.array.Radio5195_track_files);
            }

            if(Radio5195_PlaylistManager.isExpanding(this)) {
                this.updateRefreshItem();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.initialRotationIndex = display.getRotation();
        }

        // -1 asks applyTheme to derive the color from the toolbar theme.
        this.applyTheme(-1);
    }

    /**
     * Asks the manager to rebuild the playlist from resources. A bare playlist carrying path,
     * modes and id goes into the manager's static slot. The intent names the four resource arrays
     * and the file, and SAVE_AFTER_EXPANDING asks for the result to be written. Refresh progress
     * stays shown until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio5195.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio5195_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio5195/radio_playlist_157393_130378_5195";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The shuffle mode is taken from the current state, so a rebuilt list keeps it.
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio5195_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID", R.array.Radio5195_track_files);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio5195_track_titles);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio5195_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio5195_track_types);
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio5195_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshItem();
    }

    /**
     * A row tap starts that row's track; a negative position is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Second step of a ringtone, notification or alarm request. type is the menu group 1, 2 or 3
     * and also the permission request code, so onRequestPermissionsResult maps it back the same
     * way. When storage permission is already granted the sound is set at once, with group 3
     * becoming ringtone type 4.
     */
    private void requestRingtonePermission(int type, int position) {
        this.pendingPermissionRequest = type;
        this.pendingPermissionType = position;
        boolean hasPermission = true;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            hasPermission = false;
        }

        if(!hasPermission) {
            // When the system asks for a rationale, the app's own confirm dialog comes first. OK
            // (-1) makes the system request, while Cancel (-2) or dismissing drops the pending
            // request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case -2:
                                Radio5195.this.pendingPermissionRequest = -1;
                                Radio5195.this.pendingPermissionType = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Radio5195.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio5195.this.pendingPermissionRequest);
                                break;
                            default:
                                Radio5195.this.pendingPermissionRequest = -1;
                                Radio5195.this.pendingPermissionType = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio5195.this.pendingPermissionRequest = -1;
                        Radio5195.this.pendingPermissionType = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt opens directly.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch(type) {
                case 1:
                    this.setAsRingtone(position, 1);
                    break;
                case 2:
                    this.setAsRingtone(position, 2);
                    break;
                case 3:
                    this.setAsRingtone(position, 4);
            }

            // The pending values are cleared here only on the immediate path. On the request paths
            // they stay until the permission result or the dialog clears them.
            this.pendingPermissionRequest = -1;
            this.pendingPermissionType = -1;
        }

    }

    /**
     * Hands one track to SetRingtoneService after several checks, each failing with a toast.
     * External storage must be mounted, a playlist must exist, the index must be valid and the
     * item must not be a live stream. Ringtone type 1 also needs telephony. Types 1, 2 and 4
     * select ringtone, notification and alarm, as getRingtoneTypeName shows.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if("mounted".equals(state)) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if(!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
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
     * First step when system settings are not writable. After confirmation, the system screen for
     * this package opens with request code 50, and onActivityResult continues with the stored
     * group and position.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        this.pendingPermissionRequest = type;
        this.pendingPermissionType = position;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Radio5195.this.pendingPermissionRequest = -1;
                        Radio5195.this.pendingPermissionType = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app157393"));
                        Radio5195.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio5195.this.pendingPermissionRequest = -1;
                        Radio5195.this.pendingPermissionType = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio5195.this.pendingPermissionRequest = -1;
                Radio5195.this.pendingPermissionType = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing the
     * dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Inflates the options menu, then adjusts it. The share item is either shown as an action (2
     * is SHOW_AS_ACTION_ALWAYS) or removed, and the refresh item is kept only when
     * needRefreshAction holds.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            // A refresh started before the menu existed gets its progress shown now that the item
            // can be expanded.
            if(this.progressWhenReady) {
                this.updateRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The group id encodes the action and the item id the row position, so onContextItemSelected
     * can recover both. The track-info entry needs an item. The other entries depend only on the
     * feature switches, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Maps a ringtone type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. 3 and
     * any other value throw IllegalArgumentException, so callers must pass a mapped type rather
     * than a menu group.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringResId;
        switch(ringtoneType) {
            case 1:
                stringResId = R.string.ringtone;
                break;
            case 2:
                stringResId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                stringResId = R.string.alarm_sound;
        }

        return this.getString(stringResId);
    }

    /**
     * Collapses the refresh action view and clears the deferred-progress flag.
     */
    private void hideRefreshProgress() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Shows refresh progress by expanding the action view. With no menu item yet,
     * progressWhenReady becomes true so onCreateOptionsMenu applies it later. Example: called from
     * onCreate before the menu exists, it only sets the flag.
     */
    private void updateRefreshItem() {
        boolean handled = true;
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            handled = false;
        }

        this.progressWhenReady = handled;
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the row saved as listIndex, 0 by default. When both a playlist and a service exist, a
     * pending auto-play request is served or dropped.
     */
    private void refreshPlaylistAdapter() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio5195));
            } else {
                PlaylistAdapter index = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(index != null) {
                    index.setPlaylist(this.playlist);
                }
            }

            SharedPreferences index1 = this.getPreferences(Context.MODE_PRIVATE);
            if(index1 != null) {
                int index2 = index1.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index2);
                }
            }

            if(this.playlist != null && this.audioService != null) {
                boolean same;
                if(this.autoPlayTrack >= 0) {
                    same = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // Auto-play starts when the service is stopped, or when it is paused on a
                    // different playlist; a service paused on this same list stays paused. Either
                    // way the request is consumed.
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if(this.autoPlayPending) {
                    same = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                        this.playTrack(0);
                    }

                    this.autoPlayPending = false;
                }
            }

        }
    }

    /**
     * The item id is the row position and the group id the action. Groups 1 to 3 go through the
     * write-settings and storage permission steps, 4 shares, 6 opens track info, and 11 to 19
     * drive downloads and playback. Any other group, or an item id of -1, is left to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if(index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent audioService;
        switch(groupId) {
            case 1:
                if(this.ringtoneEnabled) {
                    // Write-settings access is checked first. The storage permission step follows,
                    // either directly or after the system settings screen returns.
                    if(this.canWriteSettings()) {
                        this.requestRingtonePermission(groupId, index);
                    } else {
                        this.requestWriteSettingsPermission(groupId, index);
                    }
                }
                break;
            case 2:
                if(this.notificationEnabled) {
                    if(this.canWriteSettings()) {
                        this.requestRingtonePermission(groupId, index);
                    } else {
                        this.requestWriteSettingsPermission(groupId, index);
                    }
                }
                break;
            case 3:
                if(this.alarmEnabled) {
                    if(this.canWriteSettings()) {
                        this.requestRingtonePermission(groupId, index);
                    } else {
                        this.requestWriteSettingsPermission(groupId, index);
                    }
                }
                break;
            case 4:
                // Share text for one row; a missing playlist or item gives a toast instead of a
                // share.
                if(this.shareEnabled) {
                    Intent shareIntent = null;
                    if(this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(index);
                        if(trackItem != null) {
                            String intentText = this.buildShareText(trackItem);
                            if(intentText.length() == 0) {
                                intentText = this.getString(R.string.listening_to, ColorHelper.getColorName(this, this.accentColor));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", intentText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if(this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(index);
                    if(trackItem != null) {
                        trackItem.type.isLiveStream();
                        // The pending item must be set before showDialog, because onPrepareDialog
                        // reads it to choose and start the lookup.
                        this.pendingTrackItem = trackItem;
                        this.showDialog(3);
                    }
                }
                break;
            case 11:
                if(this.playlist != null) {
                    AudioItem trackItem1 = this.playlist.getItem(index);
                    if(trackItem1 != null && trackItem1.isDownloadable() && !trackItem1.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntent matching ignores extras, so an equal earlier one would
                        // otherwise be returned with its old track index.
                        int loadCheck = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = trackItem1.title;
                        // Builds a deferred play command for this track that also names the
                        // playlist, the manager prefix and a load intent for the saved file. The
                        // cache service fires it after the download, and on the intent path
                        // AUTOPLAY is set to true.
                        Intent trackIntent0 = new Intent("com.mivorio.dev130378.app157393.audio.action.PLAY", (Uri)null, this, AudioService.class);
                        trackIntent0.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", index);
                        trackIntent0.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
                        if(playlist != null) {
                            trackIntent0.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_ID", playlist.id);
                        }

                        trackIntent0.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_MANAGER_PREFIX", Radio5195_PlaylistManager.getPrefix());
                        if(trackTitle != null && !trackTitle.isEmpty()) {
                            trackIntent0.putExtra("com.mivorio.dev130378.app157393.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Radio5195_PlaylistManager.createLoadIntent(this, "Radio5195_playlist.json");
                        trackIntent0.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent trackPending = PendingIntent.getService(this, loadCheck, trackIntent0, 0);
                        // A null PendingIntent stops here with a toast, and returning true still
                        // marks the item as handled.
                        if(trackPending == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if(this.audioCacheService != null) {
                            this.audioCacheService.enqueueDownload(trackItem1.uri, false, true, trackPending);
                        } else {
                            Intent trackIntent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            trackIntent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", trackItem1.uri);
                            trackIntent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", true);
                            trackIntent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY_INTENT", trackPending);
                            this.startService(trackIntent);
                        }

                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if(this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(index);
                    if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Plain download without auto-play; live streams and items that are not
                        // downloadable are skipped.
                        if(this.audioCacheService != null) {
                            this.audioCacheService.download(trackItem.uri);
                        } else {
                            audioService = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            audioService.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", trackItem.uri);
                            audioService.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", false);
                            this.startService(audioService);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; this case has no intent
                // fallback.
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem trackItem = this.playlist.getItem(index);
                    if(trackItem != null) {
                        this.audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both start the row's track.
            case 15:
                this.playTrack(index);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    audioService = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(audioService);
                }
                break;
            case 18:
                // Resets a track's saved progress to 0, and for the service's current track
                // playback is reset as well. Other tracks need the cache service. The rows are
                // redrawn only when something was reset.
                if(this.audioService != null && this.playlist != null) {
                    boolean playingThis = false;
                    if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPlayback();
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
                        }
                        playingThis = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
                        playingThis = true;
                    }

                    if(playingThis) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if(this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(index);
                    if(trackItem != null) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(trackItem.uri);
                        } else {
                            // Without the bound cache service, deletion is sent as a DELETE
                            // intent.
                            audioService = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            audioService.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", trackItem.uri);
                            this.startService(audioService);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Request code 50 returns from the system write-settings screen. If access is now granted and
     * a request is pending, it continues into the storage permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionRequest != -1 && this.pendingPermissionType != -1) {
                    this.requestRingtonePermission(this.pendingPermissionRequest, this.pendingPermissionType);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the menu groups that requestRingtonePermission used, mapped
     * here to ringtone types 1, 2 and 4. A granted first result (0) sets the sound for the stored
     * position, and an empty result array does nothing. The pending values are cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int pendingType;
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    pendingType = this.pendingPermissionType;
                    int pendingPermissionType = 1;
                    this.setAsRingtone(pendingType, pendingPermissionType);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    pendingType = this.pendingPermissionType;
                    int pendingPermissionType = 2;
                    this.setAsRingtone(pendingType, pendingPermissionType);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    pendingType = this.pendingPermissionType;
                    int pendingPermissionType = 4;
                    this.setAsRingtone(pendingType, pendingPermissionType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
    }

    /**
     * Dispatches by view id. Play hands this playlist to the service and starts its current index.
     * Prev and next go through the service when it plays this playlist, and otherwise only move
     * the local index and redraw the list. Shuffle toggles, and repeat cycles.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int viewId = v.getId();
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent startINTENT = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    // Without a playlist the index sent is 0.
                    int trackIndex = this.playlist != null?this.playlist.getCurrentIndex():0;
                    startINTENT.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", trackIndex);
                    startINTENT.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
                    this.startService(startINTENT);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    Intent pauseINTENT = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(pauseINTENT);
                }
            } else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    Intent stopINTENT = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(stopINTENT);
                }
            } else {
                if(viewId == R.id.prev) {
                    if(this.isPlayingThisPlaylist()) {
                        Intent prevINTENT = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(prevINTENT);
                    } else if(this.playlist != null) {
                        // When this list is not playing, the selection moves locally, so the next
                        // play starts from the new index.
                        this.playlist.previous();
                        RecyclerView.Adapter prevINTENT1 = this.recyclerView.getAdapter();
                        if(prevINTENT1 != null) {
                            prevINTENT1.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if(viewId == R.id.next) {
                    if(this.isPlayingThisPlaylist()) {
                        Intent nextINTENT = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(nextINTENT);
                    } else if(this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter prevINTENT2 = this.recyclerView.getAdapter();
                        if(prevINTENT2 != null) {
                            prevINTENT2.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if(viewId == R.id.indicator_shuffle) {
                    Playlist.ShuffleMode currentShuffleMode = this.getPlaylistMode();
                    if(currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if(viewId == R.id.indicator_repeat) {
                    // A missing playlist or repeat mode counts as OFF. The cycle runs OFF,
                    // ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
                    Playlist.RepeatMode currentRepeatMode1 = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch(currentRepeatMode1) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Applies a shuffle mode to the activity's and the service's playlists, which may be the same
     * object. It stores the mode's name under PLAYLIST_MODE and shows the status text if one is
     * given. Menu items pass null, so they change the mode without a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newShuffleMode, String statusText) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = newShuffleMode;
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if(statusText != null && statusText.length() > 0) {
            this.showToast(statusText);
        }

    }

    /**
     * Sends the repeat mode to the service through its setter and sets it on the activity
     * playlist. It then stores the mode under REPEAT_MODE and shows the status text when one is
     * given.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String statusText) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(newRepeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = newRepeatMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if(statusText != null && statusText.length() > 0) {
            this.showToast(statusText);
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the lookup and dialog state for onCreate. The scroll offset is read from the live
     * dialog only while it shows, so a hidden dialog saves no offset and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled with interruption and dropped along with the pending item;
        // the service binding itself was released in onStop.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * For a manager-backed playlist, the status EXPANDED triggers a new expansion and SAVED a
     * reload with a one-day max age. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio5195_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds AudioService with a START intent unless a binding exists or is under way. It then
     * registers the three local receivers if they are absent and refreshes the controls. The
     * player type read from preferences is only stored in this field.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stays true until onStop, which keeps a repeated onStart from binding
        // twice.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startINTENT = new Intent("com.mivorio.dev130378.app157393.audio.action.START", (Uri)null, this, AudioService.class);
            startINTENT.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
            this.bindService(startINTENT, this.serviceConnection, 1);
        }

        if(this.audioReceiver == null) {
            // AudioServiceReceiver handles these five actions: state, title, position, track
            // change and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app157393.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app157393.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Radio5195.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app157393.Radio5195.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app157393.Radio5195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app157393.Radio5195.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app157393.Radio5195.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app157393.Radio5195.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Radio5195.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // The final refresh updates the controls when the service is already bound as the activity
        // returns.
        this.refreshPlaybackUi();
    }

    /**
     * Undoes onStart. It saves a manager-backed playlist unless a save is already running, cancels
     * the cache sync, unbinds the service and unregisters the receivers. It also drops cached
     * views so they are looked up again, and hides refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Radio5195_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if("com.mivorio.dev130378.app157393.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    /**
     * Reconciles cache records with the files in storage and with what the service is doing, then
     * redraws the list if any record changed. radio must be set before execute, and the loop
     * checks for cancellation between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio5195 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            if(this.radio.playlist != null && this.radio.audioCacheService != null) {
                // When storage is unavailable every file check reports missing, so persistent
                // items lose that flag and downloaded ones drop to NONE.
                boolean wifiConnected = NetworkUtils.isStorageAvailable();
                boolean checkDownloads = NetworkUtils.isOnline();
                int count;
                int i;
                if(this.radio.audioService != null) {
                    boolean isCurrentPlaylist = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if(isCurrentPlaylist) {
                        currentTrack = this.radio.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    count = this.radio.playlist.size();
                    modified = false;

                    // For each item, a persistent record whose file is gone loses persistence. A
                    // DOWNLOADED record becomes persistent when its file exists and NONE
                    // otherwise. A QUEUED record restarts its download when isOnline reports true.
                    // A PLAYING or STREAMING record on any track other than the current one
                    // becomes STOPPED.
                    for(i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.radio.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            // When the service plays another list, currentTrack is
                            // AudioItem.empty(), and isCurrentPlaylist alone decides the checks
                            // below.
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            boolean exists;
                            if(this.radio.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(uri);
                                if(cacheItem.persistent) {
                                    exists = false;
                                    if(wifiConnected && this.radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File cacheState = new File(this.radio.audioCacheService.getCachedPath(cacheItem.fileName));
                                        exists = cacheState.exists();
                                    }

                                    if(!exists) {
                                        this.radio.audioCacheService.setPersistent(uri, false);
                                        modified = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    exists = false;
                                    if(wifiConnected && this.radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File state = new File(this.radio.audioCacheService.getCachedPath(cacheItem.fileName));
                                        exists = state.exists();
                                    }

                                    if(exists) {
                                        this.radio.audioCacheService.setPersistent(uri, true);
                                    } else {
                                        this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }

                                CacheItem.CacheState cacheState1 = cacheItem.state;
                                if(checkDownloads && cacheState1 == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.radio.audioCacheService.download(item.uri);
                                    }
                                } else if((cacheState1 == CacheItem.CacheState.PLAYING || cacheState1 == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. A stopped service changes
                            // nothing.
                            if(isCurrentPlaylist && isCurrentTrack) {
                                if(this.radio.audioService.isPlaying()) {
                                    if(this.radio.audioService.isStreaming()) {
                                        this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    modified = true;
                                } else if(this.radio.audioService.isPaused()) {
                                    this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    count = this.radio.playlist.size();
                    modified = false;

                    for(i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.radio.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.radio.audioCacheService.containsItem(uri)) {
                                boolean exists;
                                CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(uri);
                                if(cacheItem.persistent) {
                                    exists = false;
                                    if(wifiConnected && this.radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File state = new File(this.radio.audioCacheService.getCachedPath(cacheItem.fileName));
                                        exists = state.exists();
                                    }

                                    if(!exists) {
                                        this.radio.audioCacheService.setPersistent(uri, false);
                                        modified = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    exists = false;
                                    if(wifiConnected && this.radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File state = new File(this.radio.audioCacheService.getCachedPath(cacheItem.fileName));
                                        exists = state.exists();
                                    }

                                    if(exists) {
                                        this.radio.audioCacheService.setPersistent(uri, true);
                                    } else {
                                        this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

            // The flag reports whether any record was written.
            return Boolean.valueOf(modified);
        }

        /**
         * Redraws the list only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!this.isCancelled() && changed.booleanValue()) {
                if(this.radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED updates the
     * buttons, blinking, seek bar and title according to the state and then redraws the rows. The
     * other actions update the position, the title or the error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Radio5195.this.isPlayingThisPlaylist()) {
                ;
            } else if("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant, since
                // valueOf accepts nothing else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    // Preparing shows pause and clears the time, so the controls react before
                    // audio starts.
                    case Preparing:
                        if(Radio5195.this.audioService != null) {
                            Radio5195.this.setTrackTitle(Radio5195.this.audioService.getNowPlayingText());
                        }

                        Radio5195.this.updatePlayPauseButtons(true);
                        Radio5195.this.stopBlinking();
                        if(Radio5195.this.seekBar != null) {
                            Radio5195.this.seekBar.setProgress(0);
                        }

                        Radio5195.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio5195.this.resetSeekBar();
                        Radio5195.this.updatePlayPauseButtons(false);
                        Radio5195.this.stopBlinking();
                        // When playback stops, the title is cleared unless it already shows the
                        // no_track placeholder.
                        if(Radio5195.this.statusText != null && !Radio5195.this.statusText.equals(Radio5195.this.getString(R.string.no_track))) {
                            Radio5195.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi restarts the one-second progress updater, which ended
                        // itself when playback last paused or stopped.
                        Radio5195.this.refreshPlaybackUi();
                        Radio5195.this.updatePlayPauseButtons(true);
                        Radio5195.this.stopBlinking();
                        break;
                    // Paused keeps the last position and makes the time blink.
                    case Paused:
                        Radio5195.this.updatePlayPauseButtons(false);
                        Radio5195.this.startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter1 = Radio5195.this.recyclerView.getAdapter();
                if(adapter1 != null) {
                    adapter1.notifyDataSetChanged();
                }
            } else {
                int position;
                String title;
                if("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Radio5195.this.seekBar != null) {
                        // The position extra defaults to 0 when absent.
                        position = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
                        Radio5195.this.seekBar.setProgress(position);
                        Radio5195.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
                        Radio5195.this.setTimeText(TimeFormatter.format(position));
                    }
                } else if("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    title = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track placeholder. A real title that
                    // arrives while the service is stopped is blanked unless the current title is
                    // the placeholder. Example: stopped with title Song, new text Song 2 shows an
                    // empty title.
                    if(title != null && title.length() != 0) {
                        if(Radio5195.this.audioService != null && Radio5195.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio5195.this.statusText != null && !Radio5195.this.statusText.equals(Radio5195.this.getString(R.string.no_track))) {
                            title = "";
                        }
                    } else {
                        title = Radio5195.this.getString(R.string.no_track);
                    }

                    Radio5195.this.setTrackTitle(title);
                } else if(!"com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED".equals(action)) {
                    if("com.mivorio.dev130378.app157393.broadcast.ERROR".equals(action)) {
                        // An ERROR broadcast puts its message, when present, in the title line.
                        title = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.ERROR_MESSAGE");
                        if(title != null) {
                            Radio5195.this.setTrackTitle(title);
                        }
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

    /**
     * Reacts to the manager's results. A loaded or expanded playlist replaces the activity's list
     * with repeat OFF and the current shuffle mode, is synced with the service and shown. It is
     * handed to the service when the service had no list or the same one. A missing saved file
     * triggers expansion, and expansion success or failure hides refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev130378.app157393.Radio5195.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean autoPlay = false;
                // autoPlay can only become true when a service is present, which the handover
                // below relies on.
                if(Radio5195.this.audioService != null) {
                    autoPlay = Radio5195.this.audioService.getPlaylist() == null || Radio5195.this.audioService.getPlaylist().isSameAs(Radio5195.this.playlist);
                }

                Playlist.RepeatMode loadedRepeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before the playlist is replaced, so it comes from the
                // previous list, the service or SEQUENTIAL.
                Playlist.ShuffleMode loadedShuffleMode = Radio5195.this.getPlaylistMode();
                Playlist playlist = Radio5195_PlaylistManager.getLoadedPlaylist();
                if(playlist != null) {
                    Radio5195.this.playlist = playlist;
                    Radio5195.this.playlist.repeatMode = loadedRepeatMode;
                    Radio5195.this.playlist.shuffleMode = loadedShuffleMode;
                    Radio5195.this.syncWithService(Radio5195.this.playlist);
                    Radio5195.this.refreshPlaylistAdapter();
                    // A loaded list is saved again at once. The expanded branch below does not
                    // save, because the expand request already asked for saving after expanding.
                    Radio5195.this.savePlaylist();
                    if(autoPlay) {
                        Radio5195.this.audioService.setPlaylist(Radio5195.this.playlist);
                        Radio5195.this.audioService.playerType = 3;
                    }

                    Radio5195.this.refreshPlaybackUi();
                    // A service paused on this list makes the time blink, as on connection.
                    if(Radio5195.this.audioService != null && Radio5195.this.isPlayingThisPlaylist()
                            && Radio5195.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio5195.this.startBlinking();
                    }
                }
            } else if("com.mivorio.dev130378.app157393.Radio5195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio5195.this.expandPlaylist();
            } else {
                if("com.mivorio.dev130378.app157393.Radio5195.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean autoPlay2 = false;
                    if(Radio5195.this.audioService != null) {
                        autoPlay2 = Radio5195.this.audioService.getPlaylist() == null || Radio5195.this.audioService.getPlaylist().isSameAs(Radio5195.this.playlist);
                    }

                    Playlist.RepeatMode loadedRepeatMode2 = Playlist.RepeatMode.OFF;
                    Playlist.ShuffleMode loadedShuffleMode2 = Radio5195.this.getPlaylistMode();
                    Playlist playlist1 = Radio5195_PlaylistManager.getLoadedPlaylist();
                    if(playlist1 != null) {
                        Radio5195.this.playlist = playlist1;
                        Radio5195.this.playlist.repeatMode = loadedRepeatMode2;
                        Radio5195.this.playlist.shuffleMode = loadedShuffleMode2;
                        Radio5195.this.syncWithService(Radio5195.this.playlist);
                        Radio5195.this.refreshPlaylistAdapter();
                        if(autoPlay2) {
                            Radio5195.this.audioService.setPlaylist(Radio5195.this.playlist);
                            Radio5195.this.audioService.playerType = 3;
                        }
                    }

                    Radio5195.this.hideRefreshProgress();
                } else if(!"com.mivorio.dev130378.app157393.Radio5195.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    if("com.mivorio.dev130378.app157393.Radio5195.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String statusString = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS");
                        if(statusString != null) {
                            // A status name that is not a PlaylistStatus constant makes valueOf
                            // throw. Only ERROR_EXPANDING changes the UI, by hiding refresh
                            // progress.
                            PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                            switch(status) {
                                case ERROR_SAVING:
                                case ERROR_LOADING:
                                    break;
                                case ERROR_EXPANDING:
                                    Radio5195.this.hideRefreshProgress();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }

        }
    }
}
