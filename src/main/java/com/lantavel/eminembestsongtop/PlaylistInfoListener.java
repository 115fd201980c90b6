/*
 * Handles a PlaylistInfo result for one AudioItem by filling the owner's track info fields and
 * then showing dialog 2. Title and description always come from the item. Artist, album and year
 * come from the result, or become empty strings when it is null. Before showing, it removes dialog
 * 3, the fetch task and the fallback, and it resets the scroll.
 */
package com.lantavel.eminembestsongtop;

final class PlaylistInfoListener implements ResultListener {
    final Audio563012 outer;
    final AudioItem item;
    PlaylistInfoListener(Audio563012 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void onResult(PlaylistInfo playlistInfo) {
        // playlistInfo may be null
        outer.removeDialog(3);
        outer.removeThisTrackInfoFetchTask();
        outer.trackInfoTitle = item.title;
        if(playlistInfo != null) {
            outer.trackInfoArtist = playlistInfo.artist;
            outer.trackInfoAlbum = playlistInfo.album;
            outer.trackInfoYear = playlistInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.removeTrackInfoFallback();
        outer.showDialog(2);
    }
}
