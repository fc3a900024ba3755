/*
 * Frame layout that paints a scrim drawable over the system-window inset areas along its edges.
 * fitSystemWindows stores the insets and turns drawing on, then draw paints four edge strips over
 * the children. The drawable comes from the first attribute of the ScrimInsetsFrameLayout
 * styleable and is linked to the view only while it is attached.
 */
package com.mivorio.dev130378.app157393;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    /**
     * Drawable painted into each inset strip; it is null when the attribute is unset, and then
     * nothing is drawn.
     */
    private Drawable scrimDrawable;
    /**
     * Copy of the last insets given to fitSystemWindows; while it is null, draw paints nothing.
     */
    private Rect insets;
    private FrameInsetsCallback insetsCallback;
    /**
     * Reused for every strip so that draw allocates nothing per frame.
     */
    private Rect scrimBounds = new Rect();
    

    public ScrimInsetsFrameLayout(
            Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(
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
        final TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray == null) {
            return;
        }

        scrimDrawable = typedArray.getDrawable(0);
        typedArray.recycle();
        // Drawing stays off until insets arrive in fitSystemWindows.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();

        if ((insets != null) && (scrimDrawable != null)) {
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips on the visible edges while the
            // content is scrolled.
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
            // The side strips span only between the top and bottom insets, so the corners are
            // painted once. Example: 1080x1920 with top 63, bottom 126 and left 0 gives the left
            // strip (0,63,0,1794), which is empty.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // right
            scrimBounds.set(
                    width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Restoring to the saved count undoes the translate before any later drawing.
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stores a copy rather than the Rect object passed in.
        this.insets = new Rect(insets);
        // Drawing is turned on only when there is a drawable to paint.
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true consumes the insets, so child views are not fitted to them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrimDrawable != null) {
            // The callback lets the drawable invalidate this view, for example when it animates;
            // onDetachedFromWindow clears it again.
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
     * The callback is only stored; FrameInsetsCallback declares no methods.
     */
    public void setOnInsetsCallback(FrameInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface FrameInsetsCallback {
    }

}
