/*
 * Writes the map AudioCacheService has registered under a cache file's name to that file in
 * internal storage, then broadcasts SAVED, or ERROR when no map is registered or the write fails.
 * Each start first puts the service in the foreground with the cache notification, then hands the
 * intent to IntentService, which handles it on its worker thread.
 */
package com.lantavel.eminembestsongtop;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file's name to that file in internal storage. Started
 * as a foreground service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's short foreground jobs, on AudioCacheService's channel.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This uses the same notification id as AudioCacheUpdater, so the two jobs share one
        // notification.
        startForeground(R.id.audio_cache_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.FILENAME");
        // ERROR is the default. Only a completed save switches it to SAVED, so a null map also
        // reports ERROR.
        String action = "com.lantavel.eminembestsongtop.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache != null) {
            try {
                cache.save(this, filename);
                action = "com.lantavel.eminembestsongtop.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is passed back, not the request's other extras as the loader and
        // updater pass.
        broadcastIntent.putExtra("com.lantavel.eminembestsongtop.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
