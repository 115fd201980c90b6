/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, while a bound
 * AudioCacheService tracks downloads for each row. onStart binds both services and registers four
 * local broadcast receivers; onStop saves an expandable playlist, cancels the cache pass, unbinds
 * and unregisters them, so each start is matched by a stop. Button presses and context-menu
 * choices become startService intents carrying play, pause, stop, previous or next actions, and
 * the service's broadcasts come back to update the seek bar, time labels, title and play/pause
 * buttons. The playlist is either built directly from resource arrays or loaded and expanded by
 * Audio563000_PlaylistManager, whose result arrives through PlaylistManagerReceiver and replaces
 * the playlist field. Ringtone and download requests keep their progress in pendingRequestCode and
 * pendingTrackPosition across permission screens and dialogs.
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
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * The playlist adapter calls back into onItemClick and onCreateItemContextMenu, and the player
 * buttons and mode indicators in the inflated controls all share the single onClick handler.
 */
public class Audio563000 extends AndromoActivity
    implements
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener,
	View.OnClickListener {

    private PlaylistManagerReceiver	playlistManagerReceiver;
    private SetRingtoneReceiver		ringtoneReceiver;
    private LocalBroadcastManager	broadcastManager;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists
     * and carried across recreation in the saved state.
     */
    private boolean				needRefreshAction;
    /**
     * The list shown on screen; it is replaced by the service's own instance on connect when the
     * two match, and by the manager's result when a load or expand finishes.
     */
    private Playlist			playlist;
    /**
     * Runs once binding completes, so any autoplay request made before the service existed is
     * carried out here.
     */
    private ServiceConnection		serviceConnection = new ServiceConnection() {

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {

	    // The service object is read from the binder and may be null, so each use below checks it.
	    audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
	    serviceBound = true;
	    updatePlayerUi();
	    if (audioService != null) {
		// Reconnecting while this playlist is paused restarts the blinking time label.
		if (isPlayingThisPlaylist()) {
		    if (audioService.getState() == AudioService.PlaybackState.Paused) {
			if (timeBlinker != null) {
			    timeBlinker.start();
			}
		    }
		}
	    }
	    if (playlist != null) {
		if (audioService != null) {
		    Playlist servicePlaylist = audioService.getPlaylist();
		    // A service with no playlist, or an empty one, is handed this screen's playlist and
		    // prepared from the start without playback.
		    if (servicePlaylist == null || servicePlaylist.size() == 0) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.prepare(false);
		    } else {
			// When the service already holds a matching playlist, its instance is adopted so the
			// screen and the service share one current index, and the adapter is pointed at it; a
			// non-matching service playlist is left untouched.
			if (playlist.matches(servicePlaylist)) {
			    playlist = servicePlaylist;
			    audioService.startIndex = 0;
			    audioService.prepare(false);
			    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			    if (adapter != null) {
				adapter.setPlaylist(servicePlaylist);
			    }
			}
		    }
		    // A specific track from the launch intent takes precedence over a pending play of
		    // track 0; both flags are cleared so the play happens once.
		    if (autoPlayTrack >= 0) {
			playTrackAt(autoPlayTrack);
			autoPlayTrack = -1;
			autoPlayPending = false;
		    } else if (autoPlayPending) {
			playTrackAt(0);
			autoPlayPending = false;
		    }
		}
	    }
	    updateModeIcons();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
	    // serviceBindRequested stays set, so onStop still unbinds this connection.
	    serviceBound = false;
	}
	
    };

    /**
     * The last text placed in the title view; it is saved across recreation and compared with the
     * no_track string to decide whether the title may be overwritten.
     */
    private String			statusText;
    /**
     * One checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The inflated body of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its
     * views.
     */
    private View			trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, saved while it shows and reapplied after the
     * dialog is laid out.
     */
    int					trackInfoScrollY;
    /**
     * The five text fields below feed dialog 2; an empty or null value hides that section's
     * heading, divider and text.
     */
    String				trackInfoTitle;
    String				trackInfoAlbum;
    String				trackInfoArtist;
    String				trackInfoYear;
    String				trackInfoShoutcast;
    String				trackInfoDescription;
    /**
     * The track whose details are being fetched; a non-null value after recreation means the
     * progress dialog 3 was showing.
     */
    AudioItem				pendingItem;
    /**
     * The running detail fetch, cancelled when dialog 3 is cancelled, a result arrives or the
     * activity is destroyed.
     */
    TrackInfoTask			metadataTask;
    /**
     * A live-stream URL whose metadata fetch is skipped; it survives recreation through the saved
     * state.
     */
    volatile String			lastBadUrl;

    private int				toolbarColor;

    /**
     * True when the playlist is loaded and expanded through the playlist manager rather than built
     * at once from resources.
     */
    private boolean			playlistExpandable;
    /**
     * When set, track 0 starts once both the playlist and the service are ready.
     */
    private boolean			autoPlayPending;
    protected RecyclerView		recyclerView;
    protected LinearLayoutManager	layoutManager;
    /**
     * The refresh menu item, or null before the menu exists or when refresh is removed; a null
     * value makes startRefreshSpinner defer.
     */
    private MenuItem			refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, replayed by onCreateOptionsMenu and
     * kept in the saved state.
     */
    private boolean			startProgressWhenReady;
    private boolean			retainingConfig;

    private AudioService		audioService;
    /**
     * Once connected, the cache service is pointed at its shared file, the per-screen cache file
     * is merged and deleted, and a sync pass checks every track against the cache.
     */
    private ServiceConnection		cacheConnection = new ServiceConnection() {

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {

	    audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
	    cacheBound = true;
	    audioCacheService.selectFile("audio_cache.dat");
	    audioCacheService.mergeAndDelete("Audio563000_cache.dat");
	    syncCache();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
	    cacheBound = false;
	    // The pending loader is bound to the cache service, so it is dropped with the connection.
	    pendingLoader = null;
	}
	
    };
    private boolean			cacheBound;
    private boolean			serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
     * while a connection is still pending.
     */
    private boolean			serviceBindRequested = false;
    /**
     * At most one sync pass runs; syncCache cancels the previous one before starting another.
     */
    private CacheSyncTask		cacheSyncTask;
    private AudioServiceReceiver	audioReceiver;
    private AudioCacheServiceReceiver	cacheReceiver;
    private AudioCacheService		audioCacheService;
    private SeekBar			seekBar;
    private TextView			currentTimeView;
    private TextView			totalTimeView;
    private TextView			trackTitleView;
    private ImageButton			playButton;
    private ImageButton			pauseButton;

    /**
     * -1 means the theme index has not been read yet; onCreate fills it and the share text uses it
     * as a fallback name.
     */
    int					themeIndex = -1;
    /**
     * The context-menu action (1 ringtone, 2 notification, 3 alarm) waiting on a permission step,
     * or -1 when none is pending.
     */
    private int				pendingRequestCode = -1;
    /**
     * The playlist position that action applies to, or -1; both fields are cleared together
     * whenever the flow ends.
     */
    private int				pendingTrackPosition = -1;
    private PlayerType			playerType = PlayerType.STREAM;
    /**
     * One Toast is reused and its text changed for each message by showToast.
     */
    private Toast			toast = null;
    /**
     * These flags decide which context-menu entries are added and whether their handlers act.
     */
    private boolean			ringtoneEnabled = true;
    private boolean			notificationEnabled = true;
    private boolean			alarmEnabled = true;
    private boolean			shareEnabled = true;
    private boolean			shareMenuVisible = true;
    private AudioCacheApi		pendingLoader;
    private boolean			timeTextVisible = false;
    /**
     * Each tick flips the current-time label between visible and invisible, so it blinks while
     * playback is paused; stopTimeBlink stops it and leaves the label visible.
     */
    private BlinkController		timeBlinker = new BlinkController(new Runnable() {
	@Override
	public void run() {
	    if (currentTimeView != null) {
		if (timeTextVisible) {
		    currentTimeView.setVisibility(View.VISIBLE);
		} else {
		    currentTimeView.setVisibility(View.INVISIBLE);
		}
		timeTextVisible = !timeTextVisible;
	    }
	}
    });
    /**
     * Created on the thread that builds the activity, so posted work runs on the main thread; it
     * carries the track-info timeout and posted results.
     */
    private final Handler		handler = new Handler();
    /**
     * Refreshes the seek bar and current time once a second, and reschedules itself only while the
     * service reports playing, so the chain ends on pause or stop.
     */
    private Runnable			progressRunnable = new Runnable() {
	@Override
	public void run() {
	    if (audioService != null) {
		if (seekBar != null) {
		    int position = audioService.getCurrentPosition();
		    // A position of -1 means none is known; the bar gets that value and the label shows
		    // 0:00.
		    if (position != -1) {
			seekBar.setProgress(position);
			setCurrentTimeText(TimeFormatter.format(position));
		    } else {
			seekBar.setProgress(position);
			setCurrentTimeText("0:00");
		    }
		    if (audioService.isPlaying()) {
			seekBar.postDelayed(progressRunnable, 1000L);
		    }
		}
	    }
	}
    };
    /**
     * Start values only; applyThemeColors replaces both, active for the transport controls and
     * inactive for mode indicators that are off.
     */
    private int				activeColor = 0xDFFFFFFF;
    private int				inactiveColor = 0xDFFFFFFF;
    private SetRingtoneReceiver		unusedRingtoneReceiverPlaceholder;

    private int				displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 when none; cleared once
     * played.
     */
    private int				autoPlayTrack = -1;
    /**
     * True while dialog 2 is showing; the dialog's OK and cancel clear it, and it is saved so the
     * dialog is rebuilt after recreation.
     */
    boolean				showingTrackInfo;
    // Shows the track's own title and description when its details take too long or fail.
    Runnable				trackInfoFallback;
    /**
     * Milliseconds dialog 3 waits before the fallback shows the track's own title and description.
     */
    static final long			TRACK_INFO_TIMEOUT_MILLIS = 5000;

    @Override
    protected String getActivityTitleForAnalytics() {

	return getString(R.string.Audio563000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
	return "Audio";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

	// Request code 50 is the system write-settings screen opened by requestWriteSettingsThenSet;
	// if the permission is now granted and a request is waiting, the flow moves on to the storage
	// permission step, otherwise the pending request is dropped.
	if (requestCode == 50) {
	    if (canWriteSettings()) {
		if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
		    requestSoundPermissionThenSet(pendingRequestCode, pendingTrackPosition);
		}
	    } else {
		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	    }
	}
	super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
	super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

	if (view != null) {
	    int id = view.getId();
	    if (id == R.id.play) {
		if (audioService != null) {
		    // Play hands this screen's playlist to the service and starts at the playlist's
		    // current index; with index 3 current the intent carries TRACK_INDEX 3, and with no
		    // playlist it carries 0.
		    audioService.setPlaylist(playlist);
		    audioService.startIndex = 0;
		    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    int trackPosition = 0;
		    if (playlist != null) {
			trackPosition = playlist.getCurrentIndex();
		    }
		    intent.putExtra("com.lantavel.eminembestsongtop.extra.TRACK_INDEX", trackPosition);
		    intent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYER_TYPE", 0);
		    startService(intent);
		    getEventName();
		    getActivityTitleForAnalytics();
		} 
	    } else if (id == R.id.pause) {
		if (audioService != null) {
		    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		    startService(intent);
		}
	    } else if (id == R.id.stop) {
		if (audioService != null) {
		    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    startService(intent);
		} 
	    } else if (id == R.id.prev) {
		// When the service plays this playlist, previous and next are sent to it; otherwise only
		// the local current index moves and the rows are redrawn, and no audio starts.
		if (isPlayingThisPlaylist()) {
		    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		    startService(intent);
		} else {
		    if (playlist != null) {
			playlist.previous();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
			    adapter.notifyDataSetChanged();
			}
		    } else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    }
		}
	    } else if (id == R.id.next) {
		if (isPlayingThisPlaylist()) {
		    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		    startService(intent);
		} else {
		    if (playlist != null) {
			playlist.next(Playlist.AdvanceReason.MANUAL);
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
			    adapter.notifyDataSetChanged();
			}
		    } else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    }
		}
	    } else {
		if (id == R.id.indicator_shuffle) {
		    // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
		    Playlist.ShuffleMode shuffleMode = getShuffleMode();
		    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));			
		    } else {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		    }
		} else if (id == R.id.indicator_repeat) {
		    Playlist.RepeatMode currentRepeatMode = getRepeatMode();
		    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step in a
		    // toast.
		    switch (currentRepeatMode) {
		    case OFF:
			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
			break;
		    case ONE_TRACK:
			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
			break;
		    case ALL_TRACKS:
			setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
			break;
		    default:
			break;
		    }
		}
	    }
	}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

	// The item id holds the track position and the group id the action, as set in
	// onCreateItemContextMenu; an id of -1 belongs to someone else and goes to the superclass.
	int position = item.getItemId();
	if (position == -1) {
	    return super.onContextItemSelected(item);
	}
	int groupId = item.getGroupId();
	switch (groupId) {
	case 1:
	    // Setting a sound needs write-settings access first and storage permission second; without
	    // write-settings access the system screen is offered, and the event is consumed even when
	    // the feature is off.
	    if (ringtoneEnabled) {
		if (canWriteSettings()) {
		    requestSoundPermissionThenSet(1, position);
		} else {
		    requestWriteSettingsThenSet(1, position);
		}
	    }
	    return true;
	case 2:
	    if (notificationEnabled) {
		if (canWriteSettings()) {
		    requestSoundPermissionThenSet(2, position);
		} else {
		    requestWriteSettingsThenSet(2, position);
		}
	    }
	    return true;
	case 3:
	    if (alarmEnabled) {
		if (canWriteSettings()) {
		    requestSoundPermissionThenSet(3, position);
		} else {
		    requestWriteSettingsThenSet(3, position);
		}
	    }
	    return true;
	case 4:
	    if (shareEnabled) {
		// Sharing sends plain text naming the selected track; when buildNowPlayingText yields
		// nothing, the text names the theme instead.
		Intent intent = null;
		if (playlist != null) {
		    AudioItem audioItem = playlist.getItem(position);
		    if (audioItem != null) {
			String nowPlaying = buildNowPlayingText(audioItem);
			if (nowPlaying.length() == 0) {
			    nowPlaying = getString(R.string.listening_to, com.lantavel.eminembestsongtop.AppHelper.getThemeName(this, themeIndex));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		    } else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    }
		} else {
		    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		if (intent != null) {
		    startActivity(intent);
		}
	    }
	    return true;
	case 6:
	    if (playlist != null) {
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
		    // The item is stored before showing dialog 3 because onPrepareDialog reads pendingItem
		    // to start the fetch.
		    pendingItem = audioItem;
		    showDialog(3);
		}
	    }
	    return true;
	case 11:
	    // Downloads the track and has the cache service fire a PendingIntent that plays it
	    // afterwards, carrying the position, playlist id, manager action prefix, the title when
	    // present, and a second PendingIntent that reloads the saved playlist.
	    if (playlist != null) {
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
		    if (audioItem.isCacheable()) {
			if (!audioItem.type.isLiveStream()) {
			    Intent intent;
			    // Each PendingIntent gets a fresh request code; PendingIntents match on request
			    // code plus intent action and component, not extras, so a shared code with flags 0
			    // would hand back an earlier intent holding another track's position.
			    int requestCode = RequestCodes.next();
			    PendingIntent pendingIntent;
			    String audioTitle;
			    Playlist currentPlaylist;
			    currentPlaylist = playlist;
			    audioTitle = audioItem.title;
			    intent = new Intent("com.lantavel.eminembestsongtop.audio.action.PLAY", null, this, AudioService.class);
			    intent.putExtra("com.lantavel.eminembestsongtop.extra.TRACK_INDEX", position);
			    intent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYER_TYPE", 0);
			    if (currentPlaylist != null) {
				intent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYLIST_ID", currentPlaylist.id);
			    }
			    intent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYLIST_MANAGER_PREFIX", Audio563000_PlaylistManager.getActionPrefix());
			    if (audioTitle != null && !audioTitle.isEmpty()) {
				intent.putExtra("com.lantavel.eminembestsongtop.extra.TITLE", audioTitle);
			    }
			    Intent playlistIntent = Audio563000_PlaylistManager.createLoadIntent(this, "Audio563000_playlist.json");
			    intent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
			    pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
			    if (pendingIntent != null) {
				// A bound cache service is called directly; otherwise the same request goes
				// through a DOWNLOAD intent with autoplay extras.
				if (audioCacheService != null) {
				    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
				} else {
				    Intent cacheIntent = new Intent("com.lantavel.eminembestsongtop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    cacheIntent.putExtra("com.lantavel.eminembestsongtop.extra.FROM_URI", audioItem.uri);				
				    cacheIntent.putExtra("com.lantavel.eminembestsongtop.extra.AUTOPLAY", true);
				    cacheIntent.putExtra("com.lantavel.eminembestsongtop.extra.AUTOPLAY_INTENT", pendingIntent);				
				    startService(cacheIntent);	    
				}
				getEventName();
				getActivityTitleForAnalytics();
			    } else {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			    }
			}
		    }
		}
	    }
	    return true;
	case 12:
	    // Download only: the same cacheable, non-live checks apply, but autoplay is false and no
	    // play intent is built.
	    if (playlist != null) {
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
		    if (audioItem.isCacheable()) {
			if (!audioItem.type.isLiveStream()) {
			    if (audioCacheService != null) {
				audioCacheService.downloadFile(audioItem.uri);
			    } else {
				Intent intent = new Intent("com.lantavel.eminembestsongtop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.lantavel.eminembestsongtop.extra.FROM_URI", audioItem.uri);
				intent.putExtra("com.lantavel.eminembestsongtop.extra.AUTOPLAY", false);
				startService(intent);	    
			    }
			}
		    }
		}
	    }
	    return true;
	case 13:
	    // Cancelling needs a bound cache service; with none the choice does nothing.
	    if (playlist != null && audioCacheService != null) {
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
		    audioCacheService.cancelDownload(audioItem.uri);
		}
	    }
	    return true;
	case 14:
	case 15:
	    playTrackAt(position);
	    getEventName();
	    getActivityTitleForAnalytics();
	    return true;
	case 16:
	    // Pause applies only when this position is the current track of the playlist the service
	    // is playing; any other row is ignored.
	    if (audioService != null && playlist != null) {
		boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
		if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
		    audioService.startIndex = 0;
		    audioService.prepare(false);
		    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		    startService(intent);
		}
	    }
	    return true;
	case 17:
	    if (audioService != null && playlist != null) {
		boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
		if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
		    audioService.startIndex = 0;
		    audioService.prepare(false);
		    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    startService(intent);
		}
	    }
	    return true;
	case 18:
	    // Clears the saved playback progress for the track and, when it is the one playing, also
	    // seeks to 0; rows are redrawn only if a progress value was actually reset.
	    if (audioService != null && playlist != null) {
		int currentTrackPosition = -1;
		boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
		if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
		    audioService.startIndex = 0;
		    audioService.prepare(false);
		    audioService.seekTo(0);
		    if (audioCacheService != null) {
			audioCacheService.setProgress(playlist.getTrackKey(position), 0);
		    }
		    currentTrackPosition = 0;
		} else {
		    if (audioCacheService != null) {
			audioCacheService.setProgress(playlist.getTrackKey(position), 0);
			currentTrackPosition = 0;
		    }
		}
		if (currentTrackPosition != -1) {
		    RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    if (adapter != null) {
			adapter.notifyDataSetChanged();
		    }
		}
	    }
	    return true;
	case 19:
	    // Deletes the downloaded file, through the bound service or a DELETE intent when unbound.
	    if (playlist != null) {
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
		    if (audioCacheService != null) {
			audioCacheService.deleteDownload(audioItem.uri);
		    } else {
			Intent intent = new Intent("com.lantavel.eminembestsongtop.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.lantavel.eminembestsongtop.extra.FROM_URI", audioItem.uri);
			startService(intent);	    
		    }
		}
	    }
	    return true;
	}

	return super.onContextItemSelected(item);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {

	// Builds the controls and list first, then restores saved state, then picks how to obtain the
	// playlist, since that choice depends on the restored dialog flags.
	super.onCreate(savedInstanceState);
	broadcastManager = LocalBroadcastManager.getInstance(this);
	boolean showingDialog = false;
	setToolbarTitle(R.string.Audio563000_activity_title);
	ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
	if (viewStub != null) {
	    viewStub.setLayoutResource(R.layout.music_controls);
	    // With NO_ID the inflated root keeps the id from its own layout instead of taking one from
	    // the stub.
	    viewStub.setInflatedId(View.NO_ID);
	    View inflatedView = viewStub.inflate();
	    if (inflatedView == null) {
		viewStub.setVisibility(View.GONE);
	    }
	}
	// The buttons are cached in fields so updatePlayPauseButtons can reuse them.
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
	ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
	if (shuffleIndicator != null) {
	    shuffleIndicator.setOnClickListener(this);
	}
	ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
	if (repeatIndicator != null) {
	    repeatIndicator.setOnClickListener(this);
	}
	// The list views must exist before refreshPlaylistView can attach an adapter below.
	recyclerView = (RecyclerView)findViewById(R.id.recycler);
	recyclerView.setHasFixedSize(true);
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);
	if (themeIndex == -1) {
	    themeIndex = com.lantavel.eminembestsongtop.AppHelper.getThemeIndex(this);
	}
	if (savedInstanceState != null) {
	    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    lastBadUrl = savedInstanceState.getString("LastBad7Html");
	    pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
	    // A saved pending item means the progress dialog was showing, which later forces a fresh
	    // playlist load.
	    if (pendingItem != null) {
		showingDialog = true;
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
		setTrackTitleText(statusText);
	    }
	    startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}
	Intent intent = getIntent();
	if (intent != null) {
	    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	    intent.getBooleanExtra("fromNotification", false);
	}
	autoPlayPending = false;
	// When the manager is already loading or expanding, no new request is sent and the result will
	// arrive through PlaylistManagerReceiver; the spinner is shown if an expand is underway.
	if (!Audio563000_PlaylistManager.isLoadingOrExpanding(this)) {
	    playlistExpandable = Playlist.isExpandable(this, R.array.Audio563000_track_types, R.array.Audio563000_track_files);
	    if (playlistExpandable) {
		needRefreshAction = true;
		// A saved playlist up to one day old is accepted. When a track-info dialog
		// is being restored, the age limit is 0, which rejects any saved copy.
		long maxAge = DateUtils.DAY_IN_MILLIS;
		if (showingTrackInfo || showingDialog) {
		    maxAge = 0;
		} 
		loadPlaylist(maxAge);
	    } else {
		// A non-expandable playlist is built at once from the four resource arrays with the
		// current modes, so no manager round trip is needed.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio563000/playlist_3";
		builder = builder.fromResources(this, R.array.Audio563000_track_files, R.array.Audio563000_track_titles, R.array.Audio563000_track_descriptions, R.array.Audio563000_track_types);
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		playlist = builder.build();
		refreshPlaylistView();
	    } 
	} else {
	    // Only a fresh start recomputes expandability; after recreation the restored values are
	    // kept.
	    if (savedInstanceState == null) {
		playlistExpandable = Playlist.isExpandable(this, R.array.Audio563000_track_types, R.array.Audio563000_track_files);
		needRefreshAction = playlistExpandable;
	    } 
	    if (Audio563000_PlaylistManager.isExpanding(this)) {
		startRefreshSpinner();
	    }
	}
	// Volume keys on this screen adjust the music stream.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
	AdHelper.showBanner(this, adLayout);
	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	if (display != null) {
	    displayRotation = display.getRotation();
	}
	// -1 asks applyThemeColors to take the active color from the toolbar theme.
	applyThemeColors(-1);
    }

    @Override
    public void onItemClick(int position) {

	// Negative positions, such as a row that is no longer bound, are ignored.
	if (position < 0) {
	    return;
	}
	playTrackAt(position);
	getEventName();
	getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {

	// Each entry uses the action as group id and the position as item id, which
	// onContextItemSelected decodes; the ringtone entry needs a device with telephony.
	if (playlist != null && playlist.isValidIndex(position)) {
	    AudioItem audioItem = playlist.getItem(position);
	    if (audioItem != null) {
		contextMenu.setHeaderTitle(audioItem.title);
		contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
	    } else {
		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
	    }
	    if (ringtoneEnabled && hasTelephony()) {
		contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	    } 
	    if (notificationEnabled) {
		contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	    } 
	    if (alarmEnabled) {
		contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	    }
	    if (shareEnabled) {
		contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
	    }	    
	}
    }

    @Override
    protected Dialog onCreateDialog(int id) {

	Dialog dialog;
	switch (id) {
	// Dialog 2 shows track details; its view is kept in trackInfoView so onPrepareDialog can fill
	// it each time it is shown.
	case 2:
	    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	    dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
	    new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    showingTrackInfo = false;
		}
	    }).setOnCancelListener(
	    new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
		    showingTrackInfo = false;
		}
	    }).create();
	    break;
	case 3:
	    // Dialog 3 waits for a detail fetch; cancelling it removes the timeout fallback first so
	    // no details appear after the user gave up, then stops the task.
	    ProgressDialog progressDialog = new ProgressDialog(this);
	    progressDialog.setMessage(getString(R.string.getting_track_info));
	    progressDialog.setIndeterminate(true);
	    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
		    removeTrackInfoFallback();
		    if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
			pendingItem = null;
			removeDialog(3);
		    }
		}
	    });
	    dialog = progressDialog;
	    break;
	default:
	    dialog = super.onCreateDialog(id);
	    break;
	}
	return dialog;	
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater menuInflater = getMenuInflater();
	menuInflater.inflate(R.menu.audio_list_options_menu, menu);
	// The share action is pinned to the toolbar when enabled and removed from the menu otherwise.
	if (shareMenuVisible) {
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
	// The refresh item exists only for expandable playlists; a spinner requested before the menu
	// was built starts now.
	if (needRefreshAction) { 
	    refreshMenuItem = menu.findItem(R.id.refresh);
	    if (startProgressWhenReady) {
		startRefreshSpinner();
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
	LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
	AdHelper.showBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {

	// The fallback and fetch are stopped so no posted work shows a dialog on a destroyed activity.
	removeTrackInfoFallback();
	if (metadataTask != null) {
	    metadataTask.cancel(true);
	    metadataTask = null;
	}
	pendingItem = null;
	audioService = null;
	super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

	boolean handled = false;
	switch (item.getItemId()) {
	// Items that set handled are consumed here; the shuffle choices leave it false, so they are
	// also passed to the superclass.
	case R.id.goto_current_track:
	    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    handled = true;
	    break;
	case R.id.refresh:
	    // The list position is saved before expanding, since the expanded playlist replaces the
	    // adapter's data.
	    saveListPosition();
	    expandPlaylist();
	    getEventName();
	    getActivityTitleForAnalytics();
	    handled = true;
	    break;
	case R.id.stop:
	    if (audioService != null) {
		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		startService(intent);
	    }
	    handled = true;
	    break;
	case R.id.shuffle_mode_off:
	    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    break;
	case R.id.shuffle_mode_on:
	    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
	    // Prefers the service's now-playing text while it is prepared, appending the URI for
	    // remote items; without a prepared service the playlist's current item is described; an
	    // empty result falls back to the theme name.
	    String nowPlaying = "";
	    if (audioService != null && audioService.isPrepared()) {
		String title = audioService.getNowPlayingText();
		if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
		    nowPlaying = getString(R.string.listening_to, title);
		}
		AudioItem currentItem = audioService.getCurrentItem();
		if (currentItem != null && currentItem.isRemote()) {
		    if (nowPlaying.length() > 0) {
			nowPlaying += " ";
		    }
		    nowPlaying += currentItem.uri;
		}
	    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
		AudioItem audioItem = playlist.getCurrentItem();
		nowPlaying = buildNowPlayingText(audioItem);
	    }
	    if (nowPlaying.length() == 0) {
		nowPlaying = getString(R.string.listening_to, com.lantavel.eminembestsongtop.AppHelper.getThemeName(this, themeIndex));
	    }
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("text/plain");
	    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
	    startActivity(intent);
	    handled = true;
	    break;
	default:
	    break;
	}
	
	return handled || super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() {

	super.onPause();
	// The first fully visible row is stored on every pause so the list reopens at the same place.
	saveListPosition();
	retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

	super.onPrepareDialog(id, dialog);
	switch (id) {
	case 2:
	    // Refills the dialog on every show; each of the five sections is hidden when its value is
	    // null or empty and shown with its text otherwise.
	    if (showingTrackInfo && trackInfoView != null) {
		TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
		if (titleTextView != null) {
		    final String title;
		    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
			title = trackInfoTitle;
		    } else {
			title = getString(R.string.track_has_no_title);
		    }
		    titleTextView.setText(title);
		}
		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		View artistLine = trackInfoView.findViewById(R.id.artist_line);
		TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
		if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
		    if (artistHeading != null) {
			artistHeading.setVisibility(View.GONE);
		    }
		    if (artistLine != null) {
			artistLine.setVisibility(View.GONE);
		    }
		    if (artistText != null) {
			artistText.setVisibility(View.GONE);
		    }
		} else {
		    if (artistHeading != null) {
			artistHeading.setVisibility(View.VISIBLE);
		    }
		    if (artistLine != null) {
			artistLine.setVisibility(View.VISIBLE);
		    }
		    if (artistText != null) {
			artistText.setText(trackInfoArtist);
			artistText.setVisibility(View.VISIBLE);
		    }
		}
		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		View albumLine = trackInfoView.findViewById(R.id.album_line);
		TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
		if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
		    if (albumHeading != null) {
			albumHeading.setVisibility(View.GONE);
		    }
		    if (albumLine != null) {
			albumLine.setVisibility(View.GONE);
		    }
		    if (albumText != null) {
			albumText.setVisibility(View.GONE);
		    }
		} else {
		    if (albumHeading != null) {
			albumHeading.setVisibility(View.VISIBLE);
		    }
		    if (albumLine != null) {
			albumLine.setVisibility(View.VISIBLE);
		    }
		    if (albumText != null) {
			albumText.setText(trackInfoAlbum);
			albumText.setVisibility(View.VISIBLE);
		    }
		}
		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		View yearLine = trackInfoView.findViewById(R.id.year_line);
		TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
		if (trackInfoYear == null || trackInfoYear.length() <= 0) {
		    if (yearHeading != null) {
			yearHeading.setVisibility(View.GONE);
		    }
		    if (yearLine != null) {
			yearLine.setVisibility(View.GONE);
		    }
		    if (yearText != null) {
			yearText.setVisibility(View.GONE);
		    }
		} else {
		    if (yearHeading != null) {
			yearHeading.setVisibility(View.VISIBLE);
		    }
		    if (yearLine != null) {
			yearLine.setVisibility(View.VISIBLE);
		    }
		    if (yearText != null) {
			yearText.setText(trackInfoYear);
			yearText.setVisibility(View.VISIBLE);
		    }
		}
		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
		    if (shoutcastHeading != null) {
			shoutcastHeading.setVisibility(View.GONE);
		    }
		    if (shoutcastLine != null) {
			shoutcastLine.setVisibility(View.GONE);
		    }
		    if (shoutcastText != null) {
			shoutcastText.setVisibility(View.GONE);
		    }
		} else {
		    if (shoutcastHeading != null) {
			shoutcastHeading.setVisibility(View.VISIBLE);
		    }
		    if (shoutcastLine != null) {
			shoutcastLine.setVisibility(View.VISIBLE);
		    }
		    if (shoutcastText != null) {
			shoutcastText.setText(trackInfoShoutcast);
			shoutcastText.setVisibility(View.VISIBLE);
		    }
		}
		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
		if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
		    if (descriptionHeading != null) {
			descriptionHeading.setVisibility(View.GONE);
		    }
		    if (descriptionLine != null) {
			descriptionLine.setVisibility(View.GONE);
		    }
		    if (descriptionText != null) {
			descriptionText.setVisibility(View.GONE);
		    }
		} else {
		    if (descriptionHeading != null) {
			descriptionHeading.setVisibility(View.VISIBLE);
		    }
		    if (descriptionLine != null) {
			descriptionLine.setVisibility(View.VISIBLE);
		    }
		    if (descriptionText != null) {
			descriptionText.setText(trackInfoDescription);
			descriptionText.setVisibility(View.VISIBLE);
			// Scrolling is posted so it runs after the new text is laid out; scrolling earlier
			// would be limited by the old content height.
			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
			    scrollView.post(new Runnable() {
				@Override
				public void run() {
				    scrollView.scrollTo(0, trackInfoScrollY);
				}
			    });
			}
		    }
		}
	    }
	    break;
	case 3:
	    // The fallback is scheduled before any fetch starts, so the dialog shows basic details
	    // after 5000 ms if no result arrives first.
	    final AudioItem requestedItem = pendingItem;
	    if (requestedItem != null) {
		trackInfoFallback = new Audio563000_TrackInfoFallback(this, requestedItem);
		handler.postDelayed(trackInfoFallback, TRACK_INFO_TIMEOUT_MILLIS);
		if (requestedItem.type.isLiveStream()) {
		    // The metadata request is skipped when the item's URL equals lastBadUrl. An empty
		    // metadata record is shown instead.
		    if (isDifferentFromLastUrl(requestedItem.uri)) {
			pendingItem = requestedItem;
			MetadataFetchTask task = new MetadataFetchTask(new Audio563000_MetadataListener(this, requestedItem));
			metadataTask = task;
			final String[] metadataParams = { requestedItem.uri };
			task.execute(metadataParams);
		    } else {
			showTrackInfo(requestedItem, TrackMetadata.empty());
		    }
		} else {
		    pendingItem = requestedItem;
		    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
			// The result is posted to the handler, so it is handled on the main thread whichever
			// thread delivers it.
			@Override
			public void onTrackInfo(final String title, final String album, final String artist, final String year) {

			    if (handler != null) {
				handler.post(new Runnable() {
				    @Override
				    public void run() {
					new Audio563000_PlaylistInfoListener(Audio563000.this, requestedItem).onResult(new PlaylistInfo(title, artist, album, year));
				    } 
				});
			    }
			}
		    };
		    if (requestedItem.isAsset()) {
			AssetMetadataTask task = new AssetMetadataTask(listener);
			metadataTask = task;
			// Asset files are opened under the playlist folder when one is set; folder music and
			// uri a.mp3 open music/a.mp3.
			try {
			    String filename = requestedItem.uri;
			    String folder = playlist != null ? playlist.folder : null;
			    if (folder != null && !"".equals(folder)) {
				filename = folder + "/" + filename;
			    }
			    AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
			    final AssetFileDescriptor[] metadataParams = { assetFileDescriptor };
			    task.execute(metadataParams);
			} catch (IOException ie) {
			    ie.printStackTrace();
			    metadataTask = null;
			    pendingItem = null;
			    if (handler != null) {
				handler.post(new Audio563000_TrackInfoFallback(this, requestedItem));
			    }
			}
		    } else {
			StreamInfoTask task = new StreamInfoTask(listener);
			metadataTask = task;
			final String[] metadataParams = { requestedItem.uri };
			task.execute(metadataParams);
		    }
		}
	    } else {
		// Reaching this dialog with no pending item shows an error toast.
		if (handler != null) {
		    handler.post(new Audio563000_ErrorToast(this));
		}
	    }
	    break;
	default:
	    break;
	}
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

	// Checks the submenu entry matching the current shuffle and repeat modes each time the menu is
	// prepared.
	MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
	if (shuffleModeItem != null) {
	    SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
	    if (shuffleModeMenu != null) {
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		int menuItemId = -1;
		if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
		    menuItemId = R.id.shuffle_mode_off;
		} else {
		    menuItemId = R.id.shuffle_mode_on;
		}
		MenuItem item = shuffleModeMenu.findItem(menuItemId);
		if (item != null) {
		    item.setChecked(true);
		}
	    }
	}
	MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
	if (repeatModeItem != null) {
	    SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
	    if (repeatModeMenu != null) {
		Playlist.RepeatMode repeatMode = getRepeatMode();
		int menuItemId = R.id.repeat_mode_off;
		switch (repeatMode) {
		case OFF:
		    menuItemId = R.id.repeat_mode_off;
		    break;
		case ALL_TRACKS:
		    menuItemId = R.id.repeat_mode_all;
		    break;
		case ONE_TRACK:
		    menuItemId = R.id.repeat_mode_single;
		    break;
		default:
		    break;
		}
		MenuItem item = repeatModeMenu.findItem(menuItemId);
		if (item != null) {
		    item.setChecked(true);
		}
	    }
	}
	return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	switch (requestCode) {
	// Request codes 1, 2 and 3 become sound types 1, 2 and 4, the values setAsSound and
	// getSoundTypeName accept; a denial does nothing here.
	case 1:
	    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		setAsSound(pendingTrackPosition, 1);
	    } 
	    break;
	case 2:
	    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		setAsSound(pendingTrackPosition, 2);
	    } 
	    break;
	case 3:
	    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		setAsSound(pendingTrackPosition, 4);
	    }
	    break;
	default:
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	// The pending request is cleared in every case, including denial and codes handled by the
	// superclass.
	pendingRequestCode = -1;
	pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
	super.onRestart();
	// On return to an expandable playlist the manager's saved status decides the refresh: EXPANDED
	// expands again and SAVED reloads a copy up to one day old.
	if (playlistExpandable) {
	    AdHelper.resume();
	    PlaylistStatus status = Audio563000_PlaylistManager.readStatus(this);
	    if (status == PlaylistStatus.EXPANDED) {
		expandPlaylist();
	    } else if (status == PlaylistStatus.SAVED) {
		loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
	// Marks that the activity is being kept for a configuration change; onPause clears it.
	retainingConfig = true;
	return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

	super.onSaveInstanceState(savedInstanceState);
	// A pending item is saved so the progress dialog and its fetch can resume after recreation.
	if (pendingItem != null) {
	    savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
	}
	savedInstanceState.putString("LastBad7Html", lastBadUrl);
	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	// The scroll offset is read from the live view only while dialog 2 is showing.
	if (showingTrackInfo && trackInfoView != null) {
	    View scrollView = trackInfoView.findViewById(R.id.scrollview);
	    if (scrollView != null) {
		trackInfoScrollY = scrollView.getScrollY();
		savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
	    }
	}
	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
	savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
	savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
	savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
	
	super.onStart();
	// The player type is reread on each start.
	playerType = PodcastPreferences.getPlayerType(this);
	// Binding is requested once per start; serviceBindRequested covers the time before
	// onServiceConnected runs.
	if (!serviceBound) {
	    if (!serviceBindRequested) {
		serviceBindRequested = true;
		Intent intent = new Intent("com.lantavel.eminembestsongtop.audio.action.START", null, this, AudioService.class);
		intent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYER_TYPE", 0);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	    }
	}
	if (!cacheBound) {
	    bindService(new Intent("com.lantavel.eminembestsongtop.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}
	// Each receiver is registered only while its field is null, and onStop nulls them, so
	// registrations never stack.
	if (cacheReceiver == null) {
	    IntentFilter filter = new IntentFilter("com.lantavel.eminembestsongtop.AudioCache.broadcast.STATUS_CHANGE");
	    filter.addAction("com.lantavel.eminembestsongtop.AudioCache.broadcast.LOADED");
	    filter.addAction("com.lantavel.eminembestsongtop.AudioCache.broadcast.DELETED");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    cacheReceiver = new AudioCacheServiceReceiver();
	    broadcastManager.registerReceiver(cacheReceiver, filter);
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
		broadcastManager.registerReceiver(audioReceiver, filter);
	    }
	}
	if (ringtoneReceiver == null) {
	    IntentFilter filter = new IntentFilter("com.lantavel.eminembestsongtop.SetRingtoneService.RINGTONE_SET");
	    filter.addAction("com.lantavel.eminembestsongtop.SetRingtoneService.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    ringtoneReceiver = new SetRingtoneReceiver();
	    if (ringtoneReceiver != null) {
		broadcastManager.registerReceiver(ringtoneReceiver, filter);
	    } 
	}
	if (playlistManagerReceiver == null) {
	    IntentFilter filter = new IntentFilter("com.lantavel.eminembestsongtop.Audio563000.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    filter.addAction("com.lantavel.eminembestsongtop.Audio563000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    filter.addAction("com.lantavel.eminembestsongtop.Audio563000.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    filter.addAction("com.lantavel.eminembestsongtop.Audio563000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    filter.addAction("com.lantavel.eminembestsongtop.Audio563000.PlaylistManager.broadcast.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    playlistManagerReceiver = new PlaylistManagerReceiver();
	    if (playlistManagerReceiver != null) {
		broadcastManager.registerReceiver(playlistManagerReceiver, filter);
	    }
	}
	updatePlayerUi();
    }

    @Override
    public void onStop() {

	super.onStop();
	// An expandable playlist is written out unless the manager is already saving or expanding it.
	if (playlistExpandable) {
	    if (!Audio563000_PlaylistManager.isSavingOrExpanding(this)) {
		savePlaylistToDisk();
	    }
	}
	// The sync pass is cancelled because it reads the service fields that are dropped below.
	if (cacheSyncTask != null) {
	    cacheSyncTask.cancel(true);
	    cacheSyncTask = null;
	}
	stopTimeBlink();
	// A connection is unbound whether it was established or is still pending. Receivers are
	// unregistered and nulled so the next onStart registers them again.
	if (serviceBound || serviceBindRequested) {
	    unbindService(serviceConnection);
	    serviceBound = false;
	    serviceBindRequested = false;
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
	    broadcastManager.unregisterReceiver(audioReceiver);
	    audioReceiver = null;
	}
	if (ringtoneReceiver != null) {
	    broadcastManager.unregisterReceiver(ringtoneReceiver);
	    ringtoneReceiver = null;
	}
	if (playlistManagerReceiver != null) {
	    broadcastManager.unregisterReceiver(playlistManagerReceiver);
	    playlistManagerReceiver = null;
	}
	// These views are looked up again on the next start.
	trackTitleView = null;
	seekBar = null;
	stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {

	// -1 means no title color was found, so the controls keep their background.
	if (titleTextColor != -1) {
	    toolbarColor = titleTextColor;
	    LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
	    if (musicControls != null) {
		musicControls.setBackgroundColor(toolbarColor);
	    } 
	}
	applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void setContentView() {
	setContentView(R.layout.audio_main);
    }

    static private String getEventName() {
	// Returns audio_event.
	return "Audio".toLowerCase() + "_" + "event";
    }

    private String buildNowPlayingText(AudioItem audioItem) {

	String text = "";
	if (audioItem != null) {
	    String title = audioItem.title;
	    if (title != null && title.length() > 0) {
		String artist = audioItem.artist;
		String album = audioItem.album;
		String year = audioItem.year;
		boolean hasArtist = artist != null && artist.length() > 0;
		boolean hasAlbum = album != null && album.length() > 0;
		boolean hasYear = year != null && year.length() > 0;
		if (hasArtist || hasAlbum || hasYear) {
		    String details = title + " (";
		    if (hasArtist) {
			details = details + artist;
			if (hasAlbum) {
			    details = details + ", " + album;
			}
			if (hasYear) {
			    details = details + ", " + year;
			}
		    } else if (!hasAlbum) {
			if (hasYear) {
			    details = details + year;
			}
		    } else {
			details = details + album;
			if (hasYear) {
			    details = details + ", " + year;
			}
		    }
		    title = details + ")";
		}
		// Remote items append their URI after the title and a space; an item without a title uses
		// its URI alone.
		text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
	    } else {
		String url = audioItem.uri;
		if (url != null && url.length() > 0) {
		    text = audioItem.uri;
		}
	    }
	}
	// An empty text stays empty, so the caller can fall back to the station name.
	return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    private void requestSoundPermissionThenSet(int requestCode, int trackPosition) {

	pendingRequestCode = requestCode;
	pendingTrackPosition = trackPosition;
	if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
	    // When the system says a rationale is due, a dialog explains first and only its OK button
	    // asks for the permission; cancel or dismissal drops the request.
	    if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
		showPermissionDialog(getString(R.string.file_save_permission_request),
		new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
			    pendingRequestCode = -1;
			    pendingTrackPosition = -1;
			    break;
			case DialogInterface.BUTTON_POSITIVE:
			    ActivityCompat.requestPermissions(Audio563000.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
			    break;
			default:
			    pendingRequestCode = -1;
			    pendingTrackPosition = -1;
			    break;
			}
		    }
		},
		new DialogInterface.OnCancelListener() {
		    @Override
		    public void onCancel(DialogInterface dialog) {
			pendingRequestCode = -1;
			pendingTrackPosition = -1;
		    }
		});
		return;
	    }
	    ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
	    return;
	}
	// Permission is already held, so the sound is set at once, with code 3 mapped to alarm type 4.
	switch (requestCode) {
	case 1:
	    setAsSound(trackPosition, 1);
	    break;
	case 2:
	    setAsSound(trackPosition, 2);
	    break;
	case 3:
	    setAsSound(trackPosition, 4);
	    break;
	default:
	    break;
	}
	pendingRequestCode = -1;
	pendingTrackPosition = -1;
    }

    private void loadPlaylist(long maxAge) {

	Intent intent = new Intent("com.lantavel.eminembestsongtop.Audio563000.PlaylistManager.action.LOAD", null, this, Audio563000_PlaylistManager.class);
	intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME", "Audio563000_playlist.json");
	intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	startService(intent);
    }

    private void fillTrackInfo(AudioItem audioItem, TrackMetadata metadata) {

	String shoutcastText;
	if (metadata != null && metadata != TrackMetadata.empty()) {
	    String lineSeparator = System.getProperty("line.separator");
	    // A non-empty song title is placed below the item title after a blank line.
	    trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() : audioItem.title;
	    shoutcastText = new StringBuilder()
		.append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
		.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
		.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
		.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
		.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
	} else {
	    trackInfoTitle = audioItem.title;
	    shoutcastText = "";
	}
	trackInfoShoutcast = shoutcastText;
	trackInfoArtist = "";
	trackInfoAlbum = "";
	trackInfoYear = "";
	trackInfoDescription = audioItem.description;
    }

    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
	// The task fields are cleared at once, while the dialog work is posted to the main thread:
	// close dialog 3, drop the fallback, fill fields, reset scroll, show dialog 2.
	metadataTask = null;
	pendingItem = null;
	if (handler != null) {
	    handler.post(new Runnable() {
		@Override
		public void run() {
		    removeDialog(3);
		    removeTrackInfoFallback();
		    fillTrackInfo(audioItem, metadata);
		    trackInfoScrollY = 0;
		    showingTrackInfo = true;
		    showDialog(2);
		    // The return value is ignored. The call only reads lastBadUrl.
		    isDifferentFromLastUrl(audioItem.uri);
		}
	    });
	}
    }
    
    void removeThisTrackInfoFetchTask() {
	// cancel(true) also interrupts the task's worker thread if it is running.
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

    /** Drops the pending track-info fallback, once dialog 3 has ended another way. */
    void removeTrackInfoFallback() {
	handler.removeCallbacks(trackInfoFallback);
    }

    private final void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {

	if (playlist != null) {
	    playlist.shuffleMode = shuffleMode;
	    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
		playlist.shuffle();
	    }
	}
	Playlist servicePlaylist = null;
	if (audioService != null) {
	    servicePlaylist = audioService.getPlaylist();
	}
	if (servicePlaylist != null) {
	    servicePlaylist.shuffleMode = shuffleMode;
	    // The service's playlist is reshuffled only when its order differs from the screen's, so a
	    // shared instance shuffled above is not shuffled a second time.
	    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
		servicePlaylist.shuffle();
	    }
	}
	updateShuffleIcon(shuffleMode);
	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
		editor.putString("PLAYLIST_MODE", shuffleMode.name());
		// commit writes synchronously, so the next getShuffleMode read sees the new value.
		editor.commit();
	    }
	}
	if (toastMessage != null && toastMessage.length() > 0) {
	    showToast(toastMessage);
	}
    }
    
    private final void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

	ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
	if (shuffleIndicator != null) {
	    switch (shuffleMode) {
	    case SEQUENTIAL:
		shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		break;
	    case SHUFFLE:
		shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		break;
	    default:		
		shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	    }
	}
    }

    private final void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

	ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
	if (repeatIndicator != null) {
	    switch (repeatMode) {
	    case OFF:
		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		break;
	    case ONE_TRACK:
		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		break;
	    case ALL_TRACKS:
		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		repeatIndicator.setColorFilter(com.lantavel.eminembestsongtop.ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
		repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		break;
	    default:
		repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		break;
	    }
	}
    }
    
    private final void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

	if (audioService != null) {
	    audioService.setRepeatMode(repeatMode);
	}
	if (playlist != null) {
	    playlist.repeatMode = repeatMode;
	}
	updateRepeatIcon(repeatMode);
	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
		editor.putString("REPEAT_MODE", repeatMode.name());
		editor.commit();
	    }
	}
	if (message != null && message.length() > 0) {
	    showToast(message);
	}
    }
    
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
	// The same click listener serves OK and Cancel, so callers switch on which button was pressed.
	new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    private final void updatePlayPauseButtons(boolean isPlaying) {
	// Exactly one of play and pause is visible; pause shows only while the service is playing this
	// screen's playlist.
	boolean isPlayingAndRightPlaylist = isPlaying && isPlayingThisPlaylist();

	if (playButton == null) {
	    playButton = (ImageButton)findViewById(R.id.play);
	}
	if (playButton != null) {
	    if (isPlayingAndRightPlaylist) {
		playButton.setVisibility(View.GONE);
	    } else {
		playButton.setVisibility(View.VISIBLE);
	    }
	}
	if (pauseButton == null) {
	    pauseButton = (ImageButton)findViewById(R.id.pause);
	}
	if (pauseButton != null) {
	    if (isPlayingAndRightPlaylist) {
		pauseButton.setVisibility(View.VISIBLE);		
	    } else {
		pauseButton.setVisibility(View.GONE);
	    }
	}
    }

    /**
     * Starts a pass of the CacheSyncTask, in place of one that still runs.
     */
    private void syncCache() {
	if (cacheSyncTask != null) {
	    cacheSyncTask.cancel(true);
	}
	cacheSyncTask = new CacheSyncTask();
	cacheSyncTask.owner = this;
	cacheSyncTask.execute();
    }

    private boolean hasCachedFile(String key) {
	// False when the cache service is unbound or the key is null or empty; otherwise checks the
	// file at the service's path for that key.
	return audioCacheService != null && key != null && key.length() > 0 && new File(audioCacheService.getFilePath(key)).exists();
    }

    private boolean isDifferentFromLastUrl(String url) {

	// A null URL never counts as different; with lastBadUrl null, any non-null URL does.
	return url != null && !url.equals(lastBadUrl);
    }
   
    private final void requestWriteSettingsThenSet(final int type, final int trackPosition) {

	pendingRequestCode = type;
	pendingTrackPosition = trackPosition;
	showPermissionDialog(getString(R.string.write_settings_permission_request),
	new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
		    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		    Uri uri = Uri.parse("package:com.lantavel.eminembestsongtop");
		    intent.setData(uri);
		    startActivityForResult(intent, 50);
		    break;
		case DialogInterface.BUTTON_NEGATIVE:
		    pendingRequestCode = -1;
		    pendingTrackPosition = -1;
		    break;
		default:
		    pendingRequestCode = -1;
		    pendingTrackPosition = -1;
		    break;
		}
	    }
	},
	new DialogInterface.OnCancelListener() {
	    @Override
	    public void onCancel(DialogInterface dialog) {
		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	    }
	});
    }

    // Brings the service's playlist in line with a newly loaded copy of it, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {

	// Keeps the service's playing track selected when a reloaded or expanded playlist replaces the
	// old one, then gives the new list to the service.
	if (audioService != null && newPlaylist != null) {
	    Playlist servicePlaylist = audioService.getPlaylist();
	    if (servicePlaylist != null) {
		Playlist.checkConsistency();
		// A service playlist matching neither the old nor the new list belongs elsewhere, so the
		// method returns without touching the service.
		if (!servicePlaylist.matches((Object)playlist)) {
		    if (!servicePlaylist.matches(newPlaylist)) {
			return;
		    }
		    int index = servicePlaylist.getCurrentIndex();
		    // The current index is trusted only when the item at that index is the one playing;
		    // otherwise the playing item is found in the new list by identity, then by URI.
		    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null) {
			    index = newPlaylist.indexOf(currentItem);
			    if (index == -1) {
				index = newPlaylist.indexOfUri(currentItem.uri);
			    }
			} else {
			    index = -1;
			}
		    }
		    if (newPlaylist.isValidIndex(index)) {
			newPlaylist.setCurrentIndex(index);
		    }
		}
		// The new list inherits the service's playback state.
		newPlaylist.playerState = audioService.getState();
	    }
	    audioService.setPlaylist(newPlaylist);
	    audioService.startIndex = 0;
	}
    }

    private final void showToast(String message) {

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
    
    private final void applyThemeColors(int bodyTextColor) {

	// -1 takes the active color from the toolbar theme's primary color; any other value is used as
	// the active color directly.
	if (bodyTextColor == -1) {
	    int themeResId = com.lantavel.eminembestsongtop.ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
	    if (themeResId != 0) {
		activeColor = com.lantavel.eminembestsongtop.ThemeUtils.getPrimaryColor(com.lantavel.eminembestsongtop.ThemeUtils.getThemeStyle(this, themeResId));
	    }
	} else {
	    activeColor = bodyTextColor;
	}
	// The inactive color is derived as a contrast to the active one when a toolbar theme exists,
	// and equals it otherwise.
	inactiveColor = activeColor;
	int themeResId = com.lantavel.eminembestsongtop.ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
	if (themeResId != 0) {
	    inactiveColor = com.lantavel.eminembestsongtop.ThemeUtils.getContrastColor(com.lantavel.eminembestsongtop.ThemeUtils.getThemeStyle(this, themeResId), activeColor);
	}
	ImageView playButton = (ImageView)findViewById(R.id.play);
	if (playButton != null) {
	    playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView pauseButton = (ImageView)findViewById(R.id.pause);
	if (pauseButton != null) {
	    pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	TextView statusText = (TextView)findViewById(R.id.track_title);
	if (statusText != null) {
	    statusText.setTextColor(activeColor);
	}
	TextView currentTime = (TextView)findViewById(R.id.time_current);
	if (currentTime != null) {
	    currentTime.setTextColor(activeColor);
	}
	ImageView prevButton = (ImageView)findViewById(R.id.prev);
	if (prevButton != null) {
	    prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView nextButton = (ImageView)findViewById(R.id.next);
	if (nextButton != null) {
	    nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
	if (shuffleIndicator != null) {
	    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
	if (repeatIndicator != null) {
	    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	}
	TextView totalTime = (TextView)findViewById(R.id.time_total);
	if (totalTime != null) {
	    totalTime.setTextColor(activeColor);
	}
    }

    private void setAsSound(int trackPosition, int type) {

	// Checks run in order: storage mounted, playlist present, valid position, not a live stream,
	// and telephony for ringtones; each failure shows its own toast.
	if (isExternalStorageMounted()) {
	    if (playlist != null) {
		AudioItem audioItem;
		if (playlist.isValidIndex(trackPosition)) {
		    audioItem = playlist.getItem(trackPosition);
		} else {
		    audioItem = null;
		}
		if (audioItem != null) {
		    if (audioItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		    }
		    if (!hasTelephony() && type == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		    }
		    // The item, its folder and the sound type are handed to SetRingtoneService, which
		    // reports back by broadcast.
		    Intent intent = new Intent(this, SetRingtoneService.class);
		    intent.putExtra("com.lantavel.eminembestsongtop.SetRingtoneService.AUDIO_ITEM", audioItem);
		    intent.putExtra("com.lantavel.eminembestsongtop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		    intent.putExtra("com.lantavel.eminembestsongtop.SetRingtoneService.RINGTONE_TYPE", type);
		    startService(intent);
		    return;
		}
		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		return;
	    }
	    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    return;
	}
	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
	if (totalTimeView == null) {
	    totalTimeView = (TextView)findViewById(R.id.time_total);
	}
	if (totalTimeView != null) {
	    totalTimeView.setText(text);
	}
    }

    private void playTrackAt(int position) {

	// The index moves even when nothing can play, so the selection still follows the tap.
	if (playlist != null) {
	    playlist.setCurrentIndex(position);
	}
	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	// Playback needs a row at that position and a service instance; with either missing nothing
	// starts.
	if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
	    audioService.setPlaylist(playlist);
	    audioService.startIndex = 0;
	    audioService.prepare(false);
	    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    intent.putExtra("com.lantavel.eminembestsongtop.extra.TRACK_INDEX", position);
	    startService(intent);
	    trackTitleView = null;
	    // The play intent also serves as the bind intent when no connection is up yet, and the UI
	    // refresh then waits for onServiceConnected.
	    if (!serviceBound) {
		serviceBindRequested = true;
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		return;
	    }
	    updatePlayerUi();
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

    private String getSoundTypeName(int type) {
	int nameResId;
	// Type 1 is the ringtone, 2 the notification sound and 4 the alarm sound; any other value
	// throws, so callers translate request code 3 into 4.
	if (type != 4) {
	    switch (type) {
	    case 1:
		nameResId = R.string.ringtone;
		break;
	    case 2:
		nameResId = R.string.notification_sound;
		break;
	    default:
		throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
	    }
	} else {
	    nameResId = R.string.alarm_sound;
	}
	return getString(nameResId);
    }

    private void setTrackTitleText(String text) {
	// The text is kept in statusText even when the view is missing, so it is saved and reapplied.
	statusText = text;
	if (trackTitleView == null) {
	    trackTitleView = (TextView)findViewById(R.id.track_title);
	}
	if (trackTitleView != null) {
	    trackTitleView.setText(text);
	}
    }

    private void expandPlaylist() {

	Intent intent = new Intent("com.lantavel.eminembestsongtop.Audio563000.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio563000_PlaylistManager.class);
	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	builder.key = "Audio563000/playlist_3";
	builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
	builder.shuffleMode = getShuffleMode();
	builder.repeatMode = getRepeatMode();
	builder.className = getClass().getName();
	Audio563000_PlaylistManager.setCurrentPlaylist(builder.build());
	intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio563000_track_files);
	intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio563000_track_titles);
	intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio563000_track_descriptions);
	intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio563000_track_types);
	intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME", "Audio563000_playlist.json");
	intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(intent);
	startRefreshSpinner();
    }

    private void refreshPlaylistView() {

	if (recyclerView == null) {
	    return;
	}
	// The adapter is created once and later only given the new playlist.
	if (recyclerView.getAdapter() == null) {
	    recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio563000));
	} else {
	    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	    if (adapter != null) {
		adapter.setPlaylist(playlist);
	    }
	}
	restoreListPosition();
	if (playlist != null && audioService != null) {
	    if (autoPlayTrack >= 0) {
		// A pending autoplay starts only when the service is stopped, or paused on another
		// playlist; && binds tighter than ||, so a stopped service always qualifies.
		boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
		if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
		    playTrackAt(autoPlayTrack);
		}
		autoPlayTrack = -1;
	    } else {
		// With no autoplay pending, the method returns without clearing anything.
		if (!autoPlayPending) {
		    return;
		}
		boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
		if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
		    playTrackAt(0);
		}
	    }
	    autoPlayPending = false;
	}
    }

    private SharedPreferences getPrefs() {
	// This file holds the modes shared by the audio screens, while
	// the list position goes to this activity's own preferences.
	return getSharedPreferences("com.lantavel.eminembestsongtop.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
	// The stored preference wins; the playlist and then the service are consulted only when that
	// read yields null.
	Playlist.RepeatMode repeatMode = readRepeatMode();
	if (repeatMode == null) {
	    if (playlist != null) {
		repeatMode = playlist.repeatMode;
	    } else if (audioService != null) {
		repeatMode = audioService.getRepeatMode();
	    } else {
		repeatMode = Playlist.RepeatMode.OFF;
	    }
	}
	return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
	Playlist.ShuffleMode shuffleMode = readShuffleMode();
	// Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
	if (shuffleMode == null) {
	    if (playlist != null) {
		shuffleMode = playlist.shuffleMode;
	    } else if (audioService != null) {
		shuffleMode = audioService.getShuffleMode();
	    } else {
		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	    }
	}
	return shuffleMode;
    }

    private Playlist.RepeatMode readRepeatMode() {
	SharedPreferences prefs = getPrefs();
	// OFF is the default; valueOf throws IllegalArgumentException if the stored text names no
	// constant.
	return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode readShuffleMode() {
	SharedPreferences prefs = getPrefs();
	return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition() {
	// Reads the row saved by saveListPosition from this activity's own preferences, 0 when none.
	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	if (prefs != null) {
	    int listIndex = prefs.getInt("listIndex", 0);
	    if (layoutManager != null) {
		layoutManager.scrollToPosition(listIndex);
	    }
	}
    }

    private void saveListPosition() {
	if (layoutManager != null) {
	    int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
	    // -1 means no row is fully visible, which is saved as 0.
	    if (firstVisiblePosition == -1) {
		firstVisiblePosition = 0;
	    }
	    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
		    editor.putInt("listIndex", firstVisiblePosition);
		    if (playlist != null) {
			// The playlist's player state name and current index are saved with the list position.
			editor.putString("playerState", playlist.playerState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		    }
		    editor.commit();
		}
	    }
	}
    }

    private boolean isPlayingThisPlaylist() {
	return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
	// Write-settings access needs a runtime grant only from Android 6.0 (M); below that it is
	// always true.
	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	// A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE rules it out.
	return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshSpinner() {
	boolean startWhenReady;
	// Without a menu item the request is remembered and replayed when the options menu is built.
	if (refreshMenuItem != null) {
	    MenuItemCompat.expandActionView(refreshMenuItem);
	    startWhenReady = false;
	} else {
	    startWhenReady = true;
	}
	startProgressWhenReady = startWhenReady;
    }

    private void stopRefreshSpinner() {
	if (refreshMenuItem != null) {
	    MenuItemCompat.collapseActionView(refreshMenuItem);
	}
	startProgressWhenReady = false;
    }

    private void updatePlayerUi() {

	seekBar = (SeekBar)findViewById(R.id.seekbar);
	if (seekBar != null) {
	    if (audioService != null && isPlayingThisPlaylist()) {
		seekBar.setEnabled(true);
		if (audioService.isPrepared()) {
		    seekBar.setMax(audioService.getDuration());
		    // The service title replaces the label only when none is shown yet or it still reads
		    // no_track, so an error message is kept.
		    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
			setTrackTitleText(audioService.getNowPlayingText());
		    }
		    int position = audioService.getCurrentPosition();
		    String currentTime;
		    if (position != -1) {
			seekBar.setProgress(position);
			currentTime = TimeFormatter.format(position);
		    } else {
			seekBar.setProgress(0);
			currentTime = "0:00";
		    }
		    setCurrentTimeText(currentTime);
		    int duration = audioService.getDuration();
		    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
		    // The once-a-second progress polling is started only while playing.
		    if (audioService.isPlaying()) {
			seekBar.postDelayed(progressRunnable, 1000L);
		    }
		} else {
		    seekBar.setProgress(0);
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		    @Override
		    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			// Only user drags seek, and only when the service plays this playlist; the time label
			// follows the drag either way.
			if (fromUser && audioService != null) {
			    if (isPlayingThisPlaylist()) {
				audioService.seekTo(progress);
			    }
			    setCurrentTimeText(TimeFormatter.format(progress));
			}
		    }

		    @Override
		    public void onStartTrackingTouch(SeekBar bar) {
		    }

		    @Override
		    public void onStopTrackingTouch(SeekBar bar) {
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
	    setTrackTitleText(getString(R.string.no_track));
	    stopTimeBlink();
	    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    if (adapter != null) {
		adapter.notifyDataSetChanged();
	    }
	}
    }

    private void savePlaylistToDisk() {
	// The playlist is placed in the manager's static slot before the SAVE request starts.
	Intent intent = new Intent("com.lantavel.eminembestsongtop.Audio563000.PlaylistManager.action.SAVE", null, this, Audio563000_PlaylistManager.class);
	intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME", "Audio563000_playlist.json");
	Audio563000_PlaylistManager.setCurrentPlaylist(playlist);
	startService(intent);
    }

    private void updateModeIcons() {
	// Both icons follow the stored modes, so they can be refreshed at any time.
	updateShuffleIcon(getShuffleMode());
	updateRepeatIcon(getRepeatMode());
    }

    private void stopTimeBlink() {
	// Both the blinker and the label must exist; the label is forced visible so blinking never
	// leaves it hidden.
	if (timeBlinker != null && currentTimeView != null) {
	    timeBlinker.stop();
	    currentTimeView.setVisibility(View.VISIBLE);
	}
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

	    String action = intent.getAction();
	    if (!isPlayingThisPlaylist()) {
		return;
	    }
	    if ("com.lantavel.eminembestsongtop.broadcast.STATE_CHANGED".equals(action)) {
		String stateName = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.STATE");
		intent.getIntExtra("com.lantavel.eminembestsongtop.extra.PLAYER_TYPE", 0);
		// The state extra is parsed by enum name; Paused starts the blinking time label and
		// Stopped resets the bar and clears the title unless it already reads no_track.
		switch (AudioService.PlaybackState.valueOf(stateName)) {
		case Playing:
		    updatePlayerUi();
		    updatePlayPauseButtons(true);
		    stopTimeBlink();
		    break;
		case Paused:
		    updatePlayPauseButtons(false);
		    if (timeBlinker != null) {
			timeBlinker.start();
		    }
		    break;
		case Stopped:
		    if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		    }
		    if (seekBar != null) {
			seekBar.setProgress(0);
		    }
		    setCurrentTimeText("0:00");
		    updatePlayPauseButtons(false);
		    stopTimeBlink();
		    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
			setTrackTitleText("");
		    }
		    break;
		case Preparing:
		    if (audioService != null) {
			setTrackTitleText(audioService.getNowPlayingText());
		    }
		    updatePlayPauseButtons(true);
		    stopTimeBlink();
		    if (seekBar != null) {
			seekBar.setProgress(0);
		    }
		    setCurrentTimeText("0:00");
		    break;
		default:
		    break;
		}
		// Each state change reruns the cache pass so row download and play states follow playback.
		syncCache();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
		    adapter.notifyDataSetChanged();
		}
	    } else if ("com.lantavel.eminembestsongtop.broadcast.POSITION_CHANGED".equals(action)) {
		if (seekBar != null) {
		    int currentPosition = intent.getIntExtra("com.lantavel.eminembestsongtop.extra.SEEK_POSITION", 0);
		    seekBar.setProgress(currentPosition);
		    setCurrentTimeText(TimeFormatter.format(currentPosition));
		}
	    } else if ("com.lantavel.eminembestsongtop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		String title = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.NOW_PLAYING_TEXT");
		// An empty text shows no_track; a text arriving while the service is stopped and a title
		// is shown blanks the label instead.
		if (title == null || title.length() == 0) {
		    title = getString(R.string.no_track);
		} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
		    title = "";
		}
		setTrackTitleText(title);
	    } else if ("com.lantavel.eminembestsongtop.broadcast.ERROR".equals(action)) {
		// Errors replace the title with the service's message.
		String status = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.ERROR_MESSAGE");
		if (status != null) {
		    setTrackTitleText(status);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

	    String action = intent.getAction();
	    if ("com.lantavel.eminembestsongtop.Audio563000.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		// playing is true when the service exists and either has no playlist or holds one matching
		// the old playlist, so the new list is handed over only then.
		boolean playing = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
		Playlist.RepeatMode currentRepeatMode = getRepeatMode();
		Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
		Playlist p = Audio563000_PlaylistManager.getCurrentPlaylist();
		if (p != null) {
		    playlist = p;
		    playlist.repeatMode = currentRepeatMode;
		    playlist.shuffleMode = currentShuffleMode;
		    syncServicePlaylist(playlist);
		    refreshPlaylistView();
		    updateModeIcons();
		    // A loaded playlist is saved again; an expanded one is not, because the expand request
		    // already asked the manager to save.
		    savePlaylistToDisk();
		    if (playing) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		    }
		    updatePlayerUi();
		    if (audioService != null) {
			if (isPlayingThisPlaylist()) {
			    if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (timeBlinker != null) {
				    timeBlinker.start();
				}
			    }
			}
		    }
		}
	    } else if ("com.lantavel.eminembestsongtop.Audio563000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		// No usable saved copy exists, so the playlist is rebuilt from the resource arrays.
		expandPlaylist();
	    } else if ("com.lantavel.eminembestsongtop.Audio563000.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		boolean playing = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
		Playlist.RepeatMode currentRepeatMode = getRepeatMode();
		Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
		Playlist p = Audio563000_PlaylistManager.getCurrentPlaylist();
		if (p != null) {
		    playlist = p;
		    playlist.repeatMode = currentRepeatMode;
		    playlist.shuffleMode = currentShuffleMode;
		    syncServicePlaylist(playlist);
		    refreshPlaylistView();
		    updateModeIcons();
		    if (playing) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		    }
		}
		stopRefreshSpinner();
	    } else if ("com.lantavel.eminembestsongtop.Audio563000.PlaylistManager.broadcast.ERROR".equals(action)) {
		String status = intent.getStringExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.STATUS");
		if (status != null) {
		    // Only an expand failure stops the spinner; other statuses are ignored.
		    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
		    switch (playlistStatus) {
		    case ERROR_EXPANDING:
			stopRefreshSpinner();
			break;
		    default:
			break;
		    }
		}
	    }
	}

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
    
    final class CacheSyncTask extends AsyncTask {

	/**
	 * Set by syncCache before execute.
	 */
	Audio563000 owner;

	@Override
	protected final Object doInBackground(Object[] params) {

	    // Becomes true when any entry is changed, telling onPostExecute to redraw the rows.
	    boolean saved = false;
	    if (owner.playlist != null && owner.audioCacheService != null) {
		boolean storageAvailable = NetworkUtils.isStorageAvailable();
		boolean networkAvailable = NetworkUtils.isAvailable();
		if (owner.audioService != null) {
		    boolean playingThisPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
		    // When the service plays another playlist, an empty item stands in as the comparison
		    // item.
		    AudioItem currentItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
		    int count = owner.playlist.size();
		    for (int i = 0; i < count && !isCancelled(); ++i) {
			AudioItem audioItem = owner.playlist.getItem(i);
			if (audioItem != null) {
			    String fromUri = audioItem.uri;
			    boolean sameTrack = audioItem.isSameAs(currentItem);
			    if (owner.audioCacheService.containsEntry(fromUri)) {
				CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);
				if (cacheItem.available) {
				    // An entry stays available only while the cache's storage is there and its file still
				    // exists on disk.
				    if (!storageAvailable || !owner.hasCachedFile(cacheItem.fileName)) {
					owner.audioCacheService.setAvailable(fromUri, false);
					saved = true;
				    }
				} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				    if (storageAvailable && owner.hasCachedFile(cacheItem.fileName)) {
					owner.audioCacheService.setAvailable(fromUri, true);
				    } else {
					owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
				    }
				    saved = true;
				}
				CacheItem.CacheState cacheState = cacheItem.state;
				// Queued downloads start only when a network is connected, and never for live or
				// non-cacheable items.
				if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
				    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					owner.audioCacheService.downloadFile(audioItem.uri);
				    }
				} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !sameTrack)) {
				    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
				    saved = true;
				}
			    } 
			    // The current track's row is marked STREAMING or PLAYING while the service plays,
			    // and PAUSED while it is paused.
			    if (playingThisPlaylist && sameTrack) {
				if (owner.audioService.isPlaying()) {
				    if (owner.audioService.isStreaming()) {
					owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
				    } else {
					owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
				    }
				    saved = true;
				} else if (owner.audioService.isPaused()) {
				    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
				    saved = true;
				}			
			    }
			}
		    }
		} else {
		    // Without a service only file availability is checked; no play states change.
		    int count = owner.playlist.size();
		    for (int i = 0; i < count && !isCancelled(); ++i) {
			AudioItem audioItem = owner.playlist.getItem(i);
			if (audioItem != null) { 
			    String fromUri = audioItem.uri;
			    if (owner.audioCacheService.containsEntry(fromUri)) {
				CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);
				if (cacheItem.available) {
				    if (!storageAvailable || !owner.hasCachedFile(cacheItem.fileName)) {
					owner.audioCacheService.setAvailable(fromUri, false);
					saved = true;
				    }
				} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				    if (storageAvailable && owner.hasCachedFile(cacheItem.fileName)) {				    
					owner.audioCacheService.setAvailable(fromUri, true);
				    } else {
					owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
				    }
				    saved = true;
				}					
			    }
			}
		    }
		}
	    }
	    return Boolean.valueOf(saved);
	}

	@Override
	protected final void onCancelled() {
	}	
	
	@Override
	protected final void onPostExecute(Object changedFlag) {
	    Boolean flag = (Boolean)changedFlag;
	    // Rows are redrawn only for a pass that finished uncancelled and changed something.
	    if (!isCancelled() && flag.booleanValue()) {
		if (owner.recyclerView != null) {
		    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
		    if (adapter != null) {
			adapter.notifyDataSetChanged();
		    }
		}
	    }
	}

    }

}
