/*
 * Reads colours from a theme that callers assemble in steps. getAttributeResourceId finds the
 * style that a theme attribute points at, and getThemedContext lays that style over a context.
 * getTextColor and getTintColor then read one colour attribute from the wrapped context through
 * getColor, falling back when the theme defines none.
 */
package com.mivorio.dev130378.app157393;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the toolbar theme's colours, which the screens apply to their player controls.
 */
public final class ThemeUtils {

	// the controls' colour when the theme gives none
	private static final int DEFAULT_COLOR = 0xDFFFFFFF;

	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private ThemeUtils() {
	}

	/** The resource an attribute of the context's theme points at, e.g. a style; 0 if none. */
	public static int getAttributeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to their target. An unknown attribute
		// returns false and gives 0, and so does an attribute that holds a plain value rather than
		// a resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context with the style laid over its theme. */
	public static Context getThemedContext(Context context, int style) {
		return new ContextThemeWrapper(context, style);
	}

	/** The theme's primary text colour, which its icons share. */
	public static int getTextColor(Context themed) {
		return getColor(themed, android.R.attr.textColorPrimary, DEFAULT_COLOR);
	}

	/** The theme's accent colour, or the fallback. */
	public static int getTintColor(Context themed, int fallback) {
		return getColor(themed, R.attr.colorAccent, fallback);
	}

	private static int getColor(Context themed, int attr, int fallback) {
		// With a one-attribute array, the colour sits at index 0, and fallback is returned when
		// the theme does not set it.
		TypedArray array = themed.obtainStyledAttributes(new int[] { attr });
		int color = array.getColor(0, fallback);
		// recycle returns the array to the framework's pool, so the colour is read before this and
		// the array is not touched after.
		array.recycle();
		return color;
	}
}
