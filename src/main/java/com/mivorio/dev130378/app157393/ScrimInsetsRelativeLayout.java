/*
 * Relative layout that paints a scrim drawable over the system-window inset areas around its
 * edges. Insets from fitSystemWindows are copied and drawing is enabled, after which draw paints
 * the top, bottom, left and right strips above the children. The drawable comes from the shared
 * ScrimInsetsFrameLayout styleable and is linked to the view only while it is attached to a
 * window.
 */
package com.mivorio.dev130378.app157393;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    /**
     * Drawable painted into each strip; if the attribute is missing it stays null and nothing is
     * painted.
     */
    private Drawable scrimDrawable;
    /**
     * Latest insets copy; draw does nothing until fitSystemWindows has set it.
     */
    private Rect insets;
    /**
     * Shared bounds object reset for each strip, so no allocation happens per frame.
     */
    private Rect scrimBounds = new Rect();
	private RelativeInsetsCallback insetsCallback;
    

    public ScrimInsetsRelativeLayout(
            Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(
            Context context,
            AttributeSet attrs, 
            int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(
            Context context, 
            AttributeSet attrs, 
            int defStyle) {
        // Reads the frame layout's styleable, taking the drawable from index 0.
        final TypedArray typedArray = context.obtainStyledAttributes(
                attrs, 
                R.styleable.ScrimInsetsFrameLayout, 
                defStyle, 0);
        if (typedArray == null) {
            return;
        }

        scrimDrawable = typedArray.getDrawable(0);
        typedArray.recycle();
        // Drawing is off until insets arrive.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();

        if ((insets != null) && (scrimDrawable != null)) {
            int sc = canvas.save();
            // Translating by the scroll offsets keeps the strips fixed to the visible edges.
            canvas.translate(getScrollX(), getScrollY());

            // top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // The side strips start below the top inset and end above the bottom inset to avoid
            // painting the corners twice. Example: width 1080 with right inset 0 gives the right
            // strip (1080,63,1080,1794), which is empty.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // right
            scrimBounds.set(
                    width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Restores the canvas to its state before the translate.
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copies the insets instead of keeping the Rect passed in.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true consumes the insets, so children do not fit to them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrimDrawable != null) {
            // The drawable can invalidate this view through the callback while attached; the
            // callback is cleared on detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * The callback is only stored; RelativeInsetsCallback declares no methods.
     */
    public void setOnInsetsCallback(RelativeInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface RelativeInsetsCallback {
    }

}
