/*
 * Tests the shell around the radio screens: the launcher, the navigation drawer, the e-mail entry
 * and three web pages with their link, download and back-key handling. Most tests start each page
 * in turn through start, then read the WebView's shadow or the next started activity. Started
 * activities queue on the shadow application, so each click or link is checked through nextStarted
 * right after it. checkActivities(true) makes a start with no matching activity fail, which is how
 * the pages' toasts are reached.
 */
package com.mivorio.dev130378.app157393;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	/**
	 * Page urls are this base plus the page's simple name and a file name.
	 */
	private static final String ASSETS = "file:///android_asset/";
	/**
	 * These are the three web pages; the first also serves as the screen whose drawer is opened.
	 */
	private static final List<Class<? extends MivorioActivity>> PAGES = Arrays.asList(Custompage48366.class, Custompage48367.class, Custompage48368.class);

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setup and visible give the activity a window, and idling then runs what its start posted, so
	 * views and the WebView's first load are in place.
	 */
	private static <T extends Activity> T start(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static WebView webView(Activity page) {
		return (WebView) page.findViewById(R.id.webView1);
	}

	/**
	 * This is the client the page set on its WebView; tests call it directly to see how each url
	 * is handled.
	 */
	private static WebViewClient client(Activity page) {
		return shadowOf(webView(page)).getWebViewClient();
	}

	private static RecyclerView drawerList(Activity activity) {
		return (RecyclerView) activity.findViewById(R.id.navigation_list);
	}

	/** The drawer's entry for the class, scrolled into view. */
	private View entry(Activity activity, String className) {
		RecyclerView list = drawerList(activity);
		int position = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
		list.scrollToPosition(position);
		// measured first: a layout alone does not lay out rows scrolled to below the first screenful
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/**
	 * Each call takes one intent off the queue, and returns null when none is left.
	 */
	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** The start: the launcher screen (the first radio screen), printed as it shows. */
	@Test
	public void programStartsOnTheLauncher() throws Throwable {
		// The launcher intent comes from the package manager, so the test follows whatever screen
		// the app declares as its launcher.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The rule is used by hand here, so before and after are called directly instead of
		// through @Rule.
		RadioScreenWalk walk = new RadioScreenWalk(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class));
		walk.before();
		Activity screen = walk.open(launcher);
		String[] classes = app.getResources().getStringArray(R.array.activity_000_classes);
		// The launcher must be the first class in the drawer's array.
		assertEquals(classes[0], screen.getClass().getName());

		StringBuilder shown = new StringBuilder("Screen: " + walk.toolbarTitle() + "\nDrawer:");
		StringBuilder drawer = new StringBuilder();
		RecyclerView list = drawerList(screen);
		RecyclerView.Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// Each row is created and bound straight from the adapter, so every entry is read
			// without scrolling or layout.
			RecyclerView.ViewHolder entry = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(entry, i);
			shown.append("\n  ").append(((TextView) entry.itemView).getText());
			// The expected title is the string resource named after the class's simple name plus
			// _activity_title, so Radio5187 looks up Radio5187_activity_title.
			String name = classes[i].substring(classes[i].lastIndexOf('.') + 1) + "_activity_title";
			drawer.append("\n  ").append(app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName())));
		}
		shown.append("\nPlaylist:");
		for (String row : walk.rows())
			shown.append("\n  ").append(row);
		shown.append("\nPlayer: ").append(walk.shows(R.id.play) ? "play" : "pause").append(", stop, title \"")
				.append(walk.text(R.id.track_title)).append("\", time ").append(walk.text(R.id.time_current));
		// The screen is printed as text for whoever runs the tests, and the same text is then
		// asserted.
		System.out.println(shown);
		// after runs before the final assertion, so a text mismatch still leaves the screen and
		// service torn down.
		walk.after();
		// The expected text is the first radio screen's title, every drawer title, the five
		// playlist rows and a stopped player at 0:00.
		assertEquals("Screen: Radio 5187\nDrawer:" + drawer + "\nPlaylist:\n  Live stream\n  Stand-in live stream\n  Stand-in track\n  Bundled track\n  Remote track"
				+ "\nPlayer: play, stop, title \"\", time 0:00", shown.toString());
	}

	@Test
	public void drawerListsThePagesAndOpensEach() {
		Activity launcher = start(PAGES.get(0), null);
		Toolbar toolbar = (Toolbar) launcher.findViewById(R.id.toolbar);
		DrawerLayout drawer = (DrawerLayout) launcher.findViewById(R.id.drawer_layout);
		// Every ImageButton child of the toolbar is clicked, which here is the navigation icon
		// that opens the drawer.
		for (int i = 0; i < toolbar.getChildCount(); i++)
			if (toolbar.getChildAt(i) instanceof ImageButton)
				toolbar.getChildAt(i).performClick();
		// One second of main-looper time lets the drawer's open animation run its posted steps.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		drawer.computeScroll(); // the slide is driven by drawing, which Robolectric leaves out
		assertTrue(drawer.isDrawerVisible(GravityCompat.START));
		for (Class<? extends MivorioActivity> page : PAGES) {
			// Each entry must start an intent for its page, and that intent must then build the
			// page class itself.
			entry(launcher, page.getName()).performClick();
			Intent opened = nextStarted();
			assertEquals(page.getName(), opened.getComponent().getClassName());
			assertEquals(page, start(page, opened).getClass());
		}
	}

	@Test
	public void emailEntrySendsTheMessage() {
		// The e-mail entry is clicked in the last page's drawer.
		entry(start(Custompage48368.class, null), Email2979.class.getName()).performClick();
		Intent email = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:radio@example.com", email.getDataString());
		assertEquals("Mivorio Radio", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hello,\n\n", email.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void eachPageLoadsItsContentAndRefreshReloads() throws Exception {
		for (Class<? extends MivorioActivity> page : PAGES) {
			Activity screen = start(page, null);
			// Each page must load index.html from the asset folder named after its simple name;
			// opening the asset throws if it does not exist.
			String url = ASSETS + page.getSimpleName() + "/index.html";
			assertEquals(url, shadowOf(webView(screen)).getLastLoadedUrl());
			app.getAssets().open(url.substring(ASSETS.length())).close();
			// Refresh must reload the WebView exactly once rather than load a different url.
			assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
			assertEquals(1, shadowOf(webView(screen)).getReloadInvocations());
		}
	}

	@Test
	public void backWalksTheWebViewHistory() {
		for (Class<? extends MivorioActivity> page : PAGES) {
			Activity screen = start(page, null);
			// Two history entries are pushed so that back has a page to return to.
			shadowOf(webView(screen)).pushEntryToHistory(ASSETS + page.getSimpleName() + "/index.html");
			shadowOf(webView(screen)).pushEntryToHistory(ASSETS + page.getSimpleName() + "/more.html");
			// Back is consumed by the WebView's history: the page returns to index.html and the
			// activity keeps running.
			assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertEquals(ASSETS + page.getSimpleName() + "/index.html", webView(screen).getUrl());
			assertFalse(screen.isFinishing());
		}
	}

	@Test
	public void assetAndWebLinksStayInThePage() {
		for (Class<? extends MivorioActivity> page : PAGES) {
			Activity screen = start(page, null);
			// A false result means the WebView loads the url itself, so asset and http links stay
			// in the page and start nothing.
			assertFalse(client(screen).shouldOverrideUrlLoading(webView(screen), ASSETS + page.getSimpleName() + "/more.html"));
			assertFalse(client(screen).shouldOverrideUrlLoading(webView(screen), "http://localhost:39157/page.html"));
			assertNull(nextStarted());
		}
	}

	@Test
	public void mailTelAndMarketLinksGoToAnotherApp() {
		// Each pair is a link and the action its intent must carry; tel links dial rather than
		// view.
		String[][] links = { { "mailto:radio@example.com", Intent.ACTION_VIEW }, { "tel:555123", Intent.ACTION_DIAL },
				{ "market://details?id=x", Intent.ACTION_VIEW } };
		for (Class<? extends MivorioActivity> page : PAGES) {
			Activity screen = start(page, null);
			for (String[] link : links) {
				assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), link[0]));
				Intent sent = nextStarted();
				assertEquals(link[1], sent.getAction());
				assertEquals(link[0], sent.getDataString());
			}
		}
	}

	@Test
	public void aMissingAppGivesThePagesToast() {
		String[][] links = { { "mailto:radio@example.com", "No e-mail app is set up" }, { "tel:555123", "No phone app found" },
				{ "market://details?id=x", "No app found to open this store link" } };
		// With activity checks on, none of these links resolves, so each one must give its own
		// toast.
		shadowOf(app).checkActivities(true);
		for (Class<? extends MivorioActivity> page : PAGES) {
			Activity screen = start(page, null);
			for (String[] link : links) {
				assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), link[0]));
				assertEquals(link[1], ShadowToast.getTextOfLatestToast());
			}
		}
	}

	@Test
	public void aDownloadIsHandedToAnotherApp() {
		for (Class<? extends MivorioActivity> page : PAGES) {
			Activity screen = start(page, null);
			// The listener gets a url and a mime type, and both must reach an ACTION_VIEW intent.
			shadowOf(webView(screen)).getDownloadListener().onDownloadStart("http://localhost:39157/track.mp3", "", "", "audio/mpeg", 0);
			Intent sent = nextStarted();
			assertEquals(Intent.ACTION_VIEW, sent.getAction());
			assertEquals("http://localhost:39157/track.mp3", sent.getDataString());
			assertEquals("audio/mpeg", sent.getType());
		}
	}

	@Test
	public void appLinksOpenTheListedScreensOnTheirAssetPage() {
		for (Class<? extends MivorioActivity> page : PAGES) {
			Activity screen = start(page, null);
			assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), "mivorio://Custompage48367/more.html"));
			Intent opened = nextStarted();
			assertEquals(ASSETS + "Custompage48367/more.html", shadowOf(webView(start(Custompage48367.class, opened))).getLastLoadedUrl());
			// A name that is not one of the pages gives a toast quoting the whole link.
			assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), "mivorio://Radio1"));
			assertEquals("Could not open mivorio://Radio1", ShadowToast.getTextOfLatestToast());
		}
		// A NAVIGATION_PAGE that climbs out with /.. is not followed, and the page loads its
		// index.html instead.
		Intent escape = new Intent(app, Custompage48366.class).putExtra(MivorioActivity.NAVIGATION_PAGE, "/../x.html");
		assertEquals(ASSETS + "Custompage48366/index.html", shadowOf(webView(start(Custompage48366.class, escape))).getLastLoadedUrl());
	}

	@Test
	public void otherLinksGoToAViewerOrGiveTheToast() {
		for (Class<? extends MivorioActivity> page : PAGES) {
			// Checks are off for the first link so the start goes through, then turned on for the
			// second so the start fails and the toast shows.
			shadowOf(app).checkActivities(false);
			Activity screen = start(page, null);
			assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), "ftp://localhost/a.txt"));
			assertEquals("ftp://localhost/a.txt", nextStarted().getDataString());
			shadowOf(app).checkActivities(true);
			assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), "ftp://localhost/a.txt"));
			assertEquals("No app found to open this link", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void aDownloadWithoutAViewerGoesToTheBrowser() throws Exception {
		String url = "http://localhost:39157/track.mp3";
		ComponentName browser = new ComponentName("browser", "browser.Browser");
		// The filter has no mime type, so only an intent without a type matches it; the page must
		// fall back to such an intent for the browser.
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
		shadowOf(app).checkActivities(true);
		for (Class<? extends MivorioActivity> page : PAGES) {
			shadowOf(webView(start(page, null))).getDownloadListener().onDownloadStart(url, "", "", "audio/mpeg", 0);
			Intent sent = nextStarted();
			assertEquals(url, sent.getDataString());
			assertNull(sent.getType());
		}
	}

	@Test
	public void emailWithoutAMailAppGivesTheToast() {
		shadowOf(app).checkActivities(true);
		// runIntent is called on a started page without using the drawer; with checks on no mail
		// app is found, so nothing starts and the toast shows.
		new Email2979().runIntent(start(Custompage48366.class, null));
		assertNull(nextStarted());
		assertEquals("No e-mail app is set up", ShadowToast.getTextOfLatestToast());
	}
}
