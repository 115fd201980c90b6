/*
 * Loads, expands and saves playlists on an IntentService worker thread, one intent at a time, and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the action: load
 * reads a file through PlaylistLoader with an optional age limit, expand builds a larger playlist
 * from four string-array resources with PlaylistExpander, and save writes the current playlist.
 * The last loaded or expanded playlist sits in a static field that expand and save read, so a load
 * or setCurrentPlaylist must come first. Every status change is persisted in private
 * SharedPreferences so static helpers can query progress. A cancel intent is handled in
 * onStartCommand and stops the running loader or expander.
 */
package com.lantavel.eminembestsongtop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lantavel.eminembestsongtop.Playlist.PlaylistExpander;
import com.lantavel.eminembestsongtop.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1599480782_d65f4130f5_PlaylistManager extends IntentService {
	/**
	 * Action strings are compared with equals in onHandleIntent and onStartCommand, so senders
	 * must use these exact constants.
	 */
	public static final String ACTION_LOAD =
		"com.lantavel.eminembestsongtop.Audioplayer_1599480782_d65f4130f5" +
		".PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE =
		"com.lantavel.eminembestsongtop.Audioplayer_1599480782_d65f4130f5" +
		".PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND =
		"com.lantavel.eminembestsongtop.Audioplayer_1599480782_d65f4130f5" +
		".PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL =
		"com.lantavel.eminembestsongtop.Audioplayer_1599480782_d65f4130f5" +
		".PlaylistManager.action.CANCEL";
	public static final String PREFS_PREFIX =
		"com.lantavel.eminembestsongtop.Audioplayer_1599480782_d65f4130f5" +
		".PlaylistManager.";
	/**
	 * Broadcast actions are sent with CATEGORY_DEFAULT through the local broadcaster only, so
	 * receivers must register with LocalBroadcastManager.
	 */
	public static final String PLAYLIST_LOADED =
		"com.lantavel.eminembestsongtop.Audioplayer_1599480782_d65f4130f5" +
		".PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED =
		"com.lantavel.eminembestsongtop.Audioplayer_1599480782_d65f4130f5" +
		".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED =
		"com.lantavel.eminembestsongtop.Audioplayer_1599480782_d65f4130f5" +
		".PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED =
		"com.lantavel.eminembestsongtop.Audioplayer_1599480782_d65f4130f5" +
		".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR =
		"com.lantavel.eminembestsongtop.Audioplayer_1599480782_d65f4130f5" +
		".PlaylistManager.broadcast.ERROR";
	/**
	 * Key under which setStatus stores the enum name; readStatus reads the same key from the same
	 * preferences file.
	 */
	public static final String STATUS =
		"STATUS";
	public static final String EXTRA_STATUS =
		"com.lantavel.eminembestsongtop.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME =
		"com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.lantavel.eminembestsongtop.PlaylistManager.extra" +
		".SAVE_AFTER_EXPANDING";
	/**
	 * Resource id extras default to 0 when absent and go straight to getStringArray during
	 * expansion.
	 */
	public static final String EXTRA_FILES_RES_ID =
		"com.lantavel.eminembestsongtop.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.lantavel.eminembestsongtop.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.lantavel.eminembestsongtop.PlaylistManager.extra" +
		".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.lantavel.eminembestsongtop.PlaylistManager.extra" +
		".TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID =
		"com.lantavel.eminembestsongtop.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; an absent extra means
	 * DEFAULT_MAX_AGE_MILLISECS.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.lantavel.eminembestsongtop.PlaylistManager.extra" +
		".MAX_AGE_MILLISECS";
	/**
	 * 86,400,000 fits in an int, so the int product does not overflow before widening to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day

	/**
	 * Set by a successful load or expand and by setCurrentPlaylist; read by expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared in this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public Audioplayer_1599480782_d65f4130f5_PlaylistManager() {
		super("Audioplayer_1599480782_d65f4130f5_PlaylistManager");
	}

	/**
	 * Max age 0 makes loadPlaylist accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599480782_d65f4130f5_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader finished without cancel or failure and the age
	 * passes; otherwise null with status STALE, ERROR_LOADING or NOT_FOUND, or still LOADING after
	 * a cancel, which the caller detects.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeTolerated) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// With max age 86,400,000 and a timestamp 90,000,000 ms before now, age
					// exceeds the limit and the result is STALE with null; a timestamp in the
					// future gives a negative age and is also stale.
					if (maxAgeTolerated > 0 && (age < 0 || age > maxAgeTolerated)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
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
	 * Missing key yields UNKNOWN; valueOf throws IllegalArgumentException if the stored string is
	 * not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Read the status saved before
		SharedPreferences prefs = context.getSharedPreferences("com.lantavel.eminembestsongtop.Audioplayer_1599480782_d65f4130f5.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPrefsPrefix() {
		return PREFS_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast; only a completed save returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Persists synchronously, so static readers in other components see the new status once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		// Broadcast result
		Intent i = new Intent();
		i.setAction(PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	/**
	 * commit blocks until written; callers run it from the worker thread.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.lantavel.eminembestsongtop.Audioplayer_1599480782_d65f4130f5.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure occurred; filename and
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		// Broadcast result
		Intent i = new Intent();
		i.setAction(ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the live field, so they report the last stored
	 * state even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding = false;
		if (readStatus(context) == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean isLoadingOrExpanding = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			isLoadingOrExpanding = true;
		}
		return isLoadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean isSavingOrExpanding = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			isSavingOrExpanding = true;
		}
		return isSavingOrExpanding;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before any intent reaches the worker thread, which every broadcast relies on.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a running or pending loader is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			// we can interrupt the loading but not the saving
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading returns, covering the cancel flag, the
					// loader and any expander left from an earlier intent.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							// Broadcast result
							Intent i = new Intent();
							i.setAction(PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored statically so later EXPAND and SAVE intents find it.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);
						}
					} else {
						// Broadcast result
						Intent i = new Intent();
						i.setAction(PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND, ERROR_LOADING or LOADING, as left by
						// loadPlaylist.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion needs the current playlist from an earlier load; without one it ends
				// with ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist loadedPlaylist = getCurrentPlaylist();
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = loadedPlaylist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfter = false;
				// "".equals(null) is false, so a null filename still reads the flag; savePlaylist
				// then rejects it and broadcasts ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else if (loadedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before building so a cancel in onStartCommand or
						// onDestroy can reach it mid-build.
						expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
						if (expander != null) {
							// getStringArray throws Resources.NotFoundException for an id that is
							// not a string array, including 0.
							String[] partialPlaylistEntries = resources.getStringArray(filesResId);
							String[] partialPlaylistEntryNames = resources.getStringArray(titlesResId);
							String[] partialPlaylistEntryDescriptions = resources.getStringArray(descriptionsResId);
							String[] partialPlaylistTrackTypes = resources.getStringArray(trackTypesResId);
							PlaylistExpander currentExpander = expander;
							// The source playlist's metadata is copied onto the expander before
							// tracks are added and the result built.
							currentExpander.creator = loadedPlaylist.creator;
							currentExpander.info = loadedPlaylist.info;
							currentExpander.annotation = loadedPlaylist.annotation;
							currentExpander.image = loadedPlaylist.image;
							playlist = currentExpander.addTracks(partialPlaylistEntries, partialPlaylistEntryNames, partialPlaylistEntryDescriptions, partialPlaylistTrackTypes).build();
						}
					}
				}
				// A cancelled expander takes precedence even when a playlist was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist; currentPlaylist is then replaced
					// by the expanded one.
					AudioService.onPlaylistExpanded(loadedPlaylist);
					if (playlist != null) {
						// Broadcast result
						Intent i = new Intent();
						i.setAction(PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(i);
					}
					// Saving follows the PLAYLIST_EXPANDED broadcast, so receivers see it before
					// PLAYLIST_SAVED or ERROR.
					if (saveAfter) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy; the worker sees the flags when its current step returns.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// The loader is cancelled by setting its state directly; the expander uses its
					// cancel method.
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which repeats the cancellation for pending work.
				stopSelf();
			}
		}

		// The cancel intent is still queued by super; onHandleIntent matches no branch for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
