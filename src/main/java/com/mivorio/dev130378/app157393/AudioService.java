/*
 * Holds one Playlist and one MediaPlayer at a time and drives them from start commands. PLAY
 * resumes the paused track or plays an index; for a playlist the service does not hold, it records
 * the request and fires the caller's load PendingIntent, and the request waits until
 * onPlaylistLoaded delivers that playlist. Each new track releases the old player and prepares a
 * fresh one asynchronously: onPrepared starts it, onCompletion asks the playlist to advance, and
 * errors reset everything. Every state change goes through setState, which mirrors the state into
 * the playlist, broadcasts it and posts or removes the foreground notification.
 */
package com.mivorio.dev130378.app157393;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist the screens hand it (live streams, remote files and asset files
 * of the playlist's folder) with a MediaPlayer. Screens bind it (action START) and start it with
 * the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports through local broadcasts, and while
 * a track is loaded its notification re-opens the screen that owns the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing covers the time between prepareAsync and onPrepared; resetPlayback releases the
	 * player before it sets Stopped.
	 */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.mivorio.dev130378.app157393.";
	private static final String EXTRA = PREFIX + "extra.";
	private static final String CHANNEL_ID = "audio";
	/**
	 * A fixed id, so each setState replaces the one playback notification instead of adding
	 * another.
	 */
	private static final int NOTIFICATION_ID = 1;

	// the running service, for the playlist managers' hooks
	private static AudioService instance;

	/**
	 * Sent with every STATE_CHANGED broadcast; a PLAY without PLAYER_TYPE keeps the last value.
	 */
	public int playerType;
	private Playlist playlist;
	private boolean autoPlay;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer mediaPlayer;
	private AudioItem currentItem;
	// a PLAY for a playlist the service does not hold waits here until its manager has loaded it
	private String pendingPlaylistId;
	/**
	 * The index the pending PLAY asked for, -1 when it gave none; it is played once the playlist
	 * arrives.
	 */
	private int pendingTrackIndex;
	/**
	 * A main-thread handler, so onPlaylistLoaded may be called from any thread and still changes
	 * the service's fields on the thread that runs the start commands.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here and cleared in onDestroy; while it is null the static hooks do nothing.
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Releases the player and removes the notification before the service goes away.
		resetPlayback();
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or action matches no branch and only returns START_NOT_STICKY.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			// A request for a playlist the service does not hold cannot play yet, so it is
			// remembered and finished by onPlaylistLoaded; a later request for another playlist
			// replaces it.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
				try {
					// Without a load intent, the request waits until onPlaylistLoaded is called
					// with that id.
					if (loadIntent != null) {
						loadIntent.send();
					}
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent drops the wait, so no later load of this id starts
					// playback.
					pendingPlaylistId = null;
				}
			} else if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)
					&& AudioItem.areSame(currentItem, playlist.getCurrentItem())) {
				// Resumes only if the same track is still current: the state is Paused, the index
				// is the current one and the item there is the one loaded. Otherwise play restarts
				// the track from its beginning.
				mediaPlayer.start();
				setState(PlaybackState.Playing);
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			// PAUSE does nothing unless the state is Playing, so a track that is still Preparing
			// cannot be paused.
			if (state == PlaybackState.Playing) {
				mediaPlayer.pause();
				setState(PlaybackState.Paused);
				Intent position = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
				// The position is read after pause, so it is where playback stopped.
				broadcast(position.putExtra(EXTRA + "SEEK_POSITION", getPosition()));
			}
		} else if (getStopAction().equals(action)) {
			// Clearing the pending id first keeps a load still under way from starting playback
			// later.
			pendingPlaylistId = null;
			resetPlayback();
		} else if (getNextAction().equals(action)) {
			// The new current index is played only when advance reports a move; otherwise the
			// track that is playing goes on.
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex());
			}
		}
		// The system does not restart the service after killing it; a screen has to start playback
		// again.
		return START_NOT_STICKY;
	}

	/** The playlist manager has read a fresh playlist: a PLAY waiting for it starts now. */
	public static void onPlaylistLoaded(final Playlist p) {
		// Read once into a local, so onDestroy clearing the field later does not affect this call.
		final AudioService service = instance;
		if (service != null && p != null) {
			// Posted to the main thread, where the start commands run too, so pendingPlaylistId is
			// read and cleared in turn with them.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// Only the playlist being waited for is taken; a load for any other id, or one
					// that arrives after STOP, is ignored.
					if (p.id != null && p.id.equals(service.pendingPlaylistId)) {
						service.pendingPlaylistId = null;
						// With autoPlay on, setPlaylist already plays the playlist's current
						// track, and the next line replaces it with the requested one.
						service.setPlaylist(p);
						service.play(service.pendingTrackIndex);
					}
				}
			});
		}
	}

	/** The manager has expanded this playlist; the screens hand the expanded one over themselves. */
	public static void onPlaylistExpanded(Playlist p) {
	}

	/** Starts the playlist's track from its beginning; an index out of range plays the first. */
	private void play(int index) {
		// An absent or empty playlist leaves the state as it is.
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}
		// The old player is released first, so at most one MediaPlayer exists at a time; a failure
		// below goes through onError.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		// Receivers get TRACK_CHANGED, then STATE_CHANGED with Preparing, then the new now-playing
		// text, in that order.
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		setState(PlaybackState.Preparing);
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// PARTIAL_WAKE_LOCK keeps the CPU running while the screen is off; it needs the WAKE_LOCK
		// permission.
		mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				String folder = playlist.folder;
				// Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null or empty
				// folder opens the uri as it is.
				AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? currentItem.uri : folder + "/" + currentItem.uri);
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The descriptor may be closed once setDataSource returns, because the player does
				// not need it afterwards.
				afd.close();
			} else {
				mediaPlayer.setDataSource(currentItem.uri);
			}
			// Preparation runs off the main thread; onPrepared or onError follows.
			mediaPlayer.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A failure while opening takes the same path as an asynchronous error: playback
			// resets and ERROR is broadcast.
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			// Cleared so that a second call does nothing.
			mediaPlayer = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Mirrored so that the playlist's playerState follows every change.
			playlist.playerState = newState;
		}
		Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name());
		broadcast(intent.putExtra(EXTRA + "PLAYER_TYPE", playerType));
		// Stopped, or a state with no playlist, removes the notification and leaves the
		// foreground.
		if (newState == PlaybackState.Stopped || playlist == null) {
			stopForeground(true);
			return;
		}
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists adds no second channel, so it is repeated on
			// every state change.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		// The playlist's id is used as the class name of the screen to open in this package, so
		// the id must name a screen class for the notification to work.
		Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true).putExtra("AutoPlayTrack", -1);
		// Calling startForeground again with the same id updates the notification in place; only
		// Paused gets the pause icon.
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(newState == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setContentIntent(PendingIntent.getActivity(this, 0, screen, 0))
				.setOngoing(true)
				.build());
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Playback starts as soon as preparation ends, since a PAUSE during Preparing is ignored.
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The playlist decides whether another track follows; if none does, playback resets and
		// the service stops itself.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
			play(playlist.getCurrentIndex());
		} else {
			resetPlayback();
		}
	}

	/** A track that fails to open or to play stops the player and reports the error. */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		resetPlayback();
		// play sets currentItem before it creates a player, so this names the track that failed.
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.failed_to_open_url, currentItem.uri)));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/** Stops and drops the current track, e.g. before its cached file goes away. */
	public void resetPlayback() {
		releasePlayer();
		// Only an actual change broadcasts Stopped and stops the service; a repeated reset only
		// releases the player.
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
			// stopSelf ends the started service; bound clients keep it alive until they unbind.
			stopSelf();
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Example: with autoPlay on, a playlist whose current index is 2 starts track 2 at once;
		// -1 means no current track, and nothing plays.
		if (autoPlay && playlist != null && playlist.getCurrentIndex() != -1) {
			play(playlist.getCurrentIndex());
		}
	}

	/** Whether a playlist handed over with a current track starts playing it. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Whether a track is loaded: preparing, playing or paused. */
	public boolean isActive() {
		return state != PlaybackState.Stopped;
	}

	/** Whether the loaded track comes over the network rather than from the assets. */
	public boolean isStreaming() {
		return isActive() && !currentItem.isAsset();
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The position in the loaded track in milliseconds, -1 if none is known. */
	public int getPosition() {
		// The player is queried only when Playing or Paused, the states in which a prepared player
		// exists.
		return state == PlaybackState.Playing || state == PlaybackState.Paused ? mediaPlayer.getCurrentPosition() : -1;
	}

	/** The current track's title, or its uri if it has none; "" without a track. */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		// An empty title falls back to the uri as well.
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// SEQUENTIAL when no playlist is held.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// The mode is kept on the playlist, so without one the call changes nothing.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	/**
	 * These fixed action strings must match the actions the screens put in their start intents.
	 */
	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getNextAction() {
		return PREFIX + "audio.action.NEXT";
	}

	public String getPreviousAction() {
		return PREFIX + "audio.action.PREVIOUS";
	}
}
