/*
 * Handles a PlaylistInfo result for one audio item by filling the activity's track-info fields,
 * then removing the fetch task and fallback and showing dialog 2 in place of dialog 3.
 */
package com.lantavel.eminembestsongtop;

final class TrackInfoResultListener implements ResultListener {
    final AudioActivity outer;
    final AudioItem item;

    TrackInfoResultListener(AudioActivity activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(PlaylistInfo info) {
        outer.removeDialog(3);
        outer.removeThisTrackInfoFetchTask();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with title and description from the item and the
        // other fields empty.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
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
