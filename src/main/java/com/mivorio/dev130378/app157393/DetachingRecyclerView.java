/*
 * A RecyclerView that clears its adapter when it is detached from the window, after the base class
 * has done its own detach handling.
 */
package com.mivorio.dev130378.app157393;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The base detach runs first; the swap then passes true so the current item views are removed
	 * and recycled along with the adapter.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drop the adapter so its views are released along with this view
		swapAdapter(null, true);
	}
}
