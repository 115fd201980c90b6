package com.lantavel.eminembestsongtop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

/**
 * Plays the tracks of a playlist with MediaPlayer, in the background. The screens bind it, hand it
 * their playlist and drive it with the audio.action.* intents; it reports its state by local
 * broadcast and keeps an ongoing notification up while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names go out as the STATE extra, so renaming a constant changes what receivers get.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * The running service, for the playlist managers' hooks, which are static and called on their
     * worker threads.
     */
    private static AudioService instance;

    /** The playlist index that prepare loads. */
    public int startIndex;

    private Playlist playlist;
    private MediaPlayer player;
    /** The track the player holds, null when none is loaded. */
    private AudioItem currentItem;
    private boolean prepared;
    private boolean playWhenPrepared;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private int playerType;
    /** The id of the playlist a PLAY waits for, handed over by the manager's load hook. */
    private String pendingPlaylistId;
    /** Its screen, named by the PLAY's PLAYLIST_MANAGER_PREFIX, since a loaded playlist knows none. */
    private String pendingClassName;
    /** The playlist a manager loaded last, for the service to pick up; null once it is outdated. */
    static volatile Playlist loadedPlaylist;

    private Handler handler;
    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The handler is on the main looper, so work from the hooks runs on the thread that uses
        // the player.
        handler = new Handler(Looper.getMainLooper());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_playback", getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        release();
        stopForeground(true);
        // A newer instance may already have replaced this one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            // A track still preparing stays ready instead of starting.
            if (state == PlaybackState.Playing) {
                player.pause();
            }
            // A Stopped or already Paused service ignores PAUSE.
            if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                playWhenPrepared = false;
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
            // A screen that is still bound keeps the service alive after stopSelf.
            stopSelf();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // The service is not restarted after the system kills it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.lantavel.eminembestsongtop.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.lantavel.eminembestsongtop.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.lantavel.eminembestsongtop.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.lantavel.eminembestsongtop.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.lantavel.eminembestsongtop.audio.action.PREV";
    }

    /**
     * PLAY starts the TRACK_INDEX track, or resumes the loaded one. With a PLAYLIST_LOAD_INTENT for
     * a playlist the service lacks, the load is requested and the track plays once the manager's
     * load hook hands the playlist over.
     */
    private void play(Intent intent) {
        playerType = intent.getIntExtra("com.lantavel.eminembestsongtop.extra.PLAYER_TYPE", 0);
        // -1 means no track was chosen.
        int index = intent.getIntExtra("com.lantavel.eminembestsongtop.extra.TRACK_INDEX", -1);
        PendingIntent loadIntent = intent.getParcelableExtra("com.lantavel.eminembestsongtop.extra.PLAYLIST_LOAD_INTENT");
        String playlistId = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.PLAYLIST_ID");
        // A load is needed when there is no playlist or its id differs; TextUtils.equals treats
        // two null ids as equal.
        if (loadIntent != null && (playlist == null || !TextUtils.equals(playlist.id, playlistId))) {
            stop();
            pendingPlaylistId = playlistId;
            String prefix = intent.getStringExtra("com.lantavel.eminembestsongtop.extra.PLAYLIST_MANAGER_PREFIX");
            // For example, "com.app.Main.PlaylistManager." becomes "com.app.Main".
            pendingClassName = prefix != null ? prefix.replace(".PlaylistManager.", "") : null;
            startIndex = index;
            // The title is shown while the load runs.
            setNowPlayingText(intent.getStringExtra("com.lantavel.eminembestsongtop.extra.TITLE"));
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // No load will come, so nothing is left waiting.
                pendingPlaylistId = null;
            }
            return;
        }
        // A PLAY that needs no load cancels one that is waiting.
        pendingPlaylistId = null;
        if (playlist == null) {
            return;
        }
        // Resume when no track was chosen or the chosen one is already loaded; otherwise load the
        // new track from the start.
        if (index < 0 || AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (index >= 0) {
                playlist.setCurrentIndex(index);
            }
            // With no track chosen, the track at the startIndex the screen set is loaded.
            if (playlist.isValidIndex(playlist.getCurrentIndex())) {
                startIndex = playlist.getCurrentIndex();
            }
            prepare(true);
        } else {
            playTrack(index);
        }
    }

    /**
     * Loads the track at startIndex when no track is loaded, so that it is ready to start; with
     * play, the loaded track plays (or resumes) as soon as it is prepared.
     */
    public void prepare(boolean play) {
        // This is set before open so that the Preparing state and onPrepared both see it.
        playWhenPrepared = play;
        if (currentItem == null) {
            if (playlist != null && playlist.isValidIndex(startIndex)) {
                open(startIndex);
            }
        } else if (play && prepared && state != PlaybackState.Playing) {
            start();
        }
    }

    private void playTrack(int index) {
        // release clears currentItem, so prepare opens the new index.
        release();
        startIndex = index;
        prepare(true);
    }

    /** Opens the track at index in a new player and prepares it asynchronously. */
    private void open(int index) {
        // The index is set before TRACK_CHANGED is sent, so receivers read the new track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        setNowPlayingText(currentItem.title);
        localBroadcastManager.sendBroadcast(newBroadcast("com.lantavel.eminembestsongtop.broadcast.TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running during playback and needs the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(currentItem.getAssetPath(playlist.folder));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player no longer needs the descriptor once setDataSource returns.
                fd.close();
            } else {
                // A downloaded track plays from its file in the cache that every screen selects.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // Without a cached file the track is streamed from its URL.
                player.setDataSource(cache != null && cache.hasFile(currentItem.uri) ? cache.getFilePath(currentItem.uri) : currentItem.uri);
            }
            player.prepareAsync();
            // Preparing is reported only for a track that will play; prepare(false) keeps the
            // current state.
            if (playWhenPrepared) {
                setState(PlaybackState.Preparing);
            }
        } catch (Exception e) {
            // Any failure, such as a missing asset or a bad path, stops playback and reports an
            // error.
            fail();
        }
    }

    private void start() {
        player.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // From here on, position, duration and seeking are available.
        prepared = true;
        if (playWhenPrepared) {
            start();
        }
    }

    /** The end of a track moves on as the playlist's repeat and shuffle modes say. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // next returns false at the end of the list, and playback then stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail() {
        // The title is read before stop clears currentItem.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        Intent intent = newBroadcast("com.lantavel.eminembestsongtop.broadcast.ERROR");
        intent.putExtra("com.lantavel.eminembestsongtop.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
        localBroadcastManager.sendBroadcast(intent);
    }

    private void stop() {
        // Stopping also drops any PLAY that is waiting for a load.
        pendingPlaylistId = null;
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // release does not change the state; the callers set it.
        currentItem = null;
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (newState == PlaybackState.Playing) {
            // This is called on every start, which also refreshes the title. Paused keeps the
            // service in the foreground with its notification.
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        }
        Intent intent = newBroadcast("com.lantavel.eminembestsongtop.broadcast.STATE_CHANGED");
        intent.putExtra("com.lantavel.eminembestsongtop.extra.STATE", newState.name());
        intent.putExtra("com.lantavel.eminembestsongtop.extra.PLAYER_TYPE", playerType);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = newBroadcast("com.lantavel.eminembestsongtop.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.lantavel.eminembestsongtop.extra.NOW_PLAYING_TEXT", nowPlayingText);
        localBroadcastManager.sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** The ongoing notification; it opens the playing section's screen. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_playback")
                .setContentTitle(nowPlayingText)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist.className != null) {
            Intent intent = new Intent().setClassName(this, playlist.className).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /**
     * Called by a playlist manager, on its worker thread, with a playlist it loaded from its file.
     * A PLAY that waits for this playlist gets it and plays.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
        final AudioService service = instance;
        if (service != null) {
            // The work is posted to the main thread, where the player and the pending fields are
            // used.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The value is read again when the task runs, since a later load or expansion
                    // may have replaced or cleared it.
                    Playlist loaded = loadedPlaylist;
                    if (loaded != null && service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id)) {
                        service.pendingPlaylistId = null;
                        // A loaded playlist has no screen of its own, so the one named by the
                        // waiting PLAY is used.
                        if (loaded.className == null) {
                            loaded.className = service.pendingClassName;
                        }
                        service.playlist = loaded;
                        service.prepare(true);
                    }
                }
            });
        }
    }

    /** Called by a playlist manager with the playlist it has just expanded, which is now outdated. */
    static void onPlaylistExpanded(Playlist playlist) {
        // The value is read once, so the check and the clear use the same playlist.
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.matches(playlist)) {
            loadedPlaylist = null;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a live stream plays. */
    public boolean isStreaming() {
        // Playing is reached only after open, so currentItem is set here.
        return isPlaying() && currentItem.type.isLiveStream();
    }

    /** True once the loaded track is prepared, so its duration and position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The position in the track in milliseconds, -1 when no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // The duration is in milliseconds, and -1 while no track is prepared.
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // A seek before the track is prepared is ignored and sends no broadcast.
        if (prepared) {
            player.seekTo(position);
            Intent intent = newBroadcast("com.lantavel.eminembestsongtop.broadcast.POSITION_CHANGED");
            intent.putExtra("com.lantavel.eminembestsongtop.extra.SEEK_POSITION", position);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is ignored.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
