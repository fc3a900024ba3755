/*
 * Text view that always reports itself as focused and forwards focus and window-focus changes to
 * TextView only when focus is gained, so TextView behaviour that depends on focus keeps acting as
 * if the view were focused.
 */
package com.mivorio.dev130378.app157393;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        // The view reports focus even when it does not hold it.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Loss of focus is never passed on, so TextView never handles losing it.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean windowFocused) {
        if (windowFocused) {
            super.onWindowFocusChanged(windowFocused);
        }
    }
}
