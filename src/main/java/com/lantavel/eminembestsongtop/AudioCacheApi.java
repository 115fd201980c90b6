package com.lantavel.eminembestsongtop;

/**
 * The download cache as a bound screen uses it: the state of each URI's cached file.
 */
public interface AudioCacheApi {
    /**
     * Each method is keyed by the URI of the track whose cached file it concerns.
     */
    void setAvailable(String uri, boolean available);

    void setStatus(String uri, CacheItem.CacheState status);

    void updateProgressStatus(String uri, int progress, CacheItem.CacheState status);

    void setProgress(String uri, int progress);

    boolean downloadFile(String uri);

    void cancelDownload(String uri);

    boolean deleteDownload(String uri);

    CacheItem getCacheItem(String uri);

    boolean containsEntry(String uri);

    boolean hasFile(String uri);

    String getCacheDirectory();

    String getFilePath(String uri);

    String getFileName(String uri);
}
