/*
 * Runs a radio playlist screen: a list of stations or tracks with play, pause and stop controls,
 * track-info dialogs, sharing, and a context menu for ringtone, download and cache actions.
 * Playback goes through a bound AudioService, and playlist loading, expanding and saving go
 * through Radio12821_PlaylistManager, which answers with local broadcasts. Those broadcasts, and
 * AudioService's own state broadcasts, arrive at inner receivers that update the shared fields
 * `playlist`, `audioService` and the cached views. onStart binds the service and registers the
 * receivers, and onStop unbinds, unregisters and saves, so every service and broadcast interaction
 * happens between those two calls. Setting a sound needs up to two permission round trips, and the
 * pending request is carried across them in pendingType and pendingTrackIndex.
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

public class Radio12821 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	private static boolean enabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it about this activity with the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker compatHelper = new MivorioActivity.ParentChecker();

	/**
	 * Intent extra holding a track index to start on launch; onCreate reads it only when there is
	 * no saved state, so recreating the activity does not replay it.
	 */
	private static final String EXTRA_AUTOPLAY = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Keys for the activity's private preferences, written by saveListPosition; updateList reads
	 * the list index back to restore the scroll position.
	 */
	private static final String TAG_PLAYER_STATE = "playerState";
	private static final String TAG_LIST_INDEX = "listIndex";
	private static final String TAG_CURRENT_TRACK = "currentTrack";
	/**
	 * Bundle keys used to restore an open or pending track-info dialog and its text after the
	 * activity is recreated.
	 */
	private static final String TAG_SHOW_TRACK_INFO = "ShowingTrackInfo";
	private static final String TAG_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TAG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TAG_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TAG_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TAG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TAG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TAG_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TAG_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Bundle keys for the refresh-menu state; they let a refresh animation requested before
	 * recreation resume once the menu exists again.
	 */
	private static final String TAG_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String TAG_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String TAG_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String TAG_STATUS_TEXT = "StatusText";
	/**
	 * Bundle key for lastBadHtml, so the URL recorded there survives recreation.
	 */
	private static final String TAG_BAD_TRACK_HTML = "LastBad7Html";

	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog. The first
	 * shows the info, and the second is a progress dialog whose preparation starts the fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen. It differs from the codes 1 to 3 that
	 * setSoundWithPermission passes to requestPermissions, so onActivityResult and
	 * onRequestPermissionsResult cannot confuse the two.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists. Receivers compare it
	 * with the no_track string, and it is saved in the bundle.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated once in onCreateDialog and then refilled by each onPrepareDialog.
	 * onSaveInstanceState reads its scroll view to keep the reading position.
	 */
	private View trackInfoView;
	/**
	 * Track-info texts filled by showTrackInfo. onPrepareDialog hides the section of any text that
	 * is null or empty.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog is in flight. It is
	 * saved to the bundle so onCreate can tell that a fetch was interrupted.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;  // track html we could not parse, so we don't repeatedly call it
	/**
	 * True when the playlist comes from the manager service and not straight from resources; it
	 * decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service are ready. Service
	 * connection and updateList each check it, whichever comes last.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, null until the options menu is created. refreshProgressPending records an
	 * animation requested while it was null, and onCreateOptionsMenu starts it later.
	 */
	private MenuItem refreshItem;
	private boolean refreshProgressPending;
	/**
	 * Whether the refresh action belongs in the menu; onCreateOptionsMenu removes the item when
	 * this is false.
	 */
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi cacheBinding;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means unset; onCreate then replaces it with the accent colour. It is also used to name a
	 * colour in share text when nothing else is available.
	 */
	int themeColor = -1;
	/**
	 * Sound request waiting on a permission step. Type 1, 2 and 3 mean ringtone, notification and
	 * alarm, matching the context-menu groups, and -1 in either field means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Colours for the control views; applyThemeColor overwrites both before they are used.
	 */
	private int defaultColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * serviceBound is set by the connection callback. serviceBindRequested stops onStart and
	 * playTrack from binding twice while a bind is still pending. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Gate the context-menu entries and their handlers. Nothing in this class assigns them after
	 * this, so sound entries stay off while sharing stays on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareEnabled = true;
	/**
	 * Visibility the next blink tick applies to the time view; each tick flips it.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so runnables posted from task callbacks run on the thread that
	 * created the activity, where dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from EXTRA_AUTOPLAY, or -1 for none; it is cleared once it has been used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect it takes the service from the binder, refreshes the controls and starts the blink
	 * if our playlist is paused. It then reconciles playlists. If the service holds a non-empty
	 * playlist that isSameAs ours, we adopt the service's object so index and state are shared. If
	 * the service holds nothing, we hand ours over. If the service holds a different playlist, it
	 * is left alone. Finally it plays any requested autoplay track.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
			serviceBound = true;
			updateNowPlayingUi();

			// if playlist is playing and is paused, start blink
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// replace current playlist with audio service playlist if they are the same playlist
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// playlist not loaded in audio service, do so now
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit autoplay index wins over the pending start at track 0. Both flags
				// are cleared and the method returns, so the track does not start twice.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * On connect it switches the cache service to "audio_cache.dat" and then asks it to merge and
	 * delete "Radio12821_cache.dat". The switch comes first, so the merge runs with the shared
	 * file already active. Disconnect clears the bound flag and cacheBinding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio12821_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Flips the time view on each tick, which makes it blink while paused. Paths that stop the
	 * blinker set the view back to VISIBLE, because a tick can leave it hidden.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Updates the time display from the service position and reposts itself every 1000 ms only
	 * while the service reports playing, so the loop ends on its own after pause or stop. A
	 * position of -1 shows "0:00". It posts on the seek bar when one exists and otherwise on the
	 * time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// if audio service hasn't been created or bound yet, exit here
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int trackPosition = audioService.getPosition();
				if (trackPosition != -1) {
					seekBar.setProgress(trackPosition);
					setCurrentTimeText(TimeFormatter.format(trackPosition));
				} else {
					seekBar.setProgress(trackPosition);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000L);
				}
				return;
			}

			int trackPosition = audioService.getPosition();
			if (trackPosition != -1) {
				setCurrentTimeText(TimeFormatter.format(trackPosition));
			} else {
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				currentTimeView.postDelayed(this, 1000L);
			}
		}
	};

	/**
	 * Builds share text wrapped in the listening_to string. If the title is empty, the URI alone
	 * is used with no details. Otherwise the non-empty artist, year and album are added in
	 * parentheses, comma-separated in that order, and a shareable URI is appended after a space.
	 * Example: title "Morning", no artist, year "2001", album "Live" gives "Morning (2001, Live)".
	 * The variable named track holds the year.
	 */
	private String describeTrack(AudioItem audioItem) {
		String ret = "";
		if (audioItem != null) {
			ret = audioItem.title;
			if (ret == null || ret.length() == 0) {
				ret = audioItem.uri;
				if (ret != null && ret.length() > 0) {
					ret = audioItem.uri;
				} else {
					ret = "";
				}
			} else {

				// append artist/track/album info
				String artist = audioItem.artist;
				String track = audioItem.year;
				String album = audioItem.album;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasTrack = track != null && track.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				if (hasArtist || hasTrack || hasAlbum) {
					ret = ret + " (";
					if (hasArtist) {
						ret = ret + artist;
						if (hasTrack) {
							ret = ret + ", " + track;
						}
						if (hasAlbum) {
							ret = ret + ", " + album;
						}
					} else if (hasTrack) {
						ret = ret + track;
						if (hasAlbum) {
							ret = ret + ", " + album;
						}
					} else if (hasAlbum) {
						ret = ret + album;
					}
					ret = ret + ")";
				}

				// append the track url
				if (audioItem.hasShareableUri()) {
					if (ret.length() > 0) {
						ret = ret + " ";
					}
					ret = ret + audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, ret);
	}

	/**
	 * Records the request, then checks storage permission. If a rationale is due, a confirm dialog
	 * asks first and its OK requests permission using pendingType as the request code. Otherwise
	 * permission is requested at once with type as the code. onRequestPermissionsResult maps codes
	 * 1 to 3 back to sound types. With permission already granted, it dispatches right away and
	 * clears the pending values.
	 */
	private void setSoundWithPermission(int type, int trackIndex) {
		this.pendingType = type;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingType still holds the type here, because only the
										// cancel and negative paths reset it.
										ActivityCompat.requestPermissions(Radio12821.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingType = -1;
										pendingTrackIndex = -1;
										break;
									default:
										pendingType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingType = -1;
								pendingTrackIndex = -1;
							}
						}
					);
					return;
			}

			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}

		switch (type) {
			case 1:
				startSetSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the manager service to load the saved json playlist, passing minLoadInterval as the
	 * maximum-age extra. The reply comes to PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylist(long minLoadInterval) {
		// start playlist manager service, which will respond with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio12821.PlaylistManager.action.LOAD", null, this, Radio12821_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio12821_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.MAX_AGE_MILLISECS", minLoadInterval);
		startService(intent);
	}

	/**
	 * Called when an info fetch completes. Task and pending item are cleared first, so cancel
	 * handling and onSaveInstanceState no longer see a fetch in flight. The UI work is posted to
	 * the handler: it removes the progress dialog, fills the info fields and shows the info
	 * dialog.
	 */
	void showTrackInfo(final AudioItem trackItem, final StreamInfo trackResult) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastText = "";
                    // Compared with ==, so only null or the very object StreamInfo.empty()
                    // returns takes this branch.
                    if (null == trackResult || trackResult == StreamInfo.empty()) {
                        trackInfoTitle = trackItem.title;
                    } else {
                        String sep = System.getProperty("line.separator");
                        // With a song title, the result is the item title, two line separators,
                        // then the song title; otherwise it is the item title alone.
                        trackInfoTitle = trackResult.getSongTitle().length() > 0 ? trackItem.title + sep + sep + trackResult.getSongTitle() : trackItem.title;

                        // Stream status is online when streamStatus is non-zero; listener counts
                        // and bitrate follow, one per line.
                        shoutcastText = getString(trackResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, trackResult.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, trackResult.bitrate);
                    }
					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are blanked each time, so sections left over from an
					// earlier item are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * The same click listener serves OK and Cancel and tells them apart by the button value. Back
	 * or outside-touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when the service reports playing and its playlist is ours; otherwise
		// play is shown, so another screen's playback never shows here as playing.
		isPlaying = isPlaying && this.isPlaylistPlaying();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is connected, the name is non-empty and the cached path
	 * exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * True for any non-null URL other than the one recorded in lastBadHtml; onPrepareDialog skips
	 * the live-stream fetch when it is false.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Records the request and asks for confirmation. OK opens the system write-settings screen for
	 * this package, and onActivityResult with WRITE_SETTINGS_PERMISSION_REQUEST retries
	 * setSoundWithPermission. Cancel or back clears the pending values.
	 */
	private void requestWriteSettings(final int type, final int trackIndex) {
		this.pendingType = type;
		this.pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int button) {
					switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev130378.app157393"));
							startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingType = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					pendingType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	// hands the loaded playlist to the audio service, keeping the track it is on
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing until both the service and the new playlist exist. If the service has no
		// playlist, the new one is handed over without index or state changes.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				// When the service still holds the activity's current playlist (isEqualTo), the
				// index is not recomputed. When it holds an unrelated playlist, the method returns
				// without replacing it.
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's saved index is trusted only when the new playlist's item there
					// matches the service's current item. Otherwise the current item is searched in the new
					// playlist, first as an item and then by URL. The result is -1 when it is
					// absent or when nothing is current.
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
				// The new playlist takes the service's playback state, so paused or playing is not
				// lost in the swap.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused, so rapid toggles replace its text and do not queue a row of
			// toasts.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * A colour of -1 means "derive it": the text colour of the toolbar theme becomes defaultColor.
	 * If that attribute is missing, the previous defaultColor stays. tintColor is then derived
	 * from defaultColor, but only defaultColor is applied to the play, pause and stop icons and to
	 * the two texts.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int currentTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (currentTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, currentTheme));
				this.defaultColor = color;
			}
		} else {
			this.defaultColor = color;
		}
		this.tintColor = this.defaultColor;
		int swatchTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (swatchTheme != 0) {
			this.tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, swatchTheme), this.defaultColor);
		}
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.defaultColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.defaultColor);
		}
		view = (ImageView) findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * telephony when the sound is a ringtone. Each failure shows its own toast and stops. On
	 * success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void startSetSound(final int trackIndex, final int soundType) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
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
	 * The playlist index is set before the service gets the playlist, so the service sees the
	 * chosen track as current. The item is read from the adapter, so nothing starts when there is
	 * no adapter or no item at that position.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
 			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// updateNowPlayingUi only sets the title when titleView is null, so clearing it here
			// makes the next refresh show the new track's title.
			titleView = null;

			// Binding through the play intent connects the activity if it is not yet bound; the
			// connection callback then refreshes the UI.
			if (!this.serviceBound) {
				this.serviceBindRequested = true;
				bindService(playIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the view is missing, so it is saved and compared with
		// the latest value.
		this.statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException. Callers here pass only those three.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Starts a playlist expansion. A descriptor with path, automatic expansion, the current
	 * shuffle mode, repeat off and this class name as id is stored through the manager's static
	 * setter, and the resource arrays go in the intent. SAVE_AFTER_EXPANDING makes the manager
	 * write the json as well. The answer comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	void expandPlaylist() {
		// start playlist manager service
		Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio12821.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio12821_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio12821/radio_playlist_157393_130378_12821";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio12821_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILES_RES_ID", R.array.Radio12821_track_files);
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio12821_track_titles);
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio12821_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio12821_track_types);
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio12821_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// If the menu does not exist yet, this only sets refreshProgressPending and
		// onCreateOptionsMenu starts the animation later.
		startRefreshAnimation();
	}

	void updateList() {
		if (this.recyclerView == null) {
			return;
		}
		// The adapter is created on the first call; later calls swap its playlist and keep the
		// adapter.
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio12821));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		// scroll to previous position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(TAG_LIST_INDEX, 0);
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(listIndex);
		}

		// Autoplay runs only when the service is stopped, or paused on a different playlist, so a
		// paused session of this playlist is not restarted. autoPlayTrack is cleared even when
		// nothing plays, so the request is used at most once.
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean playlistsMatch = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch)) {
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				if (!this.autoPlayPending) {
					return;
				}
				boolean playlistsMatch = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch)) {
					playTrack(0);
				}
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * Preferences file named for audio activities in general, so shuffle and repeat settings
	 * written here are shared with any code reading that file.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev130378.app157393.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Returns the activity playlist's shuffle mode, else the service's, else SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode ret = null;
		if (ret == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			ret = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return ret;
	}

	/**
	 * Sets the mode on both playlists, which may be one object, and stores its name under
	 * PLAYLIST_MODE. A toast appears only for non-empty text; menu callers pass null to stay
	 * silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The service gets the mode through its setter, the local playlist directly, and the name is
	 * stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void saveListPosition() {
		if (this.layoutManager == null) {
			return;
		}
		// -1 means no row is fully visible, for example with an empty list, so 0 is stored.
		int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (pos == -1) {
			pos = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(TAG_LIST_INDEX, pos);
				if (this.playlist != null) {
					editor.putString(TAG_PLAYER_STATE, this.playlist.playerState.name());
					editor.putInt(TAG_CURRENT_TRACK, this.playlist.getCurrentIndex());
				}
                editor.commit();
			}
		}
	}

	/**
	 * True when the service's playlist isSameAs ours, whether it is playing or not. Many paths use
	 * it to decide whether service events concern this screen.
	 */
	private boolean isPlaylistPlaying() {
		return this.audioService != null &&
				this.playlist != null &&
				this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	private boolean hasWriteSettingsPermission() {
		// Before Android M no runtime grant exists for writing settings, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony, so only a reported
		// PHONE_TYPE_NONE blocks ringtones.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation() {
		if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshProgressPending = false;
        } else {
            this.refreshProgressPending = true;
        }
	}

	private void stopRefreshAnimation() {
        // Clearing refreshProgressPending also drops any request that was waiting for the menu.
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshProgressPending = false;
	}

	/**
	 * Acts only when the service's playlist is ours. An active service shows its title (when the
	 * title view was cleared), its position, and starts the one-second progress loop while
	 * playing. An inactive service shows "0:00". Play and pause buttons follow in both cases.
	 */
	private void updateNowPlayingUi() {
		if (this.audioService != null && this.isPlaylistPlaying()) {
			if (this.audioService.isActive()) {
				if (this.titleView == null) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}

				int trackPosition = this.audioService.getPosition();
				String timeText;
				if (trackPosition != -1) {
					timeText = TimeFormatter.format(trackPosition);
				} else {
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);

				if (this.audioService.isPlaying() && this.currentTimeView != null) {
					this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}

			boolean isPlaying = this.audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	/**
	 * The playlist is handed over through the manager's static setter before the service starts,
	 * because the intent carries only the file name.
	 */
	private void savePlaylist() {
		// start playlist manager service
		Intent intent = new Intent("com.mivorio.dev130378.app157393.Radio12821.PlaylistManager.action.SAVE", null, this, Radio12821_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.FILENAME", "Radio12821_playlist.json");
		Radio12821_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id names the action and the item id carries the row position;
	 * onContextItemSelected decodes both. Track info is added only when the row has an item, and
	 * the ringtone entry also needs telephony.
	 */
	@Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem audioItem;
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			audioItem = this.playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio12821_activity_title);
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
		return compatHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the write-settings screen returns, the request is retried only if both pending
		// values survived. The retry may still need the storage permission step.
		switch (requestCode) {
			case WRITE_SETTINGS_PERMISSION_REQUEST:
				if (hasWriteSettingsPermission()) {
					if (pendingType != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(this.pendingType, this.pendingTrackIndex);
					}
				} else {
					pendingType = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands this playlist to the service and starts at its current index, or 0
			// without a playlist. Pause and stop go to whichever playlist the service holds.
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
 					this.audioService.playerType = 3;
					Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int currentTrack = 0;
					if (this.playlist != null)
						currentTrack = this.playlist.getCurrentIndex();
					playIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", currentTrack);
					playIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (this.isPlaylistPlaying()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();	// set prev as current only, don't play
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlaylistPlaying()) {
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
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no playlist
				// or a null mode, OFF is assumed, so the first tap sets ONE_TRACK.
				switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

	@Override
    public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id carries the row position; -1 means an item not built by
		// onCreateItemContextMenu and goes to the base class.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		AudioItem audioItem;
		Intent notificationIntent = null;
		switch (menuItem.getGroupId()) {
			// Groups 1 to 3 set a sound when allowed. With write-settings permission they go on to
			// the storage check; otherwise the settings screen is requested first. The menu event
			// counts as handled either way.
			case 1:
				if (ringtoneAllowed) {
					if (hasWriteSettingsPermission()) {
						setSoundWithPermission(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				return true;
			case 2:
				if (notificationAllowed) {
					if (hasWriteSettingsPermission()) {
						setSoundWithPermission(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				return true;
			case 3:
				if (alarmAllowed) {
					if (hasWriteSettingsPermission()) {
						setSoundWithPermission(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				return true;
			// Builds share text from the row's item. If the text is empty, a sentence naming the
			// theme colour is used.
			case 4:
				if (shareAllowed) {
					if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String trackTitle = describeTrack(audioItem);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to, ColorHelper.getColorName(this, this.themeColor));
                            }

                            notificationIntent = new Intent(Intent.ACTION_SEND);
                            notificationIntent.setType("text/plain");
                            notificationIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

					if (notificationIntent != null) {
						startActivity(notificationIntent);
					}
				}
				return true;
			// Stores the item and shows the progress dialog; onPrepareDialog for that dialog picks
			// the fetch task and starts it.
			case 6:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						this.pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			// Queues a download and passes a PendingIntent that plays the row through AudioService
			// with this playlist's id. The intent also carries a second PendingIntent that reloads
			// the playlist json. The connected cache service takes the request directly; otherwise
			// an intent starts the cache service.
			case 11:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator.next().
						// With flags 0, an equal intent under the same code would return the
						// existing PendingIntent with its old extras.
						int requestCode = IdGenerator.next();
						Playlist playlist = this.playlist;
						String title = audioItem.title;
						Intent downloadIntent = new Intent("com.mivorio.dev130378.app157393.audio.action.PLAY", null, this, AudioService.class);
						downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.TRACK_INDEX", position);
						downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
						if (playlist != null)
							downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_ID", playlist.id);
						downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_MANAGER_PREFIX", Radio12821_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.TITLE", title);
						Intent reloadIntent = Radio12821_PlaylistManager.createLoadIntent(this, "Radio12821_playlist.json");
						downloadIntent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));
						PendingIntent actionIntent = PendingIntent.getService(this, requestCode, downloadIntent, 0);
						// A null PendingIntent means playback cannot be scheduled, so the download
						// is not queued.
						if (actionIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if (this.audioCacheService != null) {
							this.audioCacheService.enqueueDownload(audioItem.uri, false, true, actionIntent);
						} else {
							Intent intent2 = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", audioItem.uri);
							intent2.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", true);
							intent2.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY_INTENT", actionIntent);
							startService(intent2);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				return true;
			// Downloads without autoplay, and only for downloadable items that are not live
			// streams.
			case 12:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev130378.app157393.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			case 13:
				if (this.playlist != null && this.audioCacheService != null) {
					audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			// Both groups just play the row.
			case 14:
			case 15:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only when the row is the current track of the service's playlist,
			// so a menu on another row has no effect.
			case 16:
				if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					notificationIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(notificationIntent);
				}
				return true;
			case 17:
				if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					notificationIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(notificationIntent);
				}
				return true;
			// Resets saved progress to 0. For the current track of the service's playlist,
			// playback is reset as well. Otherwise only the cache entry is reset, which needs the
			// cache service. The list redraws only when something changed.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean handled = false;
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						this.audioService.resetPlayback();

						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
						}
						handled = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
						handled = true;
					}
					if (handled) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case 19:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCached(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev130378.app157393.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app157393.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
    }

	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list, restores saved state, then starts loading the playlist.
        // The theme colour is applied last.
        super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio12821_activity_title);

		// create audio controls view
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

        // The layout must contain the recycler; it is used here without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.themeColor == -1) {
			this.themeColor = ColorHelper.getAccentColor(this);
		}

		boolean showTrackInfoAfterBind = false;
		// Restores the dialog state and the title. A saved pendingTrackItem means an info fetch
		// was cut off, which affects the playlist load age below.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean(TAG_SHOW_TRACK_INFO);
			this.lastBadHtml = savedInstanceState.getString(TAG_BAD_TRACK_HTML);
			this.pendingTrackItem = savedInstanceState.getParcelable(TAG_GETTING_TRACK_INFO);
			if (this.pendingTrackItem != null) {
				showTrackInfoAfterBind = true;
			}
			this.trackInfoTitle = savedInstanceState.getString(TAG_TRACK_INFO_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(TAG_TRACK_INFO_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(TAG_TRACK_INFO_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(TAG_TRACK_INFO_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(TAG_TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(TAG_TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(TAG_TRACK_INFO_SCROLL_Y, 0);
			this.statusText = savedInstanceState.getString(TAG_STATUS_TEXT);
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.refreshProgressPending = savedInstanceState.getBoolean(TAG_PROGRESS_WHEN_READY);
			this.refreshNeeded = savedInstanceState.getBoolean(TAG_NEED_REFRESH_ACTION);
			this.playlistExpandable = savedInstanceState.getBoolean(TAG_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
		// The start-at-0 request is off at launch; only an explicit EXTRA_AUTOPLAY index starts
		// playback.
		this.autoPlayPending = false;

		// While the manager is busy, nothing is started; the activity only restores flags and the
		// refresh animation and waits for its broadcast.
		if (!Radio12821_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio12821_track_types, R.array.Radio12821_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				// The maximum age is 0 when an info dialog is open or pending and 24*60*60*1000 =
				// 86,400,000 ms (one day) otherwise. Both branches call loadPlaylist with that
				// value.
				long minLoadInterval = showingTrackInfo || showTrackInfoAfterBind ? 0 : 24 * 60 * 60 * 1000L;
				if (minLoadInterval > 0) {
					loadPlaylist(minLoadInterval);
				} else {
					// start playlist manager service
					loadPlaylist(0);
				}
			} else {
				// build the playlist from the bundled resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio12821/radio_playlist_157393_130378_12821";
				Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Radio12821_track_files, R.array.Radio12821_track_titles, R.array.Radio12821_track_descriptions, R.array.Radio12821_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();

				updateList();
			}
		} else {
			// On a fresh start during loading, the flags are computed; after recreation the values
			// restored from the bundle are kept.
			if (savedInstanceState == null) {
				this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio12821_track_types, R.array.Radio12821_track_files);
			}
			if (Radio12821_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Records the screen rotation at creation in lastRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// handle color after inflation
		applyThemeColor(-1);
    }

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		// The info dialog's view is kept in trackInfoView so onPrepareDialog can refill it each
		// time. OK and cancel both clear showingTrackInfo, so a closed dialog is not restored.
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int button) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the running fetch and removes the dialog, so
			// the next showDialog creates a new one. Without a task it does nothing.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;

						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return dialog;
		default:
			break;
		}

		return super.onCreateDialog(id);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is forced into the toolbar with its own icon when enabled and removed from the
		// menu otherwise.
		if (this.shareEnabled) {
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
		// The refresh item is kept only when refresh is needed. A refresh animation requested
		// before the menu existed starts now.
		if (this.refreshNeeded) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshProgressPending) {
				startRefreshAnimation();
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
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancelling the fetch and clearing references stops a late result from showing dialogs on
		// a destroyed activity.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
		this.pendingTrackItem = null;
		this.audioService = null;

		super.onDestroy();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // Always shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The list position is saved first, so the list can scroll back after the refreshed
            // playlist arrives.
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.share:
            // Share text comes from the active service: its now-playing text, unless that is the
            // no_track string, plus the current item's shareable URI. Without an active service,
            // the playlist's current item is described. An empty result falls back to naming the
            // theme colour.
            String message = "";
            if (this.audioService != null && this.audioService.isActive()) {
                String trackTitle = this.audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, trackTitle);
                }
                AudioItem item2 = this.audioService.getCurrentItem();
                if (item2 != null && item2.hasShareableUri()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + item2.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                message = describeTrack(this.playlist.getCurrentItem());
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, ColorHelper.getColorName(this, this.themeColor));
            }

            Intent intent2 = new Intent("android.intent.action.SEND");
            intent2.setType("text/plain");
            intent2.putExtra("android.intent.extra.TEXT", message);
            startActivity(intent2);
            handled = true;
            break;
        // The shuffle items leave handled false, so the base class also gets the item and its
        // result is returned.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        default:
            break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
            return true;
        }
        return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving here stores the scroll index, player state and current track before the activity
		// can be stopped or killed.
		saveListPosition();
		this.configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			// A dialog restored by the system after showingTrackInfo was cleared, or before its
			// view exists, is left unfilled.
			if (!this.showingTrackInfo) {
				break;
			}
			if (this.trackInfoView == null) {
				break;
			}

			// Each section below (artist, album, year, stream status, description) hides its
			// header, divider and text when its value is null or empty, and otherwise shows it
			// with the text.
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				String value;
				if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
					value = getString(R.string.track_has_no_title);
				} else {
					value = trackInfoTitle;
				}
				titleText.setText(value);
			}

			boolean hidden = false;
			View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist == null || this.trackInfoArtist.length() == 0) {
				hidden = true;
			}
			if (hidden) {
				if (artistHeader != null) artistHeader.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistText != null) artistText.setVisibility(View.GONE);
			} else {
				if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(this.trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}

			hidden = false;
			View albumHeader = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() == 0) {
				hidden = true;
			}
			if (hidden) {
				if (albumHeader != null) albumHeader.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (albumText != null) albumText.setVisibility(View.GONE);
			} else {
				if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (albumText != null) {
					albumText.setText(this.trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}

			hidden = false;
			View yearHeader = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear == null || this.trackInfoYear.length() == 0) {
				hidden = true;
			}
			if (hidden) {
				if (yearHeader != null) yearHeader.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (yearText != null) yearText.setVisibility(View.GONE);
			} else {
				if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (yearText != null) {
					yearText.setText(this.trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}

			hidden = false;
			View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() == 0) {
				hidden = true;
			}
			if (hidden) {
				if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
			} else {
				if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null) {
					shoutcastText.setText(this.trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}

			hidden = false;
			View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription == null || this.trackInfoDescription.length() == 0) {
				hidden = true;
			}
			if (hidden) {
				if (descriptionHeader != null) descriptionHeader.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null) descriptionText.setVisibility(View.GONE);
			} else {
				if (descriptionHeader != null) descriptionHeader.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null) {
					descriptionText.setText(this.trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The scroll position is applied in a post, after layout, so the description
					// has a height to scroll within.
					final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null) {
						scroll.post(new Runnable() {
							@Override
							public void run() {
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem audioItem = this.pendingTrackItem;
            // Without a pending item there is nothing to fetch, so the progress dialog is removed.
            // The removal is posted and runs after this callback returns.
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
            // Live streams use StreamInfoDownloader unless the URL is the one recorded in lastBadHtml;
            // in that case an empty result is shown at once.
            if (audioItem.type.isLiveStream()) {
                // live stream
				if (isNewHtml(audioItem.uri)) {
					// run fetch task which will show the track info when done
					this.pendingTrackItem = audioItem;
					StreamInfoDownloader streamInfoTask = new StreamInfoDownloader(new StreamInfoDownloader.Listener() {
						@Override
						public void onStreamInfo(StreamInfo trackResult) {
							showTrackInfo(audioItem, trackResult);
						}
					});
					// Storing the task lets cancelling the progress dialog stop it. Its listener
					// calls showTrackInfo, which closes the progress dialog and opens the info
					// dialog.
					trackInfoTask = streamInfoTask;
					streamInfoTask.execute(audioItem.uri);
					break;
				}
                showTrackInfo(audioItem, StreamInfo.empty());
                break;
			}

			// Non-stream items use Radio12821TrackInfoCallback with either an asset task or a URL
			// task.
			this.pendingTrackItem = audioItem;
			TrackInfoCallback listener = new Radio12821TrackInfoCallback(this, audioItem);

			// Bundled assets are read from inside the playlist folder when one is set. Folder
			// "radio" and url "a.mp3" open "radio/a.mp3", and an empty folder opens "a.mp3".
			// Without a playlist the url is opened as is.
			if (audioItem.isAsset()) {
				AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(listener);
				trackInfoTask = assetInfoTask;
				try {
					String assetPath = audioItem.uri;
					String playlistPath = playlist != null ? playlist.folder : null;
					if (playlistPath != null && !"".equals(playlistPath)) {
						assetPath = playlistPath + "/" + audioItem.uri;
					}
					assetInfoTask.execute(getAssets().openFd(assetPath));
				} catch (IOException e) {
					e.printStackTrace();
					trackInfoTask = null;
					pendingTrackItem = null;

					if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showTrackInfo(audioItem, StreamInfo.empty());
                            }
                        });
					}
				}
				break;
			}

			UrlTrackInfoTask fetchTask = new UrlTrackInfoTask(listener);
			trackInfoTask = fetchTask;
			fetchTask.execute(audioItem.uri);
			break;
		default:
			break;
		}
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Codes 1 to 3 are the pendingType values used as request codes, so each maps back
				// to one RingtoneManager type. A denial just drops the request.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending values are cleared after every result, including codes passed to the base class.
		this.pendingType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only for expandable playlists: EXPANDED status asks for a new expansion, and SAVED
		// reloads the json if it is younger than one day.
		if (this.playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus playlistStatus = Radio12821_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long minLoadInterval = 24 * 60 * 60 * 1000L;
				loadPlaylist(minLoadInterval);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change, which the next onPause resets.
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackItem != null) {
            outState.putParcelable(TAG_GETTING_TRACK_INFO, this.pendingTrackItem);
        }
        outState.putString(TAG_BAD_TRACK_HTML, this.lastBadHtml);
        outState.putBoolean(TAG_SHOW_TRACK_INFO, this.showingTrackInfo);
        // The info dialog's current scroll is read at save time, because trackInfoScrollY is
        // otherwise set only when the dialog is filled.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TAG_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(TAG_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(TAG_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(TAG_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(TAG_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(TAG_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(TAG_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(TAG_PROGRESS_WHEN_READY, this.refreshProgressPending);
        outState.putBoolean(TAG_NEED_REFRESH_ACTION, this.refreshNeeded);
        outState.putBoolean(TAG_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(TAG_STATUS_TEXT, this.statusText);
    }

	@Override
	protected void onStart() {
		super.onStart();
		// Reads the player type from preferences.
		this.playerMode = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent when neither bound nor already requested; the connection
        // callback does the playlist reconciliation.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev130378.app157393.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 3);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}

        // Each receiver is registered only when its field is null. onStop unregisters them and
        // clears the fields, so each start gets exactly one registration.
        if (this.audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev130378.app157393.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
				this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev130378.app157393.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev130378.app157393.Radio12821.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev130378.app157393.Radio12821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev130378.app157393.Radio12821.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev130378.app157393.Radio12821.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev130378.app157393.Radio12821.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
			}
		}
		// Refreshes at once when the service is already bound; after a new bind, the connection
		// callback refreshes again.
		updateNowPlayingUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable playlists are saved on stop unless the manager is already saving.
		if (this.playlistExpandable && !Radio12821_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinding resets both flags, so the next onStart binds again.
		if (this.serviceBound) {
			unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Cached views are dropped so the next refresh looks them up again; updateNowPlayingUi
		// also depends on titleView being null to set the title.
		this.titleView = null;

		this.seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int defaultColor, int tintColor) {
        // A colour of -1 means no swatch colour, and the control bar background is left as is. The
        // tint colour then goes to applyThemeColor, where -1 derives it from the theme.
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(tintColor);
	}

    @Override
	protected void onUserLeaveHint() {
	}

	@Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev130378.app157393.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev130378.app157393.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app157393.Radio12821.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// hand the loaded playlist to the audio service if it has none or the same one
				boolean playIfSame = false;
				if (audioService != null) {
					playIfSame = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio12821_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					updateList();
					// Saving right after loading writes the playlist back with the settings just
					// applied.
					savePlaylist();

                    if (audioService != null) {
						if (playIfSame) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
                    }

					updateNowPlayingUi();

					// if playlist is playing and is paused, start blink
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}

			} else if ("com.mivorio.dev130378.app157393.Radio12821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// expand playlist
				expandPlaylist();

			} else if ("com.mivorio.dev130378.app157393.Radio12821.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as for LOADED, but without saving, since expansion was requested
				// with SAVE_AFTER_EXPANDING. The refresh animation stops even when no playlist
				// came back.
				boolean playIfSame = false;
				if (audioService != null) {
					playIfSame = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio12821_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					updateList();

                    if (audioService != null) {
						if (playIfSame) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
                    }
                }
				stopRefreshAnimation();

			} else if (!"com.mivorio.dev130378.app157393.Radio12821.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev130378.app157393.Radio12821.PlaylistManager.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev130378.app157393.PlaylistManager.extra.STATUS");
				if (text != null) {
					// The STATUS extra must name a PlaylistStatus constant; valueOf throws
					// IllegalArgumentException otherwise. Only ERROR_EXPANDING stops the refresh
					// animation.
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
			// if playlist is not playing, nothing to do
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev130378.app157393.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app157393.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // text, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                // Preparing shows the title and the pause button, stops the blink and resets
                // progress to 0 before playback begins.
                case Preparing:
                    if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // Stopping blanks the title unless it already shows no_track.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updateNowPlayingUi();
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused starts the blink.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                default:
                    break;
                }
                // Rows are redrawn after any state change so per-row play state stays current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.mivorio.dev130378.app157393.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Moves the seek bar when there is one and always updates the time text from
					// the SEEK_POSITION extra, which defaults to 0.
					int position = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev130378.app157393.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev130378.app157393.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. When the service is stopped, any other text
				// becomes empty unless the title already reads no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if (!"com.mivorio.dev130378.app157393.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev130378.app157393.broadcast.ERROR".equals(action)) {
				// Errors replace the title with their message when one is given.
				String text = intent.getStringExtra("com.mivorio.dev130378.app157393.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist in the background. The result is a Boolean that
	 * is true when any entry changed, and onPostExecute then redraws the list unless cancelled.
	 * The loops also stop early on cancellation.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio12821 radio;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean ret = false;
			if (radio.playlist != null && radio.audioCacheService != null) {
				// isConnected holds the storage check and isWiFiConnected the online check; the
				// first governs persistence and the second whether queued downloads start.
				boolean isConnected = NetworkUtils.isStorageAvailable();
				boolean isWiFiConnected = NetworkUtils.isOnline();

				if (radio.audioService != null) {
					boolean isSamePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					AudioItem currentPlaylistItem;
                    // When the service plays another playlist, a placeholder item is compared in
                    // place of a real current item.
                    if (isSamePlaylist) {
                        currentPlaylistItem = radio.audioService.getCurrentItem();
                    } else {
                        currentPlaylistItem = AudioItem.empty();
                    }
					int count = radio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = radio.playlist.getItem(i);
						if (playlistItem != null) {
							String url = playlistItem.uri;
							boolean isPlaylistItem = playlistItem.isSameAs(currentPlaylistItem);
							if (radio.audioCacheService.containsItem(url)) {
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
								// Persistent entries keep their flag only while storage is available
								// with the file present; otherwise they are made non-persistent.
								// Downloaded entries become persistent when storage is available
								// with the file present, and drop to NONE otherwise.
								if (cacheItem.persistent) {
									if (!(isConnected && radio.isCachedFileAvailable(cacheItem.fileName))) {
										radio.audioCacheService.setPersistent(url, false);
										ret = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isConnected && radio.isCachedFileAvailable(cacheItem.fileName)) {
										radio.audioCacheService.setPersistent(url, true);
									} else {
										radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									ret = true;
								}

								// item waiting on network, download
								CacheItem.CacheState cachedState = cacheItem.state;
								// Queued downloads start only when online, and never for live streams
								// or items that are not downloadable.
								if (isWiFiConnected && cachedState == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										radio.audioCacheService.download(playlistItem.uri);
									}
								} else if ((cachedState == CacheItem.CacheState.PLAYING || cachedState == CacheItem.CacheState.STREAMING)
										&& (!isSamePlaylist || !isPlaylistItem)) {
									radio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									ret = true;
								}
							}
							// The service's current item then takes its state: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (isSamePlaylist && isPlaylistItem) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										radio.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									ret = true;
								} else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									ret = true;
								}
							}
						}
					}
				} else {

					// Without a service, only persistence is reconciled. Entries already
					// consistent are skipped with continue, so ret becomes true only for real
					// changes.
					int count = radio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = radio.playlist.getItem(i);
						if (playlistItem != null) {
							String url = playlistItem.uri;
							if (radio.audioCacheService.containsItem(url)) {
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
								if (cacheItem.persistent) {
									if (isConnected && radio.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									radio.audioCacheService.setPersistent(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (isConnected && radio.isCachedFileAvailable(cacheItem.fileName)) {
										radio.audioCacheService.setPersistent(url, true);
									} else {
										radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								ret = true;
							}
						}
					}
				}
			} else if (radio.playlist != null) {
                AudioCacheService audioCacheService = radio.audioCacheService;
			}
			return new Boolean(ret);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean ret = (Boolean) result;

			if (!isCancelled()) {
				if (ret && radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
