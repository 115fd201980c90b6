/*
 * Runs as a background IntentService that loads a playlist from a file, expands the current
 * playlist with tracks read from four string-array resources, and saves a playlist to a file,
 * reporting each outcome as a local broadcast. Requests are handled one at a time on the worker
 * thread in onHandleIntent. Each status change goes into the volatile status field and is also
 * stored in SharedPreferences, so the static is/readStatus helpers can query it through any
 * ContextWrapper. The static currentPlaylist is the result of a load or an expand, the input to an
 * expand and the default target of a save. A cancel request is acted on in onStartCommand, on the
 * main thread, by flagging the service and the active loader or expander; the worker checks these
 * flags after loading or expanding.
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

public class Audio562990_PlaylistManager extends IntentService {
    /**
     * Prefix for action and broadcast names; getPrefix returns it so other code can build the same
     * strings.
     */
    private static final String PREFIX = "com.lantavel.eminembestsongtop.Audio562990.PlaylistManager.";
    // Extra keys use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.lantavel.eminembestsongtop.PlaylistManager.";
    /**
     * SharedPreferences file holding the persisted status under the key "STATUS", written by
     * writeStatus and read by readStatus.
     */
    private static final String PREFS_NAME = "com.lantavel.eminembestsongtop.Audio562990.PlaylistManager";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";

    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, so volatile is
     * needed for the write to be seen.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance and is shared with callers through the get
     * and set methods.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status, used for the EXTRA_STATUS value in broadcasts;
     * updateStatus keeps it in step with the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * the worker thread creates and uses them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio562990_PlaylistManager() {
        super("Audio562990_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so any file that is read without
     * failing is accepted; the one-day default applies only to load intents that lack this extra.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio562990_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the stored status, which remains after the service stops and is the last value any run
     * wrote.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when there are no preferences or no "STATUS" key; otherwise valueOf on the
     * stored name, which throws IllegalArgumentException for a name that is not a PlaylistStatus
     * constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return (sharedPreferences != null && sharedPreferences.contains("STATUS")) ?
                PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) :
                defaultStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All results go through LocalBroadcastManager, so they reach only receivers registered in
        // this app's process.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf stops the service, so onDestroy runs and cancels whatever is still pending
            // or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the file name is checked, so a null or empty name
                // moves from LOADING to ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null name gives an error broadcast without EXTRA_FILENAME, because
                // broadcastError skips null values; an empty name is included.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns. If any of the three
                    // flags is set, the status becomes CANCELLED_LOADING even when a playlist was
                    // read, and that playlist does not become current.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced only after a successful,
                                // uncancelled load.
                                currentPlaylist = playlist;
                                resultIntent.putExtra(EXTRA_FILENAME, fileName);
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(resultIntent);
                            }
                        } else {
                            // EXTRA_STATUS carries whatever status loadPlaylist left, for example
                            // STALE or NOT_FOUND, so receivers can tell why no playlist came back.
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // The input is read once into a local, so a later setCurrentPlaylist does not
                // change it during expansion.
                final Playlist unexpandedPlaylist = currentPlaylist;
                Playlist draftPlaylist;
                String playlistId = null;
                if (unexpandedPlaylist != null) {
                    playlistId = unexpandedPlaylist.id;
                    // A missing extra gives id 0, and getStringArray(0) throws
                    // Resources.NotFoundException, which is not caught in this method.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the extra is true and the name is not the empty
                    // string; a null name passes this test, but savePlaylist then rejects it and
                    // the status ends as ERROR_SAVING.
                    final boolean savePlaylistAfterExpanding = (!"".equals(fileName))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                            ? true
                            : false;
                    // A cancel that arrived before expansion began gives CANCELLED_EXPANDING and
                    // ends the request without building anything.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        draftPlaylist = null;
                        return;
                    } else if (unexpandedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the id and title of the current playlist, and
                            // below its creator, info, annotation and image, so the built playlist
                            // keeps that metadata and id.
                            playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
                                    unexpandedPlaylist.title);
                            if (playlistExpander != null) {
                                final String[] playlistTracks = resources.getStringArray(filesResId);
                                final String[] playlistTitles = resources.getStringArray(titlesResId);
                                final String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.creator = unexpandedPlaylist.creator;
                                playlistExpander.info = unexpandedPlaylist.info;
                                playlistExpander.annotation = unexpandedPlaylist.annotation;
                                playlistExpander.image = unexpandedPlaylist.image;
                                draftPlaylist = playlistExpander.addTracks(playlistTracks, playlistTitles, playlistDescriptions,
                                        playlistTrackTypes).build();
                            } else {
                                draftPlaylist = null;
                            }
                        } else {
                            draftPlaylist = null;
                        }
                    } else {
                        draftPlaylist = null;
                    }
                    // Checked after build(): if the expander was cancelled, the status is
                    // CANCELLED_EXPANDING whatever the draft turned out to be.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    } else {
                        if (draftPlaylist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expansion, not
                            // the draft.
                            AudioService.onPlaylistExpanded(unexpandedPlaylist);
                            if (draftPlaylist != null) {
                                final Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sendBroadcast, so a receiver calling
                                // getCurrentPlaylist gets the expanded playlist.
                                currentPlaylist = draftPlaylist;
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, draftPlaylist.id);
                                broadcaster.sendBroadcast(resultIntent);
                            }
                            // The save runs on the same worker thread right after the expansion,
                            // so the status moves on from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            if (savePlaylistAfterExpanding) {
                                savePlaylist(draftPlaylist, fileName);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, unexpandedPlaylist.id);
                        }
                    }
                } else {
                    // With no current playlist, playlistId is still null, so the error broadcast
                    // carries no playlist id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever is current at this point. SAVING is written here and again inside
                // savePlaylist, and a null playlist or name ends as ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Success returns early after SAVED and its broadcast. A null playlist, a null or empty name,
     * or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            updateStatus(PlaylistStatus.SAVING);

            // Kept in the field so onDestroy can see it; while status is SAVING, onDestroy leaves
            // it alone.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit, unlike apply, finishes the write before it returns, so the next readStatus sees the
     * new value.
     */
    private void writeStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored value stay in step.
     */
    private void updateStatus(final PlaylistStatus playlistStatus) {
        status = playlistStatus;
        writeStatus("STATUS", playlistStatus);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS comes from the in-memory field, so callers call updateStatus first; a null file
     * name or id is left out of the intent.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when the loader was neither cancelled nor failed and the file's age
     * is within the limit. Otherwise it returns null and leaves the status at STALE, NOT_FOUND or
     * ERROR_LOADING; a loader that was cancelled leaves it at LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load() so the time spent opening does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // For example, with a timestamp two hours before now, the age is 7,200,000 ms,
                    // which is within the default 86,400,000, so the result is FRESH. A timestamp
                    // after now gives a negative age and STALE, unless maxAgeMillis is 0 or less.
                    final long lastModifiedAge = now - playlistLoader.timestamp;
                    if (maxAgeMillis <= 0 || (lastModifiedAge >= 0 && lastModifiedAge <= maxAgeMillis)) {
                        playlist = playlistLoader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while status is SAVING, so a save in progress keeps running;
        // a pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
}
