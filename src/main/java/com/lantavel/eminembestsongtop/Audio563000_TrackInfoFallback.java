/*
 * Shows track info for an item without fetched details. It fills the track info fields of audio
 * with the item's title and description, empties artist, album, year and shoutcast, and opens
 * dialog 2, which is the same end state as Audio563000_PlaylistInfoListener with a null result.
 */
package com.lantavel.eminembestsongtop;

final class Audio563000_TrackInfoFallback implements Runnable {
    final Audio563000 audio;
    final AudioItem item;

    Audio563000_TrackInfoFallback(final Audio563000 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and drops the pending fallback first, so neither runs behind dialog 2.
        audio.removeDialog(3);
        audio.removeThisTrackInfoFetchTask();
        audio.removeTrackInfoFallback();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
