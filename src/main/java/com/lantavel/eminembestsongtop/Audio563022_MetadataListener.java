package com.lantavel.eminembestsongtop;

/**
 * Listener that passes the metadata for one track, or an error from fetching it, back to the
 * activity.
 */
final class Audio563022_MetadataListener implements MetadataFetchTask.DownloadListener {
	final Audio563022		activity;
	final AudioItem 		item;

	Audio563022_MetadataListener(Audio563022 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	/** Passes the fetched metadata on to the activity. */
	public final void onMetadata(TrackMetadata trackInfo) {
		// The item this listener was made with is passed along with the metadata.
		activity.showTrackInfo(item, trackInfo);
	}
	
	@Override
	/** Record the URL of a bad server. */
	public final void onError(String url, int errorCode) {
		// There is no default case, so codes other than these two fall out of the switch with no
		// effect.
		switch (errorCode) {
		// Only these two errors keep the URL. Any other code is ignored.
		case MetadataFetchTask.ERROR_HTTP:
		case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
			// No break is needed while this is the last case; a case added below it would need
			// one.
			activity.lastBadUrl = url;
		}
	}
}
