/*
 * Fills AudioActivity's track-info fields from one item's tag lookup and opens dialog 2, which
 * onPrepareDialog renders. The title is always the item's own. A null result blanks artist, album
 * and year, so their rows are hidden.
 */
package com.lantavel.eminembestsongtop;

final class Audio562990_PlaylistInfoListener implements ResultListener {
	final Audio562990 activity;
	final AudioItem item;

	Audio562990_PlaylistInfoListener(Audio562990 audio562990, AudioItem audioitem) {
		activity = audio562990;
		item = audioitem;
	}

	@Override
	public final void onResult(PlaylistInfo info) {
		activity.removeDialog(3);
		activity.removeThisTrackInfoFetchTask();
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.removeTrackInfoFallback();
		activity.showDialog(2);
	}
}
