/*
 * Fills the Audio562302 activity's info fields for one item from a tag lookup's PlaylistInfo, then
 * opens dialog 2. The title is always the item's own. Artist, album and year come from the result,
 * or are empty strings when it is null. The shoutcast text is always blank. Dialog 3 and the fetch
 * task are removed first, and removeTrackInfoFallback is called just before the dialog is shown.
 */
package com.lantavel.eminembestsongtop;

final class Audio562302_PlaylistInfoListener implements ResultListener {
    final Audio562302       activity;
    final AudioItem           item;

    Audio562302_PlaylistInfoListener(Audio562302 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistInfo info) {
        this.activity.removeDialog(3);
        this.activity.removeThisTrackInfoFetchTask();
        this.activity.infoTitle = this.item.title;
        if (info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoYear = info.year;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.removeTrackInfoFallback();
        this.activity.showDialog(2);
    }
}
