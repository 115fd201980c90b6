package com.lantavel.eminembestsongtop;

import java.util.Locale;

/**
 * Formats a playback position given in milliseconds as m:ss, or h:mm:ss from an hour on.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Negative positions show as 0:00. Seconds are truncated, so 1999 ms shows as 0:01.
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            // 3725000 ms is 3725 s and gives "1:02:05".
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        // 65000 ms gives "1:05"; 3599999 ms gives "59:59".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
