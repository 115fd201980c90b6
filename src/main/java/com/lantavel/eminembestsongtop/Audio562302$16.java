package com.lantavel.eminembestsongtop;

final class Audio562302$16 implements MetadataFetchTask.DownloadListener {
    final Audio562302       this$0;
    final AudioItem           val$item;

    Audio562302$16(Audio562302 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackInfo) {
        this.this$0.showTrackInfo(val$item, trackInfo);
    }

    @Override
    public final void onError(String badHtml, int responseCode) {
        // Only codes -3 and -1 keep the returned HTML for later use; other errors are dropped.
        if (responseCode == -3 || responseCode == -1) {
            this.this$0.lastBadHtml = badHtml;
        }
    }
}
