package com.lantavel.eminembestsongtop;

final class TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {
    final AudioActivity outer;
    final AudioItem item;

    TrackInfoDownloadListener(AudioActivity activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned html; other failures leave lastBadHtml
        // unchanged.
        if ((errorCode == -3) || (errorCode == -1)) {
            outer.lastBadHtml = html;
        }

    }
}
