package com.lantavel.eminembestsongtop;

import android.content.Context;

/**
 * Stand-in for the analytics service, an outside service that is not part of this app: it takes
 * the screen views that AndromoActivity reports and sends them nowhere.
 */
final class Analytics {
    private Analytics() {
    }

    static void screenView(Context context, String title, String type) {
    }
}
