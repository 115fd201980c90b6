package com.lantavel.eminembestsongtop;

/**
 * Callback from the metadata fetch. Results and some errors go back to the Audio563000 activity
 * for the given item.
 */
final class Audio563000$16 implements MetadataFetchTask.DownloadListener {
    final Audio563000 audio;
    final AudioItem item;

    Audio563000$16(final Audio563000 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // Only error codes -3 and -1 keep the HTML. Other codes drop it and leave lastBadHtml
        // unchanged.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = html;
        }
    }
}
