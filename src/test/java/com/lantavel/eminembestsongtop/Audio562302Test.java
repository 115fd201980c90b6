/*
 * Drives the Audio562302 screen under Robolectric through ScreenHost. It checks the screen's list,
 * the shuffle and repeat settings, setting sounds, the track info dialog and the row state kept by
 * the sync task. Track info shows a ProgressDialog while a TrackInfoTask reads tags or a status
 * page, and ScreenHost.awaitTrackInfoDialog then waits for the result dialog. Shuffle and repeat
 * are changed from the indicator bar and from the options menu, and the screen is reopened to show
 * that the choices outlast it. For the alarm sound, write-settings access is asked for with code
 * 50 and storage with code 3.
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
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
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

import java.time.Duration;

/** Audio562302's jobs, with the screen opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio562302Test {
    private static final String MANAGER = "com.lantavel.eminembestsongtop.Audio562302.PlaylistManager.";
    private static final String CACHE = "com.lantavel.eminembestsongtop.AudioCache.broadcast.";
    /**
     * URI of row 1, the remote track, used as its key in the cache.
     */
    private static final String REMOTE = "http://127.0.0.1:8000/tone.ogg";
    private ScreenHost screen;
    private Audio562302 activity;

    @Before
    public void open() throws Exception {
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Only expanding and the two cache actions are recorded here; this screen's tests never
        // wait for a load broadcast.
        screen = new ScreenHost(MANAGER + "broadcast.PLAYLIST_EXPANDED", CACHE + "DOWNLOADED", CACHE + "DELETED");
        activity = screen.open(Audio562302.class);
    }

    @After
    public void close() {
        screen.close();
    }

    @Test
    public void listIsExpandedThroughItsManager() {
        // Row 3's title shows that the manager's expanded playlist is on screen.
        assertEquals("Listed tone", ((TextView) screen.row(3).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatFromTheBarAndTheMenuAreRemembered() {
        // The list is awaited first, so the screen has finished opening before its bar is clicked.
        screen.awaitList();
        screen.click(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Each click on the repeat indicator moves to the next mode, from current song to all
        // songs and, after the reopen, to off, with a toast for each step.
        screen.click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        screen.click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // The player service follows the bar, so ALL_TRACKS matches the last toast.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audioService().getRepeatMode());
        activity = screen.reopen(Audio562302.class);
        screen.awaitList();
        // On the reopened screen the checked menu items show that both choices were stored, and
        // were not just held by the old activity.
        assertTrue(ScreenHost.optionsMenu(activity).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(ScreenHost.optionsMenu(activity).findItem(R.id.repeat_mode_all).isChecked());
        screen.click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // Menu choices reach the player as well: single repeat arrives at the service as
        // ONE_TRACK.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertTrue(ScreenHost.optionsMenu(activity).findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audioService().getRepeatMode());
    }

    @Test
    public void ringtoneAndNotificationSoundWithThePermissionsHeldButNoneFromALiveStream() {
        // Both permissions are held up front, so no dialog or request comes between a menu choice
        // and its sound being set.
        ScreenHost.soundDevice(activity, true);
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 1 is the ringtone and group 2 the notification sound; awaitDefault waits until
        // that type's default sound is set.
        activity.onContextItemSelected(ScreenHost.rowMenuItem(screen.awaitList(), 0, 1));
        screen.awaitDefault(activity, RingtoneManager.TYPE_RINGTONE);
        activity.onContextItemSelected(ScreenHost.rowMenuItem(screen.awaitList(), 0, 2));
        screen.awaitDefault(activity, RingtoneManager.TYPE_NOTIFICATION);
        // Group 3 on row 2 asks for a live stream as the alarm sound, which is refused with a
        // toast.
        activity.onContextItemSelected(ScreenHost.rowMenuItem(screen.awaitList(), 2, 3));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // No service is left queued to start, so the refused choice started nothing.
        assertNull(shadowOf(activity).peekNextStartedService());
    }

    @Test
    public void alarmSoundThroughTheWriteSettingsScreenAndTheStoragePermissionRationale() {
        ScreenHost.soundDevice(activity, false);
        // With the rationale flag on, the activity explains the storage request in a dialog before
        // asking for it.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity.onContextItemSelected(ScreenHost.rowMenuItem(screen.awaitList(), 0, 3));
        ScreenHost.pressOkOnDialogSaying(activity, R.string.write_settings_permission_request);
        // The settings screen is started for a result under request code 50.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        // Access is given while the settings screen is open, and the result comes back cancelled,
        // yet the flow still moves on to storage: the access held then counts, not the result
        // code.
        ScreenHost.soundDevice(activity, true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // This is the rationale dialog; pressing OK makes the activity ask for storage.
        ScreenHost.pressOkOnDialogSaying(activity, R.string.file_save_permission_request);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Answering code 3 with a grant completes the request, and the alarm default then gets
        // set.
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        screen.awaitDefault(activity, RingtoneManager.TYPE_ALARM);
    }

    /**
     * A ProgressDialog must show at once while the task runs; the helper then waits for the info
     * dialog that follows.
     */
    private Dialog trackInfo(int position) {
        activity.onContextItemSelected(ScreenHost.rowMenuItem(screen.awaitList(), position, 6));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        return screen.awaitTrackInfoDialog();
    }

    @Test
    public void trackInfoOfAnAssetAndOfARemoteTrackShowsTheirTags() {
        Dialog dialog = trackInfo(0);
        assertEquals("Asset tone", ScreenHost.shown(dialog, R.id.title_text));
        assertNull(ScreenHost.shown(dialog, R.id.artist_text));
        // Row 0 has no artist tag, so that field stays hidden while the playlist's description
        // shows.
        assertEquals("Playlist 2: a file in the app", ScreenHost.shown(dialog, R.id.description_text));
        // Robolectric prepares a dialog only when it creates it.
        activity.removeDialog(2);
        // The retriever's tags are keyed by the URL it is given; only artist and year are added,
        // so the album field stays hidden.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8000/tone.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8000/tone.ogg", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        dialog = trackInfo(1);
        assertEquals("Remote tone", ScreenHost.shown(dialog, R.id.title_text));
        assertEquals("Sox", ScreenHost.shown(dialog, R.id.artist_text));
        assertNull(ScreenHost.shown(dialog, R.id.album_text));
        assertEquals("2024", ScreenHost.shown(dialog, R.id.year_text));
    }

    @Test
    public void trackInfoOfALiveTrackShowsItsServersStatusPage() {
        // The server answers with the host's status page, from which both the song line and the
        // figures are read.
        screen.server.page = ScreenHost.STATUS_PAGE;
        screen.streamLiveEntryFromStatusServer();
        Dialog dialog = trackInfo(2);
        String separator = System.getProperty("line.separator");
        // The title and the stream's song are joined by a blank line built from the platform
        // separator.
        assertEquals("Live tone" + separator + separator + "Artist - Song", ScreenHost.shown(dialog, R.id.title_text));
        assertEquals(ScreenHost.STATUS_FIGURES, ScreenHost.shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void unreadableStatusPageGivesTheFallbackThenIsNotAskedAgain() {
        screen.server.status = 404;
        screen.streamLiveEntryFromStatusServer();
        activity.onContextItemSelected(ScreenHost.rowMenuItem(screen.awaitList(), 2, 6));
        // The test waits until the failed URL is recorded, then advances the looper by the task's
        // timeout so that the fallback dialog can appear.
        screen.host.await(() -> activity.lastBadUrl != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio562302.TRACK_INFO_TIMEOUT_MILLIS));
        Dialog dialog = screen.awaitTrackInfoDialog();
        assertEquals("Live tone", ScreenHost.shown(dialog, R.id.title_text));
        assertNull(ScreenHost.shown(dialog, R.id.shoutcast_text));
        dialog.dismiss();
        // With the server holding its answer, the second request still reaches its dialog: the
        // known bad URL is not fetched again.
        screen.server.hold();
        assertEquals("Live tone", ScreenHost.shown(trackInfo(2), R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() {
        // The held server keeps the task waiting for as long as the test needs.
        screen.server.hold();
        screen.streamLiveEntryFromStatusServer();
        activity.onContextItemSelected(ScreenHost.rowMenuItem(screen.awaitList(), 2, 6));
        // The task is taken before the cancel, which leaves it as the one to check.
        TrackInfoTask task = activity.infoTask;
        ShadowDialog.getLatestDialog().cancel();
        // Past the timeout the task must be cancelled and no dialog may be left showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio562302.TRACK_INFO_TIMEOUT_MILLIS));
        assertTrue(task.isCancelled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Makes the menu choice from the given group on the given row.
     */
    private void choose(int position, int group) {
        activity.onContextItemSelected(ScreenHost.rowMenuItem(screen.awaitList(), position, group));
    }

    /** The sync task: a row that played becomes stopped once another track plays. */
    @Test
    public void rowPlayingElsewhereBecomesStopped() {
        // Group 14 on row 1 makes the remote entry PLAYING in the cache; clicking row 0 then plays
        // another track, and the entry turns STOPPED.
        choose(1, 14);
        screen.host.await(() -> screen.cache().getCacheItem(REMOTE).state == CacheItem.CacheState.PLAYING);
        screen.row(0).performClick();
        screen.host.await(() -> screen.cache().getCacheItem(REMOTE).state == CacheItem.CacheState.STOPPED);
    }
}
