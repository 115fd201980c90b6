package com.lantavel.eminembestsongtop;

final class TrackInfoDownloadListener implements Fetcher.DownloadListener {
    final AudioActivity outer;
    final AudioItem item;

    TrackInfoDownloadListener(AudioActivity activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        AudioActivity.access$3300(outer, item, trackInfo);
    }

    @Override
    public final void onFailure(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned html; other failures leave lastBadHtml
        // unchanged.
        if ((errorCode == -3) || (errorCode == -1)) {
            outer.lastBadHtml = html;
        }

    }
}
