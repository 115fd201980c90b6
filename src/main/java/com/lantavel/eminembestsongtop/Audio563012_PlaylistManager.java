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

/** 
 * The Audio563012_PlaylistManager service loads or expands a playlist in response to 
 * intents sent to it, saves a playlist when requested, and broadcasts the result 
 * back to the intent sender. 
 *
 */
public class Audio563012_PlaylistManager extends IntentService {
	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so an explicit load accepts a
	 * playlist file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio563012_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/*
	 * Loads a playlist from the specified filename into a Playlist object.
	 * 
	 * If the load fails for any reason the method returns null and sets a suitable PlaylistStatus value.  
	 * 
	 * A playlist file older than maxAgeMillisecs (when maxAgeMillisecs is positive) is reported
	 * as stale and not returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		// A new PlaylistLoader is created on every load and stored in the field, so that
		// onStartCommand and onDestroy can cancel this particular load.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			PlaylistStatus error = null;
			try {
				long timeNow = System.currentTimeMillis();
				// Load the playlist
				loader.load(this, filename);
				// If cancelled or failed, then exit 
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				// If the playlist file is too old, then don't use it
				long ageOfPlaylist = timeNow-loader.timestamp;
				// Only a positive limit is checked. A negative age means the file's timestamp is
				// after timeNow, and that also counts as stale. For example, with a one-day limit
				// of 86400000 ms, a file modified 90000000 ms ago is rejected.
				if (maxAgeMillisecs > 0L && (ageOfPlaylist < 0L || ageOfPlaylist > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Build the Playlist object from the loaded file and return it
				newPlaylist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);	
				// AudioService is told about the playlist only after the status has been persisted
				// as FRESH.
				AudioService.onPlaylistLoaded(newPlaylist);
    		} catch (FileNotFoundException e) {
    			error = PlaylistStatus.NOT_FOUND;
    		} catch (IOException e) {
				e.printStackTrace();
    			error = PlaylistStatus.ERROR_LOADING;
    		}
    		// Cancellation, staleness and success all return or set the status inside the try
    		// block, so error is non-null only when an exception was caught.
    		if (error != null)
    			setStatus(error);
		}
		return newPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored text does not match a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREF, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(STATUS)) {
			String statusName = pref.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading because expansion replaces the current playlist.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	public static String getPrefix() {
		return "com.lantavel.eminembestsongtop.Audio563012.PlaylistManager.";
	}
	
	public static final String PLAYLIST_MANAGER_PREF = "com.lantavel.eminembestsongtop.Audio563012.PlaylistManager";
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	// Intents received in onHandleIntent
	private static final String ACTION_LOAD = 
			"com.lantavel.eminembestsongtop.Audio563012.PlaylistManager.action.LOAD"; 
	private static final String ACTION_EXPAND = 
			"com.lantavel.eminembestsongtop.Audio563012.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = 
			"com.lantavel.eminembestsongtop.Audio563012.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = 
			"com.lantavel.eminembestsongtop.Audio563012.PlaylistManager.action.CANCEL";
	
	 static final String EXTRA_FILENAME = 
		 "com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.lantavel.eminembestsongtop.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = 
		"com.lantavel.eminembestsongtop.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.lantavel.eminembestsongtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = 
		"com.lantavel.eminembestsongtop.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
		"com.lantavel.eminembestsongtop.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.lantavel.eminembestsongtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.lantavel.eminembestsongtop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = 
		"com.lantavel.eminembestsongtop.PlaylistManager.extra.PLAYLIST_ID";
	
	// Intents sent out in onHandleIntent
	private static final String BROADCAST_PLAYLIST_LOADED = 
			"com.lantavel.eminembestsongtop.Audio563012.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.lantavel.eminembestsongtop.Audio563012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.lantavel.eminembestsongtop.Audio563012.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			"com.lantavel.eminembestsongtop.Audio563012.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = 
			"com.lantavel.eminembestsongtop.Audio563012.PlaylistManager.broadcast.ERROR";
	
	public Audio563012_PlaylistManager() {
		super("Audio563012_PlaylistManager");
	}
	
	@Override
	public void onCreate() {  // Do one-time initialisation.
		super.onCreate();					
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
	    // A save in progress is left to finish so that a partly written playlist file is avoided.
	    // Loads and expansions that are pending or running are cancelled.
	    if (status != PlaylistStatus.SAVING && loader != null)
	    	if (loader.isPending() || loader.isRunning())
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    if (expander != null)
	    	if (expander.isPending() || expander.isRunning())
	    		expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests stop any running load, save or expansion straight away
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The flag is never reset, so every later load or expand in this service instance
			// reports as cancelled.
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started
	 * the service. 
	 * @param intent	The intent from the activity that start the service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcastIntent;
		String action, filename;
		long maxAgeMillisecs;
		
	    if (intent != null) {
	    	action = intent.getAction();
			    	
	    	// Load a playlist into Playlist object and broadcast the result
	    	if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
	    		filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// A missing max age defaults to one day, that is 86400000 ms. createLoadIntent
	    		// always passes 0 to turn the check off.
	    		maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
	    		// Filename of the playlist to load is missing
	    		if (filename == null || "".equals(filename)) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    		// Load playlist and broadcast the result
	    		} else {
	        		Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
	        		// Report cancellation if cancelled while loading
	        		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        		} else if (newPlaylist == null)  {  // Load failed
	    				broadcastIntent = new Intent();
	    				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				// The status names why the load failed: NOT_FOUND, STALE or ERROR_LOADING,
	    				// as set by loadPlaylist.
	    				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    				broadcaster.sendBroadcast(broadcastIntent);
	        		} else {
	        			if (newPlaylist != null) {
	        				broadcastIntent = new Intent();
	        				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				// The new playlist becomes current only after a successful load. A
	        				// failed load keeps the previous playlist.
	        				currentPlaylist = newPlaylist;
	        				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	        				broadcaster.sendBroadcast(broadcastIntent);
	        			}
	        		}
	    		}
	        
	        // Expand an already-loaded playlist and broadcast the result
	    	} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
	    		Playlist playlist = currentPlaylist;
	    		if (playlist != null) {
	        		String playlistId = playlist.id;
	    			// A resource id of 0 means the extra is missing, and getStringArray throws
	    			// Resources.NotFoundException for it.
	    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		filename = intent.getStringExtra(EXTRA_FILENAME);
		    		// An empty filename turns saving off. A null filename still lets the flag
		    		// through, and savePlaylist then reports ERROR_SAVING.
		    		boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(
		    				EXTRA_SAVE_AFTER_EXPANDING, false);
		    		Playlist newPlaylist = null;
		    		
		    		// Report cancellation if cancelled before expanding
		    		if (cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlist.id);
		    			return;
		    		// Build an expanded playlist from the resource arrays given in the intent
		    		} else if (playlist != null) {
		        		Resources res = getResources();
		        		if (res != null) {
		            		// The builder keeps the existing id and title, and the header fields
		            		// are copied across below, so only the items come from the resource
		            		// arrays.
		            		expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		            		if (expander != null) {
		                		String[] files = res.getStringArray(filesResId);
		                		String[] titles = res.getStringArray(titlesResId);
		                		String[] descriptions = res.getStringArray(descriptionsResId);
		                		String[] trackTypes = res.getStringArray(trackTypesResId);
		                		// Copy header information from existing playlist into expandable playlist
		                		expander.creator = playlist.creator;
		                		expander.info = playlist.info;
		                		expander.annotation = playlist.annotation;
		                		expander.image = playlist.image;
		                		// Add the items from the resource arrays and create the Playlist object
		                		newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		            		}
		        		}
		    		}
		    		// A cancel that arrives while the tracks are added marks the expander, and that
		    		// turns this result into CANCELLED_EXPANDING.
		    		if (expander != null && expander.isCancelled()) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
		    		} else if (newPlaylist != null) {
		    			setStatus(PlaylistStatus.EXPANDED);
		    			// AudioService receives the old playlist object before currentPlaylist is
		    			// replaced with the expanded one.
		    			AudioService.onPlaylistExpanded(playlist);
		    			if (newPlaylist != null) {
		    				broadcastIntent = new Intent();
		    				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				currentPlaylist = newPlaylist;
		    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		    				broadcaster.sendBroadcast(broadcastIntent);
		    			}
		    			// The save runs after the EXPANDED broadcast, so listeners get a second
		    			// broadcast for the save result.
		    			if (saveAfterExpanding)
		    				savePlaylist(newPlaylist, filename);
		    		} else {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, playlistId);
		    		}
	    		} else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    		}
				
			// Save the current playlist
	    	} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
	    		Playlist playlist = currentPlaylist;
	    		filename = intent.getStringExtra(EXTRA_FILENAME);
	    		savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
	    }
	}


	/**
	 * Saves the playlist under the specified filename so that it can be retrieved from a file
	 * later, and broadcasts the result if successful. 
	 * 
	 * If no filename is given or the playlist argument is null, then sets an error PlaylistStatus value.
	 * If the save fails for any other reason the method sets an appropriate PlaylistStatus value.  
	 * @param playlist The playlist to create a file from.
	 * @param filename The filename to give to the playlist file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// The status is set to SAVING again, because this method is also called straight after
			// an expansion.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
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
	}

	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field is sent, so setStatus must be called before every broadcastError call.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

		/**
		 * Keeps the in-memory status and the persisted status in step. readStatus and the is*
		 * helpers read the persisted copy.
		 */
		private void setStatus(PlaylistStatus status) {
			this.status = status;
			putStatus(STATUS, status);
		}

	/** Records the status under the given key in the playlist manager preferences. */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(PLAYLIST_MANAGER_PREF, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a status read right afterwards from another
				// component sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * This field is static, so the playlist outlives each service instance between the queued
	 * intents that load, expand and save it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist newPlaylist) { currentPlaylist = newPlaylist; }
	
	private static final String STATUS = "STATUS";
	
	/**
	 * 24 × 60 × 60 × 1000 = 86400000 ms.
	 */
	private static final long ONE_DAY_IN_MILLISECS = 86400000L;
	
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
}
