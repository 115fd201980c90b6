/*
 * Robolectric tests of the Audio563022 screen, opened through ScreenHost with only the playlist
 * manager's expanded and loaded broadcasts watched. Helpers read a row's title, pick a row's
 * context-menu item by group, open track info while checking that the progress dialog comes first,
 * and repoint the live entry at the test's own server. The tests check the expanded list and the
 * playlist loaded on reopening. They check the order of the write-settings and storage requests
 * and that a refusal at either sets nothing. They check the track-info dialog for asset, remote
 * and live tracks, the fallback for an unreadable status page, and the toast when the progress
 * dialog has no track.
 */
package com.lantavel.eminembestsongtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.provider.Settings;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** Audio563022's own jobs, its track info among them, with the screen opened from the launcher; its player and download jobs are in SectionScreenJobsTest. */
@RunWith(RobolectricTestRunner.class)
public class Audio563022Test {
    /**
     * Sent when the manager expands the playlist; the reopen test expects only one in total.
     */
    private static final String EXPANDED = "com.lantavel.eminembestsongtop.Audio563022.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent when the manager loads a saved playlist; awaited once after a reopen.
     */
    private static final String LOADED = "com.lantavel.eminembestsongtop.Audio563022.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private ScreenHost screen;
    private Audio563022 activity;

    @Before
    public void open() throws Exception {
        // Registered before the screen opens, so the screen starts with the cache file in place.
        AudioCacheService.registerCache("audio_cache.dat", null);
        screen = new ScreenHost(EXPANDED, LOADED);
        activity = screen.open(Audio563022.class);
    }

    @After
    public void close() {
        screen.close();
    }

    private String title(int position) {
        return ((TextView) screen.row(position).findViewById(R.id.title)).getText().toString();
    }

    private MenuItem rowMenuItem(int position, int group) {
        // The group chooses the action: the tests use 2 for the notification sound and 6 for track
        // info.
        return ScreenHost.rowMenuItem(screen.awaitList(), position, group);
    }

    /** Picks "Track info" in the row's menu and waits for the dialog it opens. */
    private Dialog trackInfo(int position) {
        activity.onContextItemSelected(rowMenuItem(position, 6));
        // Right after the choice the latest dialog must be the progress dialog; the info dialog
        // replaces it only later.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        return screen.awaitTrackInfoDialog();
    }

    /** The live entry streams from a status server of the test's own. */
    private LoopbackServer liveEntryOnStatusServer() throws Exception {
        LoopbackServer server = screen.server;
        ((PlaylistAdapter) activity.recyclerView.getAdapter()).getItem(2).uri = server.url("/live.ogg?stream=live");
        return server;
    }

    @Test
    public void theListIsExpandedThroughTheManager() {
        // Row 0 comes from the asset; row 4 comes from the expanded list.
        assertEquals("Asset tone", title(0));
        assertEquals("Listed live stream", title(4));
    }

    @Test
    public void theListSavedOnStopIsLoadedWhenTheScreenOpensAgain() {
        // Reading row 0 makes sure the first open has shown the list before the screen is reopened
        // and its playlist is saved on stop.
        screen.row(0);
        activity = screen.reopen(Audio563022.class);
        screen.host.await(LOADED, 1);
        assertEquals("Listed live stream", title(4));
        // Only the first open expanded the list and the second loaded it, so the count stays at
        // one.
        assertEquals(1, screen.host.all(EXPANDED).size());
    }

