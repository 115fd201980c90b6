/*
 * Closes dialog 3 on the given Audio563000 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.lantavel.eminembestsongtop;

import android.widget.Toast;

final class Audio563000_ErrorToast implements Runnable {
    final Audio563000 audio;

    Audio563000_ErrorToast(final Audio563000 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
