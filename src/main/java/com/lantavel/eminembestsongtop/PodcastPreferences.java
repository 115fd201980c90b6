package com.lantavel.eminembestsongtop;

import android.content.Context;

/**
 * The audio screens' player settings. The app plays every track by streaming it, so the player
 * type is always STREAM.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The context is not read; every caller gets STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
