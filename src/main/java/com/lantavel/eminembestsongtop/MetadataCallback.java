package com.lantavel.eminembestsongtop;

/**
 * Callback from a live stream's metadata fetch: the result goes back to the Audio563034 screen for
 * the given item; a page that is no status page is kept so as not to ask for it again.
 */
final class MetadataCallback implements MetadataFetchTask.DownloadListener {
    final Audio563034 activity;
    final AudioItem item;

    MetadataCallback(Audio563034 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadata(TrackMetadata metadata) {
        // The item is the one this fetch was started for.
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public void onError(String url, int code) {
        // Only these two errors keep the page; other failures leave lastBadUrl as it is.
        if (code == MetadataFetchTask.ERROR_HTTP || code == MetadataFetchTask.ERROR_NOT_STATUS_PAGE) {
            // The screens compare lastBadUrl so as not to ask this stream again. ERROR_NO_PAGE can
            // come from a passing network fault, so it is not kept.
            activity.lastBadUrl = url;
        }
    }
}
