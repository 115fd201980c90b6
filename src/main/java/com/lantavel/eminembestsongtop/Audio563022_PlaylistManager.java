/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each handled action records a PlaylistStatus both
 * in the status field and in a private shared preferences file, so the static helpers such as
 * readStatus and isLoadingOrExpanding can check progress from any ContextWrapper without binding
 * to the service. The loaded or expanded playlist is kept in a static field that EXPAND and SAVE
 * read, so they only have something to work on after a successful LOAD or a call to
 * setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread, where it flags the
 * running tasks before the queued intent ever reaches onHandleIntent.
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

public class Audio563022_PlaylistManager extends IntentService {
	/**
	 * Common root for the request actions and broadcast actions below; getActionPrefix hands it to
	 * callers.
	 */
	private static final String ACTION_PREFIX = "com.lantavel.eminembestsongtop.Audio563022.PlaylistManager.";

	// Shared preferences file that holds the current status
	private static final String PREFS_NAME = "com.lantavel.eminembestsongtop.Audio563022.PlaylistManager";

	// LOAD: Playlist Load
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	// EXPAND: Convert to fully expanded Playlist
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	// SAVE: Save current Playlist
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// CANCEL: stop the running load or expand task
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Static so the playlist outlives each service instance; LOAD writes it, EXPAND reads and
	 * replaces it, SAVE reads it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns and runs them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Last status set; broadcastError and the not-loaded broadcast send its name, so setStatus
	 * must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Set once a CANCEL intent has arrived
	private volatile boolean cancelled;

	private static final String PREF_STATUS = "STATUS";

	private static final String PLAYLIST_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String PLAYLIST_SAVED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String PLAYLIST_LOADED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ERROR = PLAYLIST_BROADCAST_PREFIX + "ERROR";
	private static final String PLAYLIST_EXPANDED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String EXTRA_PREFIX = "com.lantavel.eminembestsongtop.PlaylistManager.extra.";

	/**
	 * Carries the playlist file name in request intents and in saved, loaded, not-loaded and some
	 * error broadcasts.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private LocalBroadcastManager broadcaster;

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Resource ids of the four string arrays EXPAND reads; each defaults to 0 when absent.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Only honoured when the file name extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public Audio563022_PlaylistManager() {
		super("Audio563022_PlaylistManager");
	}

	// Convenience method for creating a new load intent...
	static Intent newLoadIntent(final Context context, final String playlistFileName) {
		final Intent i = new Intent(ACTION_LOAD, null, context, Audio563022_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistFileName);
		// Zero turns off the staleness check, unlike a LOAD intent without this extra, which gets
		// the one-day default.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Loads through a PlaylistLoader stored in loadTask, so a CANCEL on the main thread can reach
	 * it, and returns the playlist only when the load neither failed nor was cancelled and the
	 * file is fresh enough; otherwise it returns null with the reason left in the status.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist result = null;

		loadTask = new Playlist.PlaylistLoader();

		if (loadTask != null) {
			try {
				// Taken before the load so the age is measured from the moment the request
				// started.
				final long timeBefore = System.currentTimeMillis();
				loadTask.load(this, fileName);

				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					// Example: timeBefore 100000, timestamp 40000 and maxAgeMillis 50000 give an
					// age of 60000, which is over the limit, so STALE; a negative age means a
					// timestamp in the future and is also treated as stale.
					final long fileAge = timeBefore - loadTask.timestamp;

					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						// A stale playlist is not returned
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loadTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loadTask.hasFailed()) {
					// A cancelled load sets no status here; onHandleIntent detects the cancel
					// afterwards.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException fnfe) {
				// Caught before its superclass IOException so a missing file is reported as
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Defaults to UNKNOWN when the key was never written; a stored status stays after the service
	 * stops, so the helpers below report the last recorded state.
	 */
	static PlaylistStatus readStatus(final ContextWrapper c) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
	
		final SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return playlistStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		// A null playlist or a null or empty file name falls through to ERROR_SAVING with an error
		// broadcast.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces loadTask, so onDestroy sees the SAVING status and does not cancel this
			// loader.
			loadTask = new Playlist.PlaylistLoader(playlistToSave);

			if (loadTask == null) {
				return;
			}

			try {
				loadTask.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);

				// Returning here skips the error path below.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Keeps the status in memory and in the shared preferences
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		
		putStatusPref(PREF_STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent playlistSavedBroadcast = new Intent();
		playlistSavedBroadcast.setAction(PLAYLIST_SAVED);
		playlistSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedBroadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(playlistSavedBroadcast);
	}

