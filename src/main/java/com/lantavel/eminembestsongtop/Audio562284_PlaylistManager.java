/*
 * Runs playlist load, expand, save and cancel requests on an IntentService worker thread, one
 * intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can check
 * progress through the static helpers without a service instance. A successful load or expansion
 * stores the playlist in a static field, and later expand and save requests read that field, so a
 * load must succeed before they have anything to work on. A cancel intent is handled in
 * onStartCommand on the main thread, which flags the loader and expander while onHandleIntent may
 * still be running.
 */
package com.lantavel.eminembestsongtop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio562284_PlaylistManager extends IntentService {
    /**
     * Actions handled by onHandleIntent; CANCEL does its work in onStartCommand and reaches
     * onHandleIntent only as a no-op.
     */
    public static final String ACTION_CANCEL = "com.lantavel.eminembestsongtop.Audio562284.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.lantavel.eminembestsongtop.Audio562284.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.lantavel.eminembestsongtop.Audio562284.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.lantavel.eminembestsongtop.Audio562284.PlaylistManager.action.SAVE";
    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    public static final String BROADCAST_ACTION_ERROR = "com.lantavel.eminembestsongtop.Audio562284.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.lantavel.eminembestsongtop.Audio562284.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.lantavel.eminembestsongtop.Audio562284.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.lantavel.eminembestsongtop.Audio562284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.lantavel.eminembestsongtop.Audio562284.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Maximum age used when a load intent has no EXTRA_MAX_AGE_MILLISECS; 86400000 ms is 24 hours.
     */
    private static final long DEF_MAX_AGE_MILLISECS = 86400000;
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.eminembestsongtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.lantavel.eminembestsongtop.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.eminembestsongtop.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.lantavel.eminembestsongtop.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.eminembestsongtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.lantavel.eminembestsongtop.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.lantavel.eminembestsongtop.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.eminembestsongtop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Name of the private preferences file in which the status is stored under the key
     * PREF_STATUS.
     */
    private static final String PREFS_PREFIX = "com.lantavel.eminembestsongtop.Audio562284.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * The volatile fields are written by onStartCommand on the main thread and read by the worker
     * thread in onHandleIntent.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives each service instance, which stops once its queue is empty,
     * and is shared by every caller in the process.
     */
    private static Playlist loadedPlaylist = null;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio562284_PlaylistManager() {
        super("Audio562284_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio562284_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale or cancelled. Each case except
     * cancellation records its own status, and on cancellation the caller sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file is not
                // counted in the playlist's age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled()) {
                    if (!this.loader.hasFailed()) {
                        long age = now - this.loader.timestamp;
                        // Accepts the playlist when the max age is zero or negative, or when the
                        // age lies between 0 and the max. For example, with a max of 86400000 and
                        // a timestamp 3600000 ms before now, the age is 3600000 and the playlist
                        // is FRESH. A timestamp later than now gives a negative age and the status
                        // STALE.
                        if (!(maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs))) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = this.loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is notified before onHandleIntent stores the playlist
                            // in loadedPlaylist and sends the loaded broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key was never written; otherwise it parses the stored enum name
     * with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains(PREF_STATUS)) {
            return status;
        }
        return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * This prefix matches the ACTION_ and BROADCAST_ACTION_ strings but not the EXTRA_ keys, which
     * lack the Audio562284 part.
     */
    public static String getActionPrefix() {
        return "com.lantavel.eminembestsongtop.Audio562284.PlaylistManager.";
    }

    /**
     * Replaces the static playlist that later EXPAND and SAVE requests work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it wraps the playlist in a loader, writes it, and reports SAVED or
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in this.loader while the status is SAVING, which makes onDestroy leave this
        // loader alone.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * The field feeds EXTRA_STATUS in the broadcasts, and the persisted copy is what readStatus
     * sees.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast carries the current status name, so receivers can tell which operation
     * failed and how. The filename and playlist id are added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status, so they work from any context and still report the
     * last status after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send method uses broadcastManager, and onCreate runs before any intent is
        // delivered.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress its loader is not flagged, so the write is not marked
        // cancelled. A pending or running load is marked CANCELLED, and an active expander is
        // cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the worker thread for each queued intent in arrival order, so requests never
     * overlap one another.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            boolean saveAfterExpanding;
            String action = intent.getAction();
            String filename;
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;
            String[] fileNames;
            String[] titles;
            String[] descriptions;
            String[] trackTypes;
            String playlistId;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEF_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist loadedPlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // even if a playlist came back.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (loadedPlist == null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, this.status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(localIntent);
                    } else if (loadedPlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver that calls getLoadedPlaylist
                        // sees the new playlist.
                        loadedPlaylist = loadedPlist;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlist.id);
                        this.broadcastManager.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Expansion builds on the last loaded playlist; without one the request ends with
                // ERROR_EXPANDING.
                Playlist existingPlaylist = loadedPlaylist;
                if (existingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                playlistId = existingPlaylist.id;
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is true and the filename is not empty. If the
                // flag is true and the filename is null, the save still runs and savePlaylist
                // rejects it with ERROR_SAVING.
                if ("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = false;
                } else {
                    saveAfterExpanding = true;
                }
                // A cancel that arrives before the resource arrays are read stops the request
                // here.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, existingPlaylist.id);
                    return;
                } else if (existingPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        this.expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
                        if (this.expander != null) {
                            fileNames = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            this.expander.creator = existingPlaylist.creator;
                            this.expander.info = existingPlaylist.info;
                            this.expander.annotation = existingPlaylist.annotation;
                            this.expander.image = existingPlaylist.image;
                            // The expander keeps the id, title, creator, info, annotation and image
                            // of the existing playlist and only adds tracks.
                            newPlaylist = this.expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during addTracks or build is reported as CANCELLED_EXPANDING, even if a
                // playlist was built.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(existingPlaylist);
                    if (newPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers and later SAVE requests see
                        // the expanded playlist.
                        loadedPlaylist = newPlaylist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        this.broadcastManager.sendBroadcast(localIntent);
                    }
                    if (saveAfterExpanding) {
                        // The save runs in the same request and moves the status from EXPANDED to
                        // SAVING, then to SAVED or ERROR_SAVING. Its broadcast follows the
                        // expanded one.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is written before savePlaylist runs. If no playlist is loaded,
                // savePlaylist replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !ACTION_CANCEL.equals(intent.getAction())) {
            return super.onStartCommand(intent, flags, startId);
        }
        this.cancelled = true;
        if (this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
            this.expander.cancel();
        }
        // stopSelf ends the service, and IntentService's onDestroy quits the worker looper, so
        // intents still queued behind the current one are dropped.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }
}
