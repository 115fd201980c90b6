/*
 * Runnable that shows dialog 2 for an AudioItem using only the item's own title and description.
 * Artist, album, year and shoutcast are set to empty strings. It first removes dialog 3, the fetch
 * task and the track info fallback, then resets the scroll.
 */
package com.lantavel.eminembestsongtop;

final class TrackInfoFallback implements Runnable {
    final Audio563012 outer;
    final AudioItem item;
    TrackInfoFallback(Audio563012 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void run() {
        // Take the information we have and show it.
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
