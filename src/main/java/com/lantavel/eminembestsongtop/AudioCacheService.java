/*
 * Keeps an in-memory AudioCacheMap of audio items keyed by URI, starts the loader, saver,
 * downloader and updater services, and turns their local broadcasts into this service's own
 * AudioCache.broadcast events. Each cache map is stored in a static registry under its cache file
 * name, so the service can switch maps with selectFile and fold one map into another when a load
 * reports back. download() raises a foreground count and records the URI as pending, and the
 * downloader and updater receivers lower that count; at zero the service saves any changes and
 * leaves the foreground. Edits stamp lastChangeTime, a confirmed save stamps lastSaveTime, and
 * saverFilename and loaderFilename stop a second save or load of the same file while one is
 * running.
 */
package com.lantavel.eminembestsongtop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the AudioCacheApi methods through ServiceBinder, and started clients send
 * action intents to onStartCommand. Both paths act on the same cache field and the same download
 * bookkeeping.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Registry of cache maps by cache file name, shared by every instance. It stays null until
     * registerCache first runs, so each reader checks for null before using it.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Capacity given to every AudioCacheMap this service creates: the field initializer, the
     * fallback in onCreate, and the fresh map in switchToFile.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Name of the cache file whose save is running, or empty when none is. startSaver skips a
     * request for this name, and the saver receiver ignores broadcasts about any other name.
     */
    private String saverFilename;
    /**
     * Name of the cache file whose load is running, or empty when none is. loadFile refuses to
     * start it twice, and the cancel and error broadcasts count only when they match it.
     */
    private String loaderFilename;

    /**
     * Assigned in onCreate, so every broadcast helper below must only be called after onCreate has
     * run.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of foreground starts that have not yet been matched by a finished, cancelled or
     * failed download. The receivers clamp it at zero, and stopForeground runs when it reaches
     * zero.
     */
    private int activeDownloads;

    /**
     * Set only when the saver confirms a save of saverFilename. hasUnsavedChanges compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Stamped by every status change reported by the cache and by each merged or loaded file. A
     * value later than lastSaveTime means a save is due.
     */
    private long lastChangeTime;
    /**
     * Cache file whose map is in the cache field. It stays empty until selectFile or switchToFile
     * sets it, and a blank name makes registerCache and startSaver do nothing for it.
     */
    private String currentFilename = "";
    /**
     * A load to run after the current save finishes. The saver receiver starts it on SAVED,
     * CANCELLED or ERROR and then clears it.
     */
    private String pendingFilename = "";
    /**
     * Given to every cache map the service adopts. A successful delete becomes a DELETED
     * broadcast, and a failed one becomes an ERROR broadcast that carries the localized message
     * with the path.
     */
    private AudioCacheMap.OnFileDeletedListener deleteListener = new AudioCacheMap.OnFileDeletedListener() {
        @Override
        public void onFileDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Initial map so the API works before any file is selected. onCreate replaces it again if it
     * is null or the shared EMPTY map.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * URIs whose download counts toward activeDownloads. It is reset to null whenever it becomes
     * empty, which is why isPending and every remover check for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional extra observer. statusCallback forwards each change to it after broadcasting, and
     * only when it is non-null.
     */
    private StatusListener statusListener;

    /**
     * The count is raised before startForeground, so each call must be matched by exactly one
     * decrement in a receiver. Repeated calls reuse the same notification id and replace the shown
     * notification.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored. A null cache removes the entry instead of storing it,
     * because ConcurrentHashMap accepts no null keys or values.
     */
    public static void registerCache(final String filename, final AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (audioCacheMaps == null) {
            audioCacheMaps = new ConcurrentHashMap<>();
        }
        if (audioCacheMaps != null) {
            if (cache != null) {
                audioCacheMaps.put(filename, cache);
            }
            else {
                audioCacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a blank name, for an empty registry, or when nothing is stored under the
     * name.
     */
    public static AudioCacheMap getCache(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps != null) {
                return audioCacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Prefix for the preference keys. For example, the file name "a.cache" is stored under the key
     * "notfound_a.cache".
     */
    private static final String NOT_FOUND_PREFIX = "notfound_";

    /**
     * Records that a file needs no further merge, because it was merged and deleted or the loader
     * could not find it. The flag lives in private preferences named after this class, and apply()
     * writes it asynchronously.
     */
    private static void markNotFound(@NonNull final Context context, final String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = NOT_FOUND_PREFIX.concat(filename);
                editor.putBoolean(key, true);
                editor.apply();
            }
        }
    }

    /**
     * Reads the flag written by markNotFound. It returns false for a blank name or a missing key,
     * and mergeAndDelete then goes ahead.
     */
    private static boolean isNotFound(@NonNull final Context context, final String filename) {
        if (filename == null || filename.length() <= 0) {
            return false;
        }
        boolean result = false;
        SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (prefs != null) {
            String key = NOT_FOUND_PREFIX.concat(filename);
            result = prefs.getBoolean(key, false);
        }
        return result;
    }

    /**
     * The broadcast helpers below send local broadcasts only, each with the default category, and
     * use the FILENAME, FILE, FROM_URI, TO_PATH or ERROR_MESSAGE extras named in each method.
     */
    final void broadcastLoaded(@NonNull final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.eminembestsongtop.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.eminembestsongtop.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(@NonNull final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.eminembestsongtop.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.eminembestsongtop.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(@NonNull final String uri, @NonNull final String errorString) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.eminembestsongtop.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.eminembestsongtop.extra.ERROR_MESSAGE", errorString);
        intent.putExtra("com.lantavel.eminembestsongtop.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic failure with an empty FILE extra and no message. It is used when the loader, the
     * saver or the downloader gives no usable detail.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.eminembestsongtop.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.eminembestsongtop.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(@NonNull final String fromUri, @NonNull final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.eminembestsongtop.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.eminembestsongtop.extra.FROM_URI", fromUri);
        intent.putExtra("com.lantavel.eminembestsongtop.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download() when the URI already has a file on disk, instead of starting a new
     * download.
     */
    private void broadcastAlreadyInCache(@NonNull final String fromUri, @NonNull final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.eminembestsongtop.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.eminembestsongtop.extra.FROM_URI", fromUri);
        intent.putExtra("com.lantavel.eminembestsongtop.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(@NonNull final String fromUri, @NonNull final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.eminembestsongtop.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.eminembestsongtop.extra.FROM_URI", fromUri);
        intent.putExtra("com.lantavel.eminembestsongtop.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Installed as the status listener of every map the service adopts. Each change stamps
     * lastChangeTime, so a later saveIfChanged writes the file, then broadcasts STATUS_CHANGE and
     * forwards the change to statusListener.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(uri, status);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * status.name() is called without a check, so callers must pass a non-null state.
     */
    void broadcastStatusChange(String uri, final CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.eminembestsongtop.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantavel.eminembestsongtop.extra.STATUS", status.name());
        intent.putExtra("com.lantavel.eminembestsongtop.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds the builder once and reuses it. Text and progress set by one caller therefore stay in
     * later notifications unless they are overwritten. The channel id matches the channel that
     * onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                                    .setContentTitle(getString(R.string.status_downloading))
                                    .setCategory(Notification.CATEGORY_SERVICE)
                                    .setSmallIcon(android.R.drawable.stat_sys_download)
                                    .setTicker("")
                                    .setOnlyAlertOnce(true)
                                    .setOngoing(true)
                                    .setShowWhen(false)
                                    ;
        }
        return notificationBuilder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Everything after this line sends through this manager, so it is obtained first.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Static state for other classes is set here: the context for NetworkUtils and the cache
        // directory for AudioCacheMap, which is <filesDir>/audio_cache.
        NetworkUtils.context = getApplicationContext();
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The user-visible name of the channel.
        final String notificationChannelName = getString(R.string.audio_manager_notification_channel);
        // Notification channels exist only from Android O onward. On older versions the builder's
        // channel id is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // progress updates stay quiet.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", notificationChannelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Guards against a missing or shared EMPTY map before the status listener is attached to
        // it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusCallback;

        // Each receiver is registered once per instance, for the actions of one helper service,
        // and onDestroy unregisters it.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.eminembestsongtop.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lantavel.eminembestsongtop.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lantavel.eminembestsongtop.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lantavel.eminembestsongtop.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lantavel.eminembestsongtop.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.eminembestsongtop.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lantavel.eminembestsongtop.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lantavel.eminembestsongtop.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save is running when the service starts, so later SAVED broadcasts only match
                // names that startSaver records.
                saverFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.eminembestsongtop.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lantavel.eminembestsongtop.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lantavel.eminembestsongtop.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lantavel.eminembestsongtop.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loaderFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.eminembestsongtop.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lantavel.eminembestsongtop.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lantavel.eminembestsongtop.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Handles only broadcasts for the file this instance is saving. Any outcome clears
     * saverFilename, so a new save of that name can start, and then starts a load waiting in
     * pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lantavel.eminembestsongtop.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    // Changes stamped before now count as saved. Any change after this moment
                    // makes hasUnsavedChanges true again.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.lantavel.eminembestsongtop.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.lantavel.eminembestsongtop.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    saverFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // pendingFilename is cleared after the call as well. loadFile clears it
                        // only when it actually starts, and it returns early if the same name is
                        // already loading.
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.lantavel.eminembestsongtop.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    broadcastCancelled(filename);
                    saverFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.lantavel.eminembestsongtop.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    broadcastError();
                    saverFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED has two meanings. With MERGE_AND_DELETE, another file's map is folded into the
     * service and the file is removed. Without it, the load the service asked for through
     * switchToFile or loadFile has finished. The other actions only clean up the state of a load
     * that this instance started.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lantavel.eminembestsongtop.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lantavel.eminembestsongtop.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean loaded = false;
                        // A file cannot be merged into itself, so the current file name is skipped
                        // here.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap loadedCache = AudioCacheService.getCache(filename);
                            if (loadedCache != null) {
                                if (loadedCache != null) {
                                    loadedCache.deleteListener = deleteListener;
                                    loadedCache.statusListener = statusCallback;
                                    // The entries of the current map are merged into the loaded
                                    // map, and the loaded map then replaces it. The same object is
                                    // not merged into itself.
                                    if (loadedCache != cache) {
                                        if (cache != null) {
                                            loadedCache.mergeFrom(cache);
                                        }
                                    }
                                    cache = loadedCache;
                                    // The adopted map now stands for the current file. With a
                                    // blank currentFilename, registerCache ignores the call.
                                    registerCache(currentFilename, cache);
                                }
                                // The merged file lives in the app's private files directory. Its
                                // delete runs asynchronously, and the result is ignored.
                                File file = getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public void onComplete(boolean result) {
                                        }
                                    }).execute(filePath);
                                }
                                // Marking the file stops mergeAndDelete from sending it to the
                                // loader again after it has been deleted.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (audioCacheMaps != null) {
                                        audioCacheMaps.remove(filename);
                                    }
                                }
                                loaded = true;
                            }
                        }
                        // LOADED is broadcast only when a map was found and adopted. If nothing
                        // was registered under the name, no broadcast is sent.
                        if (loaded) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Any changes made while loading are merged into the map now registered
                        // under the name. If no map is registered, switchToFile calls loadFile,
                        // but loaderFilename still equals the name because it is cleared later, so
                        // no second load starts.
                        switchToFile(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loaderFilename = "";
                    }
                }
            } else if ("com.lantavel.eminembestsongtop.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.FILENAME");
                if (filename != null && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            } else if ("com.lantavel.eminembestsongtop.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lantavel.eminembestsongtop.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only marked, so it is not asked for again, and no
                // error is reported.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            } else if ("com.lantavel.eminembestsongtop.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lantavel.eminembestsongtop.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped. Only an error for the load in
                // loaderFilename is reported.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            }
        }
    }

    /**
     * The downloader echoes back the cache file name given in download(). Events tagged with the
     * current file are always handled. Events tagged with another file are handled only if the
     * current map also has the URI. A finished download for another file is also passed to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String downloaderFilename = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = false;
            if (downloaderFilename != null && downloaderFilename.equals(currentFilename)) {
                isCurrent = true;
            }
            if ("com.lantavel.eminembestsongtop.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // For example, a download tagged "a.cache" while "b.cache" is current is still
                    // tracked here when map b contains the URI.
                    if (isCurrent || cache.containsItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Downloads started elsewhere become pending here and raise the foreground
                        // count, so their completion lowers it.
                        if (!isPending(fromUri)) {
                            startDownloadForeground(getNotificationBuilder().setContentText("").build());
                            addPending(fromUri);
                        }
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.lantavel.eminembestsongtop.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.lantavel.eminembestsongtop.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.lantavel.eminembestsongtop.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            } else if ("com.lantavel.eminembestsongtop.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.containsItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.TO_PATH");
                        // The file is marked available before its status changes to DOWNLOADED, so
                        // listeners told of the change already see the file.
                        cache.setAvailable(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.lantavel.eminembestsongtop.extra.AUTOPLAY", false);
                        // The PendingIntent that the caller gave to download() is fired here. A
                        // cancelled PendingIntent is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lantavel.eminembestsongtop.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // The count drops for current-file downloads and for tracked pending ones.
                        // For example, one download() followed by its DOWNLOADED takes the count
                        // from 1 to 0, which triggers a save if changes are due and removes the
                        // foreground notification.
                        boolean decrement = isCurrent;
                        if (!decrement) {
                            if (isPending(fromUri)) {
                                decrement = true;
                            }
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrement) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is handed to AudioCacheUpdater so
                    // that file's record can be updated. This requires the file name, the URI and
                    // the path to be non-empty. The original extras are copied first, and then KEY
                    // and PATH are set.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.TO_PATH");
                        if (downloaderFilename != null && !downloaderFilename.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    Intent updaterIntent = new Intent("com.lantavel.eminembestsongtop.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                                                       getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.lantavel.eminembestsongtop.extra.AUDIO_CACHE_FILENAME", downloaderFilename);
                                    updaterIntent.putExtra("com.lantavel.eminembestsongtop.extra.KEY", fromUri);
                                    updaterIntent.putExtra("com.lantavel.eminembestsongtop.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.lantavel.eminembestsongtop.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.containsItem(fromUri)) {
                        // Both counts default to 0 when missing. The values are cast to int
                        // because setProgress takes ints.
                        final long progressBytes = intent.getLongExtra("com.lantavel.eminembestsongtop.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.lantavel.eminembestsongtop.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.TO_PATH");
                        // Only the last path segment is shown. For example,
                        // "/x/audio_cache/song.mp3" becomes "song.mp3". If the path has no slash,
                        // a backslash is tried.
                        String fileName = "";
                        if (toPath != null) {
                            fileName = toPath;
                            int lastIndex = fileName.lastIndexOf('/');
                            if (lastIndex < 0) {
                                lastIndex = fileName.lastIndexOf('\\');
                            }
                            if (lastIndex >= 0) {
                                fileName = fileName.substring(lastIndex + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                                        .setContentText(fileName)
                                                        .setProgress((int)totalBytes, (int)progressBytes, false)
                                                        .build();

                        // The same id as the foreground notification is used, so this update
                        // replaces the notification started with the download.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.lantavel.eminembestsongtop.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.containsItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // A cancellation follows the same accounting as a completed download. The
                        // pending entry is removed and the count drops, and at zero the service
                        // saves and leaves the foreground.
                        boolean cancel = isCurrent;
                        if (!cancel) {
                            if (isPending(fromUri)) {
                                cancel = true;
                            }
                        }
                        if (cancel) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.lantavel.eminembestsongtop.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.containsItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.ERROR_MESSAGE");
                        // The downloader's message is passed on when it has one. Otherwise the
                        // generic error broadcast is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.lantavel.eminembestsongtop.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.lantavel.eminembestsongtop.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.lantavel.eminembestsongtop.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean cancel = isCurrent;
                        if (!cancel) {
                            if (isPending(fromUri)) {
                                cancel = true;
                            }
                        }
                        if (cancel) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Results from AudioCacheUpdater, keyed by the download URI. Only URIs still pending here
     * change the foreground count. A successful update is always broadcast as DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lantavel.eminembestsongtop.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.lantavel.eminembestsongtop.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lantavel.eminembestsongtop.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // If the URI is pending, this is the matching decrement for a foreground start
                    // that the downloader receiver made for a download of another file.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.lantavel.eminembestsongtop.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lantavel.eminembestsongtop.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The receivers are unregistered before saveIfChanged, so a SAVED broadcast from this final
     * save never reaches this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The listeners are detached because the map may stay in the static registry and must not
        // call back into a destroyed service. After this, the API methods return their defaults
        // because cache is null.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Dispatches on the action string. START and SET_ITEM do nothing here. START_NOT_STICKY means
     * the service is not restarted with a null intent after being killed.
     */
    @Override
    public int onStartCommand(@Nullable Intent workIntent, int flags, int startId) {
        final String action = workIntent.getAction();
        if (action.equals("com.lantavel.eminembestsongtop.AudioCache.action.START")) {
        } else if (action.equals("com.lantavel.eminembestsongtop.AudioCache.action.SAVE_CACHE")) {
            String filename = workIntent.getStringExtra("com.lantavel.eminembestsongtop.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // startSaver drops the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            final boolean onlyIfChanged = workIntent.getBooleanExtra("com.lantavel.eminembestsongtop.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save runs only when a change is newer than the last
            // confirmed save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.lantavel.eminembestsongtop.AudioCache.action.LOAD_CACHE")) {
            String filename = workIntent.getStringExtra("com.lantavel.eminembestsongtop.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.lantavel.eminembestsongtop.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.lantavel.eminembestsongtop.AudioCache.action.DOWNLOAD")) {
            final String fromUri = workIntent.getStringExtra("com.lantavel.eminembestsongtop.extra.FROM_URI");
            final boolean overwrite = workIntent.getBooleanExtra("com.lantavel.eminembestsongtop.extra.OVERWRITE", false);
            final boolean autoplay = workIntent.getBooleanExtra("com.lantavel.eminembestsongtop.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = workIntent.getParcelableExtra("com.lantavel.eminembestsongtop.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.lantavel.eminembestsongtop.AudioCache.action.DELETE")) {
            final String fromUri = workIntent.getStringExtra("com.lantavel.eminembestsongtop.extra.FROM_URI");
            deleteDownload(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Registers the map under its name before saving, so switching away keeps it reachable through
     * getCache.
     */
    private void saveCurrent() {
        registerCache(currentFilename, cache);
        saveFile(currentFilename);
    }

    /**
     * True when a change came after the last confirmed save. Both values start at 0, so this is
     * false until the first change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Writes the current file only if changes are due. It is called when the download count
     * reaches zero and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveFile(currentFilename);
        }
    }
    private void saveFile(final String filename) {
        startSaver(filename, cache);
    }

    /**
     * Creates the set on first use, because removal resets it to null whenever it becomes empty.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * A blank name, or one already loading, is ignored. loaderFilename is recorded before the
     * service starts, so the loader's broadcasts are matched against it.
     */
    final void loadFile(final String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loaderFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.lantavel.eminembestsongtop.extra.FILENAME", filename);
        loaderFilename = filename;
        startService(intent);
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Ignores a blank name, a null map, or a name whose save is already running. The intent
     * carries only the name, so the map is registered under that name just before the saver starts
     * as a foreground service.
     */
    private void startSaver(final String filename, final AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cache == null) {
            return;
        }
        if (filename.equals(saverFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        intent.putExtra("com.lantavel.eminembestsongtop.extra.FILENAME", filename);
        saverFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * The name must be non-null. Choosing the current file does nothing. With no current file, the
     * map built so far is merged into the chosen file. Otherwise the current map is saved first
     * and the switch happens without a merge.
     */
    public final void selectFile(final String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                saveCurrent();
            }
            switchToFile(filename, false);
        }
    }

    /**
     * A map already in the registry is reused and given this service's listeners. Otherwise a
     * fresh map is registered under the name and a load is started, and its LOADED result later
     * merges into whatever is then registered.
     */
    private void switchToFile(final String filename, boolean merge) {
        AudioCacheMap registeredCache = getCache(filename);
        if (registeredCache == null) {
            this.cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            this.cache.statusListener = statusCallback;
            registerCache(filename, this.cache);
            loadFile(filename);
        } else {
            registeredCache.deleteListener = deleteListener;
            registeredCache.statusListener = statusCallback;
            if (merge) {
                if (cache != null) {
                    if (registeredCache != cache) {
                        registeredCache.mergeFrom(cache);
                    }
                }
            }
            this.cache = registeredCache;
        }
        this.currentFilename = filename;
    }

    /**
     * The AudioCacheApi methods below pass calls to the current map. After onDestroy has nulled
     * it, they do nothing or return empty defaults.
     */
    @Override
    public final void setAvailable(String uri, boolean available) {
        if (cache != null) {
            cache.setAvailable(uri, available);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void updateProgressStatus(String uri, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressAndStatus(uri, progress, status);
        }
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final boolean downloadFile(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Tolerates a null set and a null URI, and returns false for both.
     */
    final boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Returns true when the URI is already pending, already has a file on disk, or has just been
     * queued. Returns false with no map, with a blank URI, or when the network is unavailable.
     */
    @MainThread
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                                        .setContentText("")
                                        .build();
        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                // overwrite only decides whether this check runs. If a file is recorded but is
                // gone from disk, the code falls through and downloads it again.
                if (!overwrite && cache.hasFile(uri)) {
                    String filePath = cache.getFilePath(uri);
                    File file = new File(filePath);
                    if (file.exists()) {
                        cache.setStatus(uri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(uri, filePath);
                        return true;
                    }
                }
                if (NetworkUtils.isAvailable()) {
                    cache.setStatus(uri, CacheItem.CacheState.QUEUED);
                    // The directory is created if missing, and the mkdirs() result is not checked.
                    final File directory = new File(cache.getDirectory());
                    directory.mkdirs();
                    // The local name must be stored before getFilePath is called below, because
                    // TO_PATH is read from the map after this call.
                    String local = cache.createFileName(uri);
                    cache.setFileName(uri, local);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.lantavel.eminembestsongtop.extra.FROM_URI", uri);
                    intent.putExtra("com.lantavel.eminembestsongtop.extra.TO_PATH", cache.getFilePath(uri));
                    intent.putExtra("com.lantavel.eminembestsongtop.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.lantavel.eminembestsongtop.extra.AUTOPLAY", autoplay);
                    // The download is tagged with the current file, so the receivers can tell
                    // later whether the file is still current or belongs to another cache.
                    intent.putExtra("com.lantavel.eminembestsongtop.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.lantavel.eminembestsongtop.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.lantavel.eminembestsongtop.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always gets OVERWRITE false. The caller's flag only skipped
                    // the cache check above.
                    intent.putExtra("com.lantavel.eminembestsongtop.extra.OVERWRITE", false);
                    // Lists types the downloader is told not to accept, here only HTML.
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.lantavel.eminembestsongtop.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    // Foreground starts only for a download that runs, whose end lowers the count.
                    startDownloadForeground(notification);
                    startService(intent);
                    addPending(uri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only queued or running downloads are cancelled. The downloader's CANCELLED broadcast then
     * updates the status and the foreground count in FileDownloaderReceiver.
     */
    @Override
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(uri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.lantavel.eminembestsongtop.FileDownloader.action.CANCEL", null,
                                            getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.lantavel.eminembestsongtop.extra.FROM_URI", uri);
                intent.putExtra("com.lantavel.eminembestsongtop.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.lantavel.eminembestsongtop.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when the network is unavailable or the map has no file for the URI. Otherwise
     * it returns true at once, and the outcome of the delete arrives later as a DELETED or ERROR
     * broadcast.
     */
    @Override
    public final boolean deleteDownload(final String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            if (NetworkUtils.isAvailable()) {
                if (cache.hasFile(uri)) {
                    final String path = cache.getFilePath(uri);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                @Override
                                public void onComplete(boolean result) {
                                    // After a successful delete the entry stays in the map, marked
                                    // as not available and READY, so it can be downloaded again.
                                    if (result) {
                                        cache.setAvailable(uri, false);
                                        cache.setStatus(uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // A file already missing from disk is treated as deleted, but no
                            // DELETED broadcast is sent.
                            cache.setAvailable(uri, false);
                            cache.setStatus(uri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        // A placeholder item is returned rather than null, so callers can read it without a null
        // check.
        return CacheItem.empty();
    }

    @Override
    public final boolean containsEntry(String uri) {
        if (cache != null) {
            return cache.containsItem(uri);
        }
        return false;
    }

    @Override
    public final boolean hasFile(String uri) {
        if (cache != null) {
            return cache.hasFile(uri);
        }
        return false;
    }

    @Override
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    @Override
    public final String getFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        }
        return "";
    }

    @Override
    public final String getFileName(String uri) {
        if (cache != null) {
            return cache.getFileName(uri);
        }
        return "";
    }

    /**
     * Asks the loader to merge the named file into the current map and then delete it. The name
     * must be non-null. Files marked not found, and the current file, are skipped. LOADED or
     * FILE_NOT_FOUND with MERGE_AND_DELETE completes the request in AudioCacheLoaderReceiver.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            if (!isNotFound(this, filename)) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.lantavel.eminembestsongtop.extra.FILENAME", filename);
                    intent.putExtra("com.lantavel.eminembestsongtop.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this instance, through which clients reach the
        // AudioCacheApi methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, rather than onBind, when clients bind again
        // after all have unbound.
        return true;
    }
}
