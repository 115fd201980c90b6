package com.lantavel.eminembestsongtop;

final class Audio562990_MetadataListener implements MetadataFetchTask.DownloadListener {
	final Audio562990 activity;
	final AudioItem item;

	Audio562990_MetadataListener(Audio562990 audio562990, AudioItem audioitem) {
		activity = audio562990;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// The item given at creation goes along with the metadata.
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// The URL is kept only for these two errors; other errors are ignored.
		if (errorCode == MetadataFetchTask.ERROR_HTTP || errorCode == MetadataFetchTask.ERROR_NOT_STATUS_PAGE) {
			// A later matching error overwrites the URL kept earlier.
			activity.lastBadUrl = url;
		}
	}
}
