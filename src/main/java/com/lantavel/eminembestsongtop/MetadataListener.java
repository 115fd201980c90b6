package com.lantavel.eminembestsongtop;

/**
 * Forwards metadata results for one item to the screen that requested them.
 */
final class MetadataListener implements MetadataFetchTask.DownloadListener {
    final Audio563012 outer;
    final AudioItem item;
    MetadataListener(Audio563012 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int error) {
        // Only these two errors keep the URL. Other error codes are ignored without
        // comment.
        if(error == MetadataFetchTask.ERROR_HTTP ||
            error == MetadataFetchTask.ERROR_NOT_STATUS_PAGE) {
            outer.lastBadUrl = url;
        }
    }
}
