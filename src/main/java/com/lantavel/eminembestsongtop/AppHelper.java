package com.lantavel.eminembestsongtop;

import android.content.Context;

/**
 * The name the screens give the app in text they share ("Listening to ...").
 */
public final class AppHelper {
    private AppHelper() {
    }

    /** The string resource of the app's name. */
    public static int getThemeIndex(Context context) {
        // labelRes is 0 when the label is literal text and not a resource, and getString then
        // throws.
        return context.getApplicationInfo().labelRes;
    }

    public static String getThemeName(Context context, int appNameResId) {
        return context.getString(appNameResId);
    }
}
