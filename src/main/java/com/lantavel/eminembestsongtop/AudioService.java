package com.lantavel.eminembestsongtop;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a section's playlist. The playlist managers hand it each playlist they load or expand.
 */
public class AudioService extends Service {
    /** The playlist a manager loaded last, for the service to pick up; null once it is outdated. */
    static volatile Playlist loadedPlaylist;

    /** Called by a playlist manager, on its worker thread, with a playlist it loaded from its file. */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Called by a playlist manager with the playlist it has just expanded, which is now outdated. */
    static void onPlaylistExpanded(Playlist playlist) {
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.matches(playlist)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
