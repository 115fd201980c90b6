/*
 * Shows one fixed playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService while a bound
 * AudioCacheService tracks each track's download state. The playlist is built straight from
 * resource arrays or obtained from the Audio562284_PlaylistManager service, which answers by local
 * broadcast; the list itself passes both ways through that manager's static loaded-playlist slot.
 * Receivers registered in onStart and removed in onStop turn service broadcasts into control and
 * row updates, and a CacheSyncTask reconciles row states off the UI thread. Context menu entries
 * download tracks, set a track as a ringtone, notification or alarm sound after permission checks,
 * share text, or fetch track details into progress dialog 3 and then info dialog 2.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, so every user action on the screen ends up
 * in onClick, onItemClick or onContextItemSelected below.
 */
public class Audio562284 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * This class receives broadcasts from our audio service. These are usually status information on
     * playing, pausing, current position, etc.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receive the broadcast message and update the playback position accordingly, as well as
         * any other interface controls.
         *
         * @param context The context in which the receiver is running.
         * @param intent  The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action string picks one of the branches below; any other action that gets past
            // the playlist check does nothing.
            String action = intent.getAction();
            // ignore if this is not our current playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // when we receive a state change, update the controls
            if ("com.lantavel.eminembestsongtop.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.STATE");
                intent.getIntExtra("com.lantavel.eminembestsongtop.extra.PLAYER_TYPE", 0);
                // determine which state we are in so we can update the user
                // interface accordingly
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);
                switch (playerState) {
                    // A track is being set up: the title is taken from the service, the pause
                    // button is shown, any blinking stops and the position display goes back to
                    // the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again before being
                        // reset; the lookup can still yield null if the layout has no seek bar.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPause(false);
                        stopBlink();
                        // The no_track text is left in place; any other title is blanked so a
                        // stopped player does not keep naming the last track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateControls reads the duration and position again and posts
                    // progressUpdater, which then keeps the seek bar moving while the service
                    // plays.
                    case Playing:
                        updateControls();
                        updatePlayPause(true);
                        stopBlink();
                        break;
                    // While paused the current-time label blinks through blinker; the Preparing,
                    // Stopped and Playing branches call stopBlink to end it.
                    case Paused:
                        updatePlayPause(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }
                // Any state change can move a row between PLAYING, STREAMING, PAUSED and STOPPED,
                // so the cache entries are reconciled before the rows are redrawn.
                syncCache();
                // recyclerView is set in onCreate before any receiver is registered in onStart, so
                // it is not checked for null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lantavel.eminembestsongtop.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same scale as the seek bar maximum, which
                    // updateControls sets from getDuration; a missing extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.lantavel.eminembestsongtop.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.lantavel.eminembestsongtop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string; a stopped service with some
                // other title on screen blanks it instead, matching the Stopped state branch.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                // Text changes need no cache sync or row redraw, so the method ends here.
                return;
            } else if ("com.lantavel.eminembestsongtop.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lantavel.eminembestsongtop.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title as it is.
                String errorMessage = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Registered in onStart for the cache service's STATUS_CHANGE, LOADED and DELETED broadcasts;
     * it redraws without reading the intent.
     */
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
     * Handles the replies to the LOAD, EXPAND and SAVE requests that loadPlaylist, expandPlaylist
     * and savePlaylist send to Audio562284_PlaylistManager, and its error reports.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // needToConnectPlayer decides whether the new playlist is pushed into the service as
            // its queue; it starts true for every broadcast.
            boolean needToConnectPlayer = true;
            if ("com.lantavel.eminembestsongtop.Audio562284.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||, so this reads: no service, or the service holds a
                // queue that differs from the current playlist. In either case the loaded list is
                // not made the service's queue, so another playlist the service is working on
                // stays in place.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    needToConnectPlayer = false;
                }
                // The modes are read before playlist is replaced, so they come from the saved
                // preferences or, failing those, from the old list rather than from whatever the
                // loaded file held.
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                // The manager hands the loaded list over through its static slot; null means there
                // is nothing to show and the branch does nothing.
                Playlist loadedPlaylist = Audio562284_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    // attachPlaylistToService carries the service's current index and state over
                    // to the new list when the service's queue matches it, so the highlighted row
                    // stays on the track being played.
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The list is saved back with the modes just applied.
                    savePlaylist();
                    // needToConnectPlayer is false whenever audioService is null, so the
                    // dereference here cannot meet a null service.
                    if (needToConnectPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // A paused track of this playlist resumes blinking its time label after the
                    // reload.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.lantavel.eminembestsongtop.Audio562284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the list is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.lantavel.eminembestsongtop.Audio562284.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, without a separate save: expandPlaylist
                // already asks the manager to save after expanding.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    needToConnectPlayer = false;
                }
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio562284_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needToConnectPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Ends the refresh animation that expandPlaylist started.
                stopRefreshAnimation();
            } else if ("com.lantavel.eminembestsongtop.Audio562284.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lantavel.eminembestsongtop.Audio562284.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // An unknown status name makes valueOf throw; of the statuses, only
                    // ERROR_EXPANDING has an effect here, ending the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and removed
     * again in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lantavel.eminembestsongtop.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lantavel.eminembestsongtop.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles each playlist row's cache entry with what is on storage and with what the audio
     * service is doing, on a background thread. It returns true when any entry changed, so
     * onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; syncCache does so, and doInBackground reads the playlist and
         * both services through it.
         */
        Audio562284 activity;

        @Override
        protected final Boolean doInBackground(Void[] param) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Storage and network availability are read once per pass and used for every row.
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean canDownload = NetworkUtils.isAvailable();
                if (activity.audioService != null) {
                    // queueWasPlaying is true when the service's queue is this playlist; otherwise
                    // the service's current item is replaced by AudioItem.empty(), and the
                    // playback-state steps below are gated on queueWasPlaying anyway.
                    boolean queueWasPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = queueWasPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        // Checked on every row so that a pass cancelled by a newer syncCache call,
                        // or by onStop, ends quickly and reports what it had changed so far.
                        if (isCancelled()) return changed;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemWasPlaying = item.isSameAs(currentItem);
                            CacheItem cacheItem;
                            // Rows without a cache entry skip the file checks but can still be
                            // given a playback state further down.
                            if (activity.cacheService.containsEntry(uri)) {
                                cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    // A downloaded flag is kept only while the cache's storage is there and the
                                    // cached file still exists. Either failing clears it.
                                    if (!storageAvailable || !isFileCached(activity, cacheItem.fileName)) {
                                        activity.cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isFileCached(activity, cacheItem.fileName)) {
                                        activity.cacheService.setAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state comes from the cacheItem fetched above, so a status
                                // set a few lines earlier in this pass is not seen until the next
                                // pass.
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued downloads start only with a network, and only for
                                // cacheable items that are not live streams.
                                if (canDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    if (!queueWasPlaying || !itemWasPlaying) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other service state its
                            // status is left as it was.
                            if (queueWasPlaying && itemWasPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service is bound, so only the file and storage checks run. Playback
                    // states are left untouched.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        if (isCancelled()) return changed;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            CacheItem cacheItem;
                            if (activity.cacheService.containsEntry(uri)) {
                                cacheItem = activity.cacheService.getCacheItem(uri);
                                boolean updated = false;
                                if (cacheItem.available) {
                                    if (!storageAvailable || !isFileCached(activity, cacheItem.fileName)) {
                                        activity.cacheService.setAvailable(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isFileCached(activity, cacheItem.fileName)) {
                                        activity.cacheService.setAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                if (updated) {
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Runs on the UI thread; a cancelled pass, an unchanged pass or a missing list view leaves
         * the rows as they are.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * -1 means not yet resolved; onCreate fills it from AppHelper.getThemeIndex, and the share
     * actions pass it to AppHelper.getThemeName for their fallback text.
     */
    int themeColor = -1;
    private int toolbarColor;
    private static boolean firstLaunch = true;
    /**
     * One checker shared by every instance, used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means no pending request. Types 1, 2 and 3 stand for ringtone, notification and alarm
     * sound in setSoundWithPermission, and the type also serves as the permission request code, so
     * onRequestPermissionsResult can map the answer back.
     */
    private int permissionRequestType = -1;
    /**
     * Playlist position of the track waiting for a permission answer; -1 when none is pending.
     */
    private int permissionRequestTrack = -1;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private Audio562284.CacheSyncTask cacheSyncTask;
    /**
     * Set from the display's rotation in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is used
     * once, by onServiceConnected or refreshPlaylistView, and set back to -1 there.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played once the service and playlist are both ready; onCreate sets it
     * to false.
     */
    private boolean playFirstPending;
    /**
     * These trackInfo fields hold the text shown in info dialog 2; they are filled by
     * showTrackInfo, saved in onSaveInstanceState and restored in onCreate, so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The item whose details are being fetched while progress dialog 3 is up; saved as
     * GettingTrackInfo so a recreated activity starts the fetch again.
     */
    AudioItem pendingInfoItem;
    /**
     * The running fetch, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask infoTask;
    boolean showingTrackInfo;
    /**
     * Last stream URI whose metadata fetch failed, so a repeat request for it skips the network.
     * It is written in the fetch callback and read on the UI thread; volatile makes the write
     * visible across threads.
     */
    volatile String lastBadUrl;
    private boolean retainingConfig;
    /**
     * Set when a refresh starts before the options menu exists; onCreateOptionsMenu then starts
     * the animation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu entry is kept; set in onCreate from playlistExpandable and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager
     * instead of being built directly.
     */
    private boolean playlistExpandable;
    /**
     * Both icon colors are replaced in applyThemeColors, which every later indicator update uses.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    private LocalBroadcastManager broadcastManager;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private AudioCacheService cacheService;
    /**
     * Tracks the cache service binding so onStart binds once and onStop unbinds once.
     */
    private boolean cacheServiceBound;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBinding covers the time between bindService and onServiceConnected, so onStart does
     * not bind twice and onStop still unbinds a binding that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the view is missing, so it can be
     * compared with no_track and saved in onSaveInstanceState.
     */
    private String statusText;
    /**
     * The refresh action view, or null when the menu has not been built or refreshNeeded is false.
     */
    private MenuItem refreshItem;
    /**
     * These menu flags gate the context menu entries and their handlers, and whether share sits in
     * the toolbar.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareInToolbar = true;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list shown by the adapter; after onServiceConnected it can be the same object as the
     * service's queue.
     */
    private Playlist playlist;
    private AudioCacheApi pendingLoader;
    /**
     * One toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    private boolean blinkVisible = false;
    /**
     * Each run flips the current-time label between visible and invisible; blinkVisible holds the
     * visibility the next run applies, and the run timing is left to BlinkController.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created with the activity, so it posts onto the main thread; the fetch callbacks use it to
     * touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes the seek bar and time label, then reposts itself every 1000 ms while the service
     * is playing. Once playback stops or pauses the chain ends, and updateControls or a Playing
     * broadcast starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // -1 means the service has no position; the label then reads 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through a reference whose get() may yield null, which
            // is why the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                blinker.start();
            }
            // An empty service queue gets this playlist. A queue that matches this playlist is
            // adopted as playlist itself and given to the adapter, so both share one current index
            // and state. A queue for some other playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist queue = audioService.getPlaylist();
                if (queue == null || queue.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.prepare(false);
                } else if (playlist.matches(queue)) {
                    playlist = queue;
                    audioService.startIndex = 0;
                    audioService.prepare(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(queue);
                    }
                }
                // A track requested by the launching intent wins over playFirstPending; both are
                // consumed here so they play once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // The indicators follow the saved modes, or the service's when no playlist or
            // preferences exist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service works on the shared audio_cache.dat file; entries from this activity's
            // own Audio562284_cache.dat file are merged into it, and that file is deleted, before
            // the first sync pass.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio562284_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The loader belonged to the service that has just gone away.
            pendingLoader = null;
        }
    };

    /**
     * Builds the share text. Example: title "Song", album "LP", artist "Band" gives "Song (LP,
     * Band)". A web item then gets " " plus its uri. With no title, the uri alone is used. The
     * result is wrapped in the listening_to string; it is empty when there is nothing to name, as
     * for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Example without an album: title "Song" and artist "Band" give "Song (Band)";
                // adding a year gives "Song (Band, year)". With none of the three the title stays
                // bare.
                if (haveAlbum || haveArtist || haveYear) {
                    String appendedText = title + " (";
                    if (haveAlbum) {
                        appendedText = appendedText + album;
                        if (haveArtist) {
                            appendedText = appendedText + ", " + artist;
                        }
                        if (haveYear) {
                            appendedText = appendedText + ", " + year;
                        }
                    } else if (haveArtist) {
                        appendedText = appendedText + artist;
                        if (haveYear) {
                            appendedText = appendedText + ", " + year;
                        }
                    } else if (haveYear) {
                        appendedText = appendedText + year;
                    }
                    title = appendedText + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                nowPlayingText = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // Empty text is returned unwrapped so callers can test its length and supply their own
        // fallback.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
     * granted. The type and position are stored first, because when permission is missing the work
     * resumes later in onRequestPermissionsResult, which reads them back.
     */
    private void setSoundWithPermission(final int type, final int position) {
        permissionRequestType = type;
        permissionRequestTrack = position;
        // Without the permission the method asks for it, after a rationale dialog when the system
        // says one should be shown, and returns; nothing is set on this path.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String rationaleText = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        // OK requests the permission with the stored type as request code; Cancel
                        // or any other button drops the pending request.
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio562284.this, new String[]{
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, permissionRequestType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                return;
                            default:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                return;
                        }
                    }
                };
                // Dismissing the rationale dialog also drops the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                    }
                };
                showConfirmDialog(rationaleText, buttonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio562284.this, new String[]
                        { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
            return;
        }
        // Types 1, 2 and 3 map to the RingtoneManager sound types; any other type sets nothing but
        // still clears the pending fields.
        switch (type) {
            case 1:
                setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. The age limit is passed
     * through as given: onCreate passes 0 when track info is being restored and a day otherwise.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.lantavel.eminembestsongtop.Audio562284.PlaylistManager.action.LOAD", null, Audio562284.this, Audio562284_PlaylistManager.class);
        intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME", "Audio562284_playlist.json");
        intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * False without a cache service or with a null or empty file name; otherwise true when the
     * path the service gives for the name exists on storage.
     */
    private static boolean isFileCached(Audio562284 activity, String path) {
        return activity.cacheService != null && path != null && path.length() > 0
                && new File(activity.cacheService.getFilePath(path)).exists();
    }

    /**
     * Fills the info fields for dialog 2 and shows it, replacing progress dialog 3. The work is
     * posted to the handler so it runs on the UI thread whichever thread the fetch callback used.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // metadata is compared by reference with TrackMetadata.empty(); either that or
                    // null leaves only the item's own title and no listener statistics.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Example: item title "Live" and song title "Now" give "Live", a blank
                        // line, then "Now"; an empty song title leaves just "Live".
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title;
                        // A nonzero streamStatus reads as online; the listener counts and bitrate
                        // follow, one per line.
                        String connected = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = connected + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared on every call, so dialog 2 hides those
                    // rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Makes newPlaylist the service's queue. When the service holds a queue that matches
     * newPlaylist rather than the current playlist, the current position is carried over first;
     * when it matches neither, the method returns and the service keeps its queue.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item is the service's current item;
                    // otherwise the current item is looked up in the new list, first as an item
                    // and then by uri. Example: current item at position 5 of the new list,
                    // service index pointing elsewhere, gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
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
                    // An index of -1, or one past the new list's end, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a queue, so rows can show
                // playing or paused at once.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached with no service queue too; a null service or null list skips everything.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * SEQUENTIAL and any unknown mode show the shuffle icon in the inactive color; SHUFFLE only
     * switches the tint to the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) return;
        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to this playlist and to the service's queue, saves it under PLAYLIST_MODE
     * and shows the message, if any. Shuffling reorders the lists at once.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when its order differs from this playlist's
            // after the shuffle above, so a queue that already has this order is not reordered a
            // second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences pref = getAppPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                // Read back by loadSavedShuffleMode; commit writes synchronously, so a
                // getShuffleMode call right after sees the new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * OFF and unknown modes show the repeat icon inactive, ONE_TRACK the repeat-one icon active,
     * and ALL_TRACKS the repeat icon active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on this playlist, updates the icon, saves it under
     * REPEAT_MODE for loadSavedRepeatMode and shows the message, if any.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences pref = getAppPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * The same listener receives both buttons and tells them apart by the button constant; the
     * cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button shows only when the caller reports playback and the service's queue is this
     * playlist; otherwise the play button shows. Example: the service playing another playlist
     * gives the play button even when true is passed.
     */
    private void updatePlayPause(boolean playingCurrentPlaylist) {
        boolean isPlaying = playingCurrentPlaylist && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from the last failed one; a null uri gives false, so no
     * fetch is started for it.
     */
    private boolean isNewBadUrl(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * Explains, then opens the system screen that grants WRITE_SETTINGS to this package, with
     * request code 50; onActivityResult resumes the stored type and track if the grant was given.
     */
    private void requestWriteSettings(final int type, final int position) {
        permissionRequestType = type;
        permissionRequestTrack = position;
        String rationaleText = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.lantavel.eminembestsongtop"));
                        Audio562284.this.startActivityForResult(settingsIntent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                        return;
                    default:
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        };
        showConfirmDialog(rationaleText, buttonListener, cancelListener);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) { // not a duplicate test, toast may be created in previous test
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the active color to the given toolbar color or, for -1, to the primary color of the
     * toolbar theme; with no such theme the active color keeps its previous value. The inactive
     * color is that theme's contrast to the active color, or the active color itself when there is
     * no theme.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int paletteId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (paletteId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, paletteId));
                activeIconColor = toolbarColor;
            }
        } else {
            activeIconColor = toolbarColor;
        }
        inactiveIconColor = activeIconColor;
        int paletteId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (paletteId != 0) {
            inactiveIconColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeStyle(this, paletteId), activeIconColor);
        }

        // The play, pause, previous and next icons and the time and title texts take the active
        // color; the shuffle and repeat indicators start inactive until their update methods run.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeIconColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeIconColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks run in this order: mounted external storage, a playlist, a valid item, not a live
     * stream, and telephony when a ringtone is asked for. Each failure shows a toast and stops; on
     * success SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setSoundFromItem(int position, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent command = new Intent(Audio562284.this, SetRingtoneService.class);
                command.putExtra("com.lantavel.eminembestsongtop.SetRingtoneService.AUDIO_ITEM", item);
                command.putExtra("com.lantavel.eminembestsongtop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                command.putExtra("com.lantavel.eminembestsongtop.SetRingtoneService.RINGTONE_TYPE", type);
                startService(command);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Makes trackID current, gives the playlist to the service, prepares it and sends the play
     * command with the index. The item is read through the adapter, so with no adapter or no item
     * nothing is sent, though the playlist index has already moved.
     */
    private void playTrack(int trackID) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackID);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackID) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.prepare(false);
            Intent command = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            command.putExtra("com.lantavel.eminembestsongtop.extra.TRACK_INDEX", trackID);
            startService(command);
            // The title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // A play command sent while unbound also binds, with serviceBinding set so onStart
            // does not bind again; when bound, the controls refresh at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(command, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * The view is looked up on first use and again after it is cleared.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Callers pass the RingtoneManager sound types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resourceID;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resourceID);
    }

    /**
     * statusText is updated even when no title view exists, so saved state and the no_track
     * comparisons stay correct.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the manager to build the playlist from the four resource arrays. An empty playlist
     * carrying the key, modes and class name is placed in the manager's static slot first for it
     * to fill, the manager is told to save the result, and the refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lantavel.eminembestsongtop.Audio562284.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio562284_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio562284/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio562284_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio562284_track_files);
        intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio562284_track_titles);
        intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio562284_track_descriptions);
        intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio562284_track_types);
        intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME", "Audio562284_playlist.json");
        intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later hands it the current playlist, then restores
     * the saved scroll position. A pending automatic play starts only when the service is stopped,
     * or paused on another playlist, so a track already playing is not interrupted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio562284));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceHasThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when it was not played, so it is not tried
                // again on the next refresh.
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean serviceHasThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With neither request pending, playFirstPending is left untouched.
                return;
            }
            playFirstPending = false;
        }
    }

    /**
     * A named file shared by the shuffle and repeat settings, separate from the activity's own
     * preferences that hold the list position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.lantavel.eminembestsongtop.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode, or OFF when none is saved, is returned whenever getAppPrefs yields a
     * preferences object; the playlist and service fallbacks apply only when it yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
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
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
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
     * A stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences pref = getAppPrefs();
        return pref != null ? Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same as loadSavedRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences pref = getAppPrefs();
        return pref != null ? Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int restoreIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(restoreIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, along with the
     * playlist's player state and current track.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True only with a bound service and a playlist that matches the service's queue; most
     * receivers and controls use this to decide whether service updates concern this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below Android M no separate grant is needed, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service counts as having telephony; only a reported phone type of none
     * gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Without the refresh menu item yet, the request is remembered in startProgressWhenReady and
     * onCreateOptionsMenu starts the animation.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call, since onStop clears it. When the service plays
     * this playlist, the bar is enabled and synced to the duration and position; otherwise all
     * controls return to the no-track state.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            String timeItem;
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is taken from the service only when none is shown yet or it reads
                    // no_track, so an error message or other text already there stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeItem = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeItem = "0:00";
                    }

                    setCurrentTime(timeItem);
                    // The duration is read again for the total-time label, where -1 shows 0:00.
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        timeItem = TimeFormatter.format(duration);
                    } else {
                        timeItem = "0:00";
                    }

                    setTotalTime(timeItem);
                    // Posting here as well as from progressUpdater keeps the bar moving after a
                    // reconnect or restart while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only changes made by the user are acted on:
                // they seek the service when it plays this playlist, and the time label follows
                // the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPause(audioService.isPlaying());
            } else {
                // Without a matching queue the bar is disabled and the rows redrawn so no row
                // keeps a playing mark.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist goes into the manager's static slot before the save request, as the service
     * reads it from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lantavel.eminembestsongtop.Audio562284.PlaylistManager.action.SAVE", null, Audio562284.this, Audio562284_PlaylistManager.class);
        intent.putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.FILENAME", "Audio562284_playlist.json");
        Audio562284_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a pass of the CacheSyncTask, in place of one that still runs.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            // A pass still running is cancelled with interruption; it checks isCancelled on each
            // row and its onPostExecute does not run.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Stopping also makes the label visible, since the blinker may have left it hidden; without a
     * time view the blinker is not stopped.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group encodes the action and the item id holds the row position;
     * onContextItemSelected reads both back. The track info entry needs an item, and the ringtone
     * entry needs telephony as well as its flag.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneMenuEnabled) && (hasTelephony())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio562284_activity_title);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettings uses. When the grant was given, the stored sound
        // request resumes through setSoundWithPermission, which may still need the storage
        // permission; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionRequestTrack != -1) {
                    setSoundWithPermission(permissionRequestType, permissionRequestTrack);
                }
            } else {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play starts the playlist's current track, or track 0 without a playlist, through the
     * service. Previous and next go through the service when it plays this playlist; otherwise
     * only the playlist's index moves and the rows redraw. Shuffle toggles between sequential and
     * shuffled, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewID = view.getId();
        if (viewID == R.id.play) {
            if (audioService != null) {
                // The playlist is handed to the service first, so play starts this playlist even
                // when the service was on another one.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lantavel.eminembestsongtop.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        } else if (viewID == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewID == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewID == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewID == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewID == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewID == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; -1 means the item did
        // not come from that menu.
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);
        int menuGroup = item.getGroupId();
        switch (menuGroup) {
            // Groups 1 to 3 first need the WRITE_SETTINGS grant, then the storage permission
            // inside setSoundWithPermission; when the matching flag is off nothing happens.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    // The share text comes from buildNowPlayingText, with the theme name as
                    // fallback; no share starts without a playlist or item.
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String currentMessageText = buildNowPlayingText(audioItem);
                            if (currentMessageText.length() == 0) {
                                currentMessageText = getString(R.string.listening_to, AppHelper.getThemeName(this, themeColor));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, currentMessageText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            // Downloads the row's track and plays it when the download ends. A PLAY intent for
            // this row and playlist, holding a pending LOAD intent so the service can reload the
            // playlist file, is wrapped in a PendingIntent and given to the cache service, bound
            // or not. Live streams and items that cannot be cached are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next, so the
                            // autoplay and load intents are not merged by the system's
                            // PendingIntent matching.
                            int playAfterRequestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String itemTitle = audioItem.title;
                            Intent intent = new Intent("com.lantavel.eminembestsongtop.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.lantavel.eminembestsongtop.extra.TRACK_INDEX", index);
                            intent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYLIST_MANAGER_PREFIX", Audio562284_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                intent.putExtra("com.lantavel.eminembestsongtop.extra.TITLE", itemTitle);
                            }
                            Intent loadIntent = Audio562284_PlaylistManager.createLoadIntent(this, "Audio562284_playlist.json");
                            intent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlay = PendingIntent.getService(this, playAfterRequestCode, intent, 0);
                            // A null PendingIntent means nothing can be scheduled, so an error
                            // toast is shown instead of downloading.
                            if (autoPlay != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoPlay);
                                } else {
                                    Intent downloadIntent = new Intent("com.lantavel.eminembestsongtop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.lantavel.eminembestsongtop.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.lantavel.eminembestsongtop.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.lantavel.eminembestsongtop.extra.AUTOPLAY_INTENT", autoPlay);
                                    startService(downloadIntent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Download without playing, through the bound service or, when it is unbound, a
            // DOWNLOAD command with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.type.isLiveStream()) {
                            Intent downloadIntent;
                            if (cacheService == null) {
                                downloadIntent = new Intent("com.lantavel.eminembestsongtop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lantavel.eminembestsongtop.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.lantavel.eminembestsongtop.extra.AUTOPLAY", false);
                            } else {
                                cacheService.downloadFile(audioItem.uri);
                                return true;
                            }
                            startService(downloadIntent);
                            return true;
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it this does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:    /* Play */
            case 15:
                playTrack(index);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current item of the service's queue,
            // which must be this playlist.
            case 16:    /* Pause */
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.prepare(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            case 17:    /* Stop */
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.prepare(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            // For the track the service is on, playback seeks to 0 and the saved progress is
            // cleared; for any other row only the saved progress is cleared, which needs the cache
            // service. Rows redraw only when something was reset.
            case 18:    /* Reset the saved playback position */
                if (audioService != null) {
                    boolean needUIUpdate = false;
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.prepare(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackKey(index), 0);
                            }
                            needUIUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackKey(index), 0);
                            needUIUpdate = true;
                        }
                    }
                    if (needUIUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // The bound service deletes directly; otherwise a DELETE command starts the cache
            // service.
            case 19:    /* Delete cached file */
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.lantavel.eminembestsongtop.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lantavel.eminembestsongtop.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Stores the item and shows progress dialog 3; onPrepareDialog for dialog 3 then
            // starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        int toolbarSwatch = -1;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio562284_activity_title);
        // The control bar is inflated from its stub; NO_ID keeps the id given in the control
        // layout, which onToolbarSwatchReady later looks up as music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View controlSurface = stub.inflate();
            if (controlSurface == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The rest of the class uses recyclerView without null checks, so the layout must contain
        // this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppHelper.getThemeIndex(this);
        }
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // restoringTrackInfo is true when dialog 2 was open or a fetch was pending; both make
            // onCreate pass a zero age limit to loadPlaylist below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one onSaveInstanceState writes.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once, before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // When the manager is not already working, an expandable playlist is loaded from its saved
        // file and a plain one is built straight from the resource arrays and shown. When it is
        // working, its broadcast will deliver the playlist; the flags are recomputed only on a
        // fresh start, and the animation restarts if it is expanding.
        if (!Audio562284_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio562284_track_types, R.array.Audio562284_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a recreation with the info dialog open passes 0; a normal start passes
                // one day in milliseconds.
                loadPlaylist(showingTrackInfo | restoringTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio562284/playlist_0";
                builder = builder.fromResources(Audio562284.this,
                        R.array.Audio562284_track_files,
                        R.array.Audio562284_track_titles,
                        R.array.Audio562284_track_descriptions,
                        R.array.Audio562284_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio562284_track_types, R.array.Audio562284_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio562284_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // toolbarSwatch is -1 here, so the colors come from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyThemeColors(toolbarSwatch);
    }

    /**
     * Dialog 3 is the progress shown while details are fetched; cancelling it cancels the fetch
     * and removes the dialog so it is built fresh next time. Dialog 2 shows the details, and its
     * view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                dialog = new ProgressDialog(this);
                ProgressDialog progress = (ProgressDialog)dialog;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Closing dialog 2 either way clears showingTrackInfo, so it is
                                // not shown again after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return dialog;
            default:
                dialog = super.onCreateDialog(id);
                return dialog;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is either removed or pinned to the toolbar with its icon.
        if (!shareInToolbar) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        // The refresh entry exists only for expandable playlists; a refresh started before the
        // menu existed now starts its animation.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A pending fetch is cancelled so its callback does not post work for a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Prefers the service's now-playing text, with the uri appended for remote items;
            // otherwise the playlist's current item through buildNowPlayingText; and when both are
            // empty, the theme name.
            case R.id.share:
                String currentMessageText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        currentMessageText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (currentMessageText.length() > 0) {
                            currentMessageText = currentMessageText + " ";
                        }
                        currentMessageText = currentMessageText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    currentMessageText = buildNowPlayingText(audioItem);
                }
                if (currentMessageText.length() == 0) {
                    currentMessageText = getString(R.string.listening_to, AppHelper.getThemeName(this, themeColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, currentMessageText);
                startActivity(share);
                handled = true;
                break;

            // The scroll position is saved first so refreshPlaylistView can restore it once the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle entries leave handled false, so the superclass also receives them after
            // the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat entries act only when a playlist exists; otherwise they go on to the
            // superclass.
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio562284.this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and current track so restoreListPosition can return to them.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2 each detail row, with its heading and divider, is shown only when its text
        // is non-empty; the title falls back to track_has_no_title. The fields are read from the
        // activity, so a recreated activity shows the same content.
        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
            View artist_line = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artist_heading != null) {
                    artist_heading.setVisibility(View.VISIBLE);
                }
                if (artist_line != null) {
                    artist_line.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artist_heading != null) {
                    artist_heading.setVisibility(View.GONE);
                }
                if (artist_line != null) {
                    artist_line.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View album_heading = trackInfoView.findViewById(R.id.album_heading);
            View album_line = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (album_heading != null) {
                    album_heading.setVisibility(View.VISIBLE);
                }
                if (album_line != null) {
                    album_line.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (album_heading != null) {
                    album_heading.setVisibility(View.GONE);
                }
                if (album_line != null) {
                    album_line.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View year_heading = trackInfoView.findViewById(R.id.year_heading);
            View year_line = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (year_heading != null) {
                    year_heading.setVisibility(View.VISIBLE);
                }
                if (year_line != null) {
                    year_line.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (year_heading != null) {
                    year_heading.setVisibility(View.GONE);
                }
                if (year_line != null) {
                    year_line.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcast_heading != null) {
                    shoutcast_heading.setVisibility(View.VISIBLE);
                }
                if (shoutcast_line != null) {
                    shoutcast_line.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcast_heading != null) {
                    shoutcast_heading.setVisibility(View.GONE);
                }
                if (shoutcast_line != null) {
                    shoutcast_line.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View description_heading = trackInfoView.findViewById(R.id.description_heading);
            View description_line = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (description_heading != null) {
                    description_heading.setVisibility(View.VISIBLE);
                }
                if (description_line != null) {
                    description_line.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog lays out its content.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (description_heading != null) {
                    description_heading.setVisibility(View.GONE);
                }
                if (description_line != null) {
                    description_line.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem infoItem = pendingInfoItem;
            if (infoItem != null) {
                if (infoItem.type.isLiveStream()) {
                    // Example: a fetch for stream U failed and stored U in lastBadUrl, so the next
                    // request for U shows the item's own details at once instead of going to the
                    // network.
                    if (isNewBadUrl(infoItem.uri)) {
                        pendingInfoItem = infoItem;
                        MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public final void onError(String url, int code) {
                                // Errors reuse the metadata path with null, which records the URL
                                // as bad.
                                onMetadata(null);
                            }

                            @Override
                            public final void onMetadata(final TrackMetadata metadata) {
                                infoTask = null;
                                pendingInfoItem = null;
                                if (metadata == null) {
                                    if (infoItem.uri != null) {
                                        lastBadUrl = infoItem.uri;
                                    }
                                }
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showTrackInfo(infoItem, metadata);
                                        }
                                    });
                                }
                            }
                        };
                        MetadataFetchTask fetchMetadata = new MetadataFetchTask(callback);
                        infoTask = fetchMetadata;
                        fetchMetadata.execute(new String[]{infoItem.uri});
                    } else {
                        showTrackInfo(infoItem, TrackMetadata.empty());
                    }
                } else {
                    pendingInfoItem = infoItem;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(String title, String album, String artist, String year) {
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(infoItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    };
                    if (infoItem.isAsset()) {
                        AssetMetadataTask fetchMetadata = new AssetMetadataTask(callback);
                        infoTask = fetchMetadata;
                        try {
                            String fullPath = infoItem.uri;
                            String assetDir = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder; example: folder
                            // "music" and uri "a.mp3" open "music/a.mp3".
                            if (assetDir != null && !"".equals(assetDir)) {
                                fullPath = assetDir + "/" + fullPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fullPath);
                            fetchMetadata.execute(afd);
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(infoItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask fetchMetadata = new StreamInfoTask(callback);
                        infoTask = fetchMetadata;
                        fetchMetadata.execute(new String[]{infoItem.uri});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed and a not-found toast is
                // shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            showToast(getString(R.string.audio_track_info_not_found));
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                menuItem = subMenu.findItem(
                        mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemID = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuItemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(menuItemID);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type stored by setSoundWithPermission, and the track comes
     * from permissionRequestTrack. A denial sets nothing, and the pending request is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist checks the manager's stored status: an expanded but
        // unsaved list is expanded again, and a saved one is loaded with a one-day age limit.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio562284_PlaylistManager.readStatus(this);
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
        // Marks that a configuration change is recreating the activity; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate reads back; the info dialog's scroll offset is
     * taken from its view at this moment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START command and the cache service, then registers the four
     * receivers with the local broadcast manager. Each step is skipped when already done, so
     * repeated starts neither bind nor register twice; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.lantavel.eminembestsongtop.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.lantavel.eminembestsongtop.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.eminembestsongtop.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.lantavel.eminembestsongtop.AudioCache.broadcast.LOADED");
            filter.addAction("com.lantavel.eminembestsongtop.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.eminembestsongtop.broadcast.STATE_CHANGED");
            filter.addAction("com.lantavel.eminembestsongtop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantavel.eminembestsongtop.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantavel.eminembestsongtop.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantavel.eminembestsongtop.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.eminembestsongtop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.eminembestsongtop.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.eminembestsongtop.Audio562284.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantavel.eminembestsongtop.Audio562284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantavel.eminembestsongtop.Audio562284.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantavel.eminembestsongtop.Audio562284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantavel.eminembestsongtop.Audio562284.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The controls are synced now, and again in onServiceConnected once the binding completes.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Audio562284_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // A running cache pass is cancelled; the next one starts when the cache service connects
        // again.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        stopBlink();
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views cached by the setter methods are forgotten and looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch color of -1 leaves the control bar background unchanged; specialColor is passed to
     * applyThemeColors as the active color, where -1 means the toolbar theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int specialColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(specialColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout must contain the music_controls stub, the recycler and contentAdLayout views
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
