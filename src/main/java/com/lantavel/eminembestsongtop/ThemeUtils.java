package com.lantavel.eminembestsongtop;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads the app's own attributes from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Whether grids pick their column count from the target grid width. */
    public static boolean isColumnCountAdaptive(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {R.attr.adaptive_column_count});
        try {
            return a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    /** The width, in pixels, that the minimum number of columns should fill. */
    public static int getTargetGridWidth(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {R.attr.target_grid_width});
        try {
            return a.getDimensionPixelSize(0, 0);
        } finally {
            a.recycle();
        }
    }
}
