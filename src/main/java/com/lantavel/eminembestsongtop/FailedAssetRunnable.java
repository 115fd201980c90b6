package com.lantavel.eminembestsongtop;

/**
 * Fallback for an asset track that can't be opened, or a fetch that has not ended in time: the
 * fetch is cancelled and the Audio563034 screen's track info dialog shows only the item's own
 * title and description.
 */
final class FailedAssetRunnable implements Runnable {
    final Audio563034 activity;
    final AudioItem item;

    FailedAssetRunnable(Audio563034 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeTrackInfoFallback();
        if (activity.trackInfoTask != null) {
            // Interrupting stops a fetch that may still be reading, and clearing the field lets a
            // later request start its own.
            activity.trackInfoTask.cancel(true);
            activity.trackInfoTask = null;
        }
        activity.gettingTrackItem = null;
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        // The fields a fetch would fill are emptied so no earlier track's values show.
        activity.trackInfoAlbum = "";
        activity.trackInfoArtist = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Dialog 2 shows the fields set above.
        activity.showDialog(2);
    }
}
