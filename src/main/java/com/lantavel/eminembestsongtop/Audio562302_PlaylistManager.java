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

/**
 * IntentService handling LOAD, EXPAND and SAVE one at a time on a worker thread; CANCEL is caught
 * in onStartCommand so it takes effect while another intent is running.
 */
public class Audio562302_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives this service instance and is shared with callers through
	 * the static getter and setter.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Each change is also written to shared preferences by setStatus, so other components can read
	 * it after the service stops.
	 */
	private volatile PlaylistStatus status;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy on the main thread set its state to CANCELLED
	 * while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;

	private volatile Playlist.PlaylistExpander playlistExpander;

	private volatile boolean cancelled;

	public Audio562302_PlaylistManager() {
		super("Audio562302_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(Context packageContext, String filename) {
		// Sets MAX_AGE_MILLISECS to 0 so loadPlaylist skips the staleness check; without the
		// extra, onHandleIntent falls back to one day.
		Intent intent = new Intent("com.lantavel.eminembestsongtop.Audio562302.PlaylistManager.action.LOAD", null, packageContext, Audio562302_PlaylistManager.class);
		intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads the playlist.
	 * 
	 * @param filename
	 *            The file to load the playlist from.
	 * @param maxAgeMillisecs
	 *            Causes stale playlists to set the status to STALE instead of
	 *            FRESH. This attribute is ignored unless it is positive.
	 * @return The playlist or null if it could not be loaded or is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// load the playlist
		Playlist playlist = null;
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null) {
			try {
				// Taken before load, so time spent loading counts toward the age.
				long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
					long age = now - playlistStorage.timestamp;
					// A negative age means the saved timestamp is in the future and is also
					// treated as stale. Example: maxAge 86400000 and age 90000000 gives STALE.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh playlist is returned; a stale, cancelled or failed load
						// returns null.
						playlist = playlistStorage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// hand the playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistStorage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				// Checked before IOException because FileNotFoundException is a subclass and would
				// otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * This returns the saved playlist manager's status from shared preferences.
	 * 
	 * @param c
	 *            The context.
	 * @return The latest status causing the playlist manager to change state.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = c.getSharedPreferences("com.lantavel.eminembestsongtop.Audio562302.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPrefsPrefix() {
		return "com.lantavel.eminembestsongtop.Audio562302.PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 *            The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistLoader(playlist);
			if (playlistStorage != null) {
				try {
					playlistStorage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returns so the error status and broadcast below run only on failure.
					return;
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every status change is committed synchronously, so readStatus sees it at once.
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.lantavel.eminembestsongtop.Audio562302.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences("com.lantavel.eminembestsongtop.Audio562302.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString(key, status.name());
				// commit blocks until written; this runs on the worker thread, except when
				// setStatus is reached from elsewhere.
				sharedPrefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.lantavel.eminembestsongtop.Audio562302.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set just before the call, so set the status first.
		intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Getter for the current playlist.
	 * 
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Here we create the broadcast manager that can only send broadcasts within
	 * the app.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel any ongoing loading
		if (this.status != PlaylistStatus.SAVING) {
			if (playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		// call the parent method
		super.onDestroy();
	}

	/**
	 * This method handles the load, expand and save actions of the intent
	 * service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			// action: load
			if ("com.lantavel.eminembestsongtop.Audio562302.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// get the extras
				String filename = intent.getStringExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME");
				// Without the extra, playlists older than one day are treated as stale.
				long maxAgeMillisecs = intent.getLongExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				// if the filename has not been passed in, we can't load the
				// playlist
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// if the service has been cancelled, report it
					if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// if the playlist loaded successfully, broadcast that it has
					// loaded
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.lantavel.eminembestsongtop.Audio562302.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only when a load succeeds, before
							// receivers are told.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}

					// otherwise, broadcast that it has not loaded
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.lantavel.eminembestsongtop.Audio562302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}

			// action: expand
			else if ("com.lantavel.eminembestsongtop.Audio562302.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// get the current template playlist
				Playlist templatePlaylist = currentPlaylist;
				if (templatePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {

					// if we have a template playlist, expand it
					String templatePlaylistId = templatePlaylist.id;
					Playlist expandedPlaylist = null;
					// Resource id 0 makes getStringArray throw Resources.NotFoundException if an
					// extra is missing.
					int filesResId = intent.getIntExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;

					// if the filename has not been passed in, we can't save
					// the playlist after expanding it
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// if the service has been cancelled, report it
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
						return;
					}

					// expand the playlist
					else if (templatePlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							playlistExpander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
							if (playlistExpander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								playlistExpander.creator = templatePlaylist.creator;
								playlistExpander.info = templatePlaylist.info;
								playlistExpander.annotation = templatePlaylist.annotation;
								playlistExpander.image = templatePlaylist.image;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before using the result so a cancel during expansion is reported
					// instead of EXPANDED.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// hand the template playlist to the audio service
						AudioService.onPlaylistExpanded(templatePlaylist);

						// if loading and expanding the template succeeded,
						// broadcast
						// that playlist has expanded
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.lantavel.eminembestsongtop.Audio562302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the template as the current playlist
							// before the broadcast and the optional save.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

						// if the expanded playlist loaded successfully, save
						// the expanded playlist if required
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templatePlaylistId);
					}
				}
			}

			// action: save
			else if ("com.lantavel.eminembestsongtop.Audio562302.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME"));
			}

			// action: cancel (handled in onStartCommand)
			else if ("com.lantavel.eminembestsongtop.Audio562302.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.lantavel.eminembestsongtop.Audio562302.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistStorage != null) {
				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stops the service once the running loader or expander has been told to cancel.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
