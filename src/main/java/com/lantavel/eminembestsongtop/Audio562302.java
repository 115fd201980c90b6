/*
 * Shows a playlist of audio tracks with player controls, and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is either built at
 * once from resource arrays or loaded or expanded by Audio562302_PlaylistManager. The manager's
 * broadcasts replace the local playlist, push it to the audio service and refresh the list. The
 * service reports playback through local broadcasts that update the seek bar, times, title, play
 * and pause buttons and the blinking paused time. Shuffle and repeat modes are kept in shared
 * preferences, and the context menu sets ringtones, shares, shows track info through progress
 * dialog 3 and details dialog 2, and manages cached downloads. Bindings and receivers are set up
 * in onStart and released in onStop, and a bound service can be null at any point, so its uses
 * check for null.
 */
package com.lantavel.eminembestsongtop;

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

import com.lantavel.eminembestsongtop.Playlist.RepeatMode;
import com.lantavel.eminembestsongtop.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and also the adapter's item
 * click and context menu listener; refreshList passes this three times when it builds the
 * PlaylistAdapter.
 */
public class Audio562302 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean initialized = true;
	/**
	 * One ParentChecker is shared by every instance; isParentReachable asks it with the "material"
	 * argument.
	 */
	private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

	/**
	 * Background color for the music controls bar, set only when onToolbarSwatchReady gets a color
	 * other than -1.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTitleText, kept even when the title view is missing. It is saved as
	 * "StatusText", and comparing it with the no_track string decides whether the title may be
	 * replaced.
	 */
	private String statusText;
	/**
	 * Set when the player connection completes and cleared in onDestroy; it is null before the
	 * first connection, so each use first checks it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * True from the cache connection callback until onStop unbinds or the service disconnects;
	 * cacheFileExists and the context actions fall back to service intents while it is unbound.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync runs: syncCache cancels the previous task before starting a new one, and
	 * onStop cancels and drops it.
	 */
	private CacheSyncTask cacheTask;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Content view of dialog 2, inflated once in onCreateDialog and filled on every show by
	 * onPrepareDialog.
	 */
	private View infoView;
	/**
	 * The info fields below hold what dialog 2 shows; they go into the saved state so the dialog
	 * can be rebuilt with the same text and scroll after recreation.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Item whose details are being fetched; non-null means a fetch is pending. It is saved as
	 * "GettingTrackInfo", and onPrepareDialog for dialog 3 starts the fetch from it.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running fetch for trackInfoItem; cancelled when dialog 3 is cancelled, by
	 * removeThisTrackInfoFetchTask and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * URL checked by isDifferentFromLast: a live stream whose URL equals it gets empty metadata at
	 * once instead of a new fetch. It is saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadUrl;
	/**
	 * When true the playlist comes from the PlaylistManager by load or expand and is saved in
	 * onStop; when false onCreate builds it directly from the resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play the first track once both the playlist and the service are ready; each path
	 * that uses it clears it so it plays at most once.
	 */
	private boolean autoPlayFirst;
	private boolean retainedOnConfigChange;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu runs and whenever the refresh item is removed, which is why
	 * showRefreshAction may have to defer through startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item; set for expandable playlists and
	 * carried through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible; its OK button and cancel clear it, and
	 * onSaveInstanceState only records the scroll offset while it is set.
	 */
	boolean showingTrackInfo;
	// Shows the track's own title and description when its details take too long or fail.
	Runnable trackInfoFallback;
	/**
	 * Delay in milliseconds before trackInfoFallback runs after dialog 3 starts a fetch, so a slow
	 * fetch ends after 5 seconds.
	 */
	static final long TRACK_INFO_TIMEOUT_MILLIS = 5000;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects so it does not outlive the connection.
	 */
	private AudioCacheApi activeLoader;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Theme index from AppHelper, read once in onCreate; share texts use its theme name when there
	 * is nothing playing to name.
	 */
	int stationIndex = -1;
	/**
	 * Pending ringtone request: the code (1 ringtone, 2 notification, 3 alarm) and the list
	 * position, both -1 when nothing is pending. They survive the confirmation dialog, the
	 * settings screen and the permission prompt, and every path that finishes or abandons the
	 * request resets both.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionItem = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused so a new message replaces the text of one still showing instead of
	 * queuing another.
	 */
	private Toast toast = null;
	/**
	 * Tint used until applyThemeColors sets the theme's accent and contrast colors.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceConnected means the connection callback has run, serviceBinding that bindService was
	 * called; onStart and playTrackAt check them to avoid binding twice, and onStop unbinds when
	 * either is set.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which context menu items are added and whether their handlers act.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareActionEnabled = true;
	/**
	 * Visibility the blink runnable gives the current time text on its next run; each run flips
	 * it.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so posted runnables such as the track info result and the
	 * fallback run on the main thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Position from the "AutoPlayTrack" intent extra, -1 for none; it takes priority over
	 * autoPlayFirst and is cleared once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The {@link ServiceConnection} used to connect to the audio player.
	 */
	private ServiceConnection playerConnection =
		new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The service comes from the binder's serviceReference and may be null, which the
				// checks below allow for.
				audioService =
						(AudioService) ((ServiceBinder)service).serviceReference.get();
				serviceConnected = true;
				// The controls are refreshed before anything else so they reflect the service's
				// state even when no playlist is loaded yet.
				refreshPlaybackUi();
				// If the service is paused on this activity's playlist, the current time starts
				// blinking as it does on a Paused broadcast.
				if (audioService != null && isCurrentPlaylistPlaying()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkRunner != null) {
						blinkRunner.start();
					}
				}
				// A service already holding a matching, non-empty playlist keeps it, and the
				// activity and adapter switch to that same instance so the current index is
				// shared. A service with no playlist gets the local one. A service on a
				// non-matching playlist is left alone and keeps playing it.
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.matches(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.prepare(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.prepare(false);
					}
					// An explicit track from the launch intent wins over autoPlayFirst; both are
					// cleared so the launch plays once. Example: AutoPlayTrack 4 plays position 4,
					// not 0.
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayFirst = false;
					}
					else if (autoPlayFirst) {
						playTrackAt(0);
						autoPlayFirst = false;
					}
				}
				// The indicators are updated after the playlist may have been replaced, because
				// the mode getters can fall back to the playlist's modes.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				serviceConnected = false;
			}
		};

	/** Callbacks for the cache service binding. */
	private ServiceConnection cacheConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					// The service is pointed at the shared cache file first and the entries of
					// this activity's own cache file are merged into it, so the first sync sees
					// the merged entries.
					cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
					cacheBound = true;
					cacheService.selectFile("audio_cache.dat");
					cacheService.mergeAndDelete("Audio562302_cache.dat");
					syncCache();
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					cacheBound = false;
					activeLoader = null;
				}
			};

	/**
	 * Each run of the runnable toggles the current time text between visible and hidden; the
	 * controller is started while playback is paused, and startBlink stops it and leaves the text
	 * visible.
	 */
	private BlinkController blinkRunner =
			new BlinkController(
					new Runnable() {
						@Override
						public void run() {
							if (currentTimeView != null) {
								currentTimeView.setVisibility(blinkOn ?
										TextView.VISIBLE : TextView.INVISIBLE);
								blinkOn = !blinkOn;
							}
						}
					});

	/**
	 * Polls the service for its position and mirrors it on the seek bar and current time. It
	 * reposts itself every 1000 ms only while the service is playing, so polling stops after a
	 * pause or stop. A position of -1 sets progress to -1 and the time to 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (progressBar == null)
				return;
			// Positions are in the same units as getDuration, which refreshPlaybackUi uses as the
			// seek bar maximum.
			final int position = audioService.getCurrentPosition();
			if (position != -1) {
				progressBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				progressBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				progressBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	/**
	 * Builds the share and listening text for one item: title, then album, artist and year in
	 * parentheses with only the non-empty parts, then the URL for remote items. Example: title
	 * "Intro", artist "Band", no album or year, remote URI "u" gives "Intro (Band) u" inside the
	 * listening_to string.
	 */
	private String formatNowPlaying(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parenthesis is only added when at least one of album, artist or year is
				// non-empty, so a bare title stays bare.
				if (hasAlbum || hasArtist || hasYear) {
					String songInfo = title + " (";
					if (hasAlbum) {
						songInfo += album;
						if (hasArtist) {
							songInfo += ", " + artist;
						}
						if (hasYear) {
							songInfo += ", " + year;
						}
					}
					else if (hasArtist) {
						songInfo += artist;
						if (hasYear) {
							songInfo += ", " + year;
						}
					}
					else if (hasYear) {
						songInfo += year;
					}
					songInfo += ")";
					title = songInfo;
				}
				// Remote items also carry their URI, separated from the title by a space.
				if (audioItem.isRemote()) {
					String url = audioItem.uri;
					if (title.length() > 0) {
						title += " ";
					}
					title += url;
				}
				nowPlaying = title;
			}
			else {
				// Without a title the URI alone is used; with neither, the result stays empty.
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}
		
		// An empty result is returned as is, not wrapped, so callers can detect it and use the app
		// name instead.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
	}
	
	/**
	 * Runs a ringtone request once the storage write permission is present. The code and item are
	 * stored first so the rationale dialog and onRequestPermissionsResult can continue with them.
	 * Without the permission it shows a rationale dialog or asks directly; with it the item is set
	 * right away and the pending request is cleared.
	 */
	private void requestStorageThenSet(int permissionRequestCode, final int item) {
		pendingPermissionCode = permissionRequestCode;
		pendingPermissionItem = item;
		if (ContextCompat.checkSelfPermission(
				this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When Android suggests a rationale the user confirms first; OK asks for the
				// permission, and any other answer or a cancel drops the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is read from the field at click time
										// and comes back in onRequestPermissionsResult.
										ActivityCompat.requestPermissions(
												Audio562302.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionCode);
										break;
									case DialogInterface.BUTTON_NEUTRAL:
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Cancel lands here too, since showConfirmDialog gives the
										// same listener to both buttons.
										pendingPermissionCode = -1;
										pendingPermissionItem = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingPermissionItem = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestCode);
			}
		}
		else {
			// Codes match the context menu groups: 1 ringtone, 2 notification sound, 3 alarm
			// sound; any other code only clears the pending request.
			switch (permissionRequestCode) {
				case 1:
					setRingtoneFromItem(item, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(item, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(item, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionCode = -1;
			pendingPermissionItem = -1;
		}
	}
	
	/**
	 * Asks the PlaylistManager service to load the saved playlist file, sending maxAge in the
	 * MAX_AGE_MILLISECS extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the latter starts expandPlaylist.
	 */
	private void loadPlaylistIfStale(final long maxAge) {
		Intent loadIntent =
				new Intent("com.lantavel.eminembestsongtop.Audio562302.PlaylistManager.action.LOAD",
						null,
						this,
						Audio562302_PlaylistManager.class);
		loadIntent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME", "Audio562302_playlist.json");
		loadIntent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}
	
	/**
	 * Turns a fetch result into dialog 2. The pending fetch is cleared at once so a state save no
	 * longer records it; the dialog work is posted to the handler so it runs on the main thread,
	 * closes progress dialog 3 and cancels the fallback before showing the details.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					removeTrackInfoFallback();
					String titleSubtitle = "";
					String shoutcast = "";
					// Only non-empty metadata adds a song line and a listener block;
					// TrackMetadata.empty() is compared by reference and leaves just the item's
					// title.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String newline = System.getProperty("line.separator");
						// With a song title the dialog title becomes the item title, a blank line
						// and the song. Example: item "Radio" and song "Tune" give "Radio", an
						// empty line, then "Tune".
						if (metadata.getSongTitle().length() > 0) {
							titleSubtitle = audioItem.title + newline + newline + metadata.getSongTitle();
						} else {
							titleSubtitle = audioItem.title;
						}
						// A non-zero streamStatus is shown as online, zero as offline, followed by
						// listener counts, peak, maximum and bitrate, one per line.
						shoutcast += getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += newline;
						shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						shoutcast += newline;
						shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						shoutcast += newline;
						shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
						shoutcast += newline;
						shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						titleSubtitle = audioItem.title;
					}
					// Artist, album and year are cleared so onPrepareDialog hides those sections,
					// and the scroll offset is reset so the new details start at the top.
					infoTitle = titleSubtitle;
					infoShoutcast = shoutcast;
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = audioItem.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					String trackUrl = audioItem.uri;
					isDifferentFromLast(trackUrl);
				}
			});
		}
	}
	
	/**
	 * Cancels any running fetch, interrupting it if running, and forgets the item so no pending
	 * fetch is saved or resumed.
	 */
	void removeThisTrackInfoFetchTask() {
		if (infoTask != null) {
			infoTask.cancel(true);
		}
		infoTask = null;
		trackInfoItem = null;
	}

	/** New details show from the top of the dialog. */
	void resetTrackInfoScroll() {
		infoScrollY = 0;
	}

	/** Drops the pending fallback (Audio562302_TrackInfoFallback), once dialog 3 has ended another way. */
	void removeTrackInfoFallback() {
		handler.removeCallbacks(trackInfoFallback);
	}

	/**
	 * Returns quietly when the controls are not inflated. SEQUENTIAL resets the shuffle icon and
	 * tints it with the secondary color; SHUFFLE only changes the tint to the accent color.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleView == null) {
			return;
		}
		switch (shuffleMode) {
			default:
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}
	
	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
	 * indicator, stores the mode under PLAYLIST_MODE and optionally shows a toast. Only switching
	 * to SHUFFLE reorders; SEQUENTIAL just records the mode.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		// The service's playlist may be a different instance from the local one, so it gets the
		// mode as well.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// Only shuffle the playlist if it is not the same as the local playlist
			if (shuffleMode == ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Save shuffle mode
		String playlistPrefsName = "com.lantavel.eminembestsongtop.AudioActivity";
		// Stored in the prefs file that getPrefs reads, so getShuffleMode returns this choice from
		// now on.
		SharedPreferences preferences = getSharedPreferences(playlistPrefsName, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously on the main thread before the method returns.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
	 * accent color, ALL_TRACKS the plain icon in the accent color.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView == null) {
			return;
		}
		switch (repeatMode) {
			default:
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
				repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}
	
	/**
	 * Applies a repeat mode to the service and the local playlist, updates the indicator and
	 * stores it under REPEAT_MODE, which getRepeatMode then returns.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		// Save repeat mode
		String playlistPrefsName = "com.lantavel.eminembestsongtop.AudioActivity";
		SharedPreferences preferences = getSharedPreferences(playlistPrefsName, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * The same click listener handles OK and Cancel, so callers switch on the button value;
	 * dismissing by back or outside touch calls the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener onOkListener,
								   DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onOkListener)
				.setNegativeButton(android.R.string.cancel, onOkListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}
	
	/**
	 * Shows pause only when playback started and the service holds this activity's playlist;
	 * otherwise play shows. Exactly one of the two is visible whenever both buttons exist. Buttons
	 * are looked up lazily because the controls come from a ViewStub.
	 */
	private void updatePlayPauseButtons(boolean startedPlaying) {
		// Example: the service plays another activity's playlist, startedPlaying is true, yet the
		// play button shows because the playlists do not match.
		boolean currentPlaylistIsPlaying = startedPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (currentPlaylistIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (currentPlaylistIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Starts a pass of the CacheSyncTask, in place of one that still runs. */
	private void syncCache() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		// owner is set before execute because doInBackground reads the playlist and both services
		// through it.
		cacheTask.owner = this;
		cacheTask.execute();
	}

	/** @return whether the named file exists in the audio cache */
	private boolean cacheFileExists(String fileName) {
		// False when the cache service is unbound or the name is null or empty; otherwise the file
		// path comes from the cache service and is checked on disk.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * Returns whether the URL differs from lastBadUrl; a null URL gives false. Example: lastBadUrl
	 * null and URL "x" gives true, so the live stream is fetched.
	 */
	private boolean isDifferentFromLast(String url) {
		if (url == null) {
			return false;
		}
		return !url.equals(lastBadUrl);
	}
	
	/**
	 * Stores the pending request, then after confirmation opens the system write settings screen
	 * for this package with request code 50; onActivityResult continues with the storage step if
	 * writing was allowed.
	 */
	private void requestWriteSettingsThenSet(int permissionRequestCode, final int item) {
		pendingPermissionCode = permissionRequestCode;
		pendingPermissionItem = item;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								// start ACTION_MANAGE_WRITE_SETTINGS activity
								Intent intent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(
										Uri.parse("package:com.lantavel.eminembestsongtop"));
								startActivityForResult(
										intent, 50);
								break;
							case DialogInterface.BUTTON_NEUTRAL:
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// cancel
								pendingPermissionCode = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingPermissionItem = -1;
					}
				});
	}

	/**
	 * Gives the service a newly loaded playlist while keeping its current track. If the service's
	 * playlist matches neither the old nor the new local playlist, the method returns and the
	 * service keeps what it plays. If it matches only the new one, the current index is carried
	 * across; player state is copied and the service then takes the new playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Keep the current item's index within the new list
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it points at the item the service is
					// actually playing; otherwise the playing item is searched in the new list,
					// first as the same item and then by URI.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem indexItem = audioService.getCurrentItem();
						if (indexItem != null) {
							index = newPlaylist.indexOf(indexItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(indexItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// Example: the playing item sits at position 5 of the new list, so the new
					// list's current index becomes 5; an index of -1 is not valid and leaves the
					// new list's index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// A service with no playlist reaches this line directly and also takes the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Ignores null or empty messages; otherwise the shared toast gets the new text and is shown
	 * again.
	 */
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
	 * Works out the accent and secondary tints and applies them to the controls. A colorPref of -1
	 * takes the toolbar theme's primary color and keeps the previous accent when there is no
	 * toolbar theme; any other value is used as given.
	 */
	private void applyThemeColors(int colorPref) {
		if (colorPref == -1) {
			int toolbarThemeRes = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				Context toolbarContext = ThemeUtils.getThemeStyle(this, toolbarThemeRes);
				accentColor = ThemeUtils.getPrimaryColor(toolbarContext);
			}
		} else {
			accentColor = colorPref;
		}
		// The secondary tint for shuffle and repeat defaults to the accent color and becomes the
		// toolbar theme's contrast color for it when that theme exists.
		secondaryColor = accentColor;
		int toolbarThemeRes = ThemeUtils.getThemeResId(this,
				R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			Context toolbarContext = ThemeUtils.getThemeStyle(this, toolbarThemeRes);
			secondaryColor = ThemeUtils.getContrastColor(toolbarContext,
					accentColor);
		}

		// Play, pause, previous, next, title and times use the accent color; the shuffle and
		// repeat indicators use the secondary color, which their update methods reuse later.
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView statusText = (TextView)findViewById(R.id.track_title);
		if (statusText != null) {
			statusText.setTextColor(accentColor);
		}
		TextView currentText = (TextView)findViewById(R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor(accentColor);
		}
		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalText = (TextView)findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(accentColor);
		}
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a live stream and, for ringtones only, the device has telephony, toasting
	 * the first failure. Then SetRingtoneService gets the item, the playlist folder and the type,
	 * and reports back by broadcast.
	 */
	private void setRingtoneFromItem(final int item, final int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (playlist.isValidIndex(item)) {
			audioItem = playlist.getItem(item);
		}

		if (audioItem != null) {
			if (audioItem.type.isLiveStream()) {
				Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream,
								getTypeLabel(ringtoneType)),
						Toast.LENGTH_LONG).show();
				return;
			}

			// Ringtones need telephony; notification and alarm sounds are allowed on devices
			// without it.
			if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
						.show();
				return;
			}

			Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
			ringtoneIntent.putExtra(
					"com.lantavel.eminembestsongtop.SetRingtoneService.AUDIO_ITEM",
					audioItem);
			ringtoneIntent.putExtra(
					"com.lantavel.eminembestsongtop.SetRingtoneService.AUDIO_FOLDER",
					playlist.folder);
			ringtoneIntent.putExtra(
					"com.lantavel.eminembestsongtop.SetRingtoneService.RINGTONE_TYPE",
					ringtoneType);
			startService(ringtoneIntent);
		} else {
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Looks the view up only once and then reuses it; nothing is written while the controls are
	 * missing.
	 */
	private void setTotalTimeText(final String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}
	
	/**
	 * Plays one list position through the service. The playlist's current index is set first so
	 * the playlist handed to the service already points at the item. It returns without playing
	 * when the adapter has no item there or the service is not bound.
	 */
	private void playTrackAt(final int item) {
		if (playlist != null) {
			playlist.setCurrentIndex(item);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(item) : null;
		if (audioItem == null) {
			return;
		}

		if (audioService == null) {
			return;
		}
		// startIndex is reset and the player prepared before the play intent is sent with
		// TRACK_INDEX.
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.prepare(false);

		Intent playIntent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());
		playIntent.putExtra("com.lantavel.eminembestsongtop.extra.TRACK_INDEX", item);
		startService(playIntent);
		// Clearing the cached title view makes refreshPlaybackUi fetch the now playing text again
		// and look the view up anew.
		titleView = null;
		// When the connection dropped, binding again with the play intent makes onServiceConnected
		// refresh the controls; otherwise they are refreshed now.
		if (!serviceConnected) {
			serviceBinding = true;
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}
	
	private void setCurrentTimeText(final String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}
	
	/**
	 * Get analytics event name: activity type + "_event".
	 */
	private static String getAnalyticsEvent() {
		// Gives "audio_event". The callers do not use the result.
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps a RingtoneManager type to its label; only ringtone, notification and alarm are accepted
	 * and any other type throws IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		int stringId = 0;
		switch (ringtoneType) {
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
		}
		return getString(stringId);
	}
	
	private void setTitleText(final String titleText) {
		// The text is kept even without a view, so it is saved and can be compared against
		// no_track later.
		statusText = titleText;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(titleText);
		}
	}
	
	/**
	 * Rebuilds the playlist through the PlaylistManager. An empty playlist carrying the key,
	 * current modes and class name is handed to the manager first, then EXPAND is sent with the
	 * resource arrays and the file to save into. The result comes back as PLAYLIST_EXPANDED or
	 * ERROR, and the refresh action shows progress until then.
	 */
	private void expandPlaylist() {
		Intent expand =
				new Intent(
						"com.lantavel.eminembestsongtop.Audio562302.PlaylistManager.action.EXPAND",
						null,
						getApplicationContext(),
						Audio562302_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder =
				new Playlist.PlaylistBuilder(this);
		playlistBuilder.key = "Audio562302/playlist_1";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.className = getClass().getName();
		Playlist playlist = playlistBuilder.build();
		// The manager reads this playlist from the static setter, so it must be set before the
		// service intent is started.
		Audio562302_PlaylistManager.setCurrentPlaylist(playlist);
		expand.putExtra(
				"com.lantavel.eminembestsongtop.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio562302_track_files);
		expand.putExtra(
				"com.lantavel.eminembestsongtop.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio562302_track_titles);
		expand.putExtra(
				"com.lantavel.eminembestsongtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio562302_track_descriptions);
		expand.putExtra(
				"com.lantavel.eminembestsongtop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio562302_track_types);
		expand.putExtra(
				"com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME",
				"Audio562302_playlist.json");
		expand.putExtra(
				"com.lantavel.eminembestsongtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expand);
		showRefreshAction();
	}
	
	/**
	 * Shows the current playlist, creating the adapter once and afterwards only swapping its
	 * playlist, then scrolls to the saved position. If a track was requested it plays only when
	 * the service is stopped, or paused on a different playlist. Example: AutoPlayTrack 2 with a
	 * stopped service plays position 2, while a service paused on this playlist stays paused.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio562302));
		} else {
			PlaylistAdapter adapter =
					(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		
		// Without a bound service the requests are kept, and onServiceConnected plays them
		// instead.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistsLoadedEqual = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !playlistsLoadedEqual) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// With neither request there is nothing to start; autoPlayFirst is then already
				// false.
				if (!autoPlayFirst) {
					return;
				}
				boolean playlistsLoadedEqual = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !playlistsLoadedEqual) {
					playTrackAt(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/** @return Saved preferences */
	private SharedPreferences getPrefs() {
		// Same file that setShuffleMode and setRepeatMode write, shared by name rather than tied
		// to this activity.
		String playlistPrefsName = "com.lantavel.eminembestsongtop.AudioActivity";
		return getSharedPreferences(playlistPrefsName, Context.MODE_PRIVATE);
	}

	/** @return Last saved user repeat mode */
	private RepeatMode getRepeatMode() {
		// loadSavedRepeat only returns null when no preferences are available, since it defaults
		// to OFF, so the playlist and service fallbacks apply only then.
		RepeatMode repeatMode = loadSavedRepeat();
		// else get repeat mode from playlist or service, if available
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/** @return Last saved user shuffle mode */
	private ShuffleMode getShuffleMode() {
		// As with repeat, the saved value defaults to SEQUENTIAL, so the playlist and service are
		// only consulted when no preferences are available.
		ShuffleMode shuffleMode = loadSavedShuffle();
		// else get shuffle mode from playlist or service, if available
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private RepeatMode loadSavedRepeat() {
		// Get saved repeat mode
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			return RepeatMode.valueOf(
					preferences.getString(
							"REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return null;
	}

	private ShuffleMode loadSavedShuffle() {
		// Get saved shuffle mode
		SharedPreferences preferences = getPrefs();
		return preferences != null ?
				ShuffleMode.valueOf(
						preferences.getString("PLAYLIST_MODE",
								ShuffleMode.SEQUENTIAL.name())) :
				null;
	}

	/** Restore last list position. */
	private void restoreListPosition() {
		// The position comes from this activity's own preferences, separate from the shared mode
		// preferences, and defaults to 0.
		int index = 0;
		// Restore last saved position
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/** Saves current list position and playlist state. */
	private void saveListPosition() {
		// Stores the first fully visible row, using 0 when none is fully visible, plus the
		// playlist's player state and current track. Nothing is written before the layout manager
		// exists.
		int firstItem = 0;
		if (layoutManager != null) {
			firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION) {
				firstItem = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service is bound and holds a playlist matching this activity's; it does not
	 * check whether playback is running.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 the write settings permission needs no runtime grant, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a phone type of PHONE_TYPE_NONE
	 * gives false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager)this.getSystemService(
						Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise remembers the request
	 * so onCreateOptionsMenu shows it later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the refresh item if present and drops any deferred request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Brings the controls in line with the service. The seek bar is looked up on each call because
	 * onStop clears it. If the service is missing or holds another playlist, everything resets to
	 * 0:00 and no_track and the rows are redrawn.
	 */
	private void refreshPlaybackUi() {
		progressBar = (SeekBar)findViewById(R.id.seekbar);
		if (progressBar == null) {
			return;
		}
		if (audioService == null || !isCurrentPlaylistPlaying()) {
			progressBar.setEnabled(false);
			progressBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTitleText(getString(R.string.no_track));
			startBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		// Beyond this point the service is known to hold this activity's playlist.
		progressBar.setEnabled(true);
		if (audioService.isPrepared()) {
			int max = audioService.getDuration();
			progressBar.setMax(max);
			// The title is only replaced when no view is cached, no text is set or it still reads
			// no_track, so a newer broadcast text is not overwritten.
			if (titleView == null || statusText == null
					|| statusText.equals(getString(R.string.no_track))) {
				setTitleText(audioService.getNowPlayingText());
			}
			// A position or duration of -1 is shown as 0:00; the seek bar maximum is the duration.
			int currentPosition = audioService.getCurrentPosition();
			String currentText = "";
			if (currentPosition != -1) {
				progressBar.setProgress(currentPosition);
				currentText = TimeFormatter.format(currentPosition);
			} else {
				progressBar.setProgress(0);
				currentText = "0:00";
			}
			setCurrentTimeText(currentText);
			String totalText = "";
			int totalTime = audioService.getDuration();
			if (totalTime != -1) {
				totalText = TimeFormatter.format(totalTime);
			} else {
				totalText = "0:00";
			}
			setTotalTimeText(totalText);
			// Starts the one-second position polling only while actually playing.
			if (audioService.isPlaying()) {
				progressBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			progressBar.setProgress(0);
		}
		
		// A new listener is installed on every refresh, replacing the previous one.
		progressBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
					// Only user drags seek; the playlist is checked again at drag time because the
					// service may have switched playlists since the listener was installed.
					if (fromUser && audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							audioService.seekTo(progressValue);
						}
						String currentText = TimeFormatter.format(progressValue);
						setCurrentTimeText(currentText);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
		// Play and pause follow the service's playing state.
		updatePlayPauseButtons(audioService.isPlaying());
	}
	
	private void savePlaylist() {
		// Hands the current playlist to the manager through its static setter, then sends SAVE for
		// the playlist file.
		Intent saveIntent =
				new Intent(
						"com.lantavel.eminembestsongtop.Audio562302.PlaylistManager.action.SAVE",
						null,
						this,
						Audio562302_PlaylistManager.class);
		saveIntent.putExtra(
				"com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME",
				"Audio562302_playlist.json");
		Audio562302_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * Stops the blink controller and leaves the current time visible; the blink only runs while
	 * paused.
	 */
	private void startBlink() {
		if (blinkRunner != null && currentTimeView != null) {
			blinkRunner.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int item) {
		// Negative positions, such as a row without an adapter position, are ignored.
		if (item < 0) {
			return;
		}
		playTrackAt(item);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Add context menu item for item at given position.
	 *
	 * @param contextMenu The context menu.
	 * @param item The selected item menu.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int item) {
		// Each menu item's group id names the action and its item id carries the list position,
		// which onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3
		// alarm, 4 share.
		if (playlist != null && playlist.isValidIndex(item)) {
			AudioItem audioItem = playlist.getItem(item);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(
						6, item, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is only offered on devices with telephony, matching the check in
			// setRingtoneFromItem.
			if (ringtoneAllowed && hasTelephony()) {
				contextMenu.add(
						1, item, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				contextMenu.add(
						2, item, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextMenu.add(
						3, item, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				contextMenu.add(
						4, item, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio562302_activity_title);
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
		return
				getResources().getStringArray(
						R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The shared ParentChecker decides using the "material" argument.
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Continues a pending ringtone request after returning from the write
	 * settings screen.
	 *
	 * @param requestCode The requestCode you set when calling
	 *                    startActivityForResult.
	 * @param resultCode The resultCode from the activity that returned.
	 * @param data Return data from the activity that returned
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write settings screen opened by requestWriteSettingsThenSet.
		switch (requestCode) {
			case 50:
				// With writing now allowed the pending request goes on to the storage permission
				// step; otherwise it is dropped.
				if (canWriteSettings()) {
					if (pendingPermissionCode != -1 && pendingPermissionItem != -1) {
						requestStorageThenSet(pendingPermissionCode, pendingPermissionItem);
					}
				}
				else {
					pendingPermissionCode = -1;
					pendingPermissionItem = -1;
				}
				break;
		}
		// Every result, including code 50, is also passed to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles clicks on the music controls.
	 *
	 * @param view the clicked view.
	 */
	@Override
	public void onClick(View view) {
		// Dispatches the control buttons. Play hands the local playlist to the service and plays
		// its current index, or 0 without a playlist. Previous and next go through the service
		// only while it holds this playlist; otherwise they move the local index and redraw.
		// Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					// The service is asked to play the playlist's current index, which prev and
					// next may have moved while the service held another playlist.
					playIntent.putExtra(
							"com.lantavel.eminembestsongtop.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra(
							"com.lantavel.eminembestsongtop.extra.PLAYER_TYPE",
							0);
					startService(playIntent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(
							new Intent(audioService.getPauseAction(),
									null,
									this,
									audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(
							new Intent(audioService.getStopAction(),
									null,
									this,
									audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					startService(
							new Intent(audioService.getPreviousAction(),
									null,
									this,
									audioService.getClass()));
				} else if (playlist != null) {
					// Only the local current index moves here, which the rows show after
					// notifyDataSetChanged.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(
							new Intent(audioService.getNextAction(),
									null,
									this,
									audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves to the next mode and toasts it; for example ONE_TRACK becomes
				// ALL_TRACKS with the repeating_all_songs message.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Handles context menu item selection for a playlist entry. Setting a
	 * ringtone, notification or alarm sound asks for the write settings
	 * permission first when it is missing.
	 *
	 * @param item the selected menu item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list position given when the menu was built; -1 means no position, so
		// the superclass handles it.
		int selected = item.getItemId();
		if (selected == -1) {
			return super.onContextItemSelected(item);
		}
		// The group id selects the action; unknown groups go to the superclass and handled ones
		// return true.
		switch (item.getGroupId()) {
			// For groups 1 to 3 the write settings permission is checked first, then storage; each
			// step can stop the request if refused.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStorageThenSet(1, selected);
					}
					else {
						requestWriteSettingsThenSet(1, selected);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStorageThenSet(2, selected);
					}
					else {
						requestWriteSettingsThenSet(2, selected);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStorageThenSet(3, selected);
					}
					else {
						requestWriteSettingsThenSet(3, selected);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					// The share text comes from formatNowPlaying; a missing item or playlist is
					// toasted and nothing is shared.
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selected);
						if (audioItem != null) {
							String bodyText = formatNowPlaying(audioItem);
							// formatNowPlaying gives an empty text when the item has no title and
							// no URL: the share then names the app.
							if (bodyText.length() == 0) {
								bodyText = getString(R.string.listening_to, AppHelper.getThemeName(this, stationIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Sets the item and shows progress dialog 3; onPrepareDialog then starts the fetch
			// that ends in dialog 2 or the fallback.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selected);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			// Downloads a cacheable, non-live track and plays it when the download completes: a
			// pending play intent with the position, playlist id, manager prefix, optional title
			// and a pending playlist load intent is handed to the cache service or sent in a
			// DOWNLOAD intent.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selected);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next, so
						// the play and load intents do not resolve to the same PendingIntent.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent(
								"com.lantavel.eminembestsongtop.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playIntent.putExtra(
								"com.lantavel.eminembestsongtop.extra.TRACK_INDEX",
								selected);
						playIntent.putExtra(
								"com.lantavel.eminembestsongtop.extra.PLAYER_TYPE",
								0);
						if (currentPlaylist != null) {
							playIntent.putExtra(
									"com.lantavel.eminembestsongtop.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra(
								"com.lantavel.eminembestsongtop.extra.PLAYLIST_MANAGER_PREFIX",
								Audio562302_PlaylistManager.getPrefsPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra(
									"com.lantavel.eminembestsongtop.extra.TITLE",
									title);
						}
						Intent loadIntent = Audio562302_PlaylistManager.createLoadIntent(
								this,
								"Audio562302_playlist.json");
						playIntent.putExtra(
								"com.lantavel.eminembestsongtop.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						// A null PendingIntent is toasted as a failure to start the audio service.
						PendingIntent pendingPlayIntent =
								PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlayIntent != null) {
							if (cacheService != null) {
								cacheService.download(
										audioItem.uri,
										false,
										true,
										pendingPlayIntent);
							} else {
								// When the cache service is not bound the download goes through a
								// DOWNLOAD intent with AUTOPLAY true instead.
								Intent downloadIntent =
										new Intent(
												"com.lantavel.eminembestsongtop.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								downloadIntent.putExtra(
										"com.lantavel.eminembestsongtop.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra(
										"com.lantavel.eminembestsongtop.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra(
										"com.lantavel.eminembestsongtop.extra.AUTOPLAY_INTENT",
										pendingPlayIntent);
								startService(downloadIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;
			}
			// Download without playing, only for cacheable, non-live items; without a bound cache
			// service a DOWNLOAD intent with AUTOPLAY false is used.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selected);
					if (audioItem != null) {
						if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService == null) {
								Intent intent =
										new Intent(
												"com.lantavel.eminembestsongtop.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								intent.putExtra("com.lantavel.eminembestsongtop.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.lantavel.eminembestsongtop.extra.AUTOPLAY",
										false);
								startService(intent);
							} else {
								cacheService.downloadFile(audioItem.uri);
							}
						}
					}
				}
				break;
			}
			// Cancelling needs a bound cache service; otherwise nothing happens.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(selected);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Groups 14 and 15 both play the chosen position.
			case 14:
			case 15: {
				playTrackAt(selected);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop below act only when the chosen row is the current track of the
			// playlist the service holds.
			case 16: {
				boolean playing =
						audioService != null
								&& playlist != null
								&& playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(selected);
				if (playing) {
					audioService.startIndex = 0;
					audioService.prepare(false);
					startService(
							new Intent(audioService.getPauseAction(),
									null,
									this,
									audioService.getClass()));
				}
				break;
			}
			case 17: {
				boolean playing =
						audioService != null
								&& playlist != null
								&& playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(selected);
				if (playing) {
					audioService.startIndex = 0;
					audioService.prepare(false);
					startService(
							new Intent(audioService.getStopAction(),
									null,
									this,
									audioService.getClass()));
				}
				break;
			}
			// Resets a track's progress to 0: if it is the one playing, the service seeks to 0 as
			// well; the stored cache progress is cleared when the cache service is bound, and rows
			// are redrawn only if something was reset.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean playing =
							playlist.matches(audioService.getPlaylist())
									&& playlist.isCurrentIndex(selected);
					boolean cleared = false;
					if (playing) {
						audioService.startIndex = 0;
						audioService.prepare(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getTrackKey(selected), 0);
						}
						cleared = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getTrackKey(selected), 0);
						cleared = true;
					}
					if (cleared) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the downloaded file through the bound cache service, or with a DELETE intent
			// when it is not bound.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selected);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent intent =
									new Intent(
											"com.lantavel.eminembestsongtop.AudioCache.action.DELETE",
											null,
											getApplicationContext(),
											AudioCacheService.class);
							intent.putExtra("com.lantavel.eminembestsongtop.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						} else {
							cacheService.deleteDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Called when the activity is first created.
	 *
	 * @param savedInstanceState If the activity is being re-initialized after
	 * previously being shut down then this Bundle contains the data it most
	 * recently supplied in onSaveInstanceState(Bundle). Otherwise it is
	 * null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up controls and list, restores dialog and menu state, then chooses the playlist
		// source: loading a saved expandable playlist, building one from resources, or waiting for
		// a manager already at work. Finally sets the volume stream, ad banner, rotation and theme
		// colors.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Update toolbar title
		this.setToolbarTitle(R.string.Audio562302_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout, which
			// onToolbarSwatchReady looks up to color the bar.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button =
				(ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button =
				(ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// The recycler must exist in the layout; the lines below use it without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (stationIndex == -1) {
			stationIndex = AppHelper.getThemeIndex(this);
		}
		
		// Get restored state from a previous instance
		boolean startGetDescription = false;
		// State from a recreated instance brings back the info dialog contents, the pending fetch,
		// the title and the refresh action flags.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means the details fetch must resume, which also makes the
			// playlist load below ignore its age.
			if (trackInfoItem != null) {
				startGetDescription = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(
					"AutoPlayTrack", -1);
			intent.getBooleanExtra(
					"fromNotification",
					false);
		}
		// Auto play of the first track is never requested from here; only AutoPlayTrack can start
		// playback on launch.
		autoPlayFirst = false;
		boolean playlistIsInitialized =
				Audio562302_PlaylistManager.isLoadingOrExpanding(this);
		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so none is built here.
		if (!playlistIsInitialized) {
			playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Audio562302_track_types,
							R.array.Audio562302_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A maxAge of 0 is passed while track info is shown or pending, otherwise one day.
				loadPlaylistIfStale(showingTrackInfo ||
						startGetDescription ? 0L : DateUtils.DAY_IN_MILLIS); // try to load playlist
			}
			else {
				// A non-expandable playlist is built straight from the four resource arrays with
				// the saved modes and shown at once.
				Playlist.PlaylistBuilder playlistBuilder =
						new Playlist.PlaylistBuilder(this);
				playlistBuilder.key = "Audio562302/playlist_1";
				Playlist.PlaylistBuilder tracksBuilder =
						playlistBuilder.fromResources(
								this,
								R.array.Audio562302_track_files,
								R.array.Audio562302_track_titles,
								R.array.Audio562302_track_descriptions,
								R.array.Audio562302_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.className = getClass().getName();
				this.playlist = tracksBuilder.build();
				refreshList();
			}
		}
		else {
			// Without saved state the flags are worked out from the resources; with it the
			// restored values stand.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Audio562302_track_types,
								R.array.Audio562302_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The refresh progress is only shown while the manager expands, not while it loads.
			boolean running = Audio562302_PlaylistManager.isExpanding(this);
			if (running) {
				showRefreshAction();
			}
		}
		
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		
		AdHelper.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display =
				((WindowManager)
						getSystemService(
								Context.WINDOW_SERVICE))
						.getDefaultDisplay();
		if (display != null) {
			// The display's rotation is recorded at creation.
			lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColors use the toolbar theme's primary color until
		// onToolbarSwatchReady supplies another.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs are created once per id by showDialog and refilled on each show by
		// onPrepareDialog.
		Dialog dialog = null;
		switch (id) {
			// Dialog 2 shows the details view; its OK button or a cancel clears showingTrackInfo
			// so it is not reopened after recreation.
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				infoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog =
						new AlertDialog.Builder(this)
								.setTitle(R.string.audio_context_menu_track_info)
								.setView(infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			// Dialog 3 is an indeterminate progress dialog shown while details are fetched.
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(
						getString(
								R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling it drops the timeout fallback and cancels any running
								// fetch, then removes the dialog so the next showDialog creates it
								// anew.
								removeTrackInfoFallback();
								if (infoTask != null) {
									infoTask.cancel(true);
									infoTask = null;
									trackInfoItem = null;
									removeDialog(3);
								}
							}
						});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	/**
	 * Inflates the options menu from XML.
	 *
	 * @param menu The options menu in which you place your items.
	 * @return You must return true to display the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share becomes an always-visible action with an icon, or is removed when disabled. The
		// refresh item is kept only for expandable playlists, and a deferred progress request is
		// applied once the item exists.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem =
					menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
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

	/** Perform any final cleanup before an activity is destroyed. */
	@Override
	public void onDestroy() {
		// The fallback and fetch are cancelled so neither delivers a result after destruction; the
		// service connection itself was already released in onStop.
		removeTrackInfoFallback();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * Handles menu item click events for the options menu.
	 *
	 * @param item The selected menu item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The share text prefers what the service reports as playing, adding the URL for remote
		// items, then the local current item through formatNowPlaying, then the app name. The
		// service's text is used even when it plays another playlist.
		boolean menuItemHandled = false;
		int menuItemId = item.getItemId();
		switch (menuItemId) {
			case R.id.share: {
				String bodyText = "";
				// Get the now playing info
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						bodyText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						String url = audioItem.uri;
						if (bodyText.length() > 0) {
							bodyText += " ";
						}
						bodyText += url;
					}
				}
				else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						bodyText = formatNowPlaying(audioItem);
					}
				}
				if (bodyText.length() == 0) {
					bodyText = getString(R.string.listening_to, AppHelper.getThemeName(this, stationIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, bodyText);
				startActivity(intent);
				menuItemHandled = true;
				break;
			}
			// Repeat choices act only with a playlist loaded; otherwise menuItemHandled stays
			// false and the superclass gets the item.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					menuItemHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					menuItemHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					menuItemHandled = true;
				}
				break;
			}
			// Shuffle choices leave menuItemHandled false, so the item is also passed to the
			// superclass after the mode is applied.
			case R.id.shuffle_mode_off: {
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(
							new Intent(audioService.getStopAction(),
									null,
									this,
									audioService.getClass()));
				}
				menuItemHandled = true;
				break;
			}
			// This item always answers with the no_current_track toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				menuItemHandled = true;
				break;
			}
			case R.id.refresh: {
				// The list position is saved before the rebuild so refreshList can restore it when
				// the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				menuItemHandled = true;
				break;
			}
		}
		return menuItemHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * Save list position and playlist state.
	 */
	@Override
	public void onPause() {
		// The list position and playlist state are saved each time the activity leaves the
		// foreground.
		super.onPause();
		saveListPosition();
		retainedOnConfigChange = false;
	}

	/**
	 * Updates dialog contents as needed.
	 *
	 * @param id identifier of the dialog to be prepared.
	 * @param dialog The dialog, as an android dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 2 is filled from the info fields; dialog 3 starts the details fetch for
		// trackInfoItem.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && infoView != null) {
				TextView titleText =
						(TextView)
								infoView.findViewById(
										R.id.title_text);
				// An empty or missing title shows the track_has_no_title text.
				if (titleText != null) {
					titleText.setText(
							infoTitle != null &&
									infoTitle.length() > 0 ?
									infoTitle : getString(R.string.track_has_no_title));
				}
				
				View artistHeading =
						infoView.findViewById(
								R.id.artist_heading);
				View artistLine =
						infoView.findViewById(
								R.id.artist_line);
				TextView artistText =
						(TextView)
								infoView.findViewById(
										R.id.artist_text);
				// Each section's heading, divider and text are visible only when its value is
				// non-empty and gone otherwise; artist, album and year are empty after
				// showTrackInfo, so those sections stay hidden.
				if (infoArtist != null && infoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(TextView.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(TextView.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(infoArtist);
						artistText.setVisibility(TextView.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(TextView.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(TextView.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(TextView.GONE);
					}
				}
				
				View albumHeading =
						infoView.findViewById(
								R.id.album_heading);
				View albumLine =
						infoView.findViewById(
								R.id.album_line);
				TextView albumText =
						(TextView)
								infoView.findViewById(
										R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(TextView.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(TextView.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(infoAlbum);
						albumText.setVisibility(TextView.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(TextView.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(TextView.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(TextView.GONE);
					}
				}
				
				View yearHeading =
						infoView.findViewById(
								R.id.year_heading);
				View yearLine =
						infoView.findViewById(
								R.id.year_line);
				TextView yearText =
						(TextView)
								infoView.findViewById(
										R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(TextView.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(TextView.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(infoYear);
						yearText.setVisibility(TextView.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(TextView.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(TextView.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(TextView.GONE);
					}
				}
				
				View shoutcastHeading =
						infoView.findViewById(
								R.id.shoutcast_heading);
				View shoutcastLine =
						infoView.findViewById(
								R.id.shoutcast_line);
				TextView shoutcastText =
						(TextView)
								infoView.findViewById(
										R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(TextView.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(TextView.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(infoShoutcast);
						shoutcastText.setVisibility(TextView.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(TextView.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(TextView.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(TextView.GONE);
					}
				}
				
				View descriptionHeading =
						infoView.findViewById(
								R.id.description_heading);
				View descriptionLine =
						infoView.findViewById(
								R.id.description_line);
				TextView descriptionText =
						(TextView)
								infoView.findViewById(
										R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(TextView.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(TextView.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(TextView.VISIBLE);
						ScrollView scrollView =
								(ScrollView)
										infoView.findViewById(
												R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out;
							// scrolling at once could be clipped to the old height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(TextView.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(TextView.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(TextView.GONE);
					}
				}
			}
		} else if (id == 3) {
			// A fallback is scheduled first so that after five seconds without a result the item's
			// own title and description are shown.
			if (trackInfoItem != null) {
				final AudioItem audioItem = trackInfoItem;
				trackInfoFallback = new Audio562302_TrackInfoFallback(this, audioItem);
				handler.postDelayed(trackInfoFallback, TRACK_INFO_TIMEOUT_MILLIS);
				// A live stream whose last fetch failed (see lastBadUrl) is shown at once with
				// empty metadata instead of fetching again.
				if (audioItem.type.isLiveStream()) {
					String url = audioItem.uri;
					// A live stream whose URL equals lastBadUrl gets empty metadata at once; any
					// other live stream is fetched with MetadataFetchTask.
					if (!isDifferentFromLast(url)) {
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
					else {
						trackInfoItem = audioItem;
						MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio562302_MetadataListener(this, audioItem));
						infoTask = metadataTask;
						metadataTask.execute(new String[]{audioItem.uri});
					}
				} else {
					// Other tracks report title, album, artist and year through the listener,
					// which hands them to Audio562302_PlaylistInfoListener.
					trackInfoItem = audioItem;
					TrackInfoTask.Listener listener =
							new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(String title, String album, String artist, String year) {
									new Audio562302_PlaylistInfoListener(Audio562302.this, audioItem).onResult(new PlaylistInfo(title, artist, album, year));
								}
							};
					if (audioItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						infoTask = assetTask;
						try {
							String filename = audioItem.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							// Assets sit under the playlist folder when one is set. Example:
							// folder "music" and URI "a.mp3" open "music/a.mp3"; an empty folder
							// opens "a.mp3".
							if (audioFolder != null && !"".equals(audioFolder)) {
								filename = audioFolder + "/" + filename;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException e) {
							// A missing or unopenable asset clears the pending fetch and posts the
							// fallback at once instead of waiting five seconds.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio562302_TrackInfoFallback(this, audioItem));
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						infoTask = streamTask;
						streamTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// Without a pending item, for example after the fetch finished during a
				// recreation, the progress dialog is removed with a toast.
				if (handler != null) {
					// With no pending item, the progress dialog is handled by the posted
					// Audio562302_ErrorToast.
					handler.post(new Audio562302_ErrorToast(this));
				}
			}
		}
	}

	/**
	 * Checks the current shuffle and repeat modes in their submenus.
	 *
	 * @param menu the menu to be prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the current mode in each submenu every time the menu opens, so the checks follow
		// changes made by the indicator buttons.
		MenuItem menuItem = null;
		SubMenu subMenu = null;
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				menuItem = subMenu.findItem(
						shuffleMode == ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off :
								R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				// Any unlisted repeat mode checks the off item.
				RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the result of a storage permission request.
	 *
	 * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
	 * @param permissions array of requested permissions
	 * @param grantResults PackageManager.PERMISSION_GRANTED or
	 * PackageManager.PERMISSION_DENIED
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the request codes passed by requestStorageThenSet; the pending item is
		// set only when the first result is a grant.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the outcome, even for codes the superclass
		// handled.
		pendingPermissionCode = -1;
		pendingPermissionItem = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are checked again when the activity returns: an EXPANDED
		// status runs the expansion again, a SAVED one reloads the file if it is older than a day.
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus playlistStatus = Audio562302_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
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
		// Marked here, cleared again in onPause.
		retainedOnConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save activity state
	 *
	 * @param outState Bundle containing state to be saved
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// A pending fetch is saved so the recreated activity resumes it.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the view only while dialog 2 shows, so the recreated
		// dialog reopens at the same place.
		if (showingTrackInfo && infoView != null) {
			View scrollview =
					infoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				infoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		// Binds the audio service with a START action unless a connection exists or is pending,
		// binds the cache service, registers the four local receivers once each, and refreshes the
		// controls. onStop undoes each of these.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to the audio player service
		if (!serviceConnected && !serviceBinding) {
			// Setting the flag before bindService keeps playTrackAt and later onStart calls from
			// binding again before the callback runs.
			serviceBinding = true;
			Intent startServiceIntent =
					new Intent(
							"com.lantavel.eminembestsongtop.audio.action.START",
							null,
							this,
							AudioService.class);
			startServiceIntent.putExtra(
					"com.lantavel.eminembestsongtop.extra.PLAYER_TYPE",
					0);
			this.bindService(
					startServiceIntent,
					playerConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.lantavel.eminembestsongtop.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created only when its field is null, and onStop nulls them, so every
		// start registers exactly one of each.
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.lantavel.eminembestsongtop.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.lantavel.eminembestsongtop.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.lantavel.eminembestsongtop.AudioCache.broadcast.DELETED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}
		if (audioReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter(
							"com.lantavel.eminembestsongtop.broadcast.STATE_CHANGED");
			intentFilter.addAction(
					"com.lantavel.eminembestsongtop.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(
					"com.lantavel.eminembestsongtop.broadcast.POSITION_CHANGED");
			intentFilter.addAction(
					"com.lantavel.eminembestsongtop.broadcast.TRACK_CHANGED");
			intentFilter.addAction(
					"com.lantavel.eminembestsongtop.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(
						audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter2 =
					new IntentFilter(
							"com.lantavel.eminembestsongtop.SetRingtoneService.RINGTONE_SET");
			intentFilter2.addAction(
					"com.lantavel.eminembestsongtop.SetRingtoneService.ERROR");
			intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(
						ringtoneReceiver, intentFilter2);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter2 =
					new IntentFilter(
							"com.lantavel.eminembestsongtop.Audio562302.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter2.addAction(
					"com.lantavel.eminembestsongtop.Audio562302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter2.addAction(
					"com.lantavel.eminembestsongtop.Audio562302.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter2.addAction(
					"com.lantavel.eminembestsongtop.Audio562302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter2.addAction(
					"com.lantavel.eminembestsongtop.Audio562302.PlaylistManager.broadcast.ERROR");
			intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(
						playlistReceiver, intentFilter2);
			}
		}
		// The controls are refreshed now with whatever service is connected; onServiceConnected
		// refreshes them again once binding completes.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// the cache sync, stops the blink, unbinds both services and unregisters every receiver.
		super.onStop();
		
		if (playlistExpandable && !Audio562302_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		startBlink();
		// A connection is unbound whether it completed or is still pending.
		if (this.serviceConnected || serviceBinding) {
			// Unbinding while the bind is still pending also withdraws it, so the flags are reset
			// in both cases.
			this.unbindService(this.playerConnection);
			serviceConnected = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(
					audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(
					ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(
					playlistReceiver);
			playlistReceiver = null;
		}
		// The cached title view and seek bar are dropped so the next start looks them up again.
		titleView = null;
		progressBar = null;
		hideRefreshAction();
	}

	/**
	 * A swatch has been obtained. Apply its color to the music controls.
	 *
	 * @param actionBarColor the action bar color
	 * @param toolbarTextColor the toolbar text color
	 */
	@Override
	protected void onToolbarSwatchReady(int actionBarColor,
										int toolbarTextColor) {
		// An actionBarColor of -1 leaves the controls' background as it is; the text color is then
		// used as the accent, with -1 falling back to the theme.
		if (actionBarColor != -1) {
			this.toolbarColor = actionBarColor;
			LinearLayout musicControls =
					(LinearLayout)findViewById(
							R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(toolbarTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered for the ringtone service's results; neither result changes the activity's state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lantavel.eminembestsongtop.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("com.lantavel.eminembestsongtop.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	/**
	 * Applies PlaylistManager broadcasts: loaded and expanded playlists replace the local one, a
	 * failed load starts an expansion and an expand error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lantavel.eminembestsongtop.Audio562302.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist is replaced: true when the service holds no
				// playlist or one matching the old local playlist, in which case it is handed the
				// new one below.
				boolean playlistsLoadedEqual = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				// The saved modes are read before the switch and applied to the new playlist, so a
				// reload does not reset the user's choices.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio562302_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs first so the service keeps its current track inside
					// the new list.
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (playlistsLoadedEqual) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					refreshPlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkRunner != null) {
							blinkRunner.start();
						}
					}
				}
			} else if ("com.lantavel.eminembestsongtop.Audio562302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resources.
				expandPlaylist();
			} else if ("com.lantavel.eminembestsongtop.Audio562302.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same handling as a load, without saving or the blink restart, and the refresh
				// progress ends here.
				boolean playlistsLoadedEqual = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio562302_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistsLoadedEqual) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.lantavel.eminembestsongtop.Audio562302.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.lantavel.eminembestsongtop.Audio562302.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String playlistStatusName = intent.getStringExtra(
						"com.lantavel.eminembestsongtop.PlaylistManager.extra.STATUS");
				if (playlistStatusName != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus =
							PlaylistStatus.valueOf(playlistStatusName);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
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
			// The rows show each track's download state, so every change in the cache redraws them.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Broadcast receiver to update UI on status change from the audio
	 * service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Updates the controls from audio service broadcasts; all of them are ignored unless the
		 * service holds this activity's playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.lantavel.eminembestsongtop.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra(
						"com.lantavel.eminembestsongtop.extra.STATE");
				intent.getIntExtra(
						"com.lantavel.eminembestsongtop.extra.PLAYER_TYPE", 0);
				// A missing STATE extra gives a null name, and valueOf then throws
				// NullPointerException.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing: {
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						// Preparing shows pause at once, stops the blink and resets the position
						// while the new title is shown.
						updatePlayPauseButtons(true);
						startBlink();
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						startBlink();
						break;
					}
					// Paused shows play and starts blinking the current time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkRunner != null) {
							blinkRunner.start();
						}
						break;
					case Stopped: {
						if (progressBar == null) {
							progressBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						startBlink();
						// A stopped player clears a real title to empty, but leaves no_track in
						// place.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					}
					default:
						break;
				}
				// Every state change resyncs the cache, because the cache entries record playing,
				// streaming and paused states, and the rows are redrawn.
				syncCache();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lantavel.eminembestsongtop.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// The bar moves only while it exists; onStop clears it.
				if (progressBar != null) {
					int currentPosition = intent.getIntExtra(
							"com.lantavel.eminembestsongtop.extra.SEEK_POSITION",
							0);
					progressBar.setProgress(currentPosition);
					String currentText = TimeFormatter.format(
							currentPosition);
					setCurrentTimeText(currentText);
				}
			} else if ("com.lantavel.eminembestsongtop.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlaying = intent.getStringExtra(
						"com.lantavel.eminembestsongtop.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a non-empty one is blanked while stopped unless
				// the title already reads no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else {
					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTitleText(nowPlaying);
			} else if ("com.lantavel.eminembestsongtop.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.lantavel.eminembestsongtop.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache entry with the files on storage and with the service's
	 * playback, then redraws the rows if anything changed. The work runs on a background thread
	 * and reads the activity's fields through owner.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		Audio562302 owner;

		@Override
		protected Boolean doInBackground(Object... objects) {
			boolean modified = false;

			if (owner.playlist != null && owner.cacheService != null) {
				// Both availabilities are read once per pass, before the loop.
				boolean storageAvailable = NetworkUtils.isStorageAvailable();
				boolean networkAvailable = NetworkUtils.isAvailable();

				// With a bound service, entries are also matched against what is playing; without
				// one only the files are checked.
				if (owner.audioService != null) {
					boolean playlistsLoadedEqual =
							owner.playlist.matches(owner.audioService.getPlaylist());
					// The current item is taken from the service only when it plays this playlist;
					// otherwise AudioItem.empty() is compared.
					AudioItem currItem = playlistsLoadedEqual ? owner.audioService.getCurrentItem() :
						AudioItem.empty();

					int playlistSize = owner.playlist.size();
					for (int index = 0; index < playlistSize; ++index) {
						// A cancelled pass stops between items and returns what it has changed so
						// far.
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = owner.playlist.getItem(index);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currItem);
							// Only items that already have a cache entry are reconciled here; the
							// current item's playback state below is set even without one.
							if (owner.cacheService.containsEntry(url)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(url);
								// Example: an entry marked available whose file was deleted
								// becomes unavailable and the pass reports a change.
								if (cacheItem.available) {
									// A cached file counts as present only while the cache's storage is there. Without it,
									// available entries are marked unavailable and downloaded ones
									// are reset to NONE.
									boolean fileExists =
											storageAvailable && owner.cacheFileExists(cacheItem.fileName);
									if (!fileExists) {
										owner.cacheService.setAvailable(url, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded entry not marked available becomes available if
									// its file exists, or goes back to NONE if not; either way it
									// counts as a change.
									boolean fileExists =
											storageAvailable && owner.cacheFileExists(cacheItem.fileName);
									if (fileExists) {
										owner.cacheService.setAvailable(url, true);
									}
									else {
										owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								// The state is read from the entry fetched before the updates
								// above, so a reset to NONE in this pass is not seen here.
								CacheItem.CacheState status = cacheItem.state;
								// With a network connection, queued cacheable items that are not live
								// streams are queued for download again.
								if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
									// Queued entries are resent for download only with a network
									// and only for cacheable, non-live items.
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										owner.cacheService.downloadFile(audioItem.uri);
									}
								}
								else if (status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING) {
									// Entries still marked playing or streaming that are not the
									// service's current item are set to STOPPED.
									boolean playing =
											playlistsLoadedEqual && isCurrent;
									if (!playing) {
										owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							// The current item gets STREAMING or PLAYING while playing and PAUSED
							// while paused; a stopped service leaves it as it is.
							if (playlistsLoadedEqual && isCurrent) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(url,
											CacheItem.CacheState.STREAMING);
										modified = true;
									}
									else {
										owner.cacheService.setStatus(url,
											CacheItem.CacheState.PLAYING);
										modified = true;
									}
								}
								else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(url,
										CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service only file presence is reconciled, as in the first
					// branch.
					int playlistSize = owner.playlist.size();
					for (int index = 0; index < playlistSize; ++index) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = owner.playlist.getItem(index);
						if (audioItem != null) {
							String url = audioItem.uri;

							if (owner.cacheService.containsEntry(url)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(url);
								if (cacheItem.available) {
									boolean fileExists =
											storageAvailable && owner.cacheFileExists(cacheItem.fileName);
									if (!fileExists) {
										owner.cacheService.setAvailable(url, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists =
											storageAvailable && owner.cacheFileExists(cacheItem.fileName);
									if (fileExists) {
										owner.cacheService.setAvailable(url, true);
									}
									else {
										owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			}
			// True means at least one entry changed, which makes onPostExecute redraw the rows.
			return modified;
		}

		@Override
		protected void onPostExecute(Boolean modified) {
			// A cancelled pass does not redraw, and nothing is redrawn when nothing changed.
			if (!isCancelled() && modified) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
