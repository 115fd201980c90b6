/*
 * Robolectric tests that open the Audio563012 screen through ScreenHost and then drive it through
 * its row context menu, its options menu and direct dialog calls, checking what it shows,
 * broadcasts and starts. Setup registers the cache file and builds a ScreenHost that watches two
 * broadcasts from the playlist manager (expanded and loaded) and two from the cache (downloaded
 * and deleted); teardown closes it. The tests cover the list's expansion, its reload on reopening
 * and its refresh, and setting a track as alarm, ringtone or notification sound behind the storage
 * and write-settings permissions. They also cover the track-info dialog for asset, remote and live
 * tracks, and the toast shown when the progress dialog has no track.
 */
package com.lantavel.eminembestsongtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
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
import java.util.HashMap;

/** Audio563012's jobs, with the screen opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio563012Test {
    /**
     * Prefix of the playlist manager's actions; tests append "broadcast." and the name, as in
     * setup and the await on PLAYLIST_LOADED.
     */
    private static final String MANAGER = "com.lantavel.eminembestsongtop.Audio563012.PlaylistManager.";
    /**
     * Prefix of the cache's broadcasts, completed with DOWNLOADED or DELETED in setup.
     */
    private static final String CACHE = "com.lantavel.eminembestsongtop.AudioCache.broadcast.";
    private ScreenHost screen;
    private Audio563012 activity;

    @Before
    public void open() throws Exception {
        // The cache file is registered before the screen opens, so the screen starts with it in
        // place.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Only the four actions named here are read later through screen.host, by awaiting them or
        // counting them.
        screen = new ScreenHost(MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_LOADED", CACHE + "DOWNLOADED", CACHE + "DELETED");
        activity = screen.open(Audio563012.class);
    }

    @After
    public void close() {
        screen.close();
    }

    @Test
    public void listIsExpandedSavedAndLoadedThroughItsManagerAndRefreshed() {
        // Row 3 holds an entry from the expanded list, so reading its title checks that the first
        // open expanded the playlist.
        assertEquals("Listed tone", ((TextView) screen.row(3).findViewById(R.id.title)).getText().toString());
        // The next start loads the playlist that the expansion saved.
        activity = screen.reopen(Audio563012.class);
        screen.host.await(MANAGER + "broadcast.PLAYLIST_LOADED", 1);
        // After the reopen and one PLAYLIST_LOADED broadcast, row 4 shows the live stream from the
        // saved playlist.
        assertEquals("Listed live stream", ((TextView) screen.row(4).findViewById(R.id.title)).getText().toString());
        // Counts the expansions seen so far, so that the wait below needs exactly one more, caused
        // by the refresh item; with 1 expansion, for example, it waits for 2.
        int expansions = screen.host.all(MANAGER + "broadcast.PLAYLIST_EXPANDED").size();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        screen.host.await(MANAGER + "broadcast.PLAYLIST_EXPANDED", expansions + 1);
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundsAfterTheStoragePermissionIsAsked() {
        // True here; the third test passes false and then meets the write-settings dialog, so this
        // path reaches only the storage question.
        ScreenHost.soundDevice(activity, true);
        // With the rationale flag on, choosing the item first shows the storage-permission
        // explanation dialog, which the test confirms by pressing OK on it.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Row 0, menu group 3; the awaits below pair group 3 with TYPE_ALARM, group 1 with
        // TYPE_RINGTONE and group 2 with TYPE_NOTIFICATION.
        activity.onContextItemSelected(ScreenHost.rowMenuItem(screen.awaitList(), 0, 3));
        ScreenHost.pressOkOnDialogSaying(activity, R.string.file_save_permission_request);
        // The result callback below must repeat request code 3 so the pending alarm request
        // resumes.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The grant in the shadow application and the result callback together stand for the user
        // accepting.
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        screen.awaitDefault(activity, RingtoneManager.TYPE_ALARM);
        // Storage is granted now, so groups 1 and 2 set their sounds with no dialog in between.
        activity.onContextItemSelected(ScreenHost.rowMenuItem(screen.awaitList(), 0, 1));
        screen.awaitDefault(activity, RingtoneManager.TYPE_RINGTONE);
        activity.onContextItemSelected(ScreenHost.rowMenuItem(screen.awaitList(), 0, 2));
        screen.awaitDefault(activity, RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void withoutWriteSettingsAccessTheSettingsScreenOpensAndTheRequestResumesOnReturn() {
        // False: the activity may not write settings, so the request must first pass through the
        // settings screen.
        ScreenHost.soundDevice(activity, false);
        // Storage is granted up front, so write-settings access is the only check that stops the
        // request.
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onContextItemSelected(ScreenHost.rowMenuItem(screen.awaitList(), 0, 2));
        ScreenHost.pressOkOnDialogSaying(activity, R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // 50 is the request code of the settings screen, the same one Audio563022Test asserts.
        assertEquals(50, settings.requestCode);
        // Access is turned on before the result arrives, so even a RESULT_CANCELED return lets the
        // notification request finish.
        ScreenHost.soundDevice(activity, true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        screen.awaitDefault(activity, RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Opens track info for a row through menu group 6 and returns the dialog ScreenHost reports.
     */
    private Dialog trackInfo(int position) {
        activity.onContextItemSelected(ScreenHost.rowMenuItem(screen.awaitList(), position, 6));
        return screen.awaitTrackInfoDialog();
    }

    /** Closes the track-info dialog; Robolectric prepares a managed dialog only when it creates it, so it goes. */
    private void nextTrackInfo() {
        activity.removeDialog(2);
        // Clears Robolectric's record of dialogs so the next dialog looked up is the one the next
        // request opens.
        ShadowDialog.reset();
    }

    @Test
    public void trackInfoOfAnAssetAndARemoteTrackShowsTheirTags() throws Exception {
        // Each file descriptor becomes a key holding its offset, so the source built below for the
        // asset matches the one the activity builds from the same file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor file = activity.getAssets().openFd("tone.ogg");
        // Builds the source key the retriever will see for the asset, so the artist tag added
        // below is returned for row 0.
        DataSource asset = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        file.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        Dialog dialog = trackInfo(0);
        assertEquals("Asset tone", ScreenHost.shown(dialog, R.id.title_text));
        assertEquals("Sox", ScreenHost.shown(dialog, R.id.artist_text));
        assertEquals("Playlist 5: a file in the app", ScreenHost.shown(dialog, R.id.description_text));
        nextTrackInfo();

        // A remote source is keyed by its URL with empty headers, which lets the album tag reach
        // track 1.
        DataSource remote = DataSource.toDataSource("http://127.0.0.1:8000/tone.ogg", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        dialog = trackInfo(1);
        assertEquals("Remote tone", ScreenHost.shown(dialog, R.id.title_text));
        assertEquals("Tones", ScreenHost.shown(dialog, R.id.album_text));
        // Only the album tag is set for this source, so the artist field shows nothing.
        assertNull(ScreenHost.shown(dialog, R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveTrackShowsItsStatusPageOrTheFallbackThenIsNotAskedAgain() throws Exception {
        // The placeholder's live entry: the README's stand-in stream server and its status page.
        Dialog dialog = trackInfo(2);
        // The title joins the track title and the stream's current title with a blank line, using
        // the platform's separator.
        String separator = System.getProperty("line.separator");
        assertEquals("Live tone" + separator + separator + "tone", ScreenHost.shown(dialog, R.id.title_text));
        assertTrue(ScreenHost.shown(dialog, R.id.shoutcast_text).startsWith("Stream is online"));
        nextTrackInfo();

        // Points the live entry at the test's own server, which the next line makes answer 404 so
        // the status page cannot be read.
        screen.streamLiveEntryFromStatusServer();
        screen.server.status = 404;
        activity.onContextItemSelected(ScreenHost.rowMenuItem(screen.awaitList(), 2, 6));
        // The failed URL is recorded in lastBadUrl while the progress dialog is still up.
        screen.host.await(() -> activity.lastBadUrl != null);
        // No AlertDialog has appeared yet; the info dialog waits for the timeout.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Advancing the main looper by the timeout makes the activity give up and show the track's
        // own details.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio563012.TRACK_INFO_TIMEOUT_MILLIS));
        dialog = screen.awaitTrackInfoDialog();
        assertEquals("Live tone", ScreenHost.shown(dialog, R.id.title_text));
        assertNull(ScreenHost.shown(dialog, R.id.shoutcast_text));
        nextTrackInfo();

        // With the server holding requests, the dialog still comes at once, because the bad URL is
        // not requested again.
        screen.server.hold();
        assertEquals("Live tone", ScreenHost.shown(trackInfo(2), R.id.title_text));
    }

    @Test
    public void progressDialogWithNoTrackSaysTheInfoCantBeHad() {
        screen.awaitList();
        // Dialog 3 is shown with no track chosen, so the activity can only report that info is
        // unavailable.
        activity.showDialog(3);
        // Runs the main looper's pending tasks before the latest toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
