/*
 * Binds to AudioService while started and listens for local broadcasts, so the list and the player
 * bar follow both the section's playlist manager and the player. A fixed playlist is built from
 * the resource arrays in onCreate. An expandable one is loaded from a saved file by the manager
 * service, expanded when loading fails or on refresh, and saved in onStop. Track info goes through
 * dialog 3, a progress dialog whose preparation starts the lookup, then dialog 2, filled from the
 * trackInfo fields. A delayed fallback races the lookup.
 */
package com.lantavel.eminembestsongtop;

import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import java.io.IOException;

/**
 * The screen of the section that Audioplayer_1599480782_d65f4130f5_PlaylistManager keeps: its
 * playlist in a list (built from the section's arrays, or expanded, saved, loaded and refreshed
 * through the manager), the player bar's play, pause, previous and next, and the row menu's track
 * info through ResetInfoRunnable, ErrorToastRunnable, TrackInfoDownloadListener and
 * TrackInfoResultListener. Audio562990 is this screen for its own section: it overrides the section
 * hooks at the end.
 */
public class AudioActivity extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    /**
     * Prefix of every intent action, extra and broadcast name this screen exchanges with the
     * services.
     */
    private static final String PKG = "com.lantavel.eminembestsongtop.";
    /**
     * Passed with the manager's load as the saved file's maximum age: 86,400,000 ms is 24 hours.
     */
    private static final long MAX_AGE_MILLIS = 86400000L;
    /** How long a track-info lookup may take before the dialog shows the track's own details. */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 5000L;

    /**
     * These fields are read by onPrepareDialog for dialog 2 and written by showTrackInfo and the
     * section's helpers. A null or empty detail hides its row.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set by the metadata listeners after an HTTP or not-a-status-page error. A live item whose
     * uri equals it skips the fetch and shows the empty record.
     */
    volatile String lastBadUrl;
    /**
     * True while the details are shown; the OK button of dialog 2 clears it.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset applied to dialog 2's scroll view on each show; set to 0 before every new set
     * of details.
     */
    int trackInfoScrollY;

    /**
     * Runs the timeout fallback and the error toast.
     */
    private final Handler handler = new Handler();
    /**
     * The item picked from the row menu. Dialog 3's preparation starts a lookup only while this is
     * set, and removeThisTrackInfoFetchTask clears it, so a dialog 3 shown again does not fetch
     * again.
     */
    private AudioItem pendingItem;
    /**
     * The running lookup, cancelled when its result arrives, when the dialog is cancelled, or when
     * the activity is destroyed.
     */
    private TrackInfoTask<?, ?> metadataTask;
    /**
     * The last fallback posted; removing its callbacks stops a pending run.
     */
    private Runnable trackInfoFallback;
    private View trackInfoView;
    /**
     * The list on screen. showPlaylist replaces it with the service's own instance when the
     * service plays a matching list.
     */
    private Playlist playlist;
    /**
     * Set once in onCreate. It decides between building from resources and going through the
     * manager, and it controls the refresh item and the save in onStop.
     */
    private boolean playlistExpandable;
    private AudioService audioService;
    private RecyclerView recyclerView;
    private LocalBroadcastManager broadcastManager;

    /**
     * On connect, the list is redrawn (which may swap in the service's instance) and the bar is
     * refreshed.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (playlist != null) {
                showPlaylist();
            }
            updatePlayer();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded or expanded list replaces the shown one only if the manager holds one; null
            // leaves the old list in place.
            if (action.equals(managerPrefix() + "broadcast.PLAYLIST_LOADED")
                    || action.equals(managerPrefix() + "broadcast.PLAYLIST_EXPANDED")) {
                Playlist loaded = getManagerPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    showPlaylist();
                    updatePlayer();
                }
            } else if (action.equals(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED")) {
                // A failed load falls back to expanding the list from the resource arrays.
                expandPlaylist();
            } else if (action.startsWith(PKG + "broadcast.")) {
                // Player state and now-playing text changes only refresh the bar and the rows.
                updatePlayer();
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Up goes to the first class named here, provided the package manager resolves it.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return new ParentChecker().isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets the content view and the toolbar, so every view lookup below depends
        // on it running first.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(getTitleResId());
        // The control bar comes from a stub. With NO_ID, the inflated root keeps the id from its
        // own layout.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.music_controls);
        controls.setInflatedId(View.NO_ID);
        controls.inflate();
        // All four buttons share onClick, which tells them apart by id.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        // The bar of this screen has the four buttons and the track's title only.
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar, R.id.time_current, R.id.time_total}) {
            findViewById(id).setVisibility(View.GONE);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The types array (index 3) and the files array (index 0) together decide whether the list
        // is expandable.
        int[] arrays = getTrackArrays();
        playlistExpandable = Playlist.isExpandable(this, arrays[3], arrays[0]);
        if (!playlistExpandable) {
            // A fixed list is built and shown at once, with no manager involved.
            playlist = newBuilder().fromResources(this, arrays[0], arrays[1], arrays[2], arrays[3]).build();
            showPlaylist();
        } else if (getManagerStatus() != PlaylistStatus.LOADING && getManagerStatus() != PlaylistStatus.EXPANDING) {
            Intent intent = new Intent(managerPrefix() + "action.LOAD", null, this, getManagerClass());
            intent.putExtra(PKG + "PlaylistManager.extra.FILENAME", getPlaylistFileName());
            intent.putExtra(PKG + "PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_AGE_MILLIS);
            startService(intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bound on every start and unbound in onStop. BIND_AUTO_CREATE creates the service if it
        // is not running.
        bindService(new Intent(PKG + "audio.action.START", null, this, AudioService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(managerPrefix() + "broadcast." + broadcast);
        }
        for (String broadcast : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED"}) {
            filter.addAction(PKG + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);
        // The bar is refreshed now, since broadcasts sent while the receiver was unregistered were
        // missed.
        updatePlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves only an expandable list that exists, and never while the manager is saving or
        // expanding. The manager is handed the list before the save intent is sent.
        if (playlistExpandable && playlist != null && getManagerStatus() != PlaylistStatus.SAVING
                && getManagerStatus() != PlaylistStatus.EXPANDING) {
            setManagerPlaylist(playlist);
            startService(new Intent(managerPrefix() + "action.SAVE", null, this, getManagerClass())
                    .putExtra(PKG + "PlaylistManager.extra.FILENAME", getPlaylistFileName()));
        }
        // audioService is cleared here because onServiceDisconnected is not called on a normal
        // unbind.
        unbindService(serviceConnection);
        audioService = null;
        broadcastManager.unregisterReceiver(receiver);
    }

    @Override
    public void onDestroy() {
        // Cancels any lookup and pending fallback, so neither runs against the destroyed activity.
        removeThisTrackInfoFetchTask();
        removeTrackInfoFallback();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh item exists only for an expandable list.
        if (playlistExpandable) {
            menu.add(Menu.NONE, R.id.refresh, Menu.NONE, R.string.refresh);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Refresh rebuilds the list by expanding it from the resource arrays.
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // With no bound service, all four buttons do nothing.
        if (audioService == null) {
            return;
        }
        String action;
        int id = view.getId();
        // Play hands this list to the service, sets its startIndex to 0 and sends the list's
        // current index. With no list, play falls through to the last branch and does nothing.
        if (id == R.id.play && playlist != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            action = audioService.getPlayAction();
        } else if (id == R.id.pause) {
            action = audioService.getPauseAction();
        } else if (isPlayingThisPlaylist()) {
            action = id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
        } else {
            // Not playing this list: previous and next move its current track.
            if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                // Rows are redrawn so the moved current track shows.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            return;
        }
        // -1 is sent as the index only when there is no list, which can happen only for pause.
        startService(new Intent(action, null, this, AudioService.class)
                .putExtra(PKG + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : -1));
    }

    @Override
    public void onItemClick(int position) {
        // A row tap plays that row's track. It needs a bound service, a list and a valid position.
        if (audioService != null && playlist != null && playlist.isValidIndex(position)) {
            audioService.setPlaylist(playlist);
            startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                    .putExtra(PKG + "extra.TRACK_INDEX", position));
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.getItem(position).title);
            // Group 6 with the row position as the item id lets onContextItemSelected find the row
            // again.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6 && playlist != null && playlist.isValidIndex(item.getItemId())) {
            // The item is kept for dialog 3, whose onPrepareDialog starts the lookup.
            pendingItem = playlist.getItem(item.getItemId());
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The inflated view is kept so onPrepareDialog can fill it each time dialog 2 is
            // shown.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling stops the lookup and the fallback, then removes dialog 3, so the next
            // show builds and prepares it anew.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    removeThisTrackInfoFetchTask();
                    removeTrackInfoFallback();
                    removeDialog(3);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // A null or empty title shows the no-title string. Each empty detail hides its heading,
        // line and text.
        if (id == 2) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            showDetail(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showDetail(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showDetail(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showDetail(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showDetail(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            // Restores the saved scroll, which is 0 after each new set of details.
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
        } else if (id == 3 && pendingItem != null) {
            // Runs once per chosen item, because pendingItem is cleared when the lookup ends.
            fetchTrackInfo(pendingItem);
        }
    }

    /**
     * Starts the lookup of the item's details: a live stream's status page, or the tags of an
     * asset or a remote file. The helpers show the result; if none comes in time, the fallback
     * shows the item's own title and description.
     */
    private void fetchTrackInfo(AudioItem item) {
        // The fallback is posted before the lookup starts, so even a lookup that never reports
        // ends after 5000 ms.
        trackInfoFallback = newTrackInfoFallback(item);
        handler.postDelayed(trackInfoFallback, TRACK_INFO_TIMEOUT_MILLIS);
        if (item.type.isLiveStream()) {
            // A uri that failed before skips the network and shows the empty record, which leaves
            // the stream text blank.
            if (item.uri.equals(lastBadUrl)) {
                showTrackInfo(item, TrackMetadata.empty());
            } else {
                MetadataFetchTask task = new MetadataFetchTask(newMetadataListener(item));
                metadataTask = task;
                task.execute(item.uri);
            }
            return;
        }
        // The tag tasks report four strings; this adapter packs them into a PlaylistInfo, so the
        // section's result listener never gets null from here.
        final ResultListener resultListener = newResultListener(item);
        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(String title, String album, String artist, String year) {
                resultListener.onResult(new PlaylistInfo(title, artist, album, year));
            }
        };
        // Asset items are opened relative to the playlist's folder, and AssetMetadataTask closes
        // the descriptor when done.
        if (item.isAsset()) {
            try {
                AssetMetadataTask task = new AssetMetadataTask(listener);
                metadataTask = task;
                task.execute(getAssets().openFd(item.getAssetPath(playlist.folder)));
            } catch (IOException e) {
                // If the asset cannot be opened, the lookup and the fallback are dropped and the
                // error toast is posted to the handler.
                removeThisTrackInfoFetchTask();
                removeTrackInfoFallback();
                handler.post(newErrorToast());
            }
        } else {
            // Any other item has its uri read by StreamInfoTask.
            StreamInfoTask task = new StreamInfoTask(listener);
            metadataTask = task;
            task.execute(item.uri);
        }
    }

    /** Shows a live stream's figures from its status page (none: the empty record). */
    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Closes the progress dialog and drops the task and the pending item before filling the
        // fields.
        removeDialog(3);
        removeThisTrackInfoFetchTask();
        String separator = System.getProperty("line.separator");
        // The empty record is recognised by identity, so only the instance from
        // TrackMetadata.empty() counts as having no figures.
        boolean hasFigures = metadata != TrackMetadata.empty();
        // Example: item title Radio with song title Song gives Radio, two line separators, then
        // Song; an empty song title leaves Radio alone.
        trackInfoTitle = hasFigures && metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
        // Five lines: online or offline (a non-zero streamStatus means online), current and unique
        // listeners, peak, maximum, and bitrate, with a separator after every line except the
        // last.
        trackInfoShoutcast = hasFigures ? getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
                + getString(R.string.metadata_bitrate, metadata.bitrate) : "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        resetTrackInfoScroll();
        showingTrackInfo = true;
        // The fallback is removed before showing, so it cannot overwrite these details later.
        removeTrackInfoFallback();
        showDialog(2);
    }

    /** The lookup is over: its task and item are let go. */
    void removeThisTrackInfoFetchTask() {
        // With no task running, this only clears pendingItem, so calling it again is harmless.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
    }

    /** The details are in: the dialog opens at its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** The lookup ended: the fallback is not needed any more. */
    void removeTrackInfoFallback() {
        handler.removeCallbacks(trackInfoFallback);
    }

    /**
     * Shows the heading, line and text together only when the text is non-null and non-empty;
     * otherwise all three are gone.
     */
    private void showDetail(int headingId, int lineId, int textId, String text) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setVisibility(visibility);
        textView.setText(text);
    }

    /** Shows the playlist, the service's own instance where the service plays this one. */
    private void showPlaylist() {
        // When the service plays a matching list, its instance replaces the screen's one.
        if (isPlayingThisPlaylist()) {
            playlist = audioService.getPlaylist();
        }
        // The adapter is created once and then given each new list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, getRowLayout()));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    private void expandPlaylist() {
        int[] arrays = getTrackArrays();
        // The manager's list is reset to an empty one before the expand request is sent.
        setManagerPlaylist(newBuilder().build());
        // Sends the four array ids and the save file name, and asks the manager to save once it
        // has expanded.
        startService(new Intent(managerPrefix() + "action.EXPAND", null, this, getManagerClass())
                .putExtra(PKG + "PlaylistManager.extra.FILES_RES_ID", arrays[0])
                .putExtra(PKG + "PlaylistManager.extra.TITLES_RES_ID", arrays[1])
                .putExtra(PKG + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra(PKG + "PlaylistManager.extra.TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(PKG + "PlaylistManager.extra.FILENAME", getPlaylistFileName())
                .putExtra(PKG + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
    }

    private Playlist.PlaylistBuilder newBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // For this class the key is Audioplayer_1599480782_d65f4130f5/playlist, which ties the
        // list to its section.
        builder.key = getSection() + "/playlist";
        builder.className = getClass().getName();
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        return builder;
    }

    private boolean isPlayingThisPlaylist() {
        // Compares with the service's list through Playlist.matches. It is false when there is no
        // service or no list.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void updatePlayer() {
        // Pause shows only while the service is playing this list, and play shows otherwise. The
        // title shows the now-playing text only once the service is prepared on this list.
        boolean playing = isPlayingThisPlaylist() && audioService.isPlaying();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.track_title)).setText(isPlayingThisPlaylist() && audioService.isPrepared()
                ? audioService.getNowPlayingText() : getString(R.string.no_track));
        // Rows are redrawn so they follow the player state.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private String managerPrefix() {
        // For this class:
        // com.lantavel.eminembestsongtop.Audioplayer_1599480782_d65f4130f5.PlaylistManager.,
        // followed by action. or broadcast. names.
        return PKG + getSection() + ".PlaylistManager.";
    }

    private String getPlaylistFileName() {
        // For this class the file is Audioplayer_1599480782_d65f4130f5_playlist.json.
        return getSection() + "_playlist.json";
    }

    // The section: its name, title, arrays, row layout, playlist manager and track-info helpers.

    protected String getSection() {
        // Subclasses return their own name. It feeds the manager prefix, the file name and the
        // playlist key.
        return "Audioplayer_1599480782_d65f4130f5";
    }

    protected int getTitleResId() {
        return R.string.AudioActivity_activity_title;
    }

    /** The section's track files, titles, descriptions and types. */
    protected int[] getTrackArrays() {
        // Order is files, titles, descriptions, types; onCreate and expandPlaylist read them by
        // index.
        return new int[] {R.array.Audioplayer_1599480782_d65f4130f5_track_files, R.array.Audioplayer_1599480782_d65f4130f5_track_titles,
                R.array.Audioplayer_1599480782_d65f4130f5_track_descriptions, R.array.Audioplayer_1599480782_d65f4130f5_track_types};
    }

    protected int getRowLayout() {
        return R.layout.audio_list_row_audioactivity;
    }

    /**
     * The class that load, save and expand intents go to. It should be the same manager whose
     * status and playlist the hooks below read.
     */
    protected Class<? extends IntentService> getManagerClass() {
        return Audioplayer_1599480782_d65f4130f5_PlaylistManager.class;
    }

    protected PlaylistStatus getManagerStatus() {
        return Audioplayer_1599480782_d65f4130f5_PlaylistManager.readStatus(this);
    }

    protected Playlist getManagerPlaylist() {
        return Audioplayer_1599480782_d65f4130f5_PlaylistManager.getCurrentPlaylist();
    }

    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1599480782_d65f4130f5_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * These four factories build the helpers that finish one lookup; Audio562990 returns its own.
     */
    protected MetadataFetchTask.DownloadListener newMetadataListener(AudioItem item) {
        return new TrackInfoDownloadListener(this, item);
    }

    protected ResultListener newResultListener(AudioItem item) {
        return new TrackInfoResultListener(this, item);
    }

    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new ResetInfoRunnable(this, item);
    }

    protected Runnable newErrorToast() {
        return new ErrorToastRunnable(this);
    }
}
