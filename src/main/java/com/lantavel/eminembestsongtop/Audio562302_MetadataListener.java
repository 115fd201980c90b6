/*
 * Hands one item's stream status figures to the Audio562302 activity's showTrackInfo. On an HTTP
 * or not-a-status-page error, it records the URL in lastBadUrl. In AudioActivity, a lastBadUrl
 * equal to a live item's uri makes fetchTrackInfo skip the network and show the empty record.
 */
package com.lantavel.eminembestsongtop;

final class Audio562302_MetadataListener implements MetadataFetchTask.DownloadListener {
    final Audio562302       activity;
    final AudioItem           item;

    Audio562302_MetadataListener(Audio562302 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackInfo) {
        this.activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int responseCode) {
        // Only these two errors keep the URL for later use; other errors are dropped.
        if (responseCode == MetadataFetchTask.ERROR_HTTP || responseCode == MetadataFetchTask.ERROR_NOT_STATUS_PAGE) {
            this.activity.lastBadUrl = url;
        }
    }
}
