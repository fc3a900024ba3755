/*
 * Gives every screen a shared frame. onCreate first calls the subclass's setContentView() hook, so
 * the toolbar and drawer lookups that follow can find their views, then wires the toolbar and the
 * drawer. When the parent is reachable, a drawer toggle is attached and the drawer's list is
 * filled from getParentClassNamesArray(); otherwise the drawer stays locked shut. onPostCreate
 * syncs the toggle and reports the toolbar colour to onToolbarSwatchReady. Rows of the list open
 * through navigateTo, which either runs Email2979 or starts the named activity.
 */
package com.mivorio.dev130378.app157393;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of every screen: the screen's layout (set by its setContentView() hook) inside a navigation
 * drawer, the toolbar as the action bar, and the drawer's list of the parent's entries
 * (getParentClassNamesArray(): fully-qualified class names).
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Extra key that carries the asset page to the started activity; navigateTo puts it even when
	 * the page is null, as the drawer rows do.
	 */
	static final String NAVIGATION_PAGE = "com.mivorio.dev130378.app157393.NAVIGATION_PAGE";

	/**
	 * Package-visible so the list rows can close it on a click. onCreate uses it without a null
	 * check, so the content view must hold R.id.drawer_layout, which setContentView(int) supplies.
	 */
	DrawerLayout drawerLayout;
	/**
	 * Stays null when the parent is not reachable; onPostCreate checks for that before syncing.
	 */
	private ActionBarDrawerToggle drawerToggle;

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	public abstract String[] getParentClassNamesArray();

	/**
	 * Called after the screen's onCreate with the toolbar's background colour and icon colour; -1
	 * when it is not known.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}

	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the lookups below, which search the views this hook inflates.
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The toolbar is still handed to the drawer toggle below even when it is not made the
		// action bar.
		if (isToolbarEnabled())
			setSupportActionBar(toolbar);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (isParentReachable()) {
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
			drawerLayout.addDrawerListener(drawerToggle);
			((RecyclerView) findViewById(R.id.navigation_list)).setAdapter(new NavigationAdapter(getParentClassNamesArray()));
		} else {
			// Without a reachable parent the drawer can't be swiped open, and no toggle or list
			// adapter is created.
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// syncState runs here, after any saved state is restored, so the toggle icon matches
		// whether the drawer is open.
		if (drawerToggle != null)
			drawerToggle.syncState();
		View toolbar = findViewById(R.id.toolbar);
		// Only a plain colour background yields a colour; with no toolbar or any other drawable
		// the background is reported as -1, and the foreground is always reported as -1 here.
		Drawable background = toolbar == null ? null : toolbar.getBackground();
		onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
	}

	/**
	 * Puts the screen's layout into the navigation drawer, as the drawer's content.
	 */
	@Override
	public void setContentView(int layoutResID) {
		// The drawer frame becomes the real content view, and the screen's layout is added at
		// index 0 so it is the drawer's first child, the main content, ahead of the drawer panel.
		super.setContentView(R.layout.navigation_drawer);
		ViewGroup drawer = (ViewGroup) findViewById(R.id.drawer_layout);
		// Inflating with the drawer as parent but not attaching keeps the layout params the drawer
		// needs; addView then attaches it.
		drawer.addView(getLayoutInflater().inflate(layoutResID, drawer, false), 0);
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean option) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Opens an entry of the navigation list: an activity is started, on the given asset page if
	 * there is one; Email2979 is run.
	 */
	static void navigateTo(Activity activity, String className, String page) {
		// Email2979 is matched by its class name and never started as an activity; every other
		// name is started as a component of this app, with the page extra.
		if (Email2979.class.getName().equals(className))
			new Email2979().runIntent(activity);
		else
			activity.startActivity(new Intent().setClassName(activity, className).putExtra(NAVIGATION_PAGE, page));
	}

	/**
	 * The parent of every screen is the root of the navigation list, reached through the drawer
	 * ("material" style) while that list has entries.
	 */
	public static class ParentChecker {
		public boolean isReachable(MivorioActivity activity, String style) {
			// Both conditions must hold: a style other than "material" or an empty parent list
			// makes the parent unreachable. For example, style "material" with two parent names
			// gives true.
			return "material".equals(style) && activity.getParentClassNamesArray().length > 0;
		}
	}

	private final class NavigationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final String[] classNames;

		NavigationAdapter(String[] classNames) {
			this.classNames = classNames;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false)) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final String className = classNames[position];
			// Takes the part after the last dot, e.g. "a.b.Home" gives "Home"; a name with no dot
			// is kept whole, since lastIndexOf returns -1. That name plus "_activity_title" names
			// the string resource used as the row's text.
			String simpleName = className.substring(className.lastIndexOf('.') + 1);
			((TextView) holder.itemView).setText(getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName()));
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The drawer is closed before the new screen starts; the page is null, so no
					// asset page is asked for.
					drawerLayout.closeDrawers();
					navigateTo(MivorioActivity.this, className, null);
				}
			});
		}

		@Override
		public int getItemCount() {
			return classNames.length;
		}
	}
}
