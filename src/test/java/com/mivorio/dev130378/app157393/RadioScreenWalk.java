package com.mivorio.dev130378.app157393;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Walks a radio screen as a user does, for the tests of all radio screens (a JUnit rule:
 * {@code @Rule public final RadioScreenWalk walk = new RadioScreenWalk(RadioNNNN.class);}). The station stand-in
 * is up, every track opens and plays for {@link #TRACK_MILLIS}, the AudioService is bound as the screens bind it,
 * and each service the screen starts runs: the player's intents in that one service, the playlist manager's
 * intents one by one on the test thread. Each step then runs what the main thread has to do.
 */
public class RadioScreenWalk extends ExternalResource {

	static final String PREFIX = "com.mivorio.dev130378.app157393.";
	static final int TRACK_MILLIS = 60000;
	/** The expanded list of every screen: the live stream, the .m3u's stream and track, the asset, the remote file. */
	static final List<String> ROWS = Arrays.asList("Live stream", "Stand-in live stream", "Stand-in track", "Bundled track", "Remote track");
	static final int STREAM = 0, ASSET = 3, FILE = 4;
	static final String NL = System.getProperty("line.separator");

	final Application app = RuntimeEnvironment.getApplication();
	final Class<? extends Activity> screenClass;
	/** The actions of the playlist manager's intents run so far, e.g. "LOAD", "EXPAND", "SAVE". */
	final List<String> managerActions = new ArrayList<String>();
	AudioService service;
	ActivityController<? extends Activity> controller;
	Activity screen;
	private ServiceController<AudioService> player;

	RadioScreenWalk(Class<? extends Activity> screenClass) {
		this.screenClass = screenClass;
	}

	@Override
	protected void before() throws IOException {
		StationServer.start();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		Intent bind = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
		player = Robolectric.buildService(AudioService.class, bind).create();
		service = player.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(bind));
	}

	@Override
	protected void after() {
		close();
		player.destroy();
	}

	/** Opens the screen as the drawer does. */
	Activity open() {
		return open(new Intent(app, screenClass));
	}

	Activity open(Intent intent) {
		controller = Robolectric.buildActivity(screenClass, intent).setup();
		screen = controller.get();
		run();
		return screen;
	}

	/**
	 * The jobs every radio screen offers, in one walk: the playlist expanded from the arrays, a row played with the
	 * controls, title and time following, share, pause and stop, repeat and shuffle, track info for the live stream
	 * and the asset, refresh (shuffle kept), the screen opened again from its drawer entry with the list read from
	 * the saved file, and a refresh that moves the playing track to another row.
	 */
	void walkTheJobs() throws InterruptedException {
		Duration track = Duration.ofMillis(TRACK_MILLIS);
		open();
		assertEquals(screenClass.getSimpleName().replace("Radio", "Radio "), toolbarTitle());
		assertEquals(ROWS, rows());
		assertEquals("[LOAD, EXPAND]", managerActions.toString());

		tapRow(STREAM);
		assertTrue(service.isPlaying() && shows(R.id.pause) && !shows(R.id.play) && marksCurrent(STREAM));
		assertEquals(ROWS.get(STREAM), text(R.id.track_title));
		later(Duration.ofSeconds(2));
		assertEquals("0:02", text(R.id.time_current));
		menu(R.id.share);
		assertEquals("Listening to Live stream " + StationServer.URL + "/stream", shared());
		click(R.id.pause);
		assertTrue(service.isPaused() && shows(R.id.play));
		click(R.id.stop);
		assertTrue(service.isStopped() && shows(R.id.play));
		assertEquals("", text(R.id.track_title));

		menu(R.id.repeat_mode_single);
		tapRow(ASSET);
		later(track);
		assertEquals(ROWS.get(ASSET), text(R.id.track_title));
		menu(R.id.repeat_mode_off);
		menu(R.id.shuffle_mode_on);
		tapRow(FILE);
		later(track);
		assertTrue(service.isPlaying());

		String stream = trackInfo(STREAM);
		assertTrue(stream, stream.startsWith("Live stream" + NL + NL + "Stand-in Band - First Song | " + app.getString(R.string.metadata_status_online) + NL));
		// the asset has no title tag: its dialog shows the playlist title
		assertEquals("Bundled track | A short track that comes with the app", trackInfo(ASSET));

		managerActions.clear();
		menu(R.id.refresh);
		assertEquals("[EXPAND]", managerActions.toString());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		Intent opened = drawerEntry();
		assertEquals(screenClass.getName(), opened.getComponent().getClassName());
		close();
		managerActions.clear();
		open(opened);
		assertEquals(ROWS, rows());
		assertEquals("[LOAD, SAVE]", managerActions.toString());
		refreshMovesThePlayingTrack();
	}

	/** Plays the station playlist's track; the station's list then puts it on another row: after Refresh the mark and Play follow it. */
	void refreshMovesThePlayingTrack() {
		tapRow(2);
		later(Duration.ofSeconds(2));
		StationServer.setTrackFirst(true);
		try {
			menu(R.id.refresh);
		} finally {
			StationServer.setTrackFirst(false);
		}
		assertEquals("Stand-in track", text(row(1), R.id.title_text));
		assertTrue(marksCurrent(1) && !marksCurrent(2));
		click(R.id.pause);
		click(R.id.play);
		assertEquals("Stand-in track", text(R.id.track_title));
		assertTrue(service.isPlaying() && service.getPosition() >= 2000);
	}

	/** Picks this screen's entry in the open screen's navigation drawer; returns the intent that it starts. */
	Intent drawerEntry() {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.navigation_list);
		int position = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(screenClass.getName());
		list.scrollToPosition(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	/** Leaves the screen for good (the next open is a new start). */
	void close() {
		if (controller != null) {
			controller.pause().stop().destroy();
			run();
			controller = null;
		}
	}

	/** Leaves the screen for another app and comes back to it. */
	void leaveAndComeBack() {
		controller.pause().stop();
		run();
		controller.restart().resume();
		run();
	}

	/** Runs the services the screen started, and what the main thread has to do, until nothing is left. */
	void run() {
		idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				player.withIntent(intent).startCommand(0, 1);
			} else {
				managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
				Robolectric.buildIntentService(classNamed(name).asSubclass(IntentService.class), intent).create().handleIntent();
			}
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets playback go on for the given time. */
	void later(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
		run();
	}

	private static Class<?> classNamed(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	String toolbarTitle() {
		return String.valueOf(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	/** The titles of the playlist's rows as they show. */
	List<String> rows() {
		List<String> titles = new ArrayList<String>();
		RecyclerView list = list();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			titles.add(text(row(i), R.id.title_text));
		}
		return titles;
	}

	/** The row of the track, laid out. */
	View row(int index) {
		RecyclerView list = list();
		list.scrollToPosition(index);
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	/** Whether the row marks its track as the current one. */
	boolean marksCurrent(int index) {
		return row(index).findViewById(R.id.playing_indicator).getVisibility() == View.VISIBLE;
	}

	void tapRow(int index) {
		row(index).performClick();
		run();
	}

	/** Long-presses the row and picks the item menu's entry with the given title. */
	void itemMenu(int index, int titleRes) {
		row(index).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (String.valueOf(items.getItemAtPosition(i)).equals(app.getString(titleRes))) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		run();
	}

	/** Clicks a control of the player (R.id.play, pause, stop). */
	void click(int viewId) {
		screen.findViewById(viewId).performClick();
		run();
	}

	boolean shows(int viewId) {
		View view = screen.findViewById(viewId);
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	String text(int viewId) {
		return text(screen.getWindow().getDecorView(), viewId);
	}

	static String text(View parent, int viewId) {
		return String.valueOf(((TextView) parent.findViewById(viewId)).getText());
	}

	/** Picks an item of the options menu (also one in a submenu). */
	void menu(int itemId) {
		MenuItem item = shadowOf(screen).getOptionsMenu().findItem(itemId);
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		run();
	}

	boolean hasMenu(int itemId) {
		return shadowOf(screen).getOptionsMenu().findItem(itemId) != null;
	}

	/**
	 * Picks "Track info" in the row's item menu, waits for the dialog (the fetch runs on a background thread), closes
	 * it with OK and returns what it showed: the title and each shown section's text, joined by " | ".
	 */
	String trackInfo(int index) throws InterruptedException {
		itemMenu(index, R.string.audio_context_menu_track_info);
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			run();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
				StringBuilder shown = new StringBuilder(text(dialog.findViewById(R.id.scrollview), R.id.title_text));
				for (int id : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text }) {
					if (dialog.findViewById(id).getVisibility() == View.VISIBLE) {
						shown.append(" | ").append(text(dialog.findViewById(R.id.scrollview), id));
					}
				}
				dialog.findViewById(android.R.id.button1).performClick();
				// Robolectric's showDialog prepares a managed dialog only when it creates it (Android does on every
				// show), so the closed one is dropped for the next to be prepared
				screen.removeDialog(shadowOf(screen).getLastShownDialogId());
				run();
				return shown.toString();
			}
		}
		throw new AssertionError("no track info dialog");
	}

	/** Gives the station's remote track (row FILE) the tags artist "Stand-in Band", album "Stand-ins" and year "1999". */
	void tagTheStationTrack() {
		DataSource file = DataSource.toDataSource(StationServer.URL + "/track.mp3", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Band");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stand-ins");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
	}

	/** Saves the screen's playlist file as its manager does, with one live stream. */
	void saveStream(String title, String url) throws IOException {
		Playlist.PlaylistExpander list = new Playlist.PlaylistExpander(screenClass.getName(), null);
		list.expand(new String[] { url }, new String[] { title }, new String[] { "" }, new String[] { "LIVE_STREAM" });
		new Playlist.PlaylistLoader(list.build()).save(app, screenClass.getSimpleName() + "_playlist.json");
	}

	/** The text the screen last sent with ACTION_SEND. */
	String shared() {
		Intent send = shadowOf(app).getNextStartedActivity();
		return send.getAction().equals(Intent.ACTION_SEND) ? send.getStringExtra(Intent.EXTRA_TEXT) : null;
	}
}
