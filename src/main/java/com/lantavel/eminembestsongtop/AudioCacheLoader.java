package com.lantavel.eminembestsongtop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file from internal storage and registers the map under the file's name, where
 * AudioCacheService takes it from when it hears LOADED. The broadcast carries the request's
 * extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.FILENAME");
        // LOADED stands unless reading the file fails.
        String action = "com.lantavel.eminembestsongtop.AudioCacheLoader.broadcast.LOADED";
        try {
            // The map is registered only when it has been read, so a failure leaves any earlier
            // registration in place.
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            action = "com.lantavel.eminembestsongtop.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.lantavel.eminembestsongtop.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied, so receivers get the file name and MERGE_AND_DELETE
        // back.
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
