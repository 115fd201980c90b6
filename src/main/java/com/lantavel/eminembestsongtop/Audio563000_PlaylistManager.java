/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action and reporting each outcome as a local broadcast. Every
 * status change is written both to the volatile status field and to private shared preferences, so
 * other components can poll it through the static readStatus-based checks without binding to the
 * service. The static currentPlaylist links the steps: a successful load or expand replaces it,
 * and expand and save read it. Cancel requests are handled on the main thread in onStartCommand,
 * which marks the shared loader and expander fields, and the worker checks those marks once its
 * step returns.
 */
package com.lantavel.eminembestsongtop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio563000_PlaylistManager extends IntentService {
    /**
     * onHandleIntent dispatches on these action strings; ACTION_CANCEL is acted on in
     * onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.lantavel.eminembestsongtop.Audio563000.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.lantavel.eminembestsongtop.Audio563000.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.lantavel.eminembestsongtop.Audio563000.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.lantavel.eminembestsongtop.Audio563000.PlaylistManager.action.SAVE";

    /**
     * The same extra keys are read from request intents and written into outgoing broadcasts;
     * FILENAME, STATUS and PLAYLIST_ID are the ones receivers get.
     */
    private static final String EXTRA_FILENAME = "com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.lantavel.eminembestsongtop.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.lantavel.eminembestsongtop.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lantavel.eminembestsongtop.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.eminembestsongtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.eminembestsongtop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.eminembestsongtop.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.lantavel.eminembestsongtop.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.eminembestsongtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * All five are sent through LocalBroadcastManager, so only receivers registered with it in
     * this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.lantavel.eminembestsongtop.Audio563000.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lantavel.eminembestsongtop.Audio563000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.lantavel.eminembestsongtop.Audio563000.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lantavel.eminembestsongtop.Audio563000.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.lantavel.eminembestsongtop.Audio563000.PlaylistManager.broadcast.ERROR";

    /**
     * Preference file that holds one entry, the last status under the key "STATUS", stored as the
     * enum constant's name.
     */
    private static final String SHARED_PREFS_NAME = "com.lantavel.eminembestsongtop.Audio563000.PlaylistManager";

    private static final String SHARED_PREF_STATUS="STATUS";

    /**
     * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
     * the main thread; broadcastError and the not-loaded broadcast copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so a playlist loaded by one service instance is still there for an expand or save
     * handled by a later instance.
     */
    private static Playlist currentPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /* For cancelling the current operation. */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile because onStartCommand and onDestroy cancel it from the main thread while the
     * worker is building with it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared here, so every later load or expand handled
     * by this same instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * The max age of 0 takes the maxAgeMillisecs <= 0 branch in loadPlaylist, so the stored
     * timestamp is never checked.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio563000_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Infinite max age
        return intent;
    }

    public Audio563000_PlaylistManager() {
        super("Audio563000_PlaylistManager");
    }

    /**
     * Returns the playlist only when it loaded and is fresh; on stale, missing, failed or
     * cancelled loads it returns null and the status says which. A cancelled load sets no status
     * here, leaving LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load() runs, so the age is measured against the start
                // of loading and time spent reading the file does not count toward it.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A negative age means the timestamp lies in the future. Unless the age check
                    // is disabled, such a playlist counts as stale. Example: with maxAgeMillisecs
                    // 86400000, an age of 3600000 is fresh and an age of 90000000 is stale.
                    long age_milli = now - loader.timestamp;
                    // maxAgeMillisecs <= 0 means that we want the playlist even if it is infinitely old
                    if ((maxAgeMillisecs <= 0) || ((age_milli >= 0) && (age_milli <= maxAgeMillisecs))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * Every status change goes through here, so the field and the persisted value never differ
     * once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status is stored before any broadcast
                // the caller sends next.
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when the key has never been written; otherwise valueOf needs the stored string
     * to be the name of a PlaylistStatus constant, which saveStatus guarantees.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String key = SHARED_PREF_STATUS;
            if (sharedPreferences.contains(key)) {
                String statusName = sharedPreferences.getString(key, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING without creating a loader.
     * Otherwise the status stays SAVING during the write, which keeps onDestroy from cancelling
     * this loader.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if ((playlist == null) || (playlistFileName == null) || ("".equals(playlistFileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the loader field, so a cancel request arriving during the
            // save marks this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFileName, null);
                }
            }
        }
    }

    /**
     * The current status goes into EXTRA_STATUS so receivers can tell which failure happened; the
     * file name and playlist id are added only when known.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(playlistFileName != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String playlistFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio563000_PlaylistManager.currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so any ContextWrapper can call
     * them without a service instance, and they return whatever status was written last.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio563000_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Every ACTION_ and BROADCAST_ string above starts with this prefix; the EXTRA_ keys do not.
     */
    public static String getActionPrefix() {
        return "com.lantavel.eminembestsongtop.Audio563000.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Acquired before any intent is handled, because every broadcast sent from onHandleIntent
        // uses this manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel the running task and any tasks still waiting in the queue.
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // stopSelf() with no start id stops the service even if started intents are still
                // pending, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so stopping the service does not mark a save in
        // progress as cancelled; loading loaders are cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions of this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file name is checked, so an invalid request also
                // passes through LOADING before it reaches ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the default max age is one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if((playlistFileName == null) || ("".equals(playlistFileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
                    // The cancel checks come first, so a cancel wins even when a fresh playlist
                    // was returned, and that playlist is not made current.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist sees the new one.
                            Audio563000_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                Playlist oldPlaylist;
                Playlist playlist = null;
                String[] overlay_files;
                String[] overlay_titles;
                String[] overlay_descriptions;
                String[] overlay_track_types;
                Playlist.PlaylistExpander playlistBuilder;
                String playlistId;
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the static current playlist; with none, the request
                // ends in ERROR_EXPANDING and a broadcast with neither file name nor id.
                oldPlaylist = Audio563000_PlaylistManager.getCurrentPlaylist();
                String filename;
                boolean saveAfterExpanding = false;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // An absent extra gives 0, and getStringArray rejects id 0 with
                    // Resources.NotFoundException, which is not caught here, so all four resource
                    // ids must be supplied.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name also passes this test, because "".equals(null) is false;
                    // savePlaylist then turns the null name into ERROR_SAVING.
                    if (!("".equals(filename))) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Skip the work if a cancel request has already arrived.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistId = oldPlaylist.id;
                            String playlistTitle = oldPlaylist.title;
                            // The new expander is stored in the field before the build starts, so
                            // a cancel arriving during addTracks or build can reach it.
                            expander = new Playlist.PlaylistExpander(playlistId, playlistTitle);
                            if (expander != null) {
                                overlay_files = resources.getStringArray(files_res_id);
                                overlay_titles = resources.getStringArray(titles_res_id);
                                overlay_descriptions = resources.getStringArray(descriptions_res_id);
                                overlay_track_types = resources.getStringArray(types_res_id);

                                playlistBuilder = expander;
                                // The overlay keeps the source playlist's id, title, creator,
                                // info, annotation and image, and gets new entries.
                                playlistBuilder.creator = oldPlaylist.creator;
                                playlistBuilder.info = oldPlaylist.info;
                                playlistBuilder.annotation = oldPlaylist.annotation;
                                playlistBuilder.image = oldPlaylist.image;
                                playlist = playlistBuilder
                                    .addTracks(overlay_files, overlay_titles, overlay_descriptions, overlay_track_types)
                                    .build();
                            }
                        }
                    }
                    // expander is not a local variable, so it could change during the preceding updates.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist that existed before expansion, and the
                        // static current playlist is replaced only after this call returns.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio563000_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs only after the EXPANDED broadcast and writes the expanded
                        // playlist, so the status goes from EXPANDED to SAVING and then to SAVED
                        // or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // Saves whatever the static current playlist is now; if none is set, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = Audio563000_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else {
                // Cancel requests are handled in onStartCommand().
                ACTION_CANCEL.equals(action);
            }
        }
    }
}
