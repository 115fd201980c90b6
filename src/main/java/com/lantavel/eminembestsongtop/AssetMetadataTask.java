package com.lantavel.eminembestsongtop;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track through its file descriptor, which it closes when done.
 */
public final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, PlaylistInfo> {
    private final Listener listener;

    public AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected PlaylistInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's bytes inside the file the
            // descriptor points into.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not a media file the retriever can read: no tags.
            return null;
        } finally {
            // The retriever and the descriptor are released on every path, the null return
            // included.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // A failure to close is only logged, and the tags already read are still returned.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(PlaylistInfo info) {
        report(listener, info);
    }
}
