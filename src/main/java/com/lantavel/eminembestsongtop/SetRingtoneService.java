package com.lantavel.eminembestsongtop;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification or alarm sound (RINGTONE_TYPE, one of
 * RingtoneManager's TYPE_*): copies the asset under AUDIO_FOLDER, or the audio cache's download of a
 * remote track (else the track itself, from its URL), to the shared folder of that kind of sound,
 * registers the copy in the media store and makes it the default. Broadcasts RINGTONE_SET or ERROR
 * with the request's extras.
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "com.lantavel.eminembestsongtop.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.lantavel.eminembestsongtop.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.lantavel.eminembestsongtop.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.lantavel.eminembestsongtop.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.lantavel.eminembestsongtop.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // With no type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless the copy, the registration and the default all succeed; an
        // IOException or RuntimeException anywhere, including a missing item, ends in the ERROR
        // broadcast.
        String action = ERROR;
        try {
            File file = copyToSoundFolder(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item, type));
            action = RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go back with the result, so a receiver can tell which track and
        // which kind of sound it concerns.
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * An asset is opened as the screens open it, under its folder; a remote track from the audio
     * cache's download when it holds one, else fetched from its URL into the sound's folder.
     */
    private File copyToSoundFolder(AudioItem item, String folder, int type) throws IOException {
        // TYPE_ALARM goes to Alarms, TYPE_NOTIFICATION to Notifications, and every other type to
        // Ringtones.
        File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
        // The result is ignored; if the folder can't be made, writing the file below throws
        // IOException.
        directory.mkdirs();
        InputStream in;
        String source;
        if (item.isAsset()) {
            source = item.getAssetPath(folder);
            in = getAssets().open(source);
        } else {
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            if (cache == null || !cache.hasFile(item.uri)) {
                // Downloaded straight into the sound's folder, under a name guessed from the URL,
                // and returned without a second copy.
                File file = new File(directory, URLUtil.guessFileName(item.uri, null, null));
                // No accept header and no refused types: any 200 response is written.
                UrlDownloader.download(item.uri, file, null, null, new UrlDownloader.ProgressListener() {
                    @Override
                    public void setTotalBytes(long totalBytes) {
                    }

                    // Never stops the transfer.
                    @Override
                    public boolean onProgress(long progressBytes) {
                        return false;
                    }

                    // With nextReport at Integer.MAX_VALUE, onProgress is not reached before about
                    // 2 GiB have arrived.
                    @Override
                    public int getChunkSize() {
                        return Integer.MAX_VALUE;
                    }
                });
                return file;
            }
            source = cache.getFilePath(item.uri);
            in = new FileInputStream(source);
        }
        // The copy keeps the source's file name; an existing file of that name in the folder is
        // overwritten.
        File file = new File(directory, new File(source).getName());
        // Both streams are closed even when the copy fails.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    /**
     * Replaces any media store entry of the file with one flagged for the given kind of sound.
     */
    private Uri register(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // With no title on the item, the file name is used, e.g. "tone.ogg".
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? file.getName() : item.title);
        // Derived from the file extension; null when the extension has no known MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
        // For the three TYPE_* values, exactly one of these flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Any earlier entry for this path is removed first, so that repeated sets never leave two
        // rows for one file.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        return getContentResolver().insert(contentUri, values);
    }
}
