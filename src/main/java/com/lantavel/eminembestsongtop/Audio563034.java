/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle, repeat and seek
 * controls, and runs the playback through a bound AudioService. The playlist is either built at
 * once from resource arrays or requested from Audio563034_PlaylistManager, whose local broadcasts
 * bring the loaded or expanded playlist back to PlaylistManagerReceiver. The receiver passes it to
 * the list adapter and the service. Commands go out as intents started on AudioService, and its
 * state broadcasts flow back through AudioServiceReceiver to update the seek bar, times, title and
 * buttons. onStart binds both services and registers the receivers; onStop saves the playlist and
 * undoes that setup.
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

/**
 * Acts as the click listener for the control buttons and as both PlaylistAdapter callbacks;
 * refreshList passes the activity to the adapter for each role, so list taps and long-press menus
 * come back to onItemClick and onCreateItemContextMenu.
 */
public class Audio563034 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	static final private String EVENT_CATEGORY_CONTENT = "Audio";

	/**
	 * Managed dialog ids for showDialog and removeDialog. The "getting" dialog starts the metadata
	 * fetch from onPrepareDialog, and the info dialog shows whatever showTrackInfo stored in the
	 * trackInfo fields.
	 */
	static final private int DIALOG_ID_TRACK_INFO = 2;
	static final private int DIALOG_ID_GETTING_TRACK_INFO = 3;

	/**
	 * These values have three uses: they are stored in pendingRequestType, passed as the request
	 * code to requestPermissions, and matched again in onRequestPermissionsResult to pick the
	 * RingtoneManager type.
	 */
	static final private int AUDIO_REQUEST_SET_RINGTONE = 1;
	static final private int AUDIO_REQUEST_SET_NOTIFICATION_SOUND = 2;
	static final private int AUDIO_REQUEST_SET_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it, re-checks
	 * canWriteSettings and resumes the pending sound request.
	 */
	static final private int CHANGE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Context-menu group ids. onContextItemSelected switches on the group, while the item id of
	 * each entry carries the playlist position it was built for.
	 */
	static final private int GROUP_ID_AUDIO_REQUEST_SET_RINGTONE = 1;
	static final private int GROUP_ID_AUDIO_REQUEST_SET_NOTIFICATION_SOUND = 2;
	static final private int GROUP_ID_AUDIO_REQUEST_SET_ALARM_SOUND = 3;
	static final private int GROUP_ID_SHARE = 4;
	static final private int GROUP_ID_TRACK_INFO = 6;
	static final private int GROUP_ID_CACHE_AND_PLAY = 11;
	static final private int GROUP_ID_CACHE_ITEM = 12;
	static final private int GROUP_ID_CANCEL_CACHE_ITEM = 13;
	static final private int GROUP_ID_PLAY = 14;
	static final private int GROUP_ID_ADD_TO_PLAYLIST = 15;
	static final private int GROUP_ID_PAUSE = 16;
	static final private int GROUP_ID_STOP = 17;
	static final private int GROUP_ID_RESTART = 18;
	static final private int GROUP_ID_UNCACHE_ITEM = 19;

	// Marker for a colour that has not been resolved from the theme yet
	static final private int UNSET_COLOR = -536870913;
	
	private static boolean initialized = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether a parent activity can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Background colour applied to the controls bar once onToolbarSwatchReady delivers a colour
	 * other than -1.
	 */
	private int toolbarColor;
	/**
	 * Last text put in the title view. It is kept even when the view is missing, saved in the
	 * instance state, and compared with the no_track string to decide whether a new title may
	 * replace it.
	 */
	private String statusText;
	/**
	 * Set when serviceConnection connects and cleared in onDestroy. While it is null, the play,
	 * pause and stop controls do nothing.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True only between a cache-service connection and its disconnection or the unbind in onStop;
	 * onStart binds again while it is false.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * The four receiver fields are registered in onStart only when null, and onStop unregisters
	 * them and sets them back to null, so each start/stop cycle registers each receiver once.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The sync pass currently running, if any. syncCache replaces it and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Root view of the track-info dialog. onPrepareDialog fills its widgets and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's ScrollView. It is saved with the instance state and
	 * restored by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track-info dialog; an empty or null field hides that section. They
	 * survive recreation through the saved instance state.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Track whose info is being fetched. A non-null value means a fetch is in progress; it is
	 * saved as a parcelable, and showTrackInfo, a cancel or onDestroy clears it.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/** Shows the track's own details if the fetch has not ended in time. */
	private Runnable trackInfoFallback;
	/**
	 * Delay before trackInfoFallback runs: 5000 ms, so a fetch that has not answered after five
	 * seconds falls back to the item's own details.
	 */
	static final long TRACK_INFO_TIMEOUT_MILLIS = 5000;
	/**
	 * Compared by isNewBadUrl: a live stream whose URI equals this value is not fetched online,
	 * and the dialog shows empty metadata at once.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the track resources describe a playlist that the manager must load or expand
	 * rather than one built directly; it controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play the first track once playlist and service are both ready. It is cleared in
	 * onCreate and after it is acted on.
	 */
	private boolean autoPlayOnLoad;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh action. It is set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showTrackInfo until the info dialog is confirmed or cancelled. onPrepareDialog
	 * only fills the dialog while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi pendingLoader;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;
	int themeIndex = -1;
	/**
	 * Pending sound request type and playlist position kept across permission prompts; -1 in
	 * either means no request is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int primaryColor = UNSET_COLOR;
	private int accentColor = UNSET_COLOR;
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean timeBlinkOn = false;
	/**
	 * Created with the activity, so its callbacks run on the thread that constructed it; it
	 * carries the fallback timer and the posted dialog work.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. refreshList or
	 * the service connection consumes it once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the analytics event name from the category, for example "Audio" becomes
	 * "audio_event".
	 */
	private static String getEventName()
	{
		return EVENT_CATEGORY_CONTENT.toLowerCase() + "_" + "event"; 
	}
	
	/**
	 * A colour of -1 asks for the primary colour of the toolbar theme; if no theme is found,
	 * primaryColor keeps its previous value. The accent is the theme's contrast colour against the
	 * primary, or the primary itself without a theme. The primary tints the transport buttons,
	 * title and both times; the accent tints the shuffle and repeat indicators.
	 */
	private void applyColorScheme(int color)
	{
		if (color == -1)
		{
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			
			if (resId != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, resId));
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}	
	
		// The accent defaults to the primary so the indicators still get a tint when the toolbar
		// theme attribute is missing.
		accentColor = primaryColor;
		
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		
		if (resId != 0)
		{
			accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeStyle(this, resId), primaryColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		
		if (playButton != null)
		{
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}		
		
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(primaryColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		
		if (timeView != null)
		{
			timeView.setTextColor(primaryColor);
		}
		
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		
		if (prevButton != null)
		{
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		
		if (nextButton != null)
		{
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		
		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (repeatButton != null)
		{
			repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView durationView = (TextView) findViewById(R.id.time_total);
		
		if (durationView != null)
		{
			durationView.setTextColor(primaryColor);
		}
	}
	
	/**
	 * From API 23 on, changing system sounds needs the user-granted WRITE_SETTINGS, which
	 * Settings.System.canWrite reports. Older versions grant it at install, so the method returns
	 * true there.
	 */
	private boolean canWriteSettings()
	{
		boolean result;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		else
		{
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
	 * The result arrives as a PLAYLIST_EXPANDED broadcast (or an ERROR one), and both end the
	 * refresh animation started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.lantavel.eminembestsongtop.Audio563034.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio563034_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		
		builder.key = "Audio563034/playlist_6";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		// The key, modes and class name reach the manager through its static current-playlist slot
		// rather than the intent, so this must happen before startService.
		Audio563034_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio563034_track_files);
		intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio563034_track_titles);
		intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio563034_track_descriptions);
		intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio563034_track_types);
		intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME", "Audio563034_playlist.json");
		intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on the first call and swaps the playlist on later calls, then restores
	 * the saved scroll position. Auto-play happens only with both playlist and service present;
	 * when the service is missing, serviceConnection does it on connect.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio563034));
		}
		else
		{
	    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	    	
	    	if (adapter != null)
	    	{
				adapter.setPlaylist(playlist);
	    	}			
		}
		
		restoreListPosition();
		
		// A track from the launch intent takes priority over autoPlayOnLoad. Playback starts only
		// when the service is stopped, or paused on a different playlist, so a track paused in
		// this same playlist is not restarted.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean isExistingPlaylist = playlist.matches(audioService.getPlaylist());
				
				if ((audioService.isStopped()) || (audioService.isPaused() && ! isExistingPlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			}
			else if (autoPlayOnLoad)
			{
				boolean isExistingPlaylist = playlist.matches(audioService.getPlaylist());
				
				if ((audioService.isStopped()) || (audioService.isPaused() && ! isExistingPlaylist))
				{
					playTrackAt(0);
				}
			}
			else
			{
				return;
			}
			
			autoPlayOnLoad = false;
		}
	}
	
	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the
	 * indicator, and saves the mode name under PLAYLIST_MODE. The options menu passes null text,
	 * so it changes mode without a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		boolean isExistingPlaylist;
		
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;		
		
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				isExistingPlaylist = false;
				
				if (playlist != null)
				{
					// Skips a second shuffle when the service's playlist already has the order
					// just produced in the activity's playlist, so both stay in the same order.
					isExistingPlaylist = servicePlaylist.hasSameOrder(playlist);
				}

				if ( ! isExistingPlaylist)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);

		// getShuffleMode reads this saved value first, so the choice outlives the activity and
		// also decides the next toggle in onClick.
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}
	
	/**
	 * SHUFFLE keeps the current drawable and uses the primary colour to show the mode is on;
	 * SEQUENTIAL and any other mode reset the drawable and use the accent colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (shuffleButton != null)
		{
			int color;
		
			switch (mode)
			{
				case SHUFFLE:
					color = primaryColor;
					break;
			
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
			
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);	
					return;
			}
			
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);	
		}	
	}
	
	/**
	 * Reads the first visible row saved by saveListPosition from the activity's own preferences;
	 * it defaults to 0, the top of the list.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	 	
		if (prefs != null)
		{
	        int listIndex = prefs.getInt("listIndex", 0);
	        
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row. NO_POSITION, for example with an empty list, is stored
	 * as 0. The player state and current track are also stored when a playlist exists.
	 */
	private void saveListPosition()
	{
		if (layoutManager == null)
		{
			return;
		}
		
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		
		if (index == RecyclerView.NO_POSITION)
		{
			index = 0;
		}

	 	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	 	
	 	if (prefs != null)
	 	{
	 		SharedPreferences.Editor editor = prefs.edit();
	 		
	 		if (editor != null)
	 		{
	 			editor.putInt("listIndex", index);
	 			
	 			if (playlist != null)
	 			{
	 				editor.putString("playerState", playlist.playerState.name());
	 				editor.putInt("currentTrack", playlist.getCurrentIndex());
	 			}
	 			
	 			editor.commit();
	 		}
	 	}    	
	}
	
	/**
	 * True only when the service is bound and its playlist matches this one. Prev, next, seeking
	 * and the broadcast receiver use it to tell this activity's playback from another playlist's.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Applies the mode to service and playlist, updates the indicator, and saves it under
	 * REPEAT_MODE in the same preference file as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}
	
	/**
	 * Named preference file that holds REPEAT_MODE and PLAYLIST_MODE; it is separate from the
	 * per-activity preferences used for the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.lantavel.eminembestsongtop.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * OFF and the default case use the accent colour. ONE_TRACK and ALL_TRACKS end with the
	 * primary colour in SRC_IN mode, and ONE_TRACK switches to the repeat-one icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (repeatView != null)
		{
			int color;
			
			switch (mode)
			{
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
					
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = ThemeUtils.getColorAttr(this, R.attr.colorPrimary);
					repeatView.setColorFilter(color);
					color = primaryColor;
					break;
					
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);	
					return;
			}
			
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);	
		}
	}
	
	/**
	 * With nothing saved the mode is OFF. A stored name that is not a RepeatMode constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
	
		if (prefs != null)
		{
			String modeName = Playlist.RepeatMode.OFF.name();
			String prefName = "REPEAT_MODE";
			
			modeName = prefs.getString(prefName, modeName);
			
			return Playlist.RepeatMode.valueOf(modeName);
		}
			
		return null;
	}
	
	/**
	 * The saved preference comes first; otherwise the activity's playlist, then the service, then
	 * OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	/**
	 * With nothing saved the mode is SEQUENTIAL; as with the repeat mode, an unknown stored name
	 * makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
		{
			return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		return null;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;	
	}
	
	/**
	 * Treats a device as a phone when the TelephonyManager is missing, and otherwise when its
	 * phone type is not PHONE_TYPE_NONE. A false result hides the ringtone menu entry and blocks
	 * setting a ringtone.
	 */
	private boolean hasTelephony()
	{
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		if (tm != null)
		{
			result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		
		return result;
	}

	/**
	 * Expands the refresh item's action view, which shows progress. Before the options menu exists
	 * it only records the request, and onCreateOptionsMenu starts the animation when the item
	 * appears.
	 */
	private void startRefreshAnimation()
	{
		boolean startWhenReady;
		
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		}
		else
		{
			startWhenReady = true;
		}
		
		startProgressWhenReady = startWhenReady;
	}
	
	/**
	 * Clears the deferred request as well, so a menu created later does not start a stale
	 * animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		startProgressWhenReady = false;
	}
	
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * One Toast is reused, so quick repeated toggles replace its text instead of queueing several
	 * toasts. Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
	
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Looks the view up lazily because playTrackAt and onStop drop the reference; statusText is
	 * updated even when no view is found.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
	
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}
	
	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * Re-finds the seek bar each time, because onStop clears it. Without a bound service, or while
	 * the service plays another playlist, it resets to an idle state and returns. Otherwise it
	 * fills in duration, position and title once the service is prepared, installs the seek
	 * listener, and sets the play/pause buttons.
	 */
	private void updateUi()
	{
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        if (seekBar != null)
        {
	        if ((audioService == null) || ( ! isPlayingCurrentPlaylist()))
	        {
	        	seekBar.setEnabled(false);
	        	seekBar.setProgress(0);
	        	updatePlayPauseButtons(false);
	        	setCurrentTimeText("0:00");
	        	setTotalTimeText("0:00");
	        	setTrackTitle(getString(R.string.no_track));
	        	stopTimeBlink();     	
	        	
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
	        	
	        	return;
	        }
	        
	        seekBar.setEnabled(true);
	        
	        // Until the service reports prepared, the duration is unknown, so the bar stays at 0
	        // and no progress ticks are scheduled.
	        if (audioService.isPrepared())
	        {
	        	seekBar.setMax(audioService.getDuration());
	        	
	        	// A title already set by a broadcast or error message is kept; the service's text
	        	// only replaces a missing or no_track title.
	        	if ((trackTitleView == null) 
		        		|| (statusText == null) 
		        		|| statusText.equals(getString(R.string.no_track)))
		        {
		        	setTrackTitle(audioService.getNowPlayingText());
		        }
	        	
		        int intValue;
		        String stringValue;
		        
		        intValue = audioService.getCurrentPosition();
		        
		        // A position or duration of -1 means the service has none yet and is shown as
		        // "0:00".
		        if (intValue != -1)
		        {
			        seekBar.setProgress(intValue);
			        stringValue = TimeFormatter.format(intValue);
		        }
		        else
		        {
			        seekBar.setProgress(0);
		        	stringValue = "0:00";
		        }
	        	
	        	setCurrentTimeText(stringValue);

	        	intValue = audioService.getDuration();
	        	
	        	if (intValue != -1)
	        	{
	        		stringValue = TimeFormatter.format(intValue);
	        	}
	        	else
	        	{
	        		stringValue = "0:00";
	        	}

	        	setTotalTimeText(stringValue);

	    		// Starts the once-a-second refresh; each progressUpdater run posts itself again
	    		// while playback continues.
	    		if (audioService.isPlaying())
	    		{
	    			seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
	    		}
	        }
	        else
	        {
	        	seekBar.setProgress(0);
	        }
			
			// Seeks only on user drags, and only when the service is playing this playlist; the
			// elapsed-time text still follows the thumb in every user drag.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser)
					{
						if (null != audioService)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				}
	
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
			
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
        }
	}
	
	/**
	 * Polls the service position every second. The chain ends when playback stops, the service is
	 * gone, or onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable() 
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getCurrentPosition();
		
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
					
					return;
				}
			}
		}
	};
	
	/**
	 * Builds share text from the item. The title gets a bracketed list of whichever of artist,
	 * album and year are non-empty, so title "Intro" with album "Live" and nothing else gives
	 * "Intro (Live)", and artist "A" with album "B" gives "Intro (A, B)". Remote items get their
	 * URI appended after a space, and an item without a title uses only its URI.
	 */
	private String describeItem(AudioItem item)
	{
		String nameString = "";
		
		if (item != null)
		{
			String title = item.title;
			
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				
				if (haveArtist || haveAlbum || haveYear)
				{
					title += " (";
					
					if (haveArtist)
					{
						title += artist;
						
						if (haveAlbum)
						{
							title += ", " + album;
						}
						
						if (haveYear)
						{
							title += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						title += album;
						
						if (haveYear)
						{
							title += ", " + year;
						}
					}
					else if (haveYear)
					{
						title += year;
					}

					title += ")";
				}
				
				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						nameString = title + " ";
					}
					else
					{
						nameString = title;
					}
					
					nameString += item.uri;
				}
				else
				{
					nameString = title;
				}
			}
			else
			{
				String url = item.uri;
				
				if ((url != null) && (url.length() > 0))
				{
					nameString = item.uri;
				}
			}
		}
		
		// An item with no title and no URI gives an empty text, and the caller names the template.
		return nameString.length() > 0 ? getString(R.string.listening_to, nameString) : nameString;
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		
		return getString(resId);
	}

	/**
	 * Selects the index and fetches the item through the adapter, so recyclerView must already
	 * have one. Nothing happens without an item or a service. Otherwise the service receives this
	 * playlist, is prepared, and is sent a play intent with the track index.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		
		if (adapter != null)
		{
			item = adapter.getItem(index);
		}
		
		if (item != null)
		{
			if (audioService != null)
			{
		    	audioService.setPlaylist(playlist);
		    	audioService.startIndex = 0;
		    	audioService.prepare(false);
		    	
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				intent.putExtra("com.lantavel.eminembestsongtop.extra.TRACK_INDEX", index);
				startService(intent);
				// Cleared so the next setTrackTitle looks the view up again.
				trackTitleView = null;
				
				// While the connection is down the play intent is also used to bind, and
				// serviceConnection refreshes the UI on connect; otherwise the UI is refreshed
				// now.
				if ( ! serviceBound)
				{
					bindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateUi();
		        }
			}
		}
	}
	
	private boolean isNewBadUrl(String uri)
	{
		boolean result = false;
		
		if (uri != null)
		{
			// A null argument is never "new". Any other value counts as new until it equals
			// lastBadUrl.
			if ( ! uri.equals(lastBadUrl))
			{
				result = true;
			}
		}
		
		return result;
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track selected
	private void attachPlaylistToService(Playlist newPlaylist)
	{
		// Only acts when both a service and a new playlist exist. If the service holds a playlist
		// matching neither the old nor the new one, the method returns early and leaves the
		// service on its own playlist.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null)
			{
				Playlist.checkConsistency();
				
				// A service playlist matching the activity's previous playlist keeps its selection
				// as is; only the player state is copied below.
				if ( ! servicePlaylist.matches((Object) playlist))
				{
					if ( ! servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					
					int index = servicePlaylist.getCurrentIndex();
					
					// The service's index is reused only when it still points at the item being
					// played. Otherwise the item is looked up in the new playlist, first as an
					// item and then by URI. Example: the service is on index 3 but plays an item
					// now at position 5, so index 5 becomes current.
					if ((index == -1) || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// Copies the live player state so the list shows the track as playing or paused,
				// even when the index was left alone.
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/** Drops the pending fallback, once the fetch has ended another way. */
	void removeTrackInfoFallback()
	{
		handler.removeCallbacks(trackInfoFallback);
	}

	/**
	 * Receives either fetched metadata or the empty value. The fallback, task and pending item are
	 * cleared first so a later timeout or cancel cannot act on a finished fetch. The dialog work
	 * is posted to the handler so it runs on the handler's thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata meta)
	{
		removeTrackInfoFallback();
		trackInfoTask = null;
		gettingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
			    	removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
				
					// Empty metadata is detected by comparing references with
					// TrackMetadata.empty(); in that case only the item's own title and
					// description are shown.
					if ((meta != null) && (meta != TrackMetadata.empty()))
					{
						String separator = System.getProperty("line.separator");
	
						if (meta.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + separator + separator + meta.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
	
						String format;
						
						// The stream section lists the online or offline status, then current and
						// unique listeners, peak, maximum and bitrate, each on its own line.
						if (meta.streamStatus != 0)
						{
							format = getString(R.string.metadata_status_online) + separator;
						}
						else
						{
							format = getString(R.string.metadata_status_offline) + separator;
						}
						
						format += 
								getString(R.string.metadata_current_listeners, 
								meta.currentListeners, meta.uniqueListeners) + separator + 
								getString(R.string.metadata_peak_listeners, meta.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, meta.maxListeners) + separator +
								getString(R.string.metadata_bitrate, meta.bitrate);
						
						trackInfoShoutcast = format;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
	
					// Artist, album and year are always cleared here, so this dialog never shows
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);
					isNewBadUrl(item.uri);
				}
			});
		}
	}
	
	/**
	 * Also makes the time view visible again, because a blink may have left it hidden. Nothing
	 * happens before the view has been looked up.
	 */
	private void stopTimeBlink()
	{
		if ((timeBlinker != null) && (currentTimeView != null))
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The pause button shows only when playback is running and the service is on this playlist, so
	 * passing true for another playlist still shows the play button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPauseButton;
		
		if (isPlaying && (isPlayingCurrentPlaylist()))
		{
			showPauseButton = true;
		}
		else
		{
			showPauseButton = false;
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			if (showPauseButton)
			{
				playButton.setVisibility(android.view.View.GONE);
			}
			else
			{
				playButton.setVisibility(android.view.View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			if (showPauseButton)
			{
				pauseButton.setVisibility(android.view.View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(android.view.View.GONE);
			}
		}
	}
	
	/**
	 * Both buttons share clickListener, which tells them apart by the which argument; back or
	 * tapping outside calls cancelListener.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The request is stored first, so an asynchronous permission answer can finish it later. When
	 * storage access is already granted the sound is set at once and the request cleared.
	 * Otherwise a rationale dialog or the system prompt follows, with the request type as request
	 * code.
	 */
	private void setItemSoundWithPermission(int type, int position)
	{
		pendingRequestType = type;
		pendingItemIndex = position;
	
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			switch (type)
			{
				case AUDIO_REQUEST_SET_RINGTONE:
					setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case AUDIO_REQUEST_SET_NOTIFICATION_SOUND:
					setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case AUDIO_REQUEST_SET_ALARM_SOUND:
					setItemAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
	
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
		else
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored type as request code, so
								// onRequestPermissionsResult can tell which kind of sound was
								// asked for.
								ActivityCompat.requestPermissions(Audio563034.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}					
				};
				
				showChoiceDialog(message, clickListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
	}
	
	/**
	 * Opens the system screen where the user grants WRITE_SETTINGS to this package. On return,
	 * onActivityResult checks the grant and continues with the storage-permission step; declining
	 * clears the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		pendingRequestType = type;
		pendingItemIndex = position;
		
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.lantavel.eminembestsongtop"));
						startActivityForResult(intent, CHANGE_SETTINGS_REQUEST_CODE);
						break;
						
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}					
		};
		
		showChoiceDialog(message, clickListener, cancelListener);
	}
	
	/**
	 * Hands the current playlist to the manager through its static slot, then asks it to save to
	 * the JSON file. The PLAYLIST_SAVED answer is not acted on.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.lantavel.eminembestsongtop.Audio563034.PlaylistManager.action.SAVE", null, this, Audio563034_PlaylistManager.class);

		intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME", "Audio563034_playlist.json");
		Audio563034_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Checks run in this order, and each failure shows a long toast: external storage mounted, a
	 * playlist, a valid position, a track that is not a live stream, and telephony for ringtones.
	 * When all pass, SetRingtoneService receives the item, folder and type.
	 */
	private void setItemAsSound(int position, int type)
	{
		if (isExternalStorageMounted())
		{			
			if (playlist != null)
			{
				AudioItem item;
				
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				else
				{
					item = null;
				}
					
				if (item != null)
				{
					String text;
					
					if (item.type.isLiveStream())
					{
						String typeName = getSoundTypeName(type);
												
						text = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
						return;
					}
					
					// A ringtone needs a device that can take calls; notification and alarm sounds
					// do not.
					if ( (! hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE) )
					{
						text = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					
					intent.putExtra("com.lantavel.eminembestsongtop.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.lantavel.eminembestsongtop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.lantavel.eminembestsongtop.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
				{
					String text = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				String text = getString(R.string.error_no_playlist);
				
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Starts a pass of the CacheSyncTask, in place of one that still runs.
	 */
	private void syncCache()
	{
		// cancel(true) may interrupt the old pass; its loop checks isCancelled for each track, and
		// onPostExecute skips the redraw after a cancel.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	
	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the playlist from resources instead.
	 */
	private void loadPlaylist(long expiresAfterMilliseconds)
	{
		Intent intent = new Intent("com.lantavel.eminembestsongtop.Audio563034.PlaylistManager.action.LOAD", null, this, Audio563034_PlaylistManager.class);

		intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME", "Audio563034_playlist.json");
		intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.MAX_AGE_MILLISECS", expiresAfterMilliseconds);
		startService(intent);
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, for example RecyclerView.NO_POSITION from a row being removed, are
		// ignored.
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every entry uses the track position as its item id, which onContextItemSelected reads back.
	 * Entries appear only for a valid position, and the ringtone entry also needs a phone-capable
	 * device.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);				
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(GROUP_ID_AUDIO_REQUEST_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(GROUP_ID_AUDIO_REQUEST_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);				
			}
			
			if (alarmEnabled)
			{
				menu.add(GROUP_ID_AUDIO_REQUEST_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);				
			}
			
			if (shareEnabled)
			{			
				menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);				
			}
		}
	}

	/**
	 * The Activity creates a managed dialog once per id and reuses it until removeDialog; that is
	 * why the progress dialog is removed after each fetch, so the next request gets a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
			case DIALOG_ID_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the timeout and the running task, so
				// neither the fallback nor a late result opens the info dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						removeTrackInfoFallback();
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			case DIALOG_ID_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				
				// The inflated view is kept in a field because onPrepareDialog and
				// onSaveInstanceState need its widgets after the dialog exists.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				
				alertBuilder.setTitle(R.string.audio_context_menu_track_info);
				alertBuilder.setView(trackInfoView);
				alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				});
				alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				
				dialog = alertBuilder.create();
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
    	
    	return dialog;
	}
	
	/**
	 * For the info dialog, each section's heading, divider and text are shown or hidden depending
	 * on whether its field has text. For the progress dialog, this is where the fetch starts: it
	 * picks a task by track kind and first arms the five-second fallback.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_ID_TRACK_INFO)
		{
			// Without the showingTrackInfo flag, a redisplayed dialog keeps the widgets as they
			// were.
			if (showingTrackInfo)
			{				
				if (trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (titleText != null)
					{
						String title;
						
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						{
							title = trackInfoTitle;
						}
						else
						{
							title = getString(R.string.track_has_no_title);
						}
						
						titleText.setText(title);
					}
					
					android.view.View headingView = trackInfoView.findViewById(R.id.artist_heading);
					android.view.View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
											
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
											
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
											
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}						
					}
					
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
											
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							
							// Posted so the saved offset is applied after the new text has been
							// laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
								   public void run()
								   {
								       scrollView.scrollTo(0, trackInfoScrollY);
								   }
								});
							}
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}						
					}
				}
			}
		}
		else if (id == DIALOG_ID_GETTING_TRACK_INFO)
		{
			// With no pending item, for example when the dialog is shown again without a fetch to
			// restore, ClearInfoRunnable is posted and nothing is fetched.
			AudioItem item = gettingTrackItem;
			
			if (item == null)
			{
				if (handler != null)
				{
					handler.post(new ClearInfoRunnable(this));
				}
				
				return;
			}
			
			// The fallback is armed before any task starts; showTrackInfo, a cancel or onDestroy
			// removes it.
			trackInfoFallback = new FailedAssetRunnable(this, item);
			handler.postDelayed(trackInfoFallback, TRACK_INFO_TIMEOUT_MILLIS);
			// Live streams are fetched online only while their URI differs from lastBadUrl.
			// Otherwise an empty metadata result is shown straight away.
			if (item.type.isLiveStream())
			{
				if (isNewBadUrl(item.uri))
			    {
					gettingTrackItem = item;
				
					MetadataCallback callback = new MetadataCallback(Audio563034.this, item);
					MetadataFetchTask task = new MetadataFetchTask(callback);
					
					trackInfoTask = task;
					task.execute(item.uri);				
			    }
			    else
			    {
			    	showTrackInfo(item, TrackMetadata.empty());
			    }
			}
			else
			{
				gettingTrackItem = item;
				
	    		AssetMetadataCallback callback = new AssetMetadataCallback(Audio563034.this, item);

		    	// Bundled assets are read through a file descriptor by AssetMetadataTask; other
		    	// tracks go to StreamInfoTask by URI.
		    	if (item.isAsset())
		    	{			
					AssetMetadataTask task = new AssetMetadataTask(callback);
					
					trackInfoTask = task;

					try
					{
				        String source = item.uri;
				        String mediaFolder = playlist != null ? playlist.folder : null;
				        
				        // The playlist folder is prefixed when non-empty: folder "audio" and URI
				        // "a.mp3" open "audio/a.mp3" from the assets.
				        if ((mediaFolder != null) && ! "".equals(mediaFolder))
				        {
				        	source = (mediaFolder + "/" + source);
				        }
				        
			        	AssetFileDescriptor fd = getAssets().openFd(source);
			        	
			        	task.execute(fd);
					}
					catch (IOException e)
					{
						// A missing asset clears the fetch state and posts FailedAssetRunnable at
						// once, so the item's own details appear without waiting for the timeout.
						e.printStackTrace();
					    trackInfoTask = null;
					    gettingTrackItem = null;

						if (handler != null)
						{
					    	handler.post(new FailedAssetRunnable(Audio563034.this, item));
						}
					}
		    	}
		    	else
		    	{
					StreamInfoTask task = new StreamInfoTask(callback);
					
					trackInfoTask = task;
			        task.execute(item.uri);
		    	}
			}
		}
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return EVENT_CATEGORY_CONTENT;
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio563034_activity_title);
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int themePrimaryColor)
	{
		// A colour of -1 leaves the controls background unchanged, but the colour scheme is still
		// applied using the theme's primary colour.
		if (color != -1)
		{
			toolbarColor = color;
			
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyColorScheme(themePrimaryColor);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
	    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.showBanner(this, adLayout);
	}

	/**
	 * Builds the controls and list, restores saved state, and reads the auto-play extra. Then it
	 * either starts a manager load or builds the playlist directly from resources and shows it.
	 * When the manager is already loading or expanding, no new request is sent; the answer arrives
	 * at the receiver that onStart registers.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio563034_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
        	stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            
            if (inflated == null)
            {
                stub.setVisibility(android.view.View.GONE);
            }
        }
        
        if (playButton == null)
        {
			playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if (playButton != null)
        {
			playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null)
        {
			pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if (pauseButton != null)
        {
			pauseButton.setOnClickListener(this);
        }
        
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        
        if (prevButton != null)
        {
    		prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        
        if (nextButton != null)
        {
    		nextButton.setOnClickListener(this);
        }
        
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        
        if (shuffleButton != null)
        {
        	shuffleButton.setOnClickListener(this);
        }
        
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        
        if (repeatButton != null)
        {
        	repeatButton.setOnClickListener(this);
        }
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeIndex == -1)
		{
			themeIndex = AppHelper.getThemeIndex(this);
		}
		
		// True when track info was shown or being fetched before the activity was recreated
		boolean restoringTrackInfo = false;

		// Recreation restores the dialog texts, title, refresh flags and expandability. A restored
		// pending item counts as track info being restored, which affects the load age below.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");			
			// Read back under the same key that onSaveInstanceState writes, together with the
			// pending item saved there.
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (gettingTrackItem != null)
			{
				restoringTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");			
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayOnLoad = false;
		
		// Not starting a second request while one runs avoids duplicate PLAYLIST_LOADED or
		// PLAYLIST_EXPANDED answers after a recreate.
		if (! Audio563034_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio563034_track_types, R.array.Audio563034_track_files);

			if (playlistExpandable)
			{
				long expiresAfterMilliseconds = 0;
				
				needRefreshAction = true;
				
				// While track info is shown, or being fetched, across a recreate, a max age of 0
				// is passed. Otherwise the saved playlist is accepted if it is at most a day old.
				if (! (showingTrackInfo || restoringTrackInfo))
				{
					expiresAfterMilliseconds = DateUtils.DAY_IN_MILLIS;
				}
				
				loadPlaylist(expiresAfterMilliseconds);
			}
			else
			{
				// A non-expandable playlist is built here from the resource arrays with the saved
				// modes and shown at once; the service receives it when it connects.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				
				builder.key = "Audio563034/playlist_6";
				builder = builder.fromResources(this, R.array.Audio563034_track_files, R.array.Audio563034_track_titles, R.array.Audio563034_track_descriptions, R.array.Audio563034_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{		
			// Without saved state the flags come from the resources; with saved state the restored
			// values are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio563034_track_types, R.array.Audio563034_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio563034_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
        if (display != null)
        {
        	displayRotation = display.getRotation();
        }
        
        // -1 makes applyColorScheme read the primary colour from the toolbar theme.
        applyColorScheme(-1);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		
		int viewId = view.getId();
		
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
		    	// Play gives the service the activity's playlist first, so it plays from this list
		    	// at its current index, or index 0 without a playlist.
		    	audioService.setPlaylist(playlist);
		    	audioService.startIndex = 0;

		    	Intent intent = new Intent(audioService.getPlayAction(), null, Audio563034.this, audioService.getClass());

		    	intent.putExtra("com.lantavel.eminembestsongtop.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		    	intent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYER_TYPE", 0);
		    	startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, Audio563034.this, audioService.getClass());

				startService(intent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, Audio563034.this, audioService.getClass());

				startService(intent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// When the service plays this playlist, prev and next are sent to it. Otherwise only
			// the local selection moves and the list is redrawn, without starting playback.
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, Audio563034.this, audioService.getClass());

				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, Audio563034.this, audioService.getClass());

				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Toggles between the two modes, using the saved mode as the current one.
			Playlist.ShuffleMode mode;
			
			mode = getShuffleMode();
			
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode;
			
			mode = getRepeatMode();
			
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		switch (requestCode)
		{
			case CHANGE_SETTINGS_REQUEST_CODE:
			{
				if (canWriteSettings())
				{
					// The sound request resumes only if one is still pending; the next step is the
					// storage permission check. A denial clears the pending request.
					if ((pendingRequestType != -1) && (pendingItemIndex != -1))
					{
						setItemSoundWithPermission(pendingRequestType, pendingItemIndex);
					}
				}
				else
				{
					pendingRequestType = -1;
					pendingItemIndex = -1;
				}
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * The share item is pinned to the action bar or removed, depending on shareMenuEnabled. The
	 * refresh item is kept only when needRefreshAction is set, and a deferred animation request is
	 * replayed now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction)
        {
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		
    		if (startProgressWhenReady)
    		{
    			startRefreshAnimation();
    		}
        }
        else
        {
        	refreshMenuItem = null;
        	
            menu.removeItem(R.id.refresh);
        }
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels the fetch and removes the pending fallback so neither runs against a destroyed
	 * activity; the service reference is dropped as well.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		gettingTrackItem = null;
		removeTrackInfoFallback();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		String text;
		boolean handled = false;

		switch (item.getItemId())
		{
			// Saves the scroll position before expanding, so refreshList returns the list to the
			// same row after the new playlist arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// The shuffle entries leave handled false, so the result comes from
			// super.onOptionsItemSelected even though the mode has changed.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			
			// Each repeat entry changes the mode only when a playlist exists, and counts as
			// handled only then.
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			
				break;
			
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			
				break;
			
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			
				break;
				
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Audio563034.this, audioService.getClass());

					startService(intent);
				}

				handled = true;
				break;
				
			case R.id.share:
				text = "";
				
				// A prepared service supplies the share text: its now-playing text in the
				// listening_to template unless that is no_track, plus the current item's URI for
				// remote tracks. Otherwise the current playlist item is described.
				if ((audioService != null) && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();					
					
					if ((title != null) && (title.length() > 0)
							&& ! title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
					
					AudioItem audioItem = audioService.getCurrentItem();
					
					if (audioItem != null)
					{
						if (audioItem.isRemote())
						{						
							if (text.length() > 0)
							{
								text += " ";
							}
							
							text += audioItem.uri;
						}
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{		
					AudioItem audioItem = playlist.getCurrentItem();					
					text = describeItem(audioItem);
				}			
	
				// When nothing describes the track, the share text uses the theme name in the same
				// template.
				if (text.length() == 0)
				{
					String templateName = AppHelper.getThemeName(this, themeIndex);
					text = getString(R.string.listening_to, templateName);
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);				
				handled = true;
				break;

			// This entry only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			default:
				break;
		}
		
		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		Playlist.ShuffleMode mode;
		Playlist.RepeatMode repeatMode;
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		
		if (shuffleModeItem != null)
		{
			SubMenu submenu = shuffleModeItem.getSubMenu();
			
			if (submenu != null)
			{
				mode = getShuffleMode();
				MenuItem modeItem;
				
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					modeItem = submenu.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					modeItem = submenu.findItem(R.id.shuffle_mode_on);
				}
				
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		
		if (repeatModeItem != null)
		{
			SubMenu submenu = repeatModeItem.getSubMenu();
			
			if (submenu != null)
			{
				repeatMode = getRepeatMode();
				int modeResId;
				
				switch (repeatMode)
				{
					case ONE_TRACK:
						modeResId = R.id.repeat_mode_single;
						break;
						
					case ALL_TRACKS:
						modeResId = R.id.repeat_mode_all;
						break;
						
					case OFF:
					default:
						modeResId = R.id.repeat_mode_off;
						break;
				}
				
				MenuItem modeItem = submenu.findItem(modeResId);
				
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The item id carries the track position from onCreateItemContextMenu; an id of -1 is handed
	 * to the superclass untouched. Each group's handler checks that playlist, item or service
	 * exist, and returns true once the group is known.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		int groupId = item.getGroupId();
		boolean logEvent = false;
		
		switch (groupId)
		{
			case GROUP_ID_TRACK_INFO:
				if (playlist != null)
				{
					// The menu item id holds the track position that was put there in
					// onCreateItemContextMenu.
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null)
					{
						// Stores the item and shows the progress dialog; onPrepareDialog then
						// starts the fetch for it.
						gettingTrackItem = audioItem;
						showDialog(DIALOG_ID_GETTING_TRACK_INFO);						
					}
				}

				break;
				
			// The three sound groups run the same two steps: the write-settings permission if it
			// is missing, then the storage permission, then setItemAsSound.
			case GROUP_ID_AUDIO_REQUEST_SET_RINGTONE:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{			
						setItemSoundWithPermission(AUDIO_REQUEST_SET_RINGTONE, itemId);
					}
					else
					{
						requestWriteSettingsPermission(AUDIO_REQUEST_SET_RINGTONE, itemId);
					}
				}
				
				break;
	
			case GROUP_ID_AUDIO_REQUEST_SET_NOTIFICATION_SOUND:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{			
						setItemSoundWithPermission(AUDIO_REQUEST_SET_NOTIFICATION_SOUND, itemId);
					}
					else
					{
						requestWriteSettingsPermission(AUDIO_REQUEST_SET_NOTIFICATION_SOUND, itemId);
					}
				}
				
				break;
	
			case GROUP_ID_AUDIO_REQUEST_SET_ALARM_SOUND:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{			
						setItemSoundWithPermission(AUDIO_REQUEST_SET_ALARM_SOUND, itemId);
					}
					else
					{
						requestWriteSettingsPermission(AUDIO_REQUEST_SET_ALARM_SOUND, itemId);
					}
				}
				
				break;
				
			// A missing item or playlist ends with an error toast and returns true, so the share
			// sheet does not open.
			case GROUP_ID_SHARE:
				if (shareEnabled)
				{
					String text;
					
					if (playlist != null)
					{				
						AudioItem audioItem = playlist.getItem(itemId);
						
						if (audioItem != null)
						{
							text = describeItem(audioItem);
						}
						else
						{
							text = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, text, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					else
					{
						text = getString(R.string.error_no_playlist);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
						return true;
					}
		
					if (text.length() == 0)
					{
						String templateName = AppHelper.getThemeName(this, themeIndex);
						text = getString(R.string.listening_to, templateName);
					}
					
					Intent intent = new Intent(Intent.ACTION_SEND);
					
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(intent);				
				}
				
				break;
				
			// Only cacheable tracks that are not live streams are handled. A PendingIntent is
			// built that plays this position in this playlist, and it is handed to the cache
			// download; it is used directly when the cache service is bound, or carried in a
			// DOWNLOAD intent.
			case GROUP_ID_CACHE_AND_PLAY:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					
					if ((audioItem != null) && audioItem.isCacheable() && ! audioItem.type.isLiveStream())
					{
			    		int intentId;
			    		Playlist currentPlaylist;
			    		String name;

			    		// Each PendingIntent gets a fresh request code from RequestCodes.next(),
			    		// so a new one does not replace an earlier pending intent made from an
			    		// equal Intent.
			    		intentId = RequestCodes.next();
			    		currentPlaylist = playlist;
			    		name = audioItem.title;
						PendingIntent intent;
						Intent outerPlayIntent = new Intent("com.lantavel.eminembestsongtop.audio.action.PLAY", null, this, AudioService.class);
						outerPlayIntent.putExtra("com.lantavel.eminembestsongtop.extra.TRACK_INDEX", itemId);
						outerPlayIntent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYER_TYPE", 0);
						
						if (currentPlaylist != null)
						{
							outerPlayIntent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						
						outerPlayIntent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYLIST_MANAGER_PREFIX", Audio563034_PlaylistManager.getKeyPrefix());
						
						if ((name != null) && ! name.isEmpty())
						{
							outerPlayIntent.putExtra("com.lantavel.eminembestsongtop.extra.TITLE", name);
						}
						
						// The play intent also carries a second PendingIntent that reloads the
						// saved playlist file.
						Intent innerLoadIntent = Audio563034_PlaylistManager.loadIntent(this, "Audio563034_playlist.json");
						outerPlayIntent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYLIST_LOAD_INTENT", 
								PendingIntent.getService(this, RequestCodes.next(), innerLoadIntent, 0));
						
						intent = PendingIntent.getService(this, intentId, outerPlayIntent, 0);
						
			    		if (intent != null)
			    		{
				    		if (audioCacheService != null)
				    		{
				    			audioCacheService.download(audioItem.uri, false, true, intent);
				    		}					    		
				    		else
				    		{
				    			Intent cacheIntent = new Intent("com.lantavel.eminembestsongtop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    			
				    			cacheIntent.putExtra("com.lantavel.eminembestsongtop.extra.FROM_URI", audioItem.uri);			    			
				    			cacheIntent.putExtra("com.lantavel.eminembestsongtop.extra.AUTOPLAY", true);
				    			cacheIntent.putExtra("com.lantavel.eminembestsongtop.extra.AUTOPLAY_INTENT", intent);
				    			startService(cacheIntent);
				    		}
				    		
				    		logEvent = true;
			    		}
			    		else
			    		{
			    			String text;
			    			
			    			text = getString(R.string.error_unable_to_start_audio_service);
			    			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			    		}
					}
				}
				
				break;
				
			// Queues a plain download: it is called directly when the cache service is bound, and
			// otherwise sent as a DOWNLOAD intent with autoplay off.
			case GROUP_ID_CACHE_ITEM:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					
					if ((audioItem != null) && audioItem.isCacheable() && ! audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.lantavel.eminembestsongtop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							
							intent.putExtra("com.lantavel.eminembestsongtop.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.lantavel.eminembestsongtop.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}

				break;

			// Cancelling needs a bound cache service; without one this entry does nothing.
			case GROUP_ID_CANCEL_CACHE_ITEM:
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(itemId);
					
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				
				break;
				
			// Both groups play the selected position through playTrackAt.
			case GROUP_ID_PLAY:
			case GROUP_ID_ADD_TO_PLAYLIST:
				playTrackAt(itemId);
				logEvent = true;
				break;
	
			// Pause and stop act only on the current track of the playlist the service is playing;
			// the service is prepared before the action is sent.
			case GROUP_ID_PAUSE:
				if ((audioService != null) && (playlist != null))
				{
					boolean isExistingPlaylist = playlist.matches(audioService.getPlaylist());
					
					if (isExistingPlaylist && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.prepare(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio563034.this, audioService.getClass());

						startService(intent);
					}
				}
				
				break;
				
			case GROUP_ID_STOP:
				if ((audioService != null) && (playlist != null))
				{					
					boolean isExistingPlaylist = playlist.matches(audioService.getPlaylist());
					
					if (isExistingPlaylist && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.prepare(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Audio563034.this, audioService.getClass());

						startService(intent);
					}
				}

				break;
				
			// For the current track this seeks the service to 0; in either case the cache
			// service's saved progress for the track key is reset to 0. The list is redrawn only
			// if one of these happened.
			case GROUP_ID_RESTART:
				if ((audioService != null) && (playlist != null))
				{
					boolean isExistingPlaylist = playlist.matches(audioService.getPlaylist());
					boolean needRefresh = false;
					
					if (isExistingPlaylist && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.prepare(false);
			    		audioService.seekTo(0);
			    		
				    	if (audioCacheService != null)
				    	{
				    		audioCacheService.setProgress(playlist.getTrackKey(itemId), 0);
				    	}
				    	
				    	needRefresh = true;
					}
			    	else if (audioCacheService != null)
			    	{
			    		audioCacheService.setProgress(playlist.getTrackKey(itemId), 0);
			    		needRefresh = true;	    		
			    	}

    	    		if (needRefresh)
    	    		{
    	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    	    			
    	    			if (adapter != null)
    	    			{
    	    				adapter.notifyDataSetChanged();
    	    			}
    	    		}
				}

				break;

			case GROUP_ID_UNCACHE_ITEM:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteDownload(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.lantavel.eminembestsongtop.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							
							intent.putExtra("com.lantavel.eminembestsongtop.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}

				break;

			default:
				return super.onContextItemSelected(item);
		}
		
		if (logEvent)
		{
			getEventName();
			getActivityTitleForAnalytics();
		}
		
		return true;
	}
	
	/**
	 * The request code is the sound type given to requestPermissions, and the position comes from
	 * pendingItemIndex. A denial skips the action, and the pending request is cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case AUDIO_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);		
				}
				
				break;
	
			case AUDIO_REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);		
				}

				break;

			case AUDIO_REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);		
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingRequestType = -1;
		pendingItemIndex = -1;					
	}
	
	/**
	 * Refreshes the player type and binds the audio service once (bindRequested blocks a second
	 * bind while one is pending). It also binds the cache service, registers the four local
	 * receivers, and refreshes the UI from whatever state is known.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		// The START intent only binds here; playback begins later through play intents.
		if ( ! serviceBound)
		{
			if ( ! bindRequested)
			{
				bindRequested = true;
				Intent intent = new Intent("com.lantavel.eminembestsongtop.audio.action.START", null, this, AudioService.class);

				intent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYER_TYPE", 0);
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
    	
    	if ( ! cacheServiceBound)
    	{
    		bindService(new Intent("com.lantavel.eminembestsongtop.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    	}
    	
    	if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lantavel.eminembestsongtop.AudioCache.broadcast.STATUS_CHANGE");
			
			filter.addAction("com.lantavel.eminembestsongtop.AudioCache.broadcast.LOADED");
			filter.addAction("com.lantavel.eminembestsongtop.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
    	
    	if (audioServiceReceiver == null)
		{
			IntentFilter filter;
			
			filter = new IntentFilter("com.lantavel.eminembestsongtop.broadcast.STATE_CHANGED");
			filter.addAction("com.lantavel.eminembestsongtop.broadcast.NOW_PLAYING_TEXT_CHANGED");			
			filter.addAction("com.lantavel.eminembestsongtop.broadcast.POSITION_CHANGED");
			filter.addAction("com.lantavel.eminembestsongtop.broadcast.TRACK_CHANGED");
			filter.addAction("com.lantavel.eminembestsongtop.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
	
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
    	
    	if (setRingtoneReceiver == null)
		{
			IntentFilter filter;
			
			filter = new IntentFilter("com.lantavel.eminembestsongtop.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lantavel.eminembestsongtop.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
	
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
    	
    	if (playlistManagerReceiver == null)
		{
			IntentFilter filter;			
			filter = new IntentFilter("com.lantavel.eminembestsongtop.Audio563034.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lantavel.eminembestsongtop.Audio563034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lantavel.eminembestsongtop.Audio563034.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lantavel.eminembestsongtop.Audio563034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");			
			filter.addAction("com.lantavel.eminembestsongtop.Audio563034.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
	
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
    	
    	// Runs before any connection arrives, so the controls show the idle state until
    	// serviceConnection calls updateUi again.
    	updateUi();
	}

	/**
	 * Saves the scroll position each time the activity leaves the foreground, so
	 * restoreListPosition can use it later.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingInstance = false;		
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * For expandable playlists only: an expanded playlist is expanded again, and a saved one is
	 * reloaded if it is at most a day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.resume();
			PlaylistStatus status = Audio563034_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();			
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// A saved playlist older than a day is treated as expired by the load request.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);				
			}
		}
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, stops the
	 * sync pass and blink, unbinds both services, unregisters and nulls the receivers, and drops
	 * the view references.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		if (playlistExpandable && ! Audio563034_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}		
    	
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		stopTimeBlink();
		// A connection is unbound whether it is connected or still pending.
		if (serviceBound || bindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		
		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;			
		}
		
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;			
		}
		
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;			
		}
		
		// With seekBar cleared, a pending progressUpdater tick ends its chain, and the next
		// updateUi looks the views up again.
		trackTitleView = null;		
		seekBar = null;		

		stopRefreshAnimation();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is saved so onCreate knows a fetch was under way; the scroll offset is
		// only read while the info dialog is showing.
		if (gettingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && (trackInfoView != null))
		{
			android.view.View scroller = trackInfoView.findViewById(R.id.scrollview);
			
			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);				
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}
	
	/**
	 * Walks the playlist off the main thread and checks each cache entry against the file on disk
	 * and the playback state. The result is a Boolean telling onPostExecute whether the rows need
	 * a redraw. Without a bound audio service, only the file check runs.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio563034 activity;
		
		@Override
		protected final void onCancelled()
		{
		}		
		
		@Override
		protected final Object doInBackground(Object... args)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean needRefresh;
			
			needRefresh = false;
			
			if ((currentPlaylist != null) && (activity.audioCacheService != null))
			{
		    	// Both checks are done once per pass; storage availability gates the file checks,
		    	// and network availability gates starting queued downloads.
		    	boolean storageAvailable = NetworkUtils.isStorageAvailable();
		    	boolean downloadAllowed = NetworkUtils.isAvailable();
				boolean isExistingPlaylist;
		    	
				if (activity.audioService != null)
				{
					isExistingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					
					AudioItem currentItem;
					
					if (isExistingPlaylist)
					{
						currentItem = activity.audioService.getCurrentItem();
					}
					else
					{
						// Used as the current item when the service plays another playlist;
						// isCurrent is only acted on together with isExistingPlaylist, so that
						// case never marks a row as current.
						currentItem = AudioItem.empty();
					}
					
					int count = activity.playlist.size();
					
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled())
						{
							break;
						}
						
						AudioItem item = activity.playlist.getItem(i);
						
						if (item != null)
						{
							String audioUri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							
					    	if (activity.audioCacheService.containsEntry(audioUri))
					    	{
					    		CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
					    		
					    		// An entry marked available becomes unavailable when storage is
					    		// missing, the file name is empty, or the file no longer exists. A
					    		// DOWNLOADED entry that is not available becomes available again
					    		// if its file exists, and is otherwise reset to NONE.
					    		if (cacheItem.available)
					    		{			    		
					    			if ( ! (storageAvailable
					    					&& (activity.audioCacheService != null) 
					    					&& (cacheItem.fileName != null) 
					    					&& (cacheItem.fileName.length() > 0) 
					    					&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())))
					    			{
				    					activity.audioCacheService.setAvailable(audioUri, false);
				    					needRefresh = true;
					    			}			    		
					    		}
					    		else
					    		{
					    			if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
					    			{
						    			if ((storageAvailable
					    					&& (activity.audioCacheService != null) 
					    					&& (cacheItem.fileName != null) 
					    					&& (cacheItem.fileName.length() > 0) 
					    					&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())))
						    			{
			    							activity.audioCacheService.setAvailable(audioUri, true);
						    			}
						    			else
						    			{
			    							activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
						    			}
				    					
					    				needRefresh = true;
					    			}
					    		}
					    		
					    		CacheItem.CacheState cacheState = cacheItem.state;
					    				
					    		// Queued downloads start only while the network is available, and
					    		// only for cacheable tracks that are not live streams.
					    		if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED))
					    		{
					    			if (item.isCacheable() && ! item.type.isLiveStream())
					    			{
					    				activity.audioCacheService.downloadFile(item.uri);
					    			}
					    		}
					    		else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
					    				&& ( (! isExistingPlaylist) || ! isCurrent))
					    		{
		    						// Entries still marked PLAYING or STREAMING that are not the
		    						// service's current track are set to STOPPED.
		    						activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
		    						needRefresh = true;
					    		}
					    	}
					    	
				    		// The current track is marked STREAMING or PLAYING from the service
				    		// state, or PAUSED; other service states leave its entry as it is.
				    		if (isExistingPlaylist && isCurrent)
				    		{
								if (activity.audioService.isPlaying())
								{
	    							if (activity.audioService.isStreaming())
	    							{
	    								activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
	    							}
	    							else
	    							{
	    								activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
	    							}
	    							
	    							needRefresh = true;
								}
								else if (activity.audioService.isPaused()) 
								{
		    						activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
		    						needRefresh = true;
								}
				    		}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled())
						{
							break;
						}
						
						AudioItem item = activity.playlist.getItem(i);
						
						if (item != null)
						{
							String audioUri = item.uri;
							
					    	if (activity.audioCacheService.containsEntry(audioUri))
					    	{
					    		CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
					    		
					    		if (cacheItem.available)
					    		{
					    			if ( ! (storageAvailable
					    					&& (activity.audioCacheService != null) 
					    					&& (cacheItem.fileName != null) 
					    					&& (cacheItem.fileName.length() > 0) 
					    					&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())))
					    			{
				    					activity.audioCacheService.setAvailable(audioUri, false);
				    					needRefresh = true;
					    			}			    		
					    		}
					    		else
					    		{
					    			if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
					    			{
						    			if ((storageAvailable
					    					&& (activity.audioCacheService != null) 
					    					&& (cacheItem.fileName != null) 
					    					&& (cacheItem.fileName.length() > 0) 
					    					&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())))
						    			{
			    							activity.audioCacheService.setAvailable(audioUri, true);
						    			}
						    			else
						    			{
			    							activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
						    			}
				    					
					    				needRefresh = true;
					    			}
					    		}										    		
					    	}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
			}
			
			return needRefresh;
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean needRefresh = (Boolean) result;
			
			// A cancelled pass, or a missing list, leaves the rows untouched even when changes
			// were found.
			if ( ! isCancelled() && needRefresh && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The rows show each track's download state, so every change in the cache redraws them.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Ignores every broadcast while the service is not playing this playlist. State changes update
	 * the controls, start a cache sync and redraw the list. Position, text and error broadcasts
	 * update the seek bar or the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean isExistingPlaylist;
			
			isExistingPlaylist = isPlayingCurrentPlaylist();
			
			if ( ! isExistingPlaylist)
			{
				return;
			}
			
			if ("com.lantavel.eminembestsongtop.broadcast.STATE_CHANGED".equals(action))
			{
				RecyclerView.Adapter adapter;
				String stateName;
				AudioService.PlaybackState state;
				
				stateName = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.STATE");
				intent.getIntExtra("com.lantavel.eminembestsongtop.extra.PLAYER_TYPE", 0);
				state = AudioService.PlaybackState.valueOf(stateName);
				
				switch (state)
				{
					// Playing refreshes everything through updateUi and stops any blink; Preparing
					// shows the new title and the pause button, with the position reset to 0.
					case Playing:
						updateUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
						
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						stopTimeBlink();
			        	
			        	if (seekBar != null)
			        	{
			        		seekBar.setProgress(0);
			        	}
						
			    		setCurrentTimeText("0:00");
						break;
						
					// When stopped, a title other than no_track is blanked, so a finished track's
					// name does not remain on screen.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
				    	
				    	if (seekBar != null)
				    	{
				    		seekBar.setProgress(0);
				    	}
						
				    	setCurrentTimeText("0:00");
				    	updatePlayPauseButtons(false);
						stopTimeBlink();
						
						if ((statusText != null) && ! statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}						
						
						break;
						
					// Paused starts the blinking elapsed time, which stopTimeBlink ends in the
					// other states.
					case Paused:
						updatePlayPauseButtons(false);
						
						if (timeBlinker != null)
						{
							timeBlinker.start();
						}
						
						break;
				}
				
				// Each state change can change which row is playing or paused, so the cache states
				// are reconciled before the redraw.
				syncCache();
				adapter = recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.lantavel.eminembestsongtop.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int value;
					
					value = intent.getIntExtra("com.lantavel.eminembestsongtop.extra.SEEK_POSITION", 0);
		    		seekBar.setProgress(value);
		    		setCurrentTimeText(TimeFormatter.format(value));
				}
			}
			else if ("com.lantavel.eminembestsongtop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String statusText;
				
				statusText = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.NOW_PLAYING_TEXT");
				
				// An empty now-playing text shows no_track. While the service is stopped, an
				// incoming text is replaced by an empty title when a real title is already shown.
				// The local variable hides the field, which is reached through Audio563034.this.
				if ((statusText == null) || (statusText.length() == 0))
				{
					statusText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (Audio563034.this.statusText != null)
							{
								if ( ! Audio563034.this.statusText.equals(getString(R.string.no_track)))
								{
									statusText = "";
								}
							}
						}
					}					
				}
						
	    		setTrackTitle(statusText);
			}
			else if ("com.lantavel.eminembestsongtop.broadcast.TRACK_CHANGED".equals(action))
			{
				/*
				Do nothing in this function
				*/
			}
			else if ("com.lantavel.eminembestsongtop.broadcast.ERROR".equals(action))
			{
				String message;
				
				message = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.ERROR_MESSAGE");
				
				if (message != null)
				{
		    		setTrackTitle(message);
				}
			}
		}
	}
	
	/**
	 * A loaded playlist is adopted with the saved repeat and shuffle modes, passed to the service,
	 * listed, and saved back; an expanded one gets the same handling without the save and ends the
	 * refresh animation. When the load fails, the playlist is expanded from resources, and an
	 * expand error stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist loadedPlaylist;
			boolean isExistingPlaylist;

			if ("com.lantavel.eminembestsongtop.Audio563034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist field is replaced below, because it compares the
				// service's playlist with the previous one; a service without a playlist also
				// counts.
				isExistingPlaylist = (audioService != null) && ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().matches(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				loadedPlaylist = Audio563034_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					
					// A service that had no playlist, or one matching the previous one, is
					// switched to the new playlist as well.
					if (isExistingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateUi();					
					
					// Restarts the paused-time blink, because updateUi has just stopped it.
					if ((audioService != null) && isPlayingCurrentPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (timeBlinker != null)
							{							
								timeBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.lantavel.eminembestsongtop.Audio563034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				/*
				Rebuild the playlist from the bundled resources
				*/
				expandPlaylist();
			}
			else if ("com.lantavel.eminembestsongtop.Audio563034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				isExistingPlaylist = (audioService != null) && ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().matches(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				loadedPlaylist = Audio563034_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isExistingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				// Ends the animation on every expand broadcast, including when no playlist came
				// back.
				stopRefreshAnimation();
			}
			else if ("com.lantavel.eminembestsongtop.Audio563034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				/*
				Do nothing in this function
				*/
			}
			else if ("com.lantavel.eminembestsongtop.Audio563034.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.STATUS");
				
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Both ringtone-service actions are matched, but neither branch takes any action here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.lantavel.eminembestsongtop.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				
			}
			else if ("com.lantavel.eminembestsongtop.SetRingtoneService.ERROR".equals(action))
			{
				
			}
		}
	}
	
	/**
	 * Takes the service from the binder's reference, prepares its cache file, and runs a sync
	 * pass, which needs audioCacheService to be set. A disconnect only clears the bound flag and
	 * pendingLoader.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder serviceBinder;
			
			serviceBinder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio563034_cache.dat");
			syncCache();
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * On connect it refreshes the controls and resumes the paused blink. If the service has no
	 * tracks, it takes this playlist and is prepared. If the service already plays a matching
	 * playlist, the activity adopts that object so list and service share state. Any auto-play
	 * request is then carried out.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder serviceBinder;
			
			serviceBinder = (ServiceBinder) service;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;
	
			updateUi();
			
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (timeBlinker != null)
					{							
						timeBlinker.start();
					}
				}
			}
			
			Playlist servicePlaylist;
			
			if (playlist != null)
			{
				if (audioService != null)
				{
					servicePlaylist = audioService.getPlaylist();
					
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.prepare(false);
					}
					else if (playlist.matches(servicePlaylist) == true)
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.prepare(false);
						
				        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
					
					// Auto-play is done here when the playlist already existed at connect time,
					// for example one built from resources; refreshList handles the case where the
					// playlist arrives after the connection.
					if (autoPlayTrack >= 0)
					{
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayOnLoad = false;
					}
					else if (autoPlayOnLoad)
					{
						playTrackAt(0);
						autoPlayOnLoad = false;
					}
				}
			}
			
			// The indicators are redrawn after connecting because getShuffleMode and getRepeatMode
			// can now also consult the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
	
		// Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	
	// Blinks the elapsed time while playback is paused
	private BlinkController timeBlinker = new BlinkController(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				// Each tick flips the visibility of the elapsed-time view; stopTimeBlink makes it
				// visible again.
				currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
	            timeBlinkOn = !timeBlinkOn;
			}
		}
    });
}
