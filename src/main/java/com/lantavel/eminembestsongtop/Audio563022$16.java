package com.lantavel.eminembestsongtop;

/**
 * Listener that passes the metadata for one track, or an error from fetching it, back to the
 * activity.
 */
final class Audio563022$16 implements MetadataFetchTask.DownloadListener {
	final Audio563022		activity;
	final AudioItem 		item;

	Audio563022$16(Audio563022 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	/** Passes the fetched metadata on to the activity. */
	public final void onMetadata(TrackMetadata trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}
	
	@Override
	/** Record HTML from bad server. */
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
		// Only error codes -3 and -1 keep the returned HTML. Any other code is ignored.
		case -3:
		case -1:
			activity.lastBadHtml = html;
		}
	}
}
