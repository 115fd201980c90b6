package com.lantavel.eminembestsongtop;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads the app's own attributes from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Whether grids pick their column count from the target grid width. */
    public static boolean isColumnCountAdaptive(Context context) {
        // Each lookup reads one attribute, so its value is always at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[] {R.attr.adaptive_column_count});
        try {
            // False when the theme does not set the attribute.
            return a.getBoolean(0, false);
        } finally {
            // Recycled in finally because the TypedArray must be returned even if the read throws.
            a.recycle();
        }
    }

    /** The width, in pixels, that the minimum number of columns should fill. */
    public static int getTargetGridWidth(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {R.attr.target_grid_width});
        try {
            // 0 when the theme does not set it; callers dividing by this width must handle 0.
            return a.getDimensionPixelSize(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The colour an attribute of the theme gives, or 0 when it gives none. */
    public static int getColorAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The theme or style an attribute of the theme names, or 0 when it names none. */
    public static int getThemeResId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The context with a theme laid over its own. */
    public static Context getThemeStyle(Context context, int themeResId) {
        // Attributes the given theme sets override the context's own; the rest come from the
        // context.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryColor(Context themed) {
        return getColorAttr(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the given colour when the theme has none. */
    public static int getContrastColor(Context themed, int color) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        try {
            // The fallback is used only when the theme does not define textColorSecondary.
            return a.getColor(0, color);
        } finally {
            a.recycle();
        }
    }
}
