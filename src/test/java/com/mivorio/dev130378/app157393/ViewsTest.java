/*
 * Checks three of the app's custom views under Robolectric, with a resumed Activity as context.
 * The scrim-inset layouts start drawing only once insets arrive and a scrim color is set.
 * DetachingRecyclerView gives up its adapter when it leaves the window, and ScrollingTextView
 * keeps reporting focus.
 */
package com.mivorio.dev130378.app157393;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * setupActivity takes the activity through create, start and resume, so it has a window that
     * setContentView can attach views to.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Gives insetForeground a color; the bare layout below is built without it, to show that
     * insets alone do not turn drawing on.
     */
    private AttributeSet scrimAttrs() {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "@color/scrim").build();
    }

    @Test
    public void scrimLayoutsDrawOnlyOnceInsetsArriveWithAScrim() {
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(activity, scrimAttrs());
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(activity, scrimAttrs());
        ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(activity, scrimAttrs());
        // Before any insets arrive, all three skip drawing.
        assertTrue(frame.willNotDraw() && linear.willNotDraw() && relative.willNotDraw());
        // A 24-pixel top inset is expected to be consumed, which returns true and switches drawing
        // on.
        assertTrue(frame.fitSystemWindows(new Rect(0, 24, 0, 0)));
        assertTrue(linear.fitSystemWindows(new Rect(0, 24, 0, 0)));
        assertTrue(relative.fitSystemWindows(new Rect(0, 24, 0, 0)));
        assertFalse(frame.willNotDraw() || linear.willNotDraw() || relative.willNotDraw());
        ScrimInsetsFrameLayout bare = new ScrimInsetsFrameLayout(activity, Robolectric.buildAttributeSet().build());
        bare.fitSystemWindows(new Rect(0, 24, 0, 0));
        assertTrue(bare.willNotDraw());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        root.addView(list);
        // Shows that the adapter is in place while the list is attached, so the later null comes
        // from detaching.
        assertEquals(3, list.getAdapter().getItemCount());
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void scrollingTextViewStaysFocusedForItsMarquee() {
        ScrollingTextView text = new ScrollingTextView(activity);
        // A TextView marquee runs only while the view is focused or selected. The view is never
        // given focus here, yet losing window focus must leave it reporting focused.
        text.onWindowFocusChanged(false);
        assertTrue(text.isFocused());
    }
}