    @Test
    public void theWriteSettingsScreenComesFirstAndARefusalThereOrOfStorageSetsNothing() {
        // Write access is off, so the notification request first meets the settings screen.
        ScreenHost.soundDevice(activity, false);
        activity.onContextItemSelected(rowMenuItem(0, 2));
        ScreenHost.pressOkOnDialogSaying(activity, R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        // A cancelled return with access still off ends the request: no storage permission is
        // asked.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // A second try; this time access is turned on before the settings result comes back.
        activity.onContextItemSelected(rowMenuItem(0, 2));
        ScreenHost.pressOkOnDialogSaying(activity, R.string.write_settings_permission_request);
        ScreenHost.soundDevice(activity, true);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // With access granted the activity moves on to the storage permission, under request code
        // 2.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Denying storage ends the request, and no service is started.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).peekNextStartedService());
    }

    @Test
    public void trackInfoOfAnAssetShowsEachTagInItsField() throws Exception {
        // Each file descriptor becomes a key holding its offset, so the source built below matches
        // the one the activity builds from the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor file = activity.getAssets().openFd("tone.ogg");
        DataSource tone = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        file.close();
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        // Both tags are on the same source and each lands in its own field; no year is set, so
        // that field reads null.
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        Dialog dialog = trackInfo(0);
        assertEquals("Asset tone", ScreenHost.shown(dialog, R.id.title_text));
        assertEquals("Sox", ScreenHost.shown(dialog, R.id.artist_text));
        assertEquals("Tones", ScreenHost.shown(dialog, R.id.album_text));
        assertNull(ScreenHost.shown(dialog, R.id.year_text));
        assertEquals("Playlist 6: a file in the app", ScreenHost.shown(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfARemoteTrackReadsItsTagsFromItsUrl() {
        // A remote track's tags are registered against its URL string itself.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8000/tone.ogg", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog dialog = trackInfo(1);
        assertEquals("Remote tone", ScreenHost.shown(dialog, R.id.title_text));
        assertEquals("2024", ScreenHost.shown(dialog, R.id.year_text));
        // Only the year is registered for this source, so the artist field shows nothing.
        assertNull(ScreenHost.shown(dialog, R.id.artist_text));
    }

    /** The live entry as the placeholder playlist has it, on the README's stand-in stream server. */
    @Test
    public void trackInfoOfALiveTrackShowsItsServersStatus() {
        Dialog dialog = trackInfo(2);
        String separator = System.getProperty("line.separator");
        // The title joins the track title and the stream's current title with a blank line, using
        // the platform's separator.
        assertEquals("Live tone" + separator + separator + "tone", ScreenHost.shown(dialog, R.id.title_text));
        // The status text starts with its online line, ended by the same separator.
        assertTrue(ScreenHost.shown(dialog, R.id.shoutcast_text).startsWith("Stream is online" + separator));
    }

    @Test
    public void anUnreadableStatusPageGivesTheFallbackAndIsNotAskedAgain() throws Exception {
        // Waiting for row 0 first means the adapter already holds the live entry when it is
        // repointed.
        screen.row(0);
        LoopbackServer server = liveEntryOnStatusServer();
        // The server answers 404, so the status page cannot be read.
        server.status = 404;
        activity.onContextItemSelected(rowMenuItem(2, 6));
        // The failed URL is recorded while the progress dialog is still up.
        screen.host.await(() -> activity.lastBadUrl != null);
        // Advancing the main looper by the timeout makes the activity fall back to the track's own
        // details.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio563022.TRACK_INFO_TIMEOUT_MILLIS));
        Dialog dialog = screen.awaitTrackInfoDialog();
        assertEquals("Live tone", ScreenHost.shown(dialog, R.id.title_text));
        assertNull(ScreenHost.shown(dialog, R.id.shoutcast_text));
        // With no status, the description comes from the track itself.
        assertEquals("Playlist 6: a stream on this machine", ScreenHost.shown(dialog, R.id.description_text));
        dialog.dismiss();
        // Clearing the dialog record makes the next trackInfo read the dialog of its own request.
        ShadowDialog.reset();
        // The server now holds requests, yet the dialog comes at once, because the bad URL is not
        // requested again.
        server.hold();
        assertEquals("Live tone", ScreenHost.shown(trackInfo(2), R.id.title_text));
    }

    @Test
    public void theProgressDialogWithNoTrackSaysTheInfoCantBeHad() {
        // Dialog 3 is shown with no track chosen, so the activity can only report that the info is
        // unavailable.
        activity.showDialog(3);
        // Runs the main looper's pending tasks before the latest toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

}
