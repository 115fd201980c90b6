package com.lantavel.eminembestsongtop;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
public final class StreamInfoTask extends TrackInfoTask<String, PlaylistInfo> {
    private final Listener listener;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected PlaylistInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This overload takes network URLs; the header map is empty, so no extra headers are
            // sent.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or not a media file the retriever can read: no tags.
            return null;
        } finally {
            // Runs whether or not the read succeeded, so the retriever is always freed.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(PlaylistInfo info) {
        // Runs on the main thread; a null result still reaches the listener.
        report(listener, info);
    }
}
