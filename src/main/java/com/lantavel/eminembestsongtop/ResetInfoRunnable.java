/*
 * Fills the activity's track-info fields from the audio item alone, leaving artist, album, year
 * and shoutcast empty, then drops the fetch task and fallback and swaps dialog 3 for dialog 2.
 */
package com.lantavel.eminembestsongtop;

final class ResetInfoRunnable implements Runnable {
    final AudioActivity outer;
    final AudioItem item;

    ResetInfoRunnable(AudioActivity activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.removeThisTrackInfoFetchTask();
        outer.removeTrackInfoFallback();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
