/*
 * Runnable that, when run, removes dialog 3 from the held Audio563012 and shows a long toast with
 * the unable_to_get_track_info string.
 */
package com.lantavel.eminembestsongtop;

import android.widget.Toast;

final class ErrorToast implements Runnable {
    final Audio563012 outer;
    ErrorToast(Audio563012 outer) {
        this.outer = outer;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(
            outer,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG
        ).show();
    }
}
