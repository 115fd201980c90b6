/*
 * Runnable used in place of a fetch result: it clears dialog 3, the fetch task and itself, then
 * shows dialog 2 with the item's title and description.
 */
package com.lantavel.eminembestsongtop;

final class Audio563022_TrackInfoFallback implements Runnable {
	final Audio563022	activity;
	final AudioItem 			item;

	Audio563022_TrackInfoFallback(Audio563022 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.removeThisTrackInfoFetchTask();
		activity.removeTrackInfoFallback();
		activity.trackInfoTitle = item.title;
		// Blanking these keeps an earlier track's artist, album and year from showing.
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
