package com.lantavel.eminembestsongtop;

/**
 * Callback from the metadata fetch. Results and some errors go back to the Audio563000 activity
 * for the given item.
 */
final class Audio563000_MetadataListener implements MetadataFetchTask.DownloadListener {
    final Audio563000 audio;
    final AudioItem item;

    Audio563000_MetadataListener(final Audio563000 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        // The dialog shows the info for the item this listener was made with.
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only these two errors keep the URL. Other codes drop it and leave lastBadUrl
        // unchanged.
        if (errorCode == MetadataFetchTask.ERROR_HTTP || errorCode == MetadataFetchTask.ERROR_NOT_STATUS_PAGE) {
            // The newest matching error wins, and any URL kept earlier is overwritten.
            audio.lastBadUrl = url;
        }
    }
}
