package com.lantavel.eminembestsongtop;

/**
 * Receives a track's details for the track-info dialog; null when none could be read.
 */
public interface ResultListener {
    /**
     * Called once per request, whether or not tags were found.
     */
    void onResult(PlaylistInfo info);
}
