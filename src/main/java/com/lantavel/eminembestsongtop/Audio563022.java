/*
 * Runs an audio playlist screen: it shows tracks in a RecyclerView and drives play, pause, seek,
 * shuffle and repeat through a bound audio playback service and a bound audio cache service. The
 * playlist is built straight from resource arrays, or, when expandable, comes from a playlist
 * manager service that loads, expands and saves it and answers through local broadcasts. Bindings
 * and receivers are set up in onStart and removed in onStop, so service references can be null at
 * many points and most methods check them first. A background CacheSyncTask matches each track's
 * cache state with the files on disk and the service's playback state, and redraws the rows when
 * something changed. Context menu actions set a track as ringtone, notification or alarm sound
 * after write-settings and storage permission steps, share a description, manage downloads, or
 * open a track info dialog filled by metadata tasks with a timed fallback.
 */
package com.lantavel.eminembestsongtop;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio563022 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener  {

	/**
	 * Brings the cache states of the playlist items in line with
	 * the cached files and the audio service.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set by refreshCacheStatus before execute; the background pass reads the playlist and
		 * both service references through it, so it must be assigned before the task starts.
		 */
		Audio563022 activity;

		/**
		 * Returns true when at least one cache entry's availability or state was changed, which
		 * tells onPostExecute to redraw the list. With no playlist or no cache service nothing is
		 * checked and false is returned. With an audio service bound, the loop also copies the
		 * service's playing, streaming or paused state into the current item's entry; without one
		 * only file availability is checked.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist currentList = activity.playlist;
			boolean itemsNeedRefresh = false;
			if (currentList != null && activity.cacheService != null) {
				// Both checks are taken once per pass, so every item in the pass sees the same
				// storage and network answer.
				boolean storageAvailable = NetworkUtils.isStorageAvailable();
				boolean networkAvailable = NetworkUtils.isAvailable();

				if (activity.audioService != null) {
					// When the service is on another playlist, currentItem is the empty item, so
					// no item counts as current and any PLAYING or STREAMING entries are set to
					// STOPPED below.
					boolean audioListMatches = activity.playlist
							.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = audioListMatches
							? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					// The cancel check lets refreshCacheStatus end an older pass between items
					// when it starts a newer one.
					for (int i = 0; i < size && !this.isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						// Null slots are skipped rather than ending the pass.
						if (item == null) {
							continue;
						}

						final String mediaSrc = item.uri;
						boolean itemIsCurrent = item.isSameAs(currentItem);
						if (activity.cacheService.containsEntry(mediaSrc)) {
							CacheItem cacheItem = activity.cacheService
									.getCacheItem(mediaSrc);
							if (cacheItem.available) {
								// Availability is only kept when both the storage check passes and
								// the cached file still exists on disk.
								if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
									// File does not exist, or is not allowed.
									activity.cacheService.setAvailable(mediaSrc, false);
									itemsNeedRefresh = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A DOWNLOADED entry not yet marked available becomes available
								// when its file is present, and falls back to NONE when the file
								// is missing; either way the rows need a redraw.
								if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setAvailable(mediaSrc, true);
								} else {
									// Downloaded, but the file has gone away.
									activity.cacheService.setStatus(mediaSrc, CacheItem.CacheState.NONE);
								}
								itemsNeedRefresh = true;
							}

							CacheItem.CacheState itemState = cacheItem.state;
							// QUEUED entries start downloading only while the network is up and
							// only for cacheable items that are not live streams. Example: with no
							// network a QUEUED entry stays queued, and the else branch does
							// nothing for it since its state is neither PLAYING nor STREAMING.
							if (networkAvailable && itemState == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.cacheService.downloadFile(item.uri);
								}
							} else if ((itemState == CacheItem.CacheState.PLAYING ||
										itemState == CacheItem.CacheState.STREAMING) &&
									(!audioListMatches || !itemIsCurrent)) {
								// An entry still showing PLAYING or STREAMING for a track that is
								// not the service's current one, or while the service is on
								// another list, is set to STOPPED.
								activity.cacheService.setStatus(mediaSrc,
										CacheItem.CacheState.STOPPED);
								itemsNeedRefresh = true;
							}
						}
						// For the service's current item the entry takes the live state: STREAMING
						// or PLAYING while playing, PAUSED while paused. In any other service
						// state continue skips the update and the entry keeps its previous state.
						if (audioListMatches && itemIsCurrent) {
							CacheItem.CacheState itemState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									itemState = CacheItem.CacheState.STREAMING;
								} else {
									itemState = CacheItem.CacheState.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								itemState = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}
							activity.cacheService.setStatus(mediaSrc, itemState);
							itemsNeedRefresh = true;
						}
					}
				} else {
					// Without a bound audio service no playback state is known, so only file
					// availability is reconciled here.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !this.isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						final String mediaSrc = item.uri;
						if (activity.cacheService.containsEntry(mediaSrc)) {
							CacheItem cacheItem = activity.cacheService
									.getCacheItem(mediaSrc);
							if (cacheItem.available) {
								if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
									// An available entry whose file is still present needs no
									// change and does not mark a refresh.
									continue;
								}
								// File does not exist, or is not allowed.
								activity.cacheService.setAvailable(mediaSrc, false);
							} else {
								// Entries that are neither available nor DOWNLOADED are left
								// alone.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setAvailable(mediaSrc, true);
								} else {
									// Downloaded, but the file has gone away.
									activity.cacheService.setStatus(mediaSrc, CacheItem.CacheState.NONE);
								}
							}
							itemsNeedRefresh = true;
						}
					}
				}
			}
			return itemsNeedRefresh;
		}

		/**
		 * No cleanup on cancel; a cancelled AsyncTask never reaches onPostExecute, so a cancelled
		 * pass never redraws.
		 */
		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread; the rows are redrawn only when the pass finished, something
		 * changed and the list view exists.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			if (!this.isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static boolean firstStart = true;
	/**
	 * Shared by all instances; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * The one cache pass that may be running; refreshCacheStatus cancels and replaces it, and
	 * onStop cancels and clears it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * -1 means not yet set; onCreate fills it once.
	 */
	int appLabelResId = -1;

	/**
	 * Each receiver is created and registered with the local broadcast manager in onStart and
	 * unregistered and set to null in onStop, so a non-null field means it is registered now.
	 */
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * These two carry a ringtone, notification or alarm request across the write-settings screen
	 * and the runtime permission prompt; -1 means nothing is pending, and each ending path of the
	 * request resets both.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;

	/* Variables related to Track Info display */
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, saved across recreation and applied after layout in
	 * onPrepareDialog; set to 0 whenever new details are shown.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track info dialog sections; each is saved in onSaveInstanceState and restored
	 * in onCreate, and a null or empty value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/** Item whose track info is being fetched */
	AudioItem pendingItem;
	TrackInfoTask metadataTask;
	/**
	 * Compared by isNewBadUrl: a live stream whose URL equals it skips the metadata fetch. Being
	 * volatile, a write from any thread is seen by the others.
	 */
	volatile String lastBadUrl;
	/** Shows the track's own title and description when its details take too long or fail. */
	Runnable trackInfoFallback;
	/**
	 * The fallback runs this many milliseconds after the progress dialog is prepared, unless
	 * showTrackInfo or a cancel removes it first.
	 */
	static final long TRACK_INFO_TIMEOUT_MILLIS = 5000;
	/* End variables related to Track Info display */

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queuing another.
	 */
	private Toast toast = null;
	/**
	 * True when the tracks come through the playlist manager rather than straight from resources;
	 * decides whether onStop saves and onRestart reloads or expands the list.
	 */
	private boolean playlistExpandable;
	/**
	 * Checked in onServiceConnected and refreshPlaylistAdapter; when true, track 0 is started
	 * there and the flag is cleared.
	 */
	private boolean needsPlaylistSync;
	private boolean retainingInstance;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Saved across recreation so the refresh spinner comes back once the new options menu exists.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Null until the menu is created or when it has no refresh item; its action view is expanded
	 * and collapsed to show refresh progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set in onCreate and used without null checks afterwards by several methods that call
	 * getAdapter on it.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Looked up lazily; only one of the two is visible at a time, as chosen by
	 * updatePlayPauseButtons.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	private int toolbarColor;
	/**
	 * Both are replaced by applyThemeColors: accentColor tints the transport buttons, texts and
	 * active mode indicators, controlColor the inactive mode indicators.
	 */
	private int accentColor = -536870913;
	private int controlColor = -536870913;
	/**
	 * bindPending marks a bindService call whose connection has not arrived yet; with serviceBound
	 * it stops onStart and playTrackAt from binding twice and tells onStop that unbindService is
	 * needed.
	 */
	private boolean bindPending = false;
	private boolean serviceBound = false;

	/**
	 * Looked up again in updateControls and set to null in onStop, so no view is kept between
	 * starts.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * The list shown by the adapter; it can be replaced by the service's matching list on connect
	 * or by the manager's list on load or expand.
	 */
	private Playlist playlist;

	/**
	 * Last text given to setTrackTitle, saved across recreation and compared with the no_track
	 * string to tell a real title from the placeholder.
	 */
	private String statusText;

	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy; null before the
	 * first connection.
	 */
	private AudioService audioService;

	/**
	 * cacheBound decides whether onStart binds the cache service and onStop unbinds it.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private AudioCacheApi cacheSession;

	/**
	 * Flips on each blink tick, so the time view is shown on one tick and hidden on the next.
	 */
	private boolean timeVisible = false;

	/**
	 * Created during construction on the main thread, so it posts to the main looper; used for
	 * dialog work and the track info fallback.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, or -1. Whichever of onServiceConnected or
	 * refreshPlaylistAdapter first has both a playlist and a service handles it and resets it to
	 * -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Keys in the PREFERENCES file; the values are enum names read back with valueOf.
	 */
	private static final String SHUFFLE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_PREF = "REPEAT_MODE";
	private static final String PREFERENCES = "com.lantavel.eminembestsongtop.AudioActivity";

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * These serve both as runtime permission request codes and as selectors for the sound type in
	 * requestStoragePermission and onRequestPermissionsResult.
	 */
	private static final int PERMISSION_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION = 2;
	private static final int PERMISSION_ALARM = 3;

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/* Context menu group IDs */
	private static final int MENU_RINGTONE = 1;
	/**
	 * Context menu entries use these as group ids and the track position as item id, so
	 * onContextItemSelected reads the action and the track back from the MenuItem.
	 */
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;

	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_PLAY_DOWNLOAD = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY_FROM_BEGINNING = 14;
	private static final int MENU_PLAY_STREAM_FROM_BEGINNING = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESET_DOWNLOAD = 18;
	private static final int MENU_DELETE_DOWNLOAD = 19;

	/**
	 * On connect the activity takes the service object, redraws the controls and reconciles the
	 * two lists: a matching non-empty service list replaces the activity's own, while a service
	 * with no or an empty list receives the activity's list. A pending auto-play index or playlist
	 * sync then starts playback.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			// The service object is taken from the reference stored in the binder.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			Audio563022.this.updateControls();
			logSeekBarState();
			// Restores the paused-time blinking for a session on this list that was already paused
			// when the activity bound.
			if (audioService != null && isPlaylistInService() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist audioList = audioService.getPlaylist();
				if (audioList != null && audioList.size() != 0) {
					// Adopting the service's list keeps its current index and order, and the
					// adapter is pointed at the same object so the rows show it.
					if (playlist.matches(audioList)) {
						// Give precedence to the audio service's playlist.
						playlist = audioList;
						audioService.startIndex = 0;
						// refreshCacheStatus starts a cache pass and returns false, so prepare
						// receives false here.
						audioService.prepare(refreshCacheStatus());
						refreshCacheStatus();
						PlaylistAdapter adapter = (PlaylistAdapter)
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioList);
						}
					}
				} else {
					// The service has no tracks, so it takes this activity's list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.prepare(refreshCacheStatus());
				}
				refreshCacheStatus();
				// An auto-play request takes precedence over a plain sync; both flags are cleared
				// after playing so a later adapter refresh does not start the track again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					needsPlaylistSync = false;
				} else if (needsPlaylistSync) {
					playTrackAt(0);
					needsPlaylistSync = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// selectFile runs before mergeAndDelete and both before the first cache pass, so that
			// pass sees the entries as they are after both calls.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio563022_cache.dat");
			refreshCacheStatus();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheSession = null;
			refreshCacheStatus();
		}
	};

	/** Blinks the current time while playback is paused */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Each run toggles the time view once; BlinkController decides how often run is
			// called.
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time text while playing: it reposts itself after 1000 ms only while
	 * the service reports playing, so a pause or stop ends the loop after the next tick. A
	 * position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// Before the service binds there is nothing to show, and the loop ends without
			// reposting.
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				logSeekBarState();
				return;
			}

			int playbackPosition = audioService.getCurrentPosition();
			if (playbackPosition != -1) {
				seekBar.setProgress(playbackPosition);
				Audio563022.this.setCurrentTimeText(formatTime(playbackPosition));
			} else {
				seekBar.setProgress(playbackPosition);
				Audio563022.this.setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
	};

	private static boolean refreshControlsEnabled() {
		return true;
	}

	private static boolean logSeekBarState() {
		return false;
	}

	private static boolean updateNowPlayingEnabled() {
		return true;
	}

	/** Starts a pass of the CacheSyncTask, in place of one that still runs. */
	private boolean refreshCacheStatus() {
		// A cancelled task never reaches onPostExecute and its loop stops between items, so only
		// the newest pass can redraw the rows.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
		// Always false; the pass itself runs later on a background thread.
		return false;
	}

	private static String formatTime(int milliseconds) {
		return TimeFormatter.format(milliseconds);
	}

	/**
	 * False for a null or empty name, when the cache service is not connected, or when the path
	 * the cache service gives for the name does not exist.
	 */
	private boolean isCachedFileAvailable(String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getFilePath(filename)).exists();
	}

	/**
	 * Builds the share text for one track: the title, then album, artist and year in parentheses
	 * as far as they exist, then the URI for remote items, wrapped in the listening_to string.
	 * Example: title T, album A, no artist, year Y gives "T (A, Y)"; with none of the three just
	 * "T". Without a title the URI alone is used, and an item with neither gives the empty string.
	 */
	private String describeItem(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			String longName = item.title;
			if (longName != null && longName.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					longName += " (";
					if (hasAlbum) {
						longName += album;
						if (hasArtist) {
							longName += ", " + artist;
						}
						if (hasYear) {
							longName += ", " + year;
						}
					} else if (hasArtist) {
						longName += artist;
						if (hasYear) {
							longName += ", " + year;
						}
					} else if (hasYear) {
						longName += year;
					}
					longName += ")";
				}
				// Remote items also carry their URI after a space; longName is non-empty here
				// because the title was.
				if (item.isRemote()) {
					if (longName.length() > 0)
						longName += " ";
					longName += item.uri;
				}

				trackTitle = longName;
			} else if (item.uri != null && item.uri.length() > 0) {
				trackTitle = item.uri;
			}
		}
		// An empty result is returned unwrapped, and callers test its length to choose a fallback
		// text.
		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : trackTitle;
	}

	/**
	 * Runs the sound action once write-external-storage is granted. When already granted it calls
	 * setAsRingtone for the code at once and clears the pending values; otherwise it stores them,
	 * may show a rationale dialog first, and asks the system, whose answer arrives in
	 * onRequestPermissionsResult. Codes other than the three sound codes do nothing.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		// Stored before any prompt because the dialog listeners and onRequestPermissionsResult
		// read these fields rather than the arguments.
		this.pendingPermissionCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Only OK goes on to the system prompt, reusing the stored request
								// code; Cancel, any other button and dismissing the dialog clear
								// the pending request.
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionCode = -1;
									pendingTrackIndex = -1;
									return;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio563022.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionCode);
									return;
								default:
									pendingPermissionCode = -1;
									pendingTrackIndex = -1;
									return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			// The result will be received in onRequestPermissionsResult().
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}
		// Permission is already held, so the action runs straight away.
		switch (requestCode) {
		case PERMISSION_RINGTONE:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case PERMISSION_NOTIFICATION:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case PERMISSION_ALARM:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		this.pendingPermissionCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load this screen's saved JSON list, passing
	 * maxAgeMilliSecs with the request; the result comes back to PlaylistManagerReceiver as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAgeMilliSecs) {
		Intent intent = new Intent(
				"com.lantavel.eminembestsongtop.Audio563022.PlaylistManager.action.LOAD",
				null,
				this,
				Audio563022_PlaylistManager.class);
		intent.putExtra(
				"com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME",
				"Audio563022_playlist.json");
		intent.putExtra(
				"com.lantavel.eminembestsongtop.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Fills the dialog fields for one track. With metadata, the title gains the current song title
	 * after two line separators, and the shoutcast block lists status, listeners, peak, maximum
	 * and bitrate on separate lines; otherwise only the item's own title is used. Artist, album
	 * and year are emptied here, so after this call those sections are hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastText;
		// Both null and the object returned by TrackMetadata.empty() take the plain branch.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSep = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSep + lineSep + metadata.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.streamStatus != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(lineSep)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners))
					.append(lineSep)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
					.append(lineSep)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
					.append(lineSep)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Ends a fetch and shows its result: task and pending item are cleared at once, and the dialog
	 * work is posted through the handler so it runs on the main thread whichever thread calls
	 * this. The progress dialog and the pending fallback are removed before the info dialog is
	 * shown.
	 */
	void showTrackInfo(final AudioItem track, final TrackMetadata metadata) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PROGRESS);
					removeTrackInfoFallback();
					fillTrackInfo(track, metadata);
					// showingTrackInfo must be true before showDialog, since onPrepareDialog
					// returns early without it.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadUrl(track.uri);
				}
			});
		}
	}

	/**
	 * Cancels the fetch and forgets the item; the progress dialog and the fallback are left as
	 * they are.
	 */
	void removeThisTrackInfoFetchTask() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
		}
		metadataTask = null;
		pendingItem = null;
	}

	/** New details show from the top of the dialog. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** Drops the pending fallback once the progress dialog has ended another way. */
	void removeTrackInfoFallback() {
		handler.removeCallbacks(trackInfoFallback);
	}

	/**
	 * Update shuffle mode alternate action icon
	 * @param shuffleMode
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE keeps the current drawable and only switches the tint to the accent color;
		// SEQUENTIAL and any other mode reset the drawable and use the control color.
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button == null) {
			return;
		}
		switch (shuffleMode) {
		case SEQUENTIAL:
			button.setImageDrawable(this.getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
			button.setColorFilter(controlColor,
					PorterDuff.Mode.SRC_IN);
			break;
		case SHUFFLE:
			button.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
			break;
		default:
			button.setImageDrawable(this.getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
			button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * Applies a shuffle mode to the activity's list and to the service's list, updates the icon,
	 * stores the choice and shows the message if one is given. The activity's list is shuffled
	 * first, so the service's list can be compared with the new order afterwards.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioList = null;
		if (audioService != null) {
			audioList = audioService.getPlaylist();
		}
		if (audioList != null) {
			audioList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when its order is not already the same as
				// the activity's freshly shuffled list.
				boolean shuffled = false;
				if (playlist != null) {
					shuffled = audioList.hasSameOrder(playlist);
				}
				if (!shuffled) {
					audioList.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_PREF, mode.name());
				// commit writes the preference synchronously on the calling thread.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Update repeat mode indicator alternate action icon
	 * @param mode
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// ONE_TRACK shows the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with the accent
		// color, OFF and any other mode with the control color.
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator == null) {
			return;
		}
		switch (mode) {
		case OFF:
			indicator.setImageDrawable(this.getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
			indicator.setColorFilter(controlColor,
					PorterDuff.Mode.SRC_IN);
			break;
		case ONE_TRACK:
			indicator.setImageDrawable(this.getResources().getDrawable(
					R.drawable.ic_repeat_one_black_24dp));
			indicator.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
			break;
		case ALL_TRACKS:
			indicator.setImageDrawable(this.getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
			indicator.setColorFilter(ThemeUtils.getColorAttr(
					this, R.attr.colorPrimary));
			// This call replaces the filter set just above, so the accent tint is what shows.
			indicator.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
			break;
		default:
			indicator.setImageDrawable(this.getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
			indicator.setColorFilter(controlColor,
					PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * The service takes the mode through setRepeatMode, and the activity's list gets it directly;
	 * then the icon, the stored preference and the optional message follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_PREF, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both OK and Cancel and must tell them apart by its which argument; the
	 * cancel listener covers dismissal without a button.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Pause is shown only when playing is true and the service is on this activity's list; in
	 * every other case play is shown, so a different list playing in the service still shows play
	 * here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingThisList = playing && isPlaylistInService();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisList) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisList) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any non-null URL other than lastBadUrl, including when lastBadUrl is null; false
	 * for a null URL.
	 */
	private boolean isNewBadUrl(String url) {
		return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * Prompt the user to grant Write Settings permission
	 * so we can set ringtone, alarm and notification.
	 */
	private void requestWriteSettingsPermission(int requestCode,
			int position) {
		// The pending values survive the trip to the system settings screen and are read back in
		// onActivityResult, which moves on to the storage step if writing is then allowed.
		this.pendingPermissionCode = requestCode;
		this.pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The settings screen is opened for this app's own package.
							intent.setData(Uri.parse("package:com.lantavel.eminembestsongtop"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							return;
						default:
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
							return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Hands the activity's playlist to the audio service, keeping the
	 * service's current track and state when both lists match.
	 */
	private void syncServicePlaylist(Playlist list) {
		// Installs list in the service. If the service's list matches neither the activity's
		// current list nor list, the service is left untouched. If it matches only list, the
		// service's current item is found in list and made current there. With any existing
		// service list, list takes the service's player state.
		if (audioService != null && list != null) {
			Playlist audioList = audioService.getPlaylist();
			if (audioList != null) {
				Playlist.checkConsistency();
				if (!audioList.matches((Object) playlist)) {
					if (!audioList.matches(list)) {
						return;
					}
					// The service list's own index is kept only if the item there is the service's
					// current item; otherwise the current item is searched in list, by item first
					// and by URI second, and -1 results when the service has no current item.
					int index = audioList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(audioList.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = list.indexOf(audioItem);
							if (index == -1) {
								index = list.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not valid for list, such as -1, leaves its current index
					// unchanged.
					if (list.isValidIndex(index)) {
						list.setCurrentIndex(index);
					}
				}
				list.playerState = audioService.getState();
			}
			audioService.setPlaylist(list);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no player color was given: the toolbar theme's primary color becomes the accent if
	 * that theme exists, otherwise accentColor keeps its previous value. controlColor is then a
	 * contrast color for the accent against the toolbar theme, or the accent itself without a
	 * theme.
	 */
	public void applyThemeColors(int playerColor) {
		if (playerColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				playerColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeId));
				accentColor = playerColor;
			}
		} else {
			accentColor = playerColor;
		}

		controlColor = accentColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			controlColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeStyle(this, themeId), accentColor);
		}

		// Views are looked up on each call, so the tints reach whatever controls exist now;
		// missing ones are skipped.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor,
				PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor,
				PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(accentColor);
		}

		TextView currentTimeView =
				(TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor);
		}

		ImageView previousButton = (ImageView)findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setColorFilter(accentColor,
				PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor,
				PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(controlColor,
				PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator =
				(ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(
				controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		}
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index with an item, not a live
	 * stream, and telephony for the ringtone type; the first failure shows a long toast and
	 * returns. Only then is SetRingtoneService started with the item, the playlist folder and the
	 * type.
	 */
	public void setAsRingtone(int trackIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this,
				R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(trackIndex)) {
			item = playlist.getItem(trackIndex);
		}

		if (item == null) {
			Toast.makeText(this,
				R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		// Notification and alarm sounds are allowed without telephony; only the ringtone type
		// needs it.
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this,
				R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.lantavel.eminembestsongtop.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.lantavel.eminembestsongtop.SetRingtoneService.AUDIO_FOLDER",
				playlist.folder);
		intent.putExtra("com.lantavel.eminembestsongtop.SetRingtoneService.RINGTONE_TYPE",
				ringtoneType);
		startService(intent);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Play track at chosen index number
	 * @param index
	 */
	private void playTrackAt(int index) {
		// The list's current index moves even when nothing ends up playing.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item is taken from the adapter; with no adapter, no item at that index, or no
		// service, nothing is started.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem currentItem = adapter != null ? adapter.getItem(index) : null;
		if (currentItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.prepare(false);
			// The play intent is started so the service runs on its own, and, when not yet bound,
			// also used to bind; bindPending keeps onStart from binding a second time. Setting
			// titleView to null makes setTrackTitle look the view up again.
			Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this, audioService.getClass());
			intent.putExtra("com.lantavel.eminembestsongtop.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			// When just bound, onServiceConnected redraws the controls instead of this call.
			updateControls();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Any type other than the three RingtoneManager types throws IllegalArgumentException, so
	 * callers must pass one of those.
	 */
	private String getTypeLabel(int ringtoneType) {
		int labelId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			labelId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			labelId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelId);
	}

	/**
	 * statusText is updated even when the title view is missing, so the text is kept for state
	 * saving and later comparisons.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	/**
	 * Expand playlist from the track resources in the playlist manager service
	 */
	private void expandPlaylist() {
		// Asks the playlist manager to rebuild the list from the track resource arrays: a builder
		// with this screen's key and current modes is set as the manager's current playlist, and
		// the intent names the arrays and the JSON file to save after expanding. The answer
		// returns as PLAYLIST_EXPANDED or ERROR, and the spinner started at the end is stopped by
		// the receiver.
		Intent intent = new Intent(
				"com.lantavel.eminembestsongtop.Audio563022.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio563022_PlaylistManager.class);
		Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder(this);
		builder.key = "Audio563022/playlist_5";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = this.getClass().getName();

		Audio563022_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(
				"com.lantavel.eminembestsongtop.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio563022_track_files);
		intent.putExtra(
				"com.lantavel.eminembestsongtop.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio563022_track_titles);
		intent.putExtra(
				"com.lantavel.eminembestsongtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio563022_track_descriptions);
		intent.putExtra(
				"com.lantavel.eminembestsongtop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio563022_track_types);
		intent.putExtra(
				"com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME",
				"Audio563022_playlist.json");
		intent.putExtra(
				"com.lantavel.eminembestsongtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		startRefreshProgress();
	}

	/**
	 * Refresh the list adapter on the main thread.
	 */
	void refreshPlaylistAdapter() {
		// Creates the adapter on first use, with this activity as item-click and context-menu
		// listener, and otherwise swaps its playlist; the saved scroll position is then restored.
		// A pending auto-play track, or track 0 for a pending sync, starts only when the service
		// is stopped or paused on another list, so a session already playing is not cut off.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this,
					playlist,
					R.layout.audio_list_row_audio563022));
		} else {
			PlaylistAdapter adapter =
					(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean serviceMatchesActivity = playlist.matches(
						audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() &&
						!serviceMatchesActivity)) {
					playTrackAt(autoPlayTrack);
				}
				// Reset whether or not the track was started.
				autoPlayTrack = -1;
			} else {
				if (!needsPlaylistSync) {
					return;
				}
				boolean serviceMatchesActivity = playlist.matches(
						audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() &&
						!serviceMatchesActivity)) {
					playTrackAt(0);
				}
			}
			needsPlaylistSync = false;
		}
	}

	/**
	 * One file for every instance, unlike getPreferences used for the list position, which is per
	 * activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * loadRepeatPref returns OFF when nothing is stored, so the fallbacks below run only when the
	 * preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat = loadRepeatPref();
		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		return repeat;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = loadShufflePref();
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	/**
	 * valueOf throws IllegalArgumentException when the stored string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode loadRepeatPref() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_PREF, Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode loadShufflePref() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to row 0 when none is saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Save the current list position and playlist state
	 * in shared preferences
	 */
	private void saveListPosition() {
		// -1 means no row is fully visible, for example in an empty list, and is stored as 0. The
		// playlist's player state and current index are saved with it.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Whether the audio service is working on this activity's playlist.
	 */
	private boolean isPlaylistInService() {
		// Receivers and controls use this to ignore a service that is working on another playlist.
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Below API level M writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Counts as having telephony unless the phone type is NONE; a missing TelephonyManager also
	 * counts as having it.
	 */
	private boolean hasTelephony() {
		TelephonyManager tel = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the refresh item is not created yet, progressPending remembers the request, and
	 * onCreateOptionsMenu starts the progress once the item exists.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Redraws the player bar from the service. For this activity's list the seek bar is enabled,
	 * its maximum set to the duration once prepared, title, position and total time filled, and
	 * the progress loop started while playing. Otherwise the bar is disabled and reset to 0:00,
	 * shows the no_track title, stops blinking and redraws the rows.
	 */
	private void updateControls() {
		// Looked up on every call because onStop drops the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar == null) {
			return;
		}

		if (audioService != null && isPlaylistInService()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());

				// Only a missing or placeholder title is replaced, so a title already set by a
				// NOW_PLAYING_TEXT_CHANGED broadcast stays.
				if (titleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getCurrentPosition();
				String currentTimeStr;
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					currentTimeStr = TimeFormatter.format(currentPosition);
				} else {
					seekBar.setProgress(0);
					currentTimeStr = "0:00";
				}
				setCurrentTimeText(currentTimeStr);

				int totalTime = audioService.getDuration();
				setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar bar, int progress,
						boolean fromUser) {
					// fromUser is false for setProgress calls made in code, so only drags by the
					// user seek; the time text follows the thumb even when the service is on
					// another list.
					if (fromUser && audioService != null) {
						if (isPlaylistInService()) {
							audioService.seekTo(progress);
						}
						Audio563022.this.setCurrentTimeText(formatTime(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}

		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopBlinking();
		// recyclerView is set in onCreate, which runs before the first call here from onStart.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Hands the current list to the manager as its current playlist and asks it to write the JSON
	 * file; the manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.lantavel.eminembestsongtop.Audio563022.PlaylistManager.action.SAVE",
				null,
				this,
				Audio563022_PlaylistManager.class);
		intent.putExtra(
				"com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME",
				"Audio563022_playlist.json");
		Audio563022_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Leaves the time visible whichever blink phase was showing; does nothing while the time view
	 * has not been looked up.
	 */
	private void stopBlinking() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions are ignored; any other is played through playTrackAt.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * For a valid index it adds the info, ringtone, notification, alarm and share entries, each
	 * with its group constant and the index as item id; the ringtone entry also needs telephony.
	 * An invalid index or no playlist leaves the menu empty.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem track = playlist.getItem(itemIndex);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(MENU_TRACK_INFO, itemIndex, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_RINGTONE, itemIndex, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_NOTIFICATION, itemIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_ALARM, itemIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_SHARE, itemIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio563022_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/** Handle results of requests to write settings */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if writing is now allowed and a request is pending,
		// the storage permission step follows with the same code and track; if not, the request is
		// dropped. Other request codes only reach the base class.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 &&
						pendingTrackIndex != -1) {
					requestStoragePermission(pendingPermissionCode, pendingTrackIndex);
				}
			} else {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the player bar buttons. Play hands this activity's list to the service and starts
	 * at the list's current index, or 0 without a list. Previous and next go through the service
	 * only when it is on this list; otherwise they move the list's own index and redraw the rows.
	 * Shuffle toggles two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
						null,
						this, audioService.getClass());
				intent.putExtra("com.lantavel.eminembestsongtop.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYER_TYPE", 0);
				this.startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				this.startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				this.startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			break;
		case R.id.prev:
			if (isPlaylistInService()) {
				this.startService(new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this,
					R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isPlaylistInService()) {
				this.startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this,
					R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The item id carries the track position and the group id the action; id -1 and unknown groups
	 * go to the base class. Every known group returns true, even when its conditions fail and
	 * nothing happens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		Intent shareIntent = null;
		AudioItem trackItem;

		switch (groupId) {
		// Only stores the item and opens the progress dialog; the fetch itself starts in
		// onPrepareDialog, which reads pendingItem.
		case MENU_TRACK_INFO:
			if (playlist != null) {
				trackItem = playlist.getItem(position);
				if (trackItem != null) {
					pendingItem = trackItem;
					showDialog(DIALOG_PROGRESS);
				}
			}
			break;
		case MENU_RINGTONE:
			// Each sound type runs in steps: write-settings first if it is not allowed yet, then
			// storage permission, then setAsRingtone.
			if (ringtoneEnabled && canWriteSettings()) {
				requestStoragePermission(PERMISSION_RINGTONE, position);
			} else if (ringtoneEnabled) {
				requestWriteSettingsPermission(PERMISSION_RINGTONE, position);
			}
			break;
		case MENU_NOTIFICATION:
			if (notificationEnabled && canWriteSettings()) {
				requestStoragePermission(PERMISSION_NOTIFICATION, position);
			} else if (notificationEnabled) {
				requestWriteSettingsPermission(PERMISSION_NOTIFICATION, position);
			}
			break;
		case MENU_ALARM:
			if (alarmEnabled && canWriteSettings()) {
				requestStoragePermission(PERMISSION_ALARM, position);
			} else if (alarmEnabled) {
				requestWriteSettingsPermission(PERMISSION_ALARM, position);
			}
			break;
		case MENU_SHARE:
			if (shareEnabled) {
				if (playlist != null) {
					trackItem = playlist.getItem(position);
					if (trackItem != null) {
						String description = describeItem(trackItem);
						// With no describable text the share falls back to listening_to with the
						// app name.
						String trackTitle = description.length() == 0
								? getString(R.string.listening_to,
										AppHelper.getThemeName(this, appLabelResId))
								: description;
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case MENU_PLAY_DOWNLOAD:
			// Download the track and play it when done
			if (playlist != null) {
				trackItem = playlist.getItem(position);
				if (trackItem != null && trackItem.isCacheable()
						&& !trackItem.type.isLiveStream()) {
					// A fresh request code for each PendingIntent keeps it from matching an
					// earlier one for the same intent, whose extras would otherwise be reused with
					// flags 0.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = trackItem.title;
					// The play request carries the track index, player type, playlist id, manager
					// action prefix, title and a PendingIntent that loads the saved playlist, and
					// is handed to the download as its auto-play action.
					Intent autoplayIntent = new Intent(
							"com.lantavel.eminembestsongtop.audio.action.PLAY", null, this,
							AudioService.class);
					autoplayIntent.putExtra("com.lantavel.eminembestsongtop.extra.TRACK_INDEX",
							position);
					autoplayIntent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYER_TYPE",
							0);
					if (currentPlaylist != null) {
						autoplayIntent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					autoplayIntent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYLIST_MANAGER_PREFIX",
							Audio563022_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						autoplayIntent.putExtra("com.lantavel.eminembestsongtop.extra.TITLE",
								title);
					}

					Intent loadPlaylistIntent =
							Audio563022_PlaylistManager.newLoadIntent(this,
									"Audio563022_playlist.json");
					autoplayIntent.putExtra(
							"com.lantavel.eminembestsongtop.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(),
									loadPlaylistIntent, 0));

					PendingIntent autoPlayPending = PendingIntent.getService(this,
							requestCode, autoplayIntent, 0);
					if (autoPlayPending != null) {
						// With the cache service connected the download is requested directly;
						// otherwise the cache service is started with the DOWNLOAD action and the
						// same auto-play PendingIntent in its extras.
						if (cacheService != null) {
							cacheService.download(trackItem.uri, false,
									true, autoPlayPending);
						} else {
							Intent startIntent = new Intent(
									"com.lantavel.eminembestsongtop.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							startIntent.putExtra(
									"com.lantavel.eminembestsongtop.extra.FROM_URI",
									trackItem.uri);
							startIntent.putExtra("com.lantavel.eminembestsongtop.extra.AUTOPLAY",
									true);
							startIntent.putExtra(
									"com.lantavel.eminembestsongtop.extra.AUTOPLAY_INTENT",
									autoPlayPending);
							startService(startIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case MENU_DOWNLOAD:
			if (playlist != null) {
				trackItem = playlist.getItem(position);
				if (trackItem != null && trackItem.isCacheable()
						&& !trackItem.type.isLiveStream()) {
					if (cacheService == null) {
						Intent startIntent = new Intent(
								"com.lantavel.eminembestsongtop.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						startIntent.putExtra(
								"com.lantavel.eminembestsongtop.extra.FROM_URI",
								trackItem.uri);
						startIntent.putExtra("com.lantavel.eminembestsongtop.extra.AUTOPLAY",
								false);
						startService(startIntent);
					} else {
						cacheService.downloadFile(trackItem.uri);
					}
				}
			}
			break;
		case MENU_CANCEL_DOWNLOAD:
			if (playlist != null && cacheService != null) {
				trackItem = playlist.getItem(position);
				if (trackItem != null) {
					cacheService.cancelDownload(trackItem.uri);
				}
			}
			break;
		case MENU_PLAY_FROM_BEGINNING:
		case MENU_PLAY_STREAM_FROM_BEGINNING:
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case MENU_PAUSE:
			// Pause and stop act only when the service is on this list and the chosen row is its
			// current track; prepare(false) is called before the action is sent.
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
				audioService.prepare(false);
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}
			break;
		case MENU_STOP:
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
				audioService.prepare(false);
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			break;
		case MENU_RESET_DOWNLOAD:
			// The track's saved progress is set to 0; when it is the current track of this list in
			// the service, playback also seeks to 0. The rows are redrawn only after a change.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.prepare(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getTrackKey(position), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getTrackKey(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case MENU_DELETE_DOWNLOAD:
			if (playlist != null) {
				trackItem = playlist.getItem(position);
				if (trackItem != null) {
					if (cacheService == null) {
						// Start cache service to delete it
						Intent startIntent = new Intent(
								"com.lantavel.eminembestsongtop.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						startIntent.putExtra("com.lantavel.eminembestsongtop.extra.FROM_URI",
								trackItem.uri);
						startService(startIntent);
					} else {
						cacheService.deleteDownload(trackItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets up the player bar from a ViewStub, wires the buttons to onClick and creates the list
	 * view before anything reads recyclerView. Saved state restores the track info fields, status
	 * text and refresh flags. The playlist then comes one of three ways: a manager load when
	 * expandable, a list built directly from resources otherwise, or, while the manager is already
	 * loading or expanding, later by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio563022_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// appLabelResId holds the app title id used in the share text fallback.
		if (appLabelResId == -1) {
			appLabelResId = AppHelper.getThemeIndex(this);
		}

		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			// A pending fetch counts as getting track info too, so a restore in the middle of a
			// fetch is handled like a restore with the dialog open.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		needsPlaylistSync = false;
		// While the manager is busy with this list no new load starts; the running one reports
		// back to PlaylistManagerReceiver.
		if (!Audio563022_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio563022_track_types, R.array.Audio563022_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist up to one day old is reused on a fresh start.
				// When the track info dialog was showing or its metadata was being fetched, any
				// saved copy is accepted (max age 0 is passed instead).
				startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio563022/playlist_5";
				builder = builder.fromResources(this,
						R.array.Audio563022_track_files,
						R.array.Audio563022_track_titles,
						R.array.Audio563022_track_descriptions,
						R.array.Audio563022_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = this.getClass().getName();

				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// Expandability is recomputed here only on a fresh start; after recreation the
				// saved flags are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio563022_track_types, R.array.Audio563022_track_files);
			}
			if (Audio563022_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a player
		// color.
		applyThemeColors(-1);
	}

	/**
	 * Both dialogs are managed: built once per id and prepared on each showDialog. removeDialog
	 * drops the progress dialog, so its next show builds it again. The info dialog clears
	 * showingTrackInfo when closed with OK or cancelled.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case DIALOG_PROGRESS:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(
					getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						// Cancelling stops the fallback and any running fetch; the dialog is
						// removed only when a fetch existed.
						@Override
						public final void onCancel(DialogInterface dialog) {
							removeTrackInfoFallback();
							if (metadataTask != null) {
								metadataTask.cancel(true);
								metadataTask = null;
								pendingItem = null;
								removeDialog(DIALOG_PROGRESS);
							}
						}
					});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share item is pinned to the toolbar or removed. The refresh item is kept only when
	 * needRefreshAction is set, and a progress request stored in progressPending is replayed now
	 * that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		removeTrackInfoFallback();
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Repeat items act only with a playlist. The shuffle items apply the mode but leave handled
	 * false, so the base class also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first so refreshPlaylistAdapter can scroll back to
				// it after the rebuilt list arrives.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				String trackTitle = "";
				// With a prepared service the text is the now-playing text, unless it is the
				// placeholder, plus the URI of a remote item; otherwise the activity's current
				// track is described; with nothing, the app name fallback is used.
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						trackTitle = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (trackTitle.length() > 0) {
							trackTitle += " ";
						}
						trackTitle += currentItem.uri;
					}
				} else if (playlist != null &&
						playlist.getCurrentIndex() != -1) {
					trackTitle = describeItem(playlist.getCurrentItem());
				}
				String text = trackTitle.length() == 0
						? getString(R.string.listening_to,
								AppHelper.getThemeName(this, appLabelResId))
						: trackTitle;

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					this.startService(new Intent(audioService.getStopAction(),
							null,
							this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				break;
		}

		return handled ? handled : super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		this.retainingInstance = false;
	}

	/**
	 * For the info dialog each section shows its text, or is hidden with its heading and divider
	 * when empty, and the description restores the saved scroll. For the progress dialog the fetch
	 * for pendingItem starts, with a fallback posted for TRACK_INFO_TIMEOUT_MILLIS later.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Preparing while showingTrackInfo is false, or before the view exists, leaves the
			// previous contents.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView trackInfoText = (TextView)(trackInfoView.
					findViewById(R.id.title_text));
			if (trackInfoText != null) {
				if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
					trackInfoText.setText(
							getString(R.string.track_has_no_title));
				} else {
					trackInfoText.setText(trackInfoTitle);
				}
			}

			// Artist
			View artistBlock = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			trackInfoText = (TextView)
					trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistBlock != null) artistBlock.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (trackInfoText != null) {
					trackInfoText.setText(trackInfoArtist);
					trackInfoText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistBlock != null) artistBlock.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (trackInfoText != null) {
					trackInfoText.setVisibility(View.GONE);
				}
			}

			// Album
			View albumBlock = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			trackInfoText = (TextView)
					trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumBlock != null) albumBlock.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (trackInfoText != null) {
					trackInfoText.setText(trackInfoAlbum);
					trackInfoText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumBlock != null) albumBlock.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (trackInfoText != null) {
					trackInfoText.setVisibility(View.GONE);
				}
			}

			// Year
			View yearBlock = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			trackInfoText = (TextView)
					trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearBlock != null) yearBlock.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (trackInfoText != null) {
					trackInfoText.setText(trackInfoYear);
					trackInfoText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearBlock != null) yearBlock.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (trackInfoText != null) {
					trackInfoText.setVisibility(View.GONE);
				}
			}

			// Shoutcast
			View shoutcastBlock = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			trackInfoText = (TextView)
					trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastBlock != null) shoutcastBlock.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (trackInfoText != null) {
					trackInfoText.setText(trackInfoShoutcast);
					trackInfoText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastBlock != null) shoutcastBlock.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (trackInfoText != null) {
					trackInfoText.setVisibility(View.GONE);
				}
			}

			// Description
			View descriptionBlock = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			trackInfoText = (TextView)
					trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionBlock != null) descriptionBlock.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (trackInfoText != null) {
					trackInfoText.setText(trackInfoDescription);
					trackInfoText.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
							R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll happens after the text has been laid out;
						// ScrollView limits scrollTo to its current content height.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionBlock != null) descriptionBlock.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (trackInfoText != null) {
					trackInfoText.setVisibility(View.GONE);
				}
			}
			break;

		case DIALOG_PROGRESS:
			// Kept in a final local because the listeners below capture it.
			final AudioItem item = pendingItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new Audio563022_ErrorToast(this));
				}
				return;
			}
			// Posted before any fetch so it still fires if no result ever arrives; showTrackInfo
			// removes it when one does.
			trackInfoFallback = new Audio563022_TrackInfoFallback(this, item);
			handler.postDelayed(trackInfoFallback, TRACK_INFO_TIMEOUT_MILLIS);
			// Live items get server metadata, but only when the URL differs from lastBadUrl;
			// otherwise empty metadata is shown at once.
			if (item.type.isLiveStream()) {
				if (isNewBadUrl(item.uri)) {
					pendingItem = item;
					MetadataFetchTask task = new MetadataFetchTask(new Audio563022_MetadataListener(this, item));
					metadataTask = task;
					task.execute(new String[]{item.uri});
					return;
				}
				showTrackInfo(item, TrackMetadata.empty());
				return;
			}

			pendingItem = item;
			// Title, album, artist and year from either non-live task are packed into a
			// PlaylistInfo and passed to the playlist info listener for this item.
			TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
				@Override
				public void onTrackInfo(String title, String album, String artist, String year) {
					new Audio563022_PlaylistInfoListener(Audio563022.this, item).onResult(new PlaylistInfo(title, artist, album, year));
				}
			};
			if (item.isAsset()) {
				AssetMetadataTask task = new AssetMetadataTask(listener);
				metadataTask = task;
				try {
					String filename = item.uri;
					String playlistFolder = playlist != null ? playlist.folder : null;
					// Asset tracks sit under the playlist folder when one is set; example: folder
					// f and uri a.mp3 open f/a.mp3.
					if (playlistFolder != null && !"".equals(playlistFolder)) {
						filename = playlistFolder + "/" + filename;
					}
					task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filename)});
					return;
				} catch (IOException e) {
					e.printStackTrace();

					// No metadata task running
					metadataTask = null;
					pendingItem = null;
					if (handler != null) {
						handler.post(new Audio563022_TrackInfoFallback(this, item));
					}
					return;
				}
			}
			// Remaining non-live, non-asset items are read from their URI by StreamInfoTask.
			StreamInfoTask task = new StreamInfoTask(listener);
			metadataTask = task;
			task.execute(new String[]{item.uri});
			break;

		default:
			break;
		}
	}

	/**
	 * Checks the submenu items that match the current modes, so the menu also reflects changes
	 * made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem shuffleItem = subMenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				int subMenuId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					subMenuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					subMenuId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem repeatItem = subMenu.findItem(subMenuId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handle results of requests to write to external storage
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// The track comes from pendingTrackIndex because the callback carries only the request
		// code. A denial does nothing further; the pending values are cleared at the end in every
		// case, also for codes passed to the base class.
		switch (requestCode) {
		case PERMISSION_RINGTONE:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_NOTIFICATION:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_ALARM:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed; statuses other than EXPANDED and SAVED do nothing.
		if (playlistExpandable) {
			AdHelper.resume();

			// On restart, an expanded list is expanded again. A saved list is reloaded if it is at
			// most 24 hours old.
			PlaylistStatus playlistStatus = Audio563022_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				final long maxExpandIntervalMilliSecs = DateUtils.DAY_IN_MILLIS;
				startPlaylistLoad(maxExpandIntervalMilliSecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes everything onCreate restores. The scroll offset is read from the live view and
	 * written only while the info dialog is showing; otherwise onCreate reads its default of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once, guarded by serviceBound and bindPending, registers the four
	 * local receivers that are not registered yet, binds the cache service when not bound, and
	 * redraws the controls; onStop undoes each of these steps.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.lantavel.eminembestsongtop.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lantavel.eminembestsongtop.broadcast.STATE_CHANGED");
			filter.addAction("com.lantavel.eminembestsongtop.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lantavel.eminembestsongtop.broadcast.POSITION_CHANGED");
			filter.addAction("com.lantavel.eminembestsongtop.broadcast.TRACK_CHANGED");
			filter.addAction("com.lantavel.eminembestsongtop.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lantavel.eminembestsongtop.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lantavel.eminembestsongtop.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lantavel.eminembestsongtop.Audio563022.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lantavel.eminembestsongtop.Audio563022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lantavel.eminembestsongtop.Audio563022.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lantavel.eminembestsongtop.Audio563022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lantavel.eminembestsongtop.Audio563022.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		if (!cacheBound) {
			bindService(new Intent("com.lantavel.eminembestsongtop.AudioCache.action.START", null,
					this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lantavel.eminembestsongtop.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.lantavel.eminembestsongtop.AudioCache.broadcast.LOADED");
			filter.addAction("com.lantavel.eminembestsongtop.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		updateControls();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds both services and unregisters every receiver, so no broadcast reaches a
	 * stopped activity. View references are dropped and the refresh spinner stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio563022_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		stopBlinking();
		// A bind whose connection has not arrived yet is unbound too.
		if (serviceBound || bindPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/* Set music controls background to the toolbar swatch */
	@Override
	protected void onToolbarSwatchReady(int toolbarColorIn, int toPlayerColor) {
		// -1 means no toolbar color: the controls background is left as is, but the player color
		// is still applied.
		if (toolbarColorIn != -1) {
			toolbarColor = toolbarColorIn;

			LinearLayout musicControlsLayout =
				(LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(toPlayerColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.lantavel.eminembestsongtop.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.lantavel.eminembestsongtop.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED adopt the manager's current list with the
	 * current modes, sync it into the service, redraw and rerun the cache pass; LOADED also saves
	 * it and EXPANDED stops the spinner. NOT_LOADED starts an expansion instead, and an ERROR
	 * carrying ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lantavel.eminembestsongtop.Audio563022.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Hand the loaded list to the service only if it has none or the same one
				boolean autoPlay = true;
				// Decided before playlist is replaced: a bound service with no list, or with one
				// matching the old activity list, gets the new list installed below.
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					autoPlay = false;
				}
				// Modes are read before the swap and written onto the new list, overriding
				// whatever modes it arrived with.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist list = Audio563022_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					// The adopted list is saved back at once.
					savePlaylist();
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshControlsEnabled();
					updateControls();
					logSeekBarState();
					if (audioService != null && isPlaylistInService() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					refreshCacheStatus();
				}
				return;
			}
			if ("com.lantavel.eminembestsongtop.Audio563022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.lantavel.eminembestsongtop.Audio563022.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean autoPlay = true;
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					autoPlay = false;
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newList = Audio563022_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshCacheStatus();
				}
				stopRefreshProgress();
				return;
			}
			if (!"com.lantavel.eminembestsongtop.Audio563022.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.lantavel.eminembestsongtop.Audio563022.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra(
						"com.lantavel.eminembestsongtop.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws for a status string that is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshCacheStatus();
			// The rows show each track's download state, so every change in the cache redraws them.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Mirrors the service's broadcasts into the player bar, but only while the service is on this
	 * activity's list; otherwise every broadcast is dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistInService()) {
				return; // Out of sync
			}
			if ("com.lantavel.eminembestsongtop.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra(
						"com.lantavel.eminembestsongtop.extra.STATE");
				intent.getIntExtra("com.lantavel.eminembestsongtop.extra.PLAYER_TYPE", 0);
				// stateStr must be a PlaybackState name; a missing or unknown value makes valueOf
				// throw.
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					// A real title is cleared on stop; the no_track placeholder stays.
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshControlsEnabled();
					updateControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				refreshCacheStatus();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.lantavel.eminembestsongtop.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.lantavel.eminembestsongtop.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(formatTime(seekPosition));
					return;
				}
				logSeekBarState();
				return;
			}
			if ("com.lantavel.eminembestsongtop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				updateNowPlayingEnabled();
				String trackTitle = intent.getStringExtra(
						"com.lantavel.eminembestsongtop.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track placeholder; a non-empty one is
				// blanked while the service is stopped and a real title is already shown.
				if (trackTitle != null && trackTitle.length() != 0) {
					// Ignore title for stopped events.
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
				} else {
					trackTitle = getString(R.string.no_track);
				}
				setTrackTitle(trackTitle);
				return;
			}
			// Only ERROR needs work: its message, when present, becomes the title.
			if (!"com.lantavel.eminembestsongtop.broadcast.TRACK_CHANGED".equals(action)
					&& "com.lantavel.eminembestsongtop.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra(
						"com.lantavel.eminembestsongtop.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
}
