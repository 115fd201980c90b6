package com.lantavel.eminembestsongtop;

/**
 * Closes the Audio563034 screen's "getting track info" dialog, which can't be removed while it is
 * being prepared, when there is no item to fetch.
 */
final class ClearInfoRunnable implements Runnable {
    final Audio563034 activity;

    ClearInfoRunnable(Audio563034 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Removing rather than dismissing drops the dialog, so the next showDialog(3) builds it
        // anew.
        activity.removeDialog(3);
    }
}
