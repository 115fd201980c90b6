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
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
