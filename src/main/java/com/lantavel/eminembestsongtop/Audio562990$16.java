package com.lantavel.eminembestsongtop;

final class Audio562990$16 implements MetadataFetchTask.DownloadListener {
	final Audio562990 this$0;
	final AudioItem val$item;

	Audio562990$16(Audio562990 audio562990, AudioItem audioitem) {
		this$0 = audio562990;
		val$item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this$0.showTrackInfo(val$item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// The HTML is kept only for error codes -3 and -1; other errors are ignored.
		if (errorCode == -3 || errorCode == -1) {
			this$0.lastBadHtml = html;
		}
	}
}
