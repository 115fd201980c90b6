package com.lantavel.eminembestsongtop;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, an outside service that is not part of this app: the banner it
 * puts in a screen's ad layout shows nothing.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void showBanner(Activity activity, LinearLayout adLayout) {
    }

    static void resume() {
    }
}
