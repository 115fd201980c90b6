/*
 * Shows a list of audio tracks with player controls and drives playback through a bound
 * AudioService, with downloads kept by a bound AudioCacheService. The playlist is either built
 * here from resource arrays or loaded and expanded by the Audio563012_PlaylistManager service,
 * which reports back through local broadcasts to PlaylistManagerReceiver. Binding and receiver
 * registration happen in onStart and are undone in onStop, so state from the services arrives only
 * while the activity is started. Both the activity and the service can hold the playlist; whenever
 * they match, the activity's controls, seek bar and row states follow the service. Context menu
 * actions cover setting sounds (through a chain of permission prompts), sharing, cache downloads
 * and a track info lookup shown in dialogs 3 and 2.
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
 * Acts as the click listener for its own buttons and as the row-click and row-context-menu
 * listener for PlaylistAdapter, so every row action comes back to playTrack or
 * onContextItemSelected in this class.
 */
public class Audio563012 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static and shared by all instances; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * Mirrors the text last given to setTrackTitle and is saved in the bundle; several paths
     * compare it with the no_track string to decide whether a new title may replace it.
     */
    private String statusText;
    private boolean retainedInstance;
    /**
     * True when the resource arrays need expanding by the playlist manager; it decides whether
     * onStop saves the playlist and whether onRestart checks the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh spinner is asked for before the menu item exists; onCreateOptionsMenu
     * starts the spinner once the item is there, and the flag survives rotation through the
     * bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Both starting values are replaced by applyToolbarTheme at the end of onCreate, before any
     * indicator reads them.
     */
    private int tintColor = -536870913;
    private int accentColor = -536870913;
    private int swatchColor;

    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. Whichever
     * comes first, the service connection or refreshPlaylistView, plays it and resets this field
     * to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    /**
     * Asks for track 0 to start when no explicit autoPlayTrack is set; onCreate sets it false and
     * the playing paths clear it again.
     */
    private boolean needsAutoPlay;
    /**
     * Together with bindPending this stops onStart from binding a second time while a bind is
     * still outstanding; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;

    /**
     * Sound type (context menu group 1, 2 or 3) and track index kept while the user passes through
     * the write-settings screen or the storage permission prompt; -1 in either field means nothing
     * is waiting.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    private int lastRotation = -1;
    /**
     * One toast reused by showToast, so fast repeated taps replace its text instead of queueing
     * more toasts.
     */
    private Toast toast = null;

    /**
     * Theme index used for the fallback share text; -1 until onCreate looks it up.
     */
    int stationIndex = -1;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // Makes the current time text blink while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it, so consecutive ticks hide and show
            // the current time text; nothing happens before the view has been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so anything posted through it runs on the main
     * thread; the track info code depends on this for its results and its timeout.
     */
    private final Handler handler = new Handler();
    /**
     * Copies the service position into the seek bar and the time text. A position of -1 shows
     * "0:00". It reposts itself one second later only while the service is playing, so the ticks
     * end by themselves on pause or stop; refreshPlayerUi schedules the first tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            final AudioService svc = audioService;
            if (svc != null) {
                final SeekBar b = seekBar;
                if (b != null) {
                    int position = svc.getCurrentPosition();
                    if (position != -1) {
                        b.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        b.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (svc.isPlaying()) b.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * On connection: read the service, redraw the controls, blink if the service is paused on this
     * playlist, share the playlist with the service, then carry out any pending autoplay. The
     * autoplay has to wait until here because playTrack does nothing while audioService is null.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // serviceReference.get() can return null, which is why each later use of audioService
            // in this method is null-checked.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isCurrentPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // Playlist handover. If the service holds a non-empty playlist that matches ours, the
            // activity switches to the service's instance so both share one object and the adapter
            // shows the service's current track. A non-matching service playlist is left
            // untouched, since another playlist is playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.prepare(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.prepare(false);
                }
                // An explicit track from the intent wins over the generic request for track 0;
                // both flags are cleared once one of them is used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
            // Runs after the handover because getShuffleMode and getRepeatMode can fall back to
            // the playlist or the service.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private AudioCacheApi serviceTask;
    /**
     * On connection, it selects "audio_cache.dat" as the cache file and hands
     * "Audio563012_cache.dat" to mergeAndDelete before the first syncCache pass, so that pass
     * reads the selected file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio563012_cache.dat");
            syncCache();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            serviceTask = null;
        }
    };

    /**
     * A live-stream URL equal to this one skips the metadata lookup in onPrepareDialog and shows
     * empty metadata at once; it is saved and restored under the key "LastBad7Html". Being
     * volatile, reads from other threads see the latest value.
     */
    volatile String lastBadUrl;
    /**
     * True while dialog 2 is showing; its OK and cancel handlers clear it, so a dialog the user
     * has closed is not brought back after rotation.
     */
    boolean showingTrackInfo;
    /**
     * The track info strings are filled by fillTrackInfo and read by onPrepareDialog, where a null
     * or empty string hides that section; they are kept in the bundle so the dialog can be rebuilt
     * after rotation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog; showTrackInfo sets it to 0 for new details.
     */
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched. It is non-null while dialog 3 waits, and being
     * parcelled into the bundle lets the lookup restart after rotation.
     */
    AudioItem pendingItem;
    /**
     * The fetch that is running now; cancelling dialog 3 or destroying the activity cancels it,
     * and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    // Shows the track's own title and description when its details take too long or fail.
    Runnable trackInfoFallback;
    /**
     * Milliseconds before TrackInfoFallback shows the item's own title and description in place of
     * fetched details, 5 seconds.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 5000;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio563012_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * Returns "audio_event": "Audio".toLowerCase() gives "audio", then "_event" is appended.
     */
    private static String getEventCategory() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index means no row was resolved, so nothing is played.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventCategory();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists, because the lookup needs its
                // URI and type.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; isPhoneAvailable is false on a device whose
            // phone type is PHONE_TYPE_NONE.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set shuffle mode in submenu
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem itemToCheck = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (itemToCheck != null) itemToCheck.setChecked(true);
            }
        }

        // Set repeat mode in submenu
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // OFF, and any mode not listed, ticks repeat_mode_off.
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem itemToCheck = subMenu.findItem(id);
                if (itemToCheck != null) itemToCheck.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, and also for codes
        // handed to super, so a later grant cannot act on an old selection.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            // Any group other than 6 falls into this switch; group 6 is handled after it, in the
            // else branch.
            if (groupId != 6) {
                switch (groupId) {
                    case 1: {
                        if (ringtoneEnabled) {
                            // On API 23 and later the app must be allowed to write system settings
                            // before a sound can be set. Without that,
                            // requestWriteSettingsPermission stores the type and index and sends
                            // the user to the system screen, and onActivityResult continues from
                            // there.
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, index);
                            } else {
                                requestWriteSettingsPermission(1, index);
                            }
                        }
                        break;
                    }

                    case 2: {
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, index);
                            } else {
                                requestWriteSettingsPermission(2, index);
                            }
                        }
                        break;
                    }

                    case 3: {
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, index);
                            } else {
                                requestWriteSettingsPermission(3, index);
                            }
                        }
                        break;
                    }

                    case 4: {
                        if (shareEnabled) {
                            // Share the row's own description; when describeItem returns an empty
                            // string, the text is listening_to with the theme name, for example
                            // for a track with neither title nor URI.
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    String description = describeItem(audioItem);
                                    String text = description.length() == 0
                                            ? getString(R.string.listening_to,
                                            AppHelper.getThemeName(this, stationIndex)) : description;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    }

                    // Download, then play. A PLAY intent for AudioService carries the track index,
                    // player type 0, the playlist id, the manager prefix, the title if any, and a
                    // PendingIntent that can reload the playlist from "Audio563012_playlist.json".
                    // The PLAY intent is wrapped in a PendingIntent and given to the cache
                    // service, which holds it until the download is done.
                    case 11: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                                // On completion, play this track
                                int code = RequestCodes.next();
                                // This local copy shadows the field for the rest of the case
                                // block.
                                Playlist playlist = this.playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.lantavel.eminembestsongtop.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.lantavel.eminembestsongtop.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                playIntent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio563012_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.lantavel.eminembestsongtop.extra.TITLE", title);
                                }

                                // Service used to load the playlist if it was garbage-collected
                                Intent loadIntent = Audio563012_PlaylistManager.createLoadIntent(this,
                                        "Audio563012_playlist.json");
                                playIntent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent autoStartIntent = PendingIntent.getService(this, code, playIntent, 0);
                                if (autoStartIntent != null) {
                                    // When the cache service is bound it is called directly;
                                    // otherwise the same request goes out as a DOWNLOAD intent
                                    // that starts the service, with AUTOPLAY true and the pending
                                    // PLAY intent attached.
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, autoStartIntent);
                                    } else {
                                        Intent fetchIntent = new Intent("com.lantavel.eminembestsongtop.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        fetchIntent.putExtra("com.lantavel.eminembestsongtop.extra.FROM_URI", audioItem.uri);
                                        fetchIntent.putExtra("com.lantavel.eminembestsongtop.extra.AUTOPLAY", true);
                                        fetchIntent.putExtra("com.lantavel.eminembestsongtop.extra.AUTOPLAY_INTENT",
                                                autoStartIntent);
                                        startService(fetchIntent);
                                    }
                                    getEventCategory();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }

                    // Download only, with no autoplay. Live streams and items that are not
                    // cacheable are skipped, as in group 11.
                    case 12: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent serviceIntent = new Intent("com.lantavel.eminembestsongtop.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.lantavel.eminembestsongtop.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.lantavel.eminembestsongtop.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                        break;
                    }

                    case 13: {
                        // Cancelling goes only through a bound cache service; with no binding
                        // nothing is sent.
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }

                    // Groups 14 and 15 both play the track.
                    case 14:
                    case 15: {
                        playTrack(index);
                        getEventCategory();
                        getActivityTitleForAnalytics();
                        break;
                    }

                    // Pause is sent only when the service is playing this playlist and the row is
                    // its current track, so a menu on another row has no effect.
                    case 16: {
                        if (audioService != null && playlist != null) {
                            boolean isPlaying = playlist.matches(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index);
                            if (isPlaying) {
                                audioService.startIndex = 0;
                                audioService.prepare(false);
                                Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                        break;
                    }

                    case 17: {
                        if (audioService != null && playlist != null) {
                            boolean isPlaying = playlist.matches(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index);
                            if (isPlaying) {
                                audioService.startIndex = 0;
                                audioService.prepare(false);
                                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                        break;
                    }

                    // Restart from the start. If the row is the track now loaded in the service,
                    // the player seeks to 0 and the stored progress is reset. Otherwise only the
                    // stored progress is reset, which needs the cache service. The rows are
                    // redrawn only when something changed.
                    case 18: {
                        boolean modified = false;
                        if (audioService != null && playlist != null) {
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.prepare(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getTrackKey(index), 0);
                                }
                                modified = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackKey(index), 0);
                                modified = true;
                            }
                            if (modified) {
                                RecyclerView.Adapter adapter = trackList.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }

                    // Deletes the downloaded file, through the bound service when there is one or
                    // else through a DELETE intent.
                    case 19: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteDownload(audioItem.uri);
                                } else {
                                    Intent serviceIntent = new Intent("com.lantavel.eminembestsongtop.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.lantavel.eminembestsongtop.extra.FROM_URI", audioItem.uri);
                                    startService(serviceIntent);
                                }
                            }
                        }
                        break;
                    }

                    // Unknown groups go to super, and its result is returned as it stands.
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            // True for every group handled above, even when nothing could be done because the
            // service or playlist was missing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the playlist manager to load the saved playlist file. maxAge is in milliseconds, and
     * onCreate passes 0 to force a reload. The result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent(
                "com.lantavel.eminembestsongtop.Audio563012.PlaylistManager.action.LOAD", null,
                this, Audio563012_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME",
                "Audio563012_playlist.json");
        serviceIntent.putExtra(
                "com.lantavel.eminembestsongtop.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(serviceIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio563012_activity_title);

        // Initialize controls
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub. If inflation gives nothing, the stub is
        // hidden, and every later lookup of a control view is null-checked.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Initialize play/pause buttons
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null) btnPrev.setOnClickListener(this);
        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) btnNext.setOnClickListener(this);

        // Set up buttons for shuffle and repeat
        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            btnShuffle.setOnClickListener(this);
        }
        ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            btnRepeat.setOnClickListener(this);
        }

        // The list must exist before any playlist arrives, because refreshPlaylistView returns
        // early while trackList is null.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // stationIndex is set only if it is still -1.
        if (stationIndex == -1) {
            stationIndex = AppHelper.getThemeIndex(this);
        }

        // Restore the track info dialog state
        boolean showingInfo;
        // A saved "GettingTrackInfo" item means dialog 3 was open. showingInfo is then true and
        // the playlist load below uses maxAge 0, just as when dialog 2 was showing.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsAutoPlay = false;

        // The manager is idle. When the arrays need expanding, the saved playlist is loaded
        // (reload forced if a track info dialog was open, otherwise allowed up to a day old) and
        // arrives by broadcast. Otherwise the playlist is built here at once.
        if (!Audio563012_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio563012_track_types,
                    R.array.Audio563012_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Load in the saved playlist; reload at once if the track info was showing
                loadPlaylist(!showingTrackInfo && !showingInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {

                // Since the playlist won't be generated by the Playlist Manager
                // because there's no need to expand it, set it up here
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same key is used by expandPlaylist, so both routes build the playlist under
                // one key.
                builder.key = "Audio563012/playlist_4";
                Playlist.PlaylistBuilder newBuilder = builder.fromResources(this, R.array.Audio563012_track_files,
                        R.array.Audio563012_track_titles,
                        R.array.Audio563012_track_descriptions,
                        R.array.Audio563012_track_types);
                newBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                newBuilder.shuffleMode = getShuffleMode();
                newBuilder.repeatMode = getRepeatMode();
                newBuilder.className = getClass().getName();
                playlist = newBuilder.build();
                refreshPlaylistView();
            }
        } else {

            // The Playlist Manager is currently running/using the playlist
            if (savedInstanceState == null) {
                // The manager is busy and will broadcast its result. On a fresh start both flags
                // are computed here; after rotation they come from the bundle.
                refreshNeeded = playlistExpandable = Playlist
                        .isExpandable(this, R.array.Audio563012_track_types,
                                R.array.Audio563012_track_files);
            }
            // Shows the spinner while an expansion is running; the PLAYLIST_EXPANDED broadcast or
            // an ERROR_EXPANDING status stops it.
            if (Audio563012_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The volume keys then change the music stream even while nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad in bottom banner
        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Set up the default theme colors
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Inflated once per created dialog; onPrepareDialog reads this view on every show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the timeout first, so the fallback cannot open dialog 2 later.
                // removeDialog(3) throws the dialog away, so the next showDialog(3) builds and
                // prepares a fresh one and starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        removeTrackInfoFallback();
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted because at this point the dialog has not been laid
                        // out, and a scrollTo before layout would not keep the saved offset.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // The fallback is posted before any lookup begins, so whichever comes first, the
            // result or the 5-second timer, opens dialog 2; the other is then removed or ignored.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                trackInfoFallback = new TrackInfoFallback(this, item);
                handler.postDelayed(trackInfoFallback, TRACK_INFO_TIMEOUT_MILLIS);
                // Live streams query stream metadata. Other items read tags: from an
                // AssetFileDescriptor for packaged assets, or from the URL otherwise. Each path
                // stores its task in trackInfoTask so cancelling the dialog can stop it.
                if (item.type.isLiveStream()) {
                    // A lookup is made only when the URL differs from lastBadUrl. Otherwise empty
                    // metadata is shown directly.
                    if (hasNewUrl(item.uri)) {
                        this.pendingItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new MetadataListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // URL is null or equals lastBadUrl: show dialog 2 with empty metadata without
                    // querying the stream.
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                // The tag result is reposted through handler so that PlaylistInfoListener runs on
                // the main thread, whatever thread the task calls back on.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist,
                                            final String year) {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    new PlaylistInfoListener(Audio563012.this, item).onResult(new PlaylistInfo(title, artist, album, year));
                                }
                            });
                        }
                    }
                };
                // Assets are opened relative to the playlist folder. For example, folder "music"
                // and uri "a.mp3" open "music/a.mp3", while a null or empty folder opens "a.mp3".
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            // Show what is known about the track without the tags
                            handler.post(new TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset has its URL read by
                // StreamInfoTask.
                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, such as after cancelling, the progress dialog is removed with a
            // word that the info can't be had.
            if (handler != null) {
                handler.post(new ErrorToast(this));
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load ad in bottom banner
        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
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
                // Without a bound service a play tap does nothing; the service is bound in
                // onStart.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lantavel.eminembestsongtop.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventCategory();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isCurrentPlaylistActive is true only with a non-null audioService, so the
                // dereference below is covered.
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                // The service plays another playlist or none: move only the local cursor and
                // redraw so the highlighted row follows.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Example: SEQUENTIAL becomes SHUFFLE with the "shuffle is on" toast, and any
                // other mode goes back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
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

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            // Check the status of the Playlist Manager
            PlaylistStatus status = Audio563012_PlaylistManager.readStatus(this);
            // EXPANDED: the broadcast could not be received while stopped, so expandPlaylist runs
            // again and its PLAYLIST_EXPANDED broadcast will reach the receiver registered in
            // onStart.
            if (status == PlaylistStatus.EXPANDED) {

                // The playlist has been expanded but the activity
                // wasn't running, so it cannot have received the broadcast
                expandPlaylist();
                return;
            }
            // SAVED: reload the saved file, accepting a copy up to one day old.
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending is set before bindService, because the connection callback comes later and
        // only then sets serviceBound.
        if (!serviceBound && !bindPending) {

            // Bind to audio player service
            bindPending = true;
            Intent playIntent = new Intent("com.lantavel.eminembestsongtop.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Binding the cache service leads to cacheConnection, which selects the cache file and
        // runs syncCache.
        if (!cacheBound) {
            bindService(new Intent("com.lantavel.eminembestsongtop.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.eminembestsongtop.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.lantavel.eminembestsongtop.AudioCache.broadcast.LOADED");
            filter.addAction("com.lantavel.eminembestsongtop.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Create a receiver to receive status updates from AudioService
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

        // Create a receiver to receive status updates from SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.eminembestsongtop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.eminembestsongtop.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create a receiver to receive status updates from PlaylistManager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.eminembestsongtop.Audio563012.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantavel.eminembestsongtop.Audio563012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantavel.eminembestsongtop.Audio563012.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantavel.eminembestsongtop.Audio563012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantavel.eminembestsongtop.Audio563012.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the service connects this shows the idle state: seek bar disabled, "0:00" and the
        // no_track title.
        refreshPlayerUi();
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
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; read-only or removed storage
     * counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Below API 23 the write-settings permission is granted at install, so this returns true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    private boolean isPhoneAvailable() {
        // A null TelephonyManager is treated as a phone being present; only PHONE_TYPE_NONE, for
        // example on a Wi-Fi-only tablet, returns false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getSoundTypeName(int type) {
        // Takes a ringtone type, not a menu group: 1 gives ringtone, 2 notification sound, 4 alarm
        // sound. Any other value throws, for example 3 gives IllegalArgumentException "Invalid
        // type: 3".
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okayHandler,
                                      DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okayHandler)
                .setNegativeButton(android.R.string.cancel, okayHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    private void requestWriteSettingsPermission(final int type, final int index) {
        // Stores the pending type and index before the dialog appears, since onActivityResult
        // resumes from them after the system screen. Declining or cancelling clears both.
        pendingSoundType = type;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int action) {
                        switch (action) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the system open the write-settings screen
                                // for this app rather than a list of apps.
                                intent.setData(Uri.parse("package:com.lantavel.eminembestsongtop"));
                                startActivityForResult(intent, 50);
                                return;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setSoundWithPermission(int requestCode, int index) {
        // Second step, storage permission. If it is missing, either a rationale dialog or the
        // system prompt asks for it, using the menu group as request code, and
        // onRequestPermissionsResult continues. If it is held, the sound is set at once and the
        // pending state cleared.
        pendingSoundType = requestCode;
        pendingTrackIndex = index;

        // Saving the sound needs the external storage permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog comes first only when Android reports the user refused before;
            // its OK button then opens the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int action) {
                                switch (action) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Audio563012.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        return;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // The request code is the menu group (1 to 3), which onRequestPermissionsResult maps
            // back to a ringtone type.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Group 3 (alarm) becomes ringtone type 4; other values are ignored.
        switch (requestCode) {
            case 1:
                setRingtone(index, 1);
                break;
            case 2:
                setRingtone(index, 2);
                break;
            case 3:
                setRingtone(index, 4);
                break;
            default:
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    private void setRingtone(int index, int ringtoneType) {
        // Checks, in order: storage mounted, playlist present, valid index, item not a live
        // stream, and a phone present when the type is 1 (ringtone). Each failure shows a toast
        // and stops. Otherwise SetRingtoneService receives the item, the playlist folder and the
        // type.
        if (!isExternalStorageMounted()) {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(index)) audioItem = playlist.getItem(index);
        if (audioItem != null) {
            // A live stream has no file to save, so it cannot become a sound.
            if (audioItem.type.isLiveStream()) {
                String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return;
            }
            if (!isPhoneAvailable() && ringtoneType == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Start the service that saves and sets the sound
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The folder goes along with the item, presumably so that an asset-relative URI can be
        // resolved just as in onPrepareDialog.
        intent.putExtra("com.lantavel.eminembestsongtop.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.lantavel.eminembestsongtop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.lantavel.eminembestsongtop.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private boolean hasNewUrl(String url) {
        // A null URL returns false and so is treated like the last bad URL, giving empty metadata
        // with no lookup.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Starts a pass of the CacheSyncTask, in place of one that still runs.
     */
    private void syncCache() {
        // Cancelling the running pass lets its loop stop at the next isCancelled check, and its
        // onPostExecute skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private boolean isCachedFilePresent(String filename) {
        // False when the cache service is unbound or the name is null or empty; otherwise the file
        // path comes from the cache service and is checked on disk.
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    private String describeItem(AudioItem item) {
        // Builds the share text for one item. Known artist, album and year go in parentheses after
        // the title, a remote item appends its URI, and an item without a title uses the URI
        // alone. The result is wrapped in the listening_to string, or is empty when nothing is
        // known.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Append the known details in parentheses
                if (hasArtist || hasAlbum || hasYear) {
                    // Examples: artist A and year Y give "Title (A, Y)"; album B and year Y
                    // without artist give "Title (B, Y)"; only year Y gives "Title (Y)".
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
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // With no title, a non-empty URI becomes the whole text.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Only non-empty text is wrapped, so callers can test for length 0 and use their own
        // fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata info) {
        // TrackMetadata.empty() is compared by identity. For real metadata, the stream's current
        // song is added below the item title after a blank line, and the stream text lists online
        // or offline status, current and unique listeners, peak, maximum and bitrate, one per
        // line.
        if (info != null && info != TrackMetadata.empty()) {
            String systemLineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + systemLineSeparator + systemLineSeparator + info.getSongTitle()
                    : item.title;
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(info.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(systemLineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners)))
                    .append(systemLineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(systemLineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(systemLineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared on both paths, so onPrepareDialog hides those
        // sections for live streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item straight away, so a cancel arriving now finds nothing to
     * cancel. On the main thread it then closes dialog 3, stops the timeout, fills the fields and
     * opens dialog 2 from the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {

        // Show a dialog with track info
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    removeTrackInfoFallback();
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Cancels the running lookup if there is one and clears the state, so a later dialog 3 starts
     * afresh.
     */
    void removeThisTrackInfoFetchTask() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        trackInfoTask = null;
        pendingItem = null;
    }

    /** New details show from the top of the dialog. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Drops the pending fallback (TrackInfoFallback), once dialog 3 has ended another way. */
    void removeTrackInfoFallback() {
        handler.removeCallbacks(trackInfoFallback);
    }

    /**
     * SEQUENTIAL resets the icon and uses tintColor; SHUFFLE keeps the icon and uses accentColor,
     * so an active mode stands out in the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the activity's playlist, shuffling it for SHUFFLE, and also on the
     * service's playlist, shuffling that one only when its order differs from ours. When both are
     * the same object it was already shuffled, so a second shuffle is avoided. The mode's name is
     * stored under "PLAYLIST_MODE" for loadShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode right after this reads the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the single-track icon; OFF is
     * tinted with tintColor and the other two with accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the repeat mode goes to the service through setRepeatMode and is stored
     * under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text and reused afterwards; the text is set before each
            // show.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing and the service holds this playlist, so playback of
        // another playlist leaves the play button visible here.
        boolean showPause = playing && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Also records the text in statusText, which is saved across rotation and checked against
     * no_track elsewhere.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlink() {
        // Restores visibility after stopping, so the time text cannot stay hidden in the off half
        // of a blink.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the playlist cursor even when no service is bound. It starts playback only when the
     * adapter has the row and the service exists: the playlist is handed over, a PLAY intent with
     * the index is sent, and the service is bound if it is not yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.prepare(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lantavel.eminembestsongtop.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes refreshPlayerUi take the service's now-playing text as the
            // title.
            titleView = null;
            // Binding with the PLAY intent sets bindPending, so onStart will not bind again;
            // playerConnection then refreshes the controls.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Creates the adapter the first time and afterwards only gives it the new playlist, then
     * restores the saved scroll position. Finally, with both a playlist and a service, it carries
     * out any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio563012));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean active = playlist.matches(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another playlist.
                // Example: autoPlayTrack 2 with the service paused on a different list plays track
                // 2; with the service playing, nothing starts, but the request is still dropped.
                if (audioService.isStopped() || audioService.isPaused() && !active) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no autoplay request at all this returns early, leaving needsAutoPlay false.
                if (!needsAutoPlay) {
                    return;
                }
                boolean active = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !active) {
                    playTrack(0);
                }
            }
            needsAutoPlay = false;
        }
    }

    private SharedPreferences getModePreferences() {
        // Shuffle and repeat modes are stored in this named, private preferences file, separate
        // from the activity's own getPreferences file.
        return getSharedPreferences("com.lantavel.eminembestsongtop.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The fallbacks are reached only when loadRepeatMode returns null, meaning no preferences
        // object; normally the stored value, or OFF when nothing is stored, is returned.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for a stored name that is not in RepeatMode;
     * loadShuffleMode reads the same way.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListPosition() {
        // Uses the activity's own preferences; with no saved "listIndex" the list scrolls to the
        // top.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        // Called from onPause and before a refresh. It stores the first fully visible row, along
        // with the playlist's player state and current track.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the track that is playing now
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service plays the activity's current playlist, only the player state is copied.
        // If it plays one that matches neither, the service is left alone. If it matches the new
        // one, the playing track is found in the new list so the service continues from the same
        // row.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Find the currently playing track
                    int currentIdx = servicePlaylist.getCurrentIndex();
                    // The service's own current index is trusted only if that row holds the item
                    // now playing. Otherwise the item is searched by identity and then by URI; -1
                    // from both leaves the new playlist's current index unchanged.
                    if (currentIdx == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIdx),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentIdx = newPlaylist.indexOf(current);
                            if (currentIdx == -1) {
                                currentIdx = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            currentIdx = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIdx)) {
                        newPlaylist.setCurrentIndex(currentIdx);
                    }
                }
                // The new playlist takes the service's playback state, so the adapter and
                // saveListPosition see it as playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Any cache broadcast, whether status change, loaded or deleted, redraws every row.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show each track's download state, so every change in the cache redraws them.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies player broadcasts to the controls, but only while the service plays this playlist,
     * so events from another playlist leave this screen as it is.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("com.lantavel.eminembestsongtop.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.STATE");
                intent.getIntExtra("com.lantavel.eminembestsongtop.extra.PLAYER_TYPE", 0);

                // Each playback state updates the buttons, the blink and the seek bar. A cache
                // sync and a full row redraw follow, so the rows show the new state.
                switch (AudioService.PlaybackState.valueOf(status)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped: clear the title, but keep no_track if that is what is already
                    // shown.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                    default:
                        break;
                }
                syncCache();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Moves the seek bar and time text to the reported position, defaulting to 0; nothing
            // happens until refreshPlayerUi has found the seek bar.
            if ("com.lantavel.eminembestsongtop.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lantavel.eminembestsongtop.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.lantavel.eminembestsongtop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Non-empty text is blanked while the
                // service is stopped, unless the title already shows no_track.
                if (titleText != null && titleText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                } else {
                    titleText = getString(R.string.no_track);
                }
                setTrackTitle(titleText);
                return;
            }

            // TRACK_CHANGED is not handled; an ERROR puts its message in the title when one is
            // given.
            if (!"com.lantavel.eminembestsongtop.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lantavel.eminembestsongtop.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.ERROR_MESSAGE");
                if (extra != null) {
                    // Show the error message
                    setTrackTitle(extra);
                }
            }
        }
    }

    /**
     * Takes in playlists from the manager. A loaded or expanded playlist gets the stored modes, is
     * synced with the service, shown and, when loaded, saved again. NOT_LOADED starts an
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean inUse = true;
            // inUse is decided before the swap: it stays true only when a service exists and its
            // playlist is null or matches the activity's current one.
            if ("com.lantavel.eminembestsongtop.Audio563012.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    inUse = false;
                }
                // The modes are read before the swap, so the stored choices replace whatever the
                // loaded file contains.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio563012_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // Save the playlist with the current shuffle and repeat modes
                    savePlaylist();

                    // inUse is false whenever audioService is null, so the dereference below only
                    // runs with a service present.
                    if (inUse) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();
                    // If the service is paused on this playlist, the time text starts blinking
                    // again.
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            // No saved copy could be loaded, so the arrays are expanded from scratch.
            if ("com.lantavel.eminembestsongtop.Audio563012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist available, need to expand it
                expandPlaylist();
                return;
            }
            if ("com.lantavel.eminembestsongtop.Audio563012.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without the save, because expandPlaylist already
                // asked the manager to save after expanding.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    inUse = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio563012_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (inUse) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when no playlist came back.
                stopRefreshSpinner();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR only the ERROR_EXPANDING status acts, by
            // stopping the spinner.
            if (!"com.lantavel.eminembestsongtop.Audio563012.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lantavel.eminembestsongtop.Audio563012.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    // Brings the cache states of the playlist's tracks up to date
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute. doInBackground reads the activity's fields from the
         * background thread.
         */
        Audio563012 activity;

        /**
         * Brings each track's cache entry in line with the disk and the player. Returns Boolean
         * true when any entry changed, so that onPostExecute redraws only then.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist p = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked, and false is
            // returned.
            if (p != null && activity.cacheService != null) {
                boolean storageReady = NetworkUtils.isStorageAvailable();
                boolean canDownload = NetworkUtils.isAvailable();
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands for the
                    // playing item, so no track here counts as the one playing.
                    AudioItem playingItem = playlistIsPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int n = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean playingThisItem = item.isSameAs(playingItem);
                            // Only tracks that already have a cache entry are reconciled; the
                            // other tracks are left untouched here.
                            if (activity.cacheService.containsEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // An entry marked available whose file is gone, or whose storage
                                // is not ready, is marked unavailable.
                                if (cacheItem.available) {
                                    if (!(storageReady && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setAvailable(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when a network is connected.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Queued downloads start here only with a network connection,
                                    // and only for cacheable items that are not live streams.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsPlaying || !playingThisItem)) {
                                    // No one is playing this file anymore
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // If the item is currently playing, update its state
                            if (playlistIsPlaying && playingThisItem) {
                                // The playing track's entry is marked STREAMING or PLAYING while
                                // playing and PAUSED while paused; in any other state, continue
                                // skips the update for that track.
                                AudioCacheService serviceToUpdate;
                                CacheItem.CacheState stateFlag;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        serviceToUpdate = activity.cacheService;
                                        stateFlag = CacheItem.CacheState.STREAMING;
                                    } else {
                                        serviceToUpdate = activity.cacheService;
                                        stateFlag = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    serviceToUpdate = activity.cacheService;
                                    stateFlag = CacheItem.CacheState.PAUSED;
                                }
                                serviceToUpdate.setStatus(url, stateFlag);
                                changed = true;
                            }
                        }
                    }
                } else {

                    // There is no audio service running so there is no currently playing item
                    int n = activity.playlist.size();
                    // Without a service there is no playing track, so only the availability checks
                    // run.
                    changed = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.containsEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A present file on ready storage leaves the entry as it is, and
                                // continue skips setting changed.
                                if (cacheItem.available) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setAvailable(url, false);
                                } else {
                                    // Entries that are neither available nor DOWNLOADED are
                                    // skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setAvailable(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save current playlist, if the current activity created it
        if (playlistExpandable && !Audio563012_PlaylistManager.isSavingOrExpanding(this)) {
            // The manager is not interrupted while it saves or expands; its own result is kept.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        stopBlink();
        // Unbinding, also of a bind still pending, resets bindPending so onStart binds again.
        if (serviceBound || bindPending) {
            // A bind that is still pending is also unbound, and both flags are reset so the next
            // onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Unregister the receivers created in onStart
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these references makes setTrackTitle and refreshPlayerUi look the views up
        // again after restart.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        removeTrackInfoFallback();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    private boolean isCurrentPlaylistActive() {
        // True only with a service, a playlist, and the service's playlist matching this one; most
        // controls and broadcasts check this before acting.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on the share item is forced into the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (shareMenuEnabled) {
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

        // The refresh item is kept, and remembered for the spinner, only when refreshNeeded; a
        // spinner requested before the menu existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean recognizedId = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                recognizedId = true;
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventCategory();
                getActivityTitleForAnalytics();
                recognizedId = true;
                break;
            }
            case R.id.share: {
                String textToShare = "";
                // Example: now-playing text T with a remote current item at URI U shares
                // listening_to(T) followed by a space and U.
                AudioService svc = audioService;
                if (svc != null && svc.isPrepared()) {
                    String trackTitle = svc.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = svc.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service is missing or not prepared but the playlist has a
                    // current track.
                    textToShare = describeItem(playlist.getCurrentItem());
                }
                // With nothing known, the text is listening_to with the theme name.
                String text = textToShare.length() == 0
                        ? getString(R.string.listening_to, AppHelper.getThemeName(this, stationIndex))
                        : textToShare;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                recognizedId = true;
                break;
            }

            case R.id.stop: {
                final AudioService svc = audioService;
                if (svc != null) {
                    startService(new Intent(svc.getStopAction(), null, this, svc.getClass()));
                }
                recognizedId = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    recognizedId = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    recognizedId = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    recognizedId = true;
                }
                break;
            }
            default:
                break;
        }
        // Items not marked as recognized, such as the shuffle entries, are also passed to super.
        return recognizedId || super.onOptionsItemSelected(item);
    }

    /**
     * Gives the manager a new playlist carrying the key and the stored modes, plus the ids of the
     * resource arrays to expand it from. The manager saves to "Audio563012_playlist.json"
     * afterwards and reports with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.lantavel.eminembestsongtop.Audio563012.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio563012_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio563012/playlist_4";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The playlist is handed over through a static on the manager class rather than in the
        // intent, so it must be set before startService.
        Audio563012_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio563012_track_files);
        serviceIntent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio563012_track_titles);
        serviceIntent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio563012_track_descriptions);
        serviceIntent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio563012_track_types);
        serviceIntent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME",
                "Audio563012_playlist.json");
        serviceIntent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshSpinner();
    }

    /**
     * Like expandPlaylist, the playlist is placed in the manager's static slot before the SAVE
     * intent is sent; the manager writes it to "Audio563012_playlist.json".
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.lantavel.eminembestsongtop.Audio563012.PlaylistManager.action.SAVE",
                null, this, Audio563012_PlaylistManager.class);
        serviceIntent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME",
                "Audio563012_playlist.json");
        Audio563012_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise startProgressWhenReady is
     * set so that onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {

        // Start an animation on the refresh icon, or remember to once the menu exists
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Clears the pending flag even when there is no menu item, so a later onCreateOptionsMenu does
     * not start the spinner.
     */
    private void stopRefreshSpinner() {

        // Stop the animation
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the controls from the service. When the service plays this playlist, the seek bar
     * gets the duration and position, a first progress tick is scheduled, and seeking is enabled.
     * Otherwise everything is reset to an idle state and the rows are redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown yet: titleView is null,
                    // statusText is null, or it reads no_track.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // The first tick comes one second later; progressUpdater then schedules
                        // the next ones itself while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user seek, and only while this playlist is active;
                // changes made by code, such as setProgress from the updater, are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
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
            // Idle state: seek bar disabled at 0, play button, both times "0:00", the no_track
            // title and no blink.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        // Set the color for the music controls background
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }

        // Set theme colors
        applyToolbarTheme(textColor);
    }

    private void applyToolbarTheme(int swatchTextColor) {
        // Chooses accentColor from the given color or, for -1, from the toolbar theme's primary
        // color; if neither is available it stays unchanged. tintColor is the theme's contrast
        // color for that accent, or the accent itself when there is no toolbar theme.
        if (swatchTextColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeId));
                this.accentColor = swatchTextColor;
            }
        } else {
            this.accentColor = swatchTextColor;
        }
        // Each control then gets one of the two colors: the play, pause, previous and next buttons
        // and the title and time texts use the accent, while the shuffle and repeat indicators use
        // the tint.
        this.tintColor = this.accentColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.tintColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeStyle(this, themeId), this.accentColor);
        }

        // Set play/pause button colors
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Set title/time text colors
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        // Set skip previous/next button colors
        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Using tintColor here matches the idle colors that updateShuffleIndicator and
        // updateRepeatIndicator use for their off modes.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }
}
