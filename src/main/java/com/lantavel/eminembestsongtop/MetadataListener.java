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
    public final void onError(String htmlContent, int error) {
        // Only errors -3 and -1 keep the returned HTML. Other error codes are ignored without
        // comment.
        if(error == -3 ||
            error == -1) {
            outer.lastBadHtml = htmlContent;
        }
    }
}
