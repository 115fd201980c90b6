/*
 * Handles the result of a track info fetch. It closes dialog 3, drops the fetch task and the
 * pending fallback, fills the track info fields from the item and the PlaylistInfo, and then shows
 * dialog 2. A null PlaylistInfo leaves artist, album and year empty, the same as
 * Audio563000_TrackInfoFallback, and shoutcast is always cleared.
 */
package com.lantavel.eminembestsongtop;

final class Audio563000_PlaylistInfoListener implements ResultListener {
    final Audio563000 audio;
    final AudioItem item;

    Audio563000_PlaylistInfoListener(final Audio563000 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final PlaylistInfo playlistInfo) {
        audio.removeDialog(3);
        audio.removeThisTrackInfoFetchTask();
        audio.trackInfoTitle = item.title;
        if (playlistInfo != null) {
            audio.trackInfoArtist = playlistInfo.artist;
            audio.trackInfoAlbum = playlistInfo.album;
            audio.trackInfoYear = playlistInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.removeTrackInfoFallback();
        audio.showDialog(2);
    }
}
