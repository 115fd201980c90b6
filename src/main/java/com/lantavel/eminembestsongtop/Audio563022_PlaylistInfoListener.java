/*
 * Handles a fetched PlaylistInfo for one AudioItem: clears the pending fetch, fills the activity's
 * track-info fields from item and result, and shows dialog 2.
 */
package com.lantavel.eminembestsongtop;

final class Audio563022_PlaylistInfoListener implements ResultListener {
	final Audio563022		activity;
	final AudioItem 		item;

	Audio563022_PlaylistInfoListener(Audio563022 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	/**
	 * Launches the Track Information dialog with details of the current track.
	 * 
	 * @param nowPlayingInfo The fetched metadata for the track, or null.
	 */
	public final void onResult(PlaylistInfo nowPlayingInfo) {
		activity.removeDialog(3);
		activity.removeThisTrackInfoFetchTask();
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if (nowPlayingInfo != null) {
			activity.trackInfoArtist = nowPlayingInfo.artist;
			activity.trackInfoAlbum = nowPlayingInfo.album;
			activity.trackInfoYear = nowPlayingInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		// The fallback Runnable shows the same dialog 2 with blank fields, so it is cleared first.
		activity.removeTrackInfoFallback();
		activity.showDialog(2);
	} 
}
