package com.lantavel.eminembestsongtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Audio562302's jobs, with the screen opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio562302Test {
    private static final String MANAGER = "com.lantavel.eminembestsongtop.Audio562302.PlaylistManager.";
    private static final String CACHE = "com.lantavel.eminembestsongtop.AudioCache.broadcast.";
    private static final String REMOTE = "http://127.0.0.1:8000/tone.ogg";
    private final LoopbackServer statusServer = new LoopbackServer();
    private ScreenHost screen;
    private ActivityController<Audio562302> controller;
    private Audio562302 activity;

    @Before
    public void open() throws Exception {
        statusServer.start();
        AudioCacheService.registerCache("audio_cache.dat", null);
        screen = new ScreenHost(MANAGER + "broadcast.PLAYLIST_EXPANDED", CACHE + "DOWNLOADED", CACHE + "DELETED");
        controller = screen.open(Audio562302.class);
        activity = controller.get();
    }

    @After
    public void close() {
        statusServer.stop();
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        screen.host.close();
    }

    private RecyclerView list() {
        return screen.awaitList(activity, 5);
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void playFirstTrack() {
        row(0).performClick();
        screen.host.await(() -> screen.audioService().isPlaying());
    }

    @Test
    public void listIsExpandedThroughItsManagerAndRefreshedWithTheSpinnerStoppingOnError() {
        assertEquals("Listed tone", ((TextView) row(3).findViewById(R.id.title)).getText().toString());
        int expansions = screen.host.all(MANAGER + "broadcast.PLAYLIST_EXPANDED").size();
        MenuItem refresh = ScreenHost.optionsMenu(activity).findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        screen.host.await(MANAGER + "broadcast.PLAYLIST_EXPANDED", expansions + 1);
        assertFalse(refresh.isActionViewExpanded());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(MANAGER + "broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.STATUS", "ERROR_EXPANDING"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        playFirstTrack();
        assertEquals(0, screen.audioService().getPlaylist().getCurrentIndex());
        assertEquals("Asset tone", ScreenHost.text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(row(0).isActivated());
    }

    @Test
    public void playPauseNextPreviousAndStopFromTheMenuDriveThePlayer() {
        list();
        screen.click(activity, R.id.play);
        screen.host.await(() -> screen.audioService().isPlaying());
        screen.click(activity, R.id.pause);
        screen.host.await(() -> screen.audioService().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        screen.click(activity, R.id.next);
        screen.host.await(() -> screen.audioService().getPlaylist().getCurrentIndex() == 1);
        screen.click(activity, R.id.prev);
        screen.host.await(() -> screen.audioService().getPlaylist().getCurrentIndex() == 0);
        shadowOf(activity).clickMenuItem(R.id.stop);
        screen.host.await(() -> screen.audioService().isStopped());
        assertEquals("0:00", ScreenHost.text(activity, R.id.time_current));
    }

    @Test
    public void nextAndPreviousWithoutAPlaylistSayThereIsNone() {
        screen.click(activity, R.id.next);
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        screen.click(activity, R.id.prev);
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void seekBarAndTimesMoveWhilePlayingAndTheTimeBlinksWhilePaused() {
        playFirstTrack();
        assertEquals("3:00", ScreenHost.text(activity, R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);
        assertEquals("0:02", ScreenHost.text(activity, R.id.time_current));
        screen.click(activity, R.id.pause);
        screen.host.await(() -> screen.audioService().isPaused());
        View time = activity.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(before, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheBarAndTheMenuAreRemembered() {
        list();
        screen.click(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        screen.click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audioService().getRepeatMode());
        controller.pause().stop().destroy();
        controller = screen.open(Audio562302.class);
        activity = controller.get();
        list();
        assertTrue(ScreenHost.optionsMenu(activity).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(ScreenHost.optionsMenu(activity).findItem(R.id.repeat_mode_all).isChecked());
        screen.click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertTrue(ScreenHost.optionsMenu(activity).findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audioService().getRepeatMode());
    }

    @Test
    public void shareFromTheMenuAndFromTheRowMenu() {
        playFirstTrack();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Asset tone", shared.getStringExtra(Intent.EXTRA_TEXT));
        activity.onContextItemSelected(ScreenHost.rowMenuItem(list(), 1, 4));
        assertEquals("Listening to Remote tone http://127.0.0.1:8000/tone.ogg",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ringtoneAndNotificationSoundWithThePermissionsHeldButNoneFromALiveStream() {
        ScreenHost.soundDevice(activity, true);
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onContextItemSelected(ScreenHost.rowMenuItem(list(), 0, 1));
        screen.awaitDefault(activity, RingtoneManager.TYPE_RINGTONE);
        activity.onContextItemSelected(ScreenHost.rowMenuItem(list(), 0, 2));
        screen.awaitDefault(activity, RingtoneManager.TYPE_NOTIFICATION);
        activity.onContextItemSelected(ScreenHost.rowMenuItem(list(), 2, 3));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).peekNextStartedService());
    }

    @Test
    public void alarmSoundThroughTheWriteSettingsScreenAndTheStoragePermissionRationale() {
        ScreenHost.soundDevice(activity, false);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity.onContextItemSelected(ScreenHost.rowMenuItem(list(), 0, 3));
        ScreenHost.pressOkOnDialogSaying(activity, R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        ScreenHost.soundDevice(activity, true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        ScreenHost.pressOkOnDialogSaying(activity, R.string.file_save_permission_request);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        screen.awaitDefault(activity, RingtoneManager.TYPE_ALARM);
    }

    private Dialog trackInfo(int position) {
        activity.onContextItemSelected(ScreenHost.rowMenuItem(list(), position, 6));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        return awaitTrackInfoDialog();
    }

    private Dialog awaitTrackInfoDialog() {
        screen.host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        TextView text = (TextView) dialog.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** The live entry's stream, on the test's status server. */
    private void streamLiveEntryFromStatusServer() {
        ((PlaylistAdapter) list().getAdapter()).getItem(2).uri = statusServer.url("/live.ogg?stream=live");
    }

    @Test
    public void trackInfoOfAnAssetAndOfARemoteTrackShowsTheirTags() {
        Dialog dialog = trackInfo(0);
        assertEquals("Asset tone", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.artist_text));
        assertEquals("Playlist 2: a file in the app", shown(dialog, R.id.description_text));
        // Robolectric prepares a dialog only when it creates it.
        activity.removeDialog(2);
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8000/tone.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8000/tone.ogg", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        dialog = trackInfo(1);
        assertEquals("Remote tone", shown(dialog, R.id.title_text));
        assertEquals("Sox", shown(dialog, R.id.artist_text));
        assertNull(shown(dialog, R.id.album_text));
        assertEquals("2024", shown(dialog, R.id.year_text));
    }

    @Test
    public void trackInfoOfALiveTrackShowsItsServersStatusPage() {
        statusServer.page = "<html><body>3,1,9,32,2,128,Artist - Song</body></html>";
        streamLiveEntryFromStatusServer();
        Dialog dialog = trackInfo(2);
        String separator = System.getProperty("line.separator");
        assertEquals("Live tone" + separator + separator + "Artist - Song", shown(dialog, R.id.title_text));
        assertEquals("Stream is online" + separator + "Listeners: 3 (2 unique)" + separator + "Peak listeners: 9"
                + separator + "Maximum listeners: 32" + separator + "Bitrate: 128 kbps", shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void unreadableStatusPageGivesTheFallbackThenIsNotAskedAgain() {
        statusServer.status = 404;
        streamLiveEntryFromStatusServer();
        activity.onContextItemSelected(ScreenHost.rowMenuItem(list(), 2, 6));
        screen.host.await(() -> activity.lastBadHtml != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio562302.TRACK_INFO_TIMEOUT_MILLIS));
        Dialog dialog = awaitTrackInfoDialog();
        assertEquals("Live tone", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        dialog.dismiss();
        statusServer.hold();
        assertEquals("Live tone", shown(trackInfo(2), R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() {
        statusServer.hold();
        streamLiveEntryFromStatusServer();
        activity.onContextItemSelected(ScreenHost.rowMenuItem(list(), 2, 6));
        TrackInfoTask task = activity.infoTask;
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio562302.TRACK_INFO_TIMEOUT_MILLIS));
        assertTrue(task.isCancelled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private void choose(int position, int group) {
        activity.onContextItemSelected(ScreenHost.rowMenuItem(list(), position, group));
    }

    @Test
    public void downloadFromTheRowMenuShowsInTheRowAndDeleteRemovesIt() {
        assertEquals("11 12 14", ScreenHost.downloadGroups(list(), 1));
        choose(1, 12);
        String path = screen.host.await(CACHE + "DOWNLOADED", 1).getStringExtra("com.lantavel.eminembestsongtop.extra.TO_PATH");
        screen.host.await(() -> ScreenHost.rowState(list(), 1).equals("Downloaded"));
        assertEquals("14 19", ScreenHost.downloadGroups(list(), 1));
        choose(1, 19);
        screen.host.await(CACHE + "DELETED", 1);
        assertFalse(new File(path).exists());
        screen.host.await(() -> ScreenHost.rowState(list(), 1).equals(""));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItIsIn() {
        choose(1, 11);
        screen.host.await(() -> screen.audioService().isPlaying());
        assertEquals(1, screen.audioService().getPlaylist().getCurrentIndex());
        assertTrue(screen.cache().hasFile(REMOTE));
    }

    @Test
    public void cancelADownload() {
        statusServer.hold();
        AudioItem slow = ((PlaylistAdapter) list().getAdapter()).getItem(1);
        slow.uri = statusServer.url("/song.mp3");
        choose(1, 12);
        screen.host.await(() -> statusServer.requested.getCount() == 0);
        assertEquals("13 14", ScreenHost.downloadGroups(list(), 1));
        choose(1, 13);
        screen.host.await(() -> screen.cache().getCacheItem(slow.uri).state == CacheItem.CacheState.CANCELLED);
    }

    @Test
    public void playRestartPauseResumeAndStopFromTheRowMenu() {
        choose(1, 14);
        screen.host.await(() -> screen.audioService().isPlaying() && ScreenHost.downloadGroups(list(), 1).equals("11 12 16 17 18"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        choose(1, 18);
        screen.host.await(() -> screen.audioService().getCurrentPosition() < 1000);
        choose(1, 16);
        screen.host.await(() -> screen.audioService().isPaused() && ScreenHost.downloadGroups(list(), 1).equals("11 12 15 17 18"));
        choose(1, 15);
        screen.host.await(() -> screen.audioService().isPlaying() && ScreenHost.downloadGroups(list(), 1).equals("11 12 16 17 18"));
        choose(1, 17);
        screen.host.await(() -> screen.audioService().isStopped() && screen.cache().getCacheItem(REMOTE).state == CacheItem.CacheState.STOPPED);
    }

    /** The sync task: a row that played becomes stopped once another track plays. */
    @Test
    public void rowPlayingElsewhereBecomesStopped() {
        choose(1, 14);
        screen.host.await(() -> screen.cache().getCacheItem(REMOTE).state == CacheItem.CacheState.PLAYING);
        row(0).performClick();
        screen.host.await(() -> screen.cache().getCacheItem(REMOTE).state == CacheItem.CacheState.STOPPED);
    }

    @Test
    public void upGoesToTheLauncher() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationKeepsTheListAndThePlayer() {
        playFirstTrack();
        activity = controller.recreate().get();
        list();
        screen.host.await(() -> activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals("Asset tone", ScreenHost.text(activity, R.id.track_title));
        assertTrue(screen.audioService().isPlaying());
    }
}
