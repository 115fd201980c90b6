/*
 * Posted 5000 ms after a lookup starts. If it runs, it cancels the lookup and opens dialog 2 with
 * the item's own title and description, leaving artist, album, year and stream figures blank.
 */
package com.lantavel.eminembestsongtop;

final class Audio562990_TrackInfoFallback implements Runnable {
	final Audio562990 activity;
	final AudioItem item;

	Audio562990_TrackInfoFallback(Audio562990 audio562990, AudioItem audioitem) {
		activity = audio562990;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.removeThisTrackInfoFetchTask();
		activity.removeTrackInfoFallback();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
