package com.lantavel.eminembestsongtop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: the URI (KEY) is
 * marked downloaded to PATH in that file's map, the registered one or else the one on disk, and
 * the map is saved. SAVED carries the request's extras, so AudioCacheService sends the autoplay
 * PendingIntent when AUTOPLAY is set. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This uses the saver's notification and id, so both jobs share one notification.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.KEY");
        String path = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.PATH");
        String action = "com.lantavel.eminembestsongtop.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // When the map is not registered it is read from disk, and a missing file starts an
            // empty map.
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Only the file name is kept and the path's directory is dropped; getFilePath later
            // joins the name with the cache directory.
            cache.setFileName(key, new File(path).getName());
            cache.setAvailable(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // A map loaded here is not registered, so nothing else would write this change to
            // disk.
            cache.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.lantavel.eminembestsongtop.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are passed on, including AUTOPLAY and the PendingIntent that
        // AudioCacheService sends.
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
