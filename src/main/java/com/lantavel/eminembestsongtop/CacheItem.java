package com.lantavel.eminembestsongtop;

/**
 * One URI's entry in an AudioCacheMap: whether its file is downloaded, the file's name in the
 * cache directory, its state and the playback position kept for it.
 */
public class CacheItem {
    public enum CacheState {
        /**
         * AudioCacheMap saves states by name, so renaming a constant breaks loading of saved
         * files.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean available;
    /**
     * Must not be null: save writes it with writeUTF and hasFile calls length(). An empty name
     * means no file.
     */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
