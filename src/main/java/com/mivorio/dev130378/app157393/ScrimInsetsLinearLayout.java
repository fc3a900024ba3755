/*
 * Linear layout that paints a scrim drawable over the system-window inset areas at its edges,
 * using the same steps as the frame variant. fitSystemWindows keeps a copy of the insets and
 * enables drawing, then draw paints top, bottom, left and right strips over the children. The
 * drawable is read from the ScrimInsetsFrameLayout styleable, which this class shares with the
 * frame layout.
 */
package com.mivorio.dev130378.app157393;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    /**
     * The strip drawable; when it is null, fitSystemWindows keeps drawing off and draw skips the
     * strips.
     */
    private Drawable scrimDrawable;
    /**
     * Null until the first fitSystemWindows call, which blocks painting before insets are known.
     */
    private Rect insets;
    /**
     * One Rect reused for all four strips to avoid allocation during draw.
     */
    private Rect scrimBounds = new Rect();
	private LinearInsetsCallback insetsCallback;
    

    public ScrimInsetsLinearLayout(
            Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(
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
        // Reuses the frame layout's styleable, so the drawable is the attribute at index 0 of that
        // set.
        final TypedArray typedArray = context.obtainStyledAttributes(
                attrs, 
                R.styleable.ScrimInsetsFrameLayout, 
                defStyle, 0);
        if (typedArray == null) {
            return;
        }

        scrimDrawable = typedArray.getDrawable(0);
        typedArray.recycle();
        // The view skips drawing until insets arrive.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();

        if ((insets != null) && (scrimDrawable != null)) {
            int sc = canvas.save();
            // The translation by the scroll position pins the strips to the visible edges.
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
            // Left and right strips cover only the height between the top and bottom insets, so no
            // corner is painted twice. Example: height 1920, top 63, bottom 126 gives the span 63
            // to 1794.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // right
            scrimBounds.set(
                    width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Undoes the translate by restoring the saved canvas state.
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is kept rather than the caller's Rect.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true consumes the insets so that children are not fitted to them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrimDrawable != null) {
            // While attached, the drawable can ask this view to redraw itself through the
            // callback; detaching clears it.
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
     * The callback is only stored, and LinearInsetsCallback declares no methods.
     */
    public void setOnInsetsCallback(LinearInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface LinearInsetsCallback {
    }

}