	private void putStatusPref(final String prefName, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(prefName, value.name());
				// commit blocks until the value is written; callers reach this from the worker
				// thread.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error carrying the current status name.
	 *
	 * @param filename
	 * @param playlistID
	 */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the kind of failure only from this status name.
		errorBroadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistID != null) {
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		broadcaster.sendBroadcast(errorBroadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param context
	 * @return whether the stored status is EXPANDING
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);

		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);

		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so it must exist before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop a running read unless a save is in progress
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
			// Marks the loader cancelled by setting its state directly.
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Expanders are cancelled whatever the current status.
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread one intent at a time, so LOAD, EXPAND and SAVE never overlap.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Stored before the file name is checked, so isLoadingOrExpanding reports true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);

				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);

				final long defaultMaxAgeMillis = DateUtils.DAY_IN_MILLIS;
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillis);

				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				} else {
					final Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
					
					// Any of these cancel signals wins over the load result, even when a playlist
					// was read.
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else if (playlist == null) {
						// Covers STALE, NOT_FOUND and ERROR_LOADING; receivers tell them apart by
						// the status extra.
						final Intent playlistNotLoadedBroadcast = new Intent();
						playlistNotLoadedBroadcast.setAction(PLAYLIST_NOT_LOADED);
						playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedBroadcast.putExtra(EXTRA_FILENAME, playlistFileName);
						broadcaster.sendBroadcast(playlistNotLoadedBroadcast);
					} else {
						if (playlist != null) {
							final Intent playlistLoadedBroadcast = new Intent();
							playlistLoadedBroadcast.setAction(PLAYLIST_LOADED);
							playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast is sent, so receivers can read it
							// through getCurrentPlaylist.
							currentPlaylist = playlist;
							playlistLoadedBroadcast.putExtra(EXTRA_FILENAME, playlistFileName);
							playlistLoadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(playlistLoadedBroadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Builds a new playlist from the current one's header fields plus tracks from four
				// string-array resources.
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = getCurrentPlaylist();

				if (playlist != null) {
					final String originalPlaylistID = playlist.id;

					final int filesArrayResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String expandedFileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off; a null one is passed on, and
					// savePlaylist rejects it with ERROR_SAVING.
					final boolean doSave = !"".equals(expandedFileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					// A CANCEL seen before work starts ends the request before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistID);
						return;
					} else {
						if (playlist != null) {
							final Resources resources = getResources();

							if (resources != null) {
								// Held in the field so onStartCommand and onDestroy can cancel it
								// while addTracks runs.
								expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);

								if (expandTask != null) {
									final String[] fileNames = resources.getStringArray(filesArrayResID);
									final String[] titles = resources.getStringArray(titlesArrayResID);
									final String[] descriptions = resources.getStringArray(descriptionsArrayResID);
									final String[] trackTypes = resources.getStringArray(trackTypesArrayResID);

									// Copies the header fields so the expanded playlist keeps
									// them.
									expandTask.creator = playlist.creator;
									expandTask.info = playlist.info;
									expandTask.annotation = playlist.annotation;
									expandTask.image = playlist.image;

									expandedPlaylist = expandTask.addTracks(fileNames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Cancel is checked before the null result, so a cancelled build counts as
					// CANCELLED_EXPANDING even if it returned a playlist.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistID);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistID);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null) {
							final Intent playlistExpandedBroadcast = new Intent();
							playlistExpandedBroadcast.setAction(PLAYLIST_EXPANDED);
							playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
							// Replaces the current playlist, so a later SAVE writes the expanded
							// version.
							currentPlaylist = expandedPlaylist;
							playlistExpandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(playlistExpandedBroadcast);
						}

						if (doSave) {
							// Runs after the EXPANDED broadcast and moves the status on to SAVING,
							// then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, expandedFileName);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Stored before the null and empty checks in savePlaylist, which may go straight
				// to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL reach a task
	 * onHandleIntent is still running.
	 */
	@Override
	public int onStartCommand(final Intent startIntent, final int flags, final int startId) {
		if (startIntent != null) {
			final String action = startIntent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expandTask != null) {
					expandTask.cancel();
				}

				// stopSelf without a start id stops the service even with intents still queued;
				// onDestroy then runs its own cancel checks.
				stopSelf();
			}
		}

		// The superclass queues every intent for onHandleIntent, CANCEL included, where it does
		// nothing.
		return super.onStartCommand(startIntent, flags, startId);
	}
}
