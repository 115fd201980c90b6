package com.lantavel.eminembestsongtop;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Network state for callers with no Context at hand. AudioCacheService gives it the application
 * context when it is created.
 */
public final class NetworkUtils {
    /**
     * Null until AudioCacheService sets it; isAvailable throws NullPointerException before then.
     */
    static Context context;

    private NetworkUtils() {
    }

    public static boolean isAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Whether the cache directory the downloads go in is there, so that their files can be played.
     */
    public static boolean isStorageAvailable() {
        // Null while the cache has no directory set.
        return AudioCacheMap.directory != null && new File(AudioCacheMap.directory).isDirectory();
    }
}
