package com.lantavel.eminembestsongtop;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base of the tasks that fetch a track's details for the track-info dialog: a screen keeps the
 * one that runs, so that cancelling the progress dialog cancels it. The tag tasks
 * (AssetMetadataTask, StreamInfoTask) read a track's tags with a MediaMetadataRetriever and hand
 * them to a Listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * A tag the file lacks gives null for that field.
     */
    static PlaylistInfo readTags(MediaMetadataRetriever retriever) {
        return new PlaylistInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /**
     * release() is declared to throw IOException; the error is printed, not rethrown, so a failed
     * release never replaces the task's result.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the listener the tags read, or none (all null) when the source couldn't be read.
     */
    static void report(Listener listener, PlaylistInfo info) {
        if (info == null) {
            // All four are null, so a listener cannot tell a failed read from a file without tags.
            listener.onTrackInfo(null, null, null, null);
        } else {
            // PlaylistInfo holds artist before album, but the listener takes album before artist;
            // keep this order in step with both signatures.
            listener.onTrackInfo(info.title, info.album, info.artist, info.year);
        }
    }
}
