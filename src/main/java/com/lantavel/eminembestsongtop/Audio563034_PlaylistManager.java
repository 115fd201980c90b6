/*
 * Runs a background worker that loads, expands and saves a playlist in response to intents, and
 * reports each outcome as a local broadcast. onHandleIntent takes queued intents one at a time on
 * the worker thread. A cancel intent is also caught earlier in onStartCommand on the main thread,
 * which flags the running loader or expander. Every status change goes through setStatus into a
 * volatile field and a SharedPreferences entry, so static helpers such as isLoadingOrExpanding can
 * read it without a service instance. The playlist is shared through the static currentPlaylist: a
 * successful load or expand replaces it, and a save writes whatever it holds, so saving needs an
 * earlier load, expand or setCurrentPlaylist call.
 */
package com.lantavel.eminembestsongtop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio563034_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by the static accessors; written on the worker thread by
     * successful loads and expansions and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because it, cancelled, loader and expander are written on the worker thread and
     * read from onStartCommand and onDestroy on the main thread, or the other way round.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Intent actions this service accepts. Callers must use these exact strings, because
     * onHandleIntent dispatches on string equality.
     */
    private static final String ACTION_PREFIX = "com.lantavel.eminembestsongtop.Audio563034.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    private static final String PARAM_PREFIX = "com.lantavel.eminembestsongtop.PlaylistManager.extra.";
    private static final String PARAM_FILENAME = PARAM_PREFIX + "FILENAME";
    private static final String PARAM_MAX_AGE_MILLISECS = PARAM_PREFIX + "MAX_AGE_MILLISECS";
    private static final String PARAM_PLAYLIST_ID = PARAM_PREFIX + "PLAYLIST_ID";
    private static final String PARAM_STATUS = PARAM_PREFIX + "STATUS";
    private static final String PARAM_FILES_RES_ID = PARAM_PREFIX + "FILES_RES_ID";
    private static final String PARAM_TITLES_RES_ID = PARAM_PREFIX + "TITLES_RES_ID";
    private static final String PARAM_DESCRIPTIONS_RES_ID = PARAM_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String PARAM_SAVE_AFTER_EXPANDING = PARAM_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String PARAM_TRACK_TYPES_RES_ID = PARAM_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Public so receivers can build IntentFilters for the outcomes. Each broadcast also carries
     * CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PREFIX = "com.lantavel.eminembestsongtop.Audio563034.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The SharedPreferences file and key under which setStatus stores the status as the enum
     * constant's name, so readStatus can read it from any ContextWrapper.
     */
    private static final String PREFS_NAME = "com.lantavel.eminembestsongtop.Audio563034.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    public Audio563034_PlaylistManager() {
        super("Audio563034_PlaylistManager");
    }

    /**
     * Builds an intent that makes this service load the playlist stored in the given file.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio563034_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. If the extra is left out,
        // onHandleIntent falls back to one day.
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable, stale or the load
     * was cancelled; the reason is left in status. The time is read before load() runs, so the age
     * is measured from when loading began. Example: with maxAgeMillisecs of one day (86,400,000)
     * and a file stamped two days earlier, the age of 172,800,000 exceeds it and the result is
     * STALE. A timestamp in the future gives a negative age, which is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                Playlist playlist = null;
                long currentTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled without failing, neither branch runs, so status
                // stays LOADING and null is returned. onHandleIntent then sees the cancellation
                // and sets CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = currentTimeMillisecs - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it in currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Falls back to UNKNOWN when the key has never been written. A stored string that is not an
     * enum constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences data = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (data != null && data.contains(PREFS_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(data.getString(PREFS_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getKeyPrefix() {
        return "com.lantavel.eminembestsongtop.Audio563034.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio563034_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null or empty filename, or a null playlist, skips the save and reports ERROR_SAVING.
     * Otherwise the playlist is wrapped in a fresh loader, which replaces the loader field.
     * onDestroy checks for SAVING so it does not mark that loader cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory field and the persisted copy in step. commit() writes synchronously, so
     * a readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(PREFS_STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences data = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (data != null) {
            SharedPreferences.Editor editor = data.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Adds the current status name, so receivers learn why the step failed (for example NOT_FOUND
     * or CANCELLED_EXPANDING). The filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is in progress. A running
        // or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @param intent An intent plus parameters to define the action: {@link #ACTION_LOAD},
     *               {@link #ACTION_EXPAND}, {@link #ACTION_SAVE} or {@link #ACTION_CANCEL}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The action strings are compared against the constants, so an unknown or null action
        // falls through every branch and does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra(PARAM_FILENAME);
                // A missing extra means a one-day limit; loadIntent passes 0 to turn the check
                // off.
                long maxAgeMillisecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancellation check runs after loading, so a cancel that arrives during
                    // the load turns any result into CANCELLED_LOADING, even a successful one.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent result = null;
                            if (playlist != null) {
                                result = new Intent();
                                result.setAction(BROADCAST_PLAYLIST_LOADED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio563034_PlaylistManager.currentPlaylist = playlist;
                                result.putExtra(PARAM_FILENAME, filename);
                                result.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(result);
                            }
                        } else {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // PLAYLIST_NOT_LOADED carries the status that loadPlaylist set, such
                            // as STALE, NOT_FOUND or ERROR_LOADING.
                            result.putExtra(PARAM_STATUS, status.name());
                            result.putExtra(PARAM_FILENAME, filename);
                            broadcastManager.sendBroadcast(result);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared currentPlaylist. If nothing has been loaded, it
                // falls to the final else and reports ERROR_EXPANDING with no id.
                Playlist oldPlaylist = Audio563034_PlaylistManager.currentPlaylist;
                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;
                    Playlist newPlaylist = null;
                    // Each id defaults to 0 when absent. All four must name string arrays, because
                    // getStringArray is called on each of them.
                    int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    int descripsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(PARAM_FILENAME);
                    // An empty filename turns saving off, but a null one does not: with the flag
                    // set and no filename, expansion succeeds and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
                    // Checks the cancel flag before any resources are read, so a cancel that is
                    // already recorded skips all the work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The builder starts from the old playlist's id, title and
                                // metadata, so the expanded playlist keeps the same identity and
                                // the old one's creator, info, annotation and image.
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descripsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.creator = oldPlaylist.creator;
                                    expander.info = oldPlaylist.info;
                                    expander.annotation = oldPlaylist.annotation;
                                    expander.image = oldPlaylist.image;
                                    newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // The expander's own cancel flag is checked after build(), so a cancel that
                    // arrives during addTracks discards the result.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the old playlist, and is called before
                        // currentPlaylist switches to the new one.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        Intent result = null;
                        if (newPlaylist != null) {
                            result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio563034_PlaylistManager.currentPlaylist = newPlaylist;
                            result.putExtra(PARAM_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                        if (saveAfterExpanding) {
                            // Saving runs on the same worker thread right after the EXPANDED
                            // broadcast, so receivers see the expansion before any PLAYLIST_SAVED
                            // or error broadcast.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(PARAM_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread and can run while onHandleIntent is busy. That lets a cancel reach
     * the current loader or expander at once, instead of waiting in the queue. The intent is still
     * passed to super, so it is also queued and later reaches the empty CANCEL branch in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
