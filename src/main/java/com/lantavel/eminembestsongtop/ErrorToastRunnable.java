/*
 * Removes the activity's dialog 3 and shows a long toast that track info could not be fetched, run
 * as a Runnable against that activity.
 */
package com.lantavel.eminembestsongtop;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final AudioActivity outer;

    ErrorToastRunnable(AudioActivity activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
