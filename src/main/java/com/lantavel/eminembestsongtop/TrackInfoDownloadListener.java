/*
 * Passes the outcome of a metadata fetch for one audio item back to its activity: metadata goes to
 * showTrackInfo, and a failed fetch may store its URL in lastBadUrl.
 */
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
        // The item is passed along with the metadata so showTrackInfo knows which track it belongs
        // to.
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only these two errors keep the URL; other failures leave lastBadUrl
        // unchanged.
        if ((errorCode == MetadataFetchTask.ERROR_HTTP) || (errorCode == MetadataFetchTask.ERROR_NOT_STATUS_PAGE)) {
            outer.lastBadUrl = url;
        }

    }
}
