/*
 * Fills the Audio562302 activity's info fields with the item's own title and description, leaving
 * artist, album, year and shoutcast text blank, and opens dialog 2. Before that, it closes dialog
 * 3, drops the fetch task and removes itself as the pending fallback.
 */
package com.lantavel.eminembestsongtop;

final class Audio562302_TrackInfoFallback implements Runnable {
    final Audio562302         activity;
    final AudioItem           item;

    Audio562302_TrackInfoFallback(Audio562302 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.removeThisTrackInfoFetchTask();
        this.activity.removeTrackInfoFallback();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
