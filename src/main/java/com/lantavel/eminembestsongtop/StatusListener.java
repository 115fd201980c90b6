/*
 * Receives the new cache state of a track, keyed by its URI.
 */
package com.lantavel.eminembestsongtop;

public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
