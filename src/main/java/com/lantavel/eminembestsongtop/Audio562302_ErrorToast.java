/*
 * Closes the activity's dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.lantavel.eminembestsongtop;

import android.widget.Toast;

final class Audio562302_ErrorToast implements Runnable {
    final Audio562302       activity;

    Audio562302_ErrorToast(Audio562302 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
