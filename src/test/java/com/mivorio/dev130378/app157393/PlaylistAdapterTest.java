/*
 * Binds a two-track playlist, with its second track marked current, through PlaylistAdapter into a
 * RecyclerView, then checks the row titles, the playing indicator and the two listener callbacks.
 * Both listeners append to one shared list, so the order in which a click and a long press arrive
 * is checked with a single string compare.
 */
package com.mivorio.dev130378.app157393;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

	@Test
	public void rowsShowTitlesMarkTheCurrentTrackAndReportClicksAndLongPresses() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// Shared by both listeners; the final assertion depends on entries being added in the
		// order the gestures are performed.
		final List<String> calls = new ArrayList<String>();
		PlaylistAdapter.OnItemClickListener clicks = new PlaylistAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				calls.add("click " + position);
			}
		};
		PlaylistAdapter.OnItemContextMenuListener menus = new PlaylistAdapter.OnItemContextMenuListener() {
			@Override
			public void onCreateItemContextMenu(ContextMenu menu, int position) {
				calls.add("menu " + position);
			}
		};
		// expand takes four parallel arrays, one entry per track (file, title, description, type);
		// the owner id is "owner" and the folder is empty.
		Playlist playlist = new Playlist.PlaylistExpander("owner", "").expand(new String[] { "a.mp3", "b.mp3" },
				new String[] { "First", "Second" }, new String[] { "", "" }, new String[] { "ASSET", "ASSET" }).build();
		// With index 1 current, only the second row's playing_indicator should be VISIBLE and the
		// first row's INVISIBLE.
		playlist.setCurrentIndex(1);
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		PlaylistAdapter adapter = new PlaylistAdapter(activity, clicks, menus, playlist, R.layout.audio_list_row_radio5187);
		list.setAdapter(adapter);
		activity.setContentView(list);
		// Measuring and laying out at an exact 480x800 makes the RecyclerView create and bind its
		// rows; without it getChildAt below would find no children.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		View first = list.getChildAt(0), second = list.getChildAt(1);
		assertEquals("First", ((TextView) first.findViewById(R.id.title_text)).getText().toString());
		assertEquals(View.INVISIBLE, first.findViewById(R.id.playing_indicator).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.playing_indicator).getVisibility());
		// The list has two tracks, so index 2 is one past the end, and getItem answers null for
		// it.
		assertNull(adapter.getItem(2));

		// A click on row 1 and a long press on row 0 must come out as "click 1" then "menu 0", so
		// a long press reaches the context-menu listener with its own row's position.
		second.performClick();
		first.performLongClick();
		assertEquals("[click 1, menu 0]", calls.toString());
	}
}
