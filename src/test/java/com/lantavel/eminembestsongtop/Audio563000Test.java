/*
 * Drives the Audio563000 screen under Robolectric through ScreenHost. It checks the screen's list,
 * its refusals to set a sound and the cache state that a sync task keeps for each row. It also
 * checks the track info dialog. Cache work is observed through AudioCacheService item states, its
 * DOWNLOADED and SAVED broadcasts, and the state text a row shows. Track info shows a
 * ProgressDialog while the TrackInfoTask held in metadataTask reads tags or a status page, and
 * awaitTrackInfoDialog then waits for the result dialog. One test closes the host and opens a new
 * one on the same cache file to show that a downloaded state survives a restart.
 */
package com.lantavel.eminembestsongtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/** Audio563000's own jobs, its track info among them, with the screen opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio563000Test {
    private static final String MANAGER = "com.lantavel.eminembestsongtop.Audio563000.PlaylistManager.";
    private static final String CACHE = "com.lantavel.eminembestsongtop.AudioCache.broadcast.";
    /**
     * URI of row 1, the remote track, used as its key in the cache.
     */
    private static final String REMOTE = "http://127.0.0.1:8000/tone.ogg";
    private ScreenHost screen;
    private Audio563000 activity;

    @Before
    public void open() throws Exception {
        AudioCacheService.registerCache("audio_cache.dat", null);
        // SAVED is recorded as well, for the test that waits until the cache is written before
        // restarting.
        screen = new ScreenHost(MANAGER + "broadcast.PLAYLIST_EXPANDED", CACHE + "DOWNLOADED", CACHE + "DELETED", CACHE + "SAVED");
        activity = screen.open(Audio563000.class);
    }

    @After
    public void close() {
        screen.close();
    }

    private void click(int id) {
        screen.click(activity, id);
    }

    /**
     * Clicking row 0 plays it, and the wait ends once the player service reports playing: a change
     * of player state, which the sync tests rely on.
     */
    private void playFirstTrack() {
        screen.row(0).performClick();
        screen.host.await(() -> screen.audioService().isPlaying());
    }

    @Test
    public void listsTheSectionsTracksExpandedThroughItsManager() {
        RecyclerView list = screen.awaitList();
        // Row 0 is the asset track and row 3 a listed entry, both reaching the adapter through the
        // expanded playlist.
        assertEquals("Asset tone", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)).getText().toString());
        assertEquals("Listed tone", ((TextView) list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.title)).getText().toString());
    }

    /**
     * Returns the menu item of the given group for a row of the list once the list is there.
     */
    private MenuItem rowMenuItem(int position, int group) {
        return ScreenHost.rowMenuItem(screen.awaitList(), position, group);
    }

    /** The device's part for setting sounds: mounted storage, a media store, the write-settings access. */
    private void soundDevice(boolean canWriteSettings) {
        ScreenHost.soundDevice(activity, canWriteSettings);
    }

    @Test
    public void refusedStoragePermissionSetsNothing() {
        // Write settings are allowed but storage is not held, so group 2, the notification sound,
        // asks for storage with code 2.
        soundDevice(true);
        activity.onContextItemSelected(rowMenuItem(0, 2));
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Denying the request must end the flow with no service started.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).peekNextStartedService());
    }

    @Test
    public void liveStreamIsRefusedWithItsMessage() {
        // With every permission held, the refusal can only come from row 2 being a live stream,
        // and the toast names the notification sound.
        soundDevice(true);
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onContextItemSelected(rowMenuItem(2, 2));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).peekNextStartedService());
    }

    private AudioCacheService cache() {
        // The cache service held by the host, queried for entry states and files.
        return screen.cache();
    }

    private void choose(int position, int group) {
        // Makes the menu choice from the given group on the given row.
        activity.onContextItemSelected(rowMenuItem(position, group));
    }

    /** The download state the row shows, "" when none. */
    private String rowState(int position) {
        // Reads the row's state text through the host once the list exists.
        return ScreenHost.rowState(screen.awaitList(), position);
    }

    /** The sync task: a row that played becomes stopped once another track plays. */
    @Test
    public void rowPlayingElsewhereBecomesStopped() {
        screen.awaitList();
        // Group 14 plays row 1, which marks the remote entry PLAYING; clicking row 0 then plays
        // another track.
        choose(1, 14);
        screen.host.await(() -> cache().getCacheItem(REMOTE).state == CacheItem.CacheState.PLAYING);
        screen.row(0).performClick();
        screen.host.await(() -> cache().getCacheItem(REMOTE).state == CacheItem.CacheState.STOPPED);
    }

    @Test
    public void downloadedStateOutlastsARestartOfTheApp() throws Exception {
        // Group 12 downloads row 1; waiting for SAVED as well as DOWNLOADED makes sure the cache
        // file holds the state before the host closes.
        choose(1, 12);
        screen.host.await(CACHE + "DOWNLOADED", 1);
        screen.host.await(CACHE + "SAVED", 1);
        screen.close();
        // A new host on the same cache file stands for a restart of the app; it records only
        // expanding, because no download happens now.
        AudioCacheService.registerCache("audio_cache.dat", null);
        screen = new ScreenHost(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        activity = screen.open(Audio563000.class);
        // Row 1 can show Downloaded only if its state was read back from the cache file.
        screen.host.await(() -> rowState(1).equals("Downloaded"));
    }

    /** The sync task: an entry whose file is gone is no longer available once the player's state changes. */
    @Test
    public void entryWhoseFileIsGoneBecomesUnavailable() {
        choose(1, 12);
        // The DOWNLOADED broadcast gives the file's path in its TO_PATH extra; deleting that file
        // leaves the cache pointing at a file that is gone.
        new File(screen.host.await(CACHE + "DOWNLOADED", 1).getStringExtra("com.lantavel.eminembestsongtop.extra.TO_PATH")).delete();
        // Playing row 0 changes the player's state, after which the entry loses its file and the
        // row's state clears to "".
        playFirstTrack();
        screen.host.await(() -> !cache().hasFile(REMOTE));
        screen.host.await(() -> rowState(1).equals(""));
    }

    /** The sync task: a queued download starts only while the network allows downloads. */
    @Test
    public void queuedDownloadStartsOnlyWhenDownloadsAreAllowed() {
        // The connected network's info is kept here so it can be put back after going offline.
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo connected = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        screen.awaitList();
        // With no active network, the entry set to QUEUED must not start downloading.
        network.setActiveNetworkInfo(null);
        cache().setStatus(REMOTE, CacheItem.CacheState.QUEUED);
        // The last row, a live stream, is synced after the queued one.
        screen.row(4).performClick();
        // Row 4 reaching STREAMING shows that the sync has passed the queued entry, so the entry
        // not being pending means it was held back.
        screen.host.await(() -> cache().getCacheItem(screen.audioService().getPlaylist().getItem(4).uri).state == CacheItem.CacheState.STREAMING);
        assertFalse(cache().isPending(REMOTE));
        // With the network back, pausing changes the player state again, and the queued download
        // now runs to DOWNLOADED.
        network.setActiveNetworkInfo(connected);
        click(R.id.pause);
        screen.host.await(CACHE + "DOWNLOADED", 1);
    }

    /** The row's menu item "Track info" (group 6). */
    private void trackInfo(int position) {
        activity.onContextItemSelected(ScreenHost.rowMenuItem(screen.awaitList(), position, 6));
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsTags() throws Exception {
        // The screen opens its own descriptor of the asset: the tags are the asset's, found by offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor file = activity.getAssets().openFd("tone.ogg");
        // Under the transform this key becomes "asset at " plus the asset's start offset, the same
        // key the activity's own descriptor of the asset yields.
        DataSource tone = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        // Only the key is needed, so the test's descriptor is closed at once.
        file.close();
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        trackInfo(0);
        // A ProgressDialog shows first while the tags are read.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog dialog = screen.awaitTrackInfoDialog();
        assertEquals("Asset tone", ScreenHost.shown(dialog, R.id.title_text));
        assertEquals("Sox", ScreenHost.shown(dialog, R.id.artist_text));
        // Only artist and year were added, so the album field stays hidden, and a file in the app
        // has no status text.
        assertNull(ScreenHost.shown(dialog, R.id.album_text));
        assertEquals("2024", ScreenHost.shown(dialog, R.id.year_text));
        assertNull(ScreenHost.shown(dialog, R.id.shoutcast_text));
        assertEquals("Playlist 4: a file in the app", ScreenHost.shown(dialog, R.id.description_text));
    }

    /** The live entry as the placeholder playlist has it: the README's stand-in stream server. */
    @Test
    public void trackInfoOfARemoteTrackShowsTheTagsReadFromItsUrl() {
        String url = "http://127.0.0.1:8000/tone.ogg";
        // A remote track's tags are keyed by its URL, and only the album is set here, so the
        // artist field stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        trackInfo(1);
        Dialog dialog = screen.awaitTrackInfoDialog();
        assertEquals("Remote tone", ScreenHost.shown(dialog, R.id.title_text));
        assertEquals("Tones", ScreenHost.shown(dialog, R.id.album_text));
        assertNull(ScreenHost.shown(dialog, R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveTrackShowsItsServersStatusPage() {
        trackInfo(2);
        Dialog dialog = screen.awaitTrackInfoDialog();
        String separator = System.getProperty("line.separator");
        // The title and the stream's song are joined by a blank line built from the platform
        // separator.
        assertEquals("Live tone" + separator + separator + "tone", ScreenHost.shown(dialog, R.id.title_text));
        String[] figures = ScreenHost.shown(dialog, R.id.shoutcast_text).split(separator);
        assertEquals("Stream is online", figures[0]);
        assertEquals("Maximum listeners: 32", figures[3]);
    }

    @Test
    public void unreadableStatusPageGivesTheFallbackThenIsNotAskedAgain() {
        screen.server.status = 404;
        screen.streamLiveEntryFromStatusServer();
        trackInfo(2);
        // The failed URL is recorded before any dialog comes up.
        screen.host.await(() -> activity.lastBadUrl != null);
        // No result dialog may show until the timeout below has passed.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio563000.TRACK_INFO_TIMEOUT_MILLIS));
        Dialog dialog = screen.awaitTrackInfoDialog();
        assertEquals("Live tone", ScreenHost.shown(dialog, R.id.title_text));
        assertNull(ScreenHost.shown(dialog, R.id.shoutcast_text));
        // The fallback keeps the playlist's description of the live entry.
        assertEquals("Playlist 4: a stream on this machine", ScreenHost.shown(dialog, R.id.description_text));

        dialog.dismiss();
        // Resetting the shadow dialogs clears the old one, so the next wait sees only the new
        // dialog.
        ShadowDialog.reset();
        // With the server holding, the second request still gets its dialog: the known bad URL is
        // not fetched again.
        screen.server.hold();
        trackInfo(2);
        dialog = screen.awaitTrackInfoDialog();
        assertEquals("Live tone", ScreenHost.shown(dialog, R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() {
        screen.server.hold();
        screen.streamLiveEntryFromStatusServer();
        trackInfo(2);
        // The task is taken before the cancel, which leaves it as the one to check.
        TrackInfoTask task = activity.metadataTask;
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio563000.TRACK_INFO_TIMEOUT_MILLIS));
        assertTrue(task.isCancelled());
        // The latest dialog is still the progress one, so the cancelled task never built a result
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void progressDialogWithNoTrackSaysTheInfoCantBeHad() {
        screen.awaitList();
        // Dialog 3 is the progress dialog; shown with no track chosen, it gives a toast instead
        // and is not kept under id 3.
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }
}
