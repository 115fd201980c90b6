package com.lantavel.eminembestsongtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Audio562284's jobs, with the screen opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio562284Test {
    private static final String MANAGER = "com.lantavel.eminembestsongtop.Audio562284.PlaylistManager.";
    private static final String CACHE = "com.lantavel.eminembestsongtop.AudioCache.broadcast.";
    private static final String REMOTE = "http://127.0.0.1:8000/tone.ogg";
    private ScreenHost screen;
    private ActivityController<Audio562284> controller;
    private Audio562284 activity;

    @Before
    public void open() throws Exception {
        AudioCacheService.registerCache("audio_cache.dat", null);
        screen = new ScreenHost(MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_LOADED", CACHE + "DOWNLOADED", CACHE + "DELETED");
        controller = screen.open(Audio562284.class);
        activity = controller.get();
    }

    @After
    public void close() {
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        screen.host.close();
    }

    /** The section's tracks, the PLAYLIST entry expanded into the M3U's two. */
    private RecyclerView awaitList() {
        return screen.awaitList(activity, 5);
    }

    private void reopen() {
        controller.pause().stop().destroy();
        controller = screen.open(Audio562284.class);
        activity = controller.get();
    }

    private void playFirstTrack() {
        awaitList().findViewHolderForAdapterPosition(0).itemView.performClick();
        screen.host.await(() -> screen.audioService().isPlaying());
    }

    /** Asks for a row's track info and waits for its dialog. */
    private View trackInfo(int position) {
        activity.onContextItemSelected(ScreenHost.rowMenuItem(awaitList(), position, 6));
        screen.host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dismiss();
        // A device prepares a managed dialog each time it shows; Robolectric only when it creates it.
        activity.removeDialog(2);
        return dialog.findViewById(R.id.scrollview);
    }

    private AudioCacheService cache() {
        return screen.host.service(AudioCacheService.class);
    }

    private void choose(int position, int group) {
        activity.onContextItemSelected(ScreenHost.rowMenuItem(awaitList(), position, group));
    }

    /** The row menu's download groups (11 to 19), in order. */
    private String downloadGroups(int position) {
        String groups = "";
        for (int group = 11; group <= 19; group++) {
            groups += ScreenHost.rowMenuItem(awaitList(), position, group) != null ? " " + group : "";
        }
        return groups.trim();
    }

    /** The download state the row shows, "" when none. */
    private String rowState(int position) {
        TextView state = (TextView) awaitList().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cache_state);
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
    }

    private void allowWritingSettings(int mode) {
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    private static String shown(View info, int id) {
        View view = info.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void listsTheTracksExpandedSavedAndLoadedAgainThroughItsManager() {
        RecyclerView list = awaitList();
        assertEquals("Listed tone", ((TextView) list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.title)).getText().toString());
        reopen();
        screen.host.await(MANAGER + "broadcast.PLAYLIST_LOADED", 1);
        assertEquals("Asset tone", ((TextView) awaitList().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void refreshExpandsAgainAndAManagerErrorStopsTheSpinner() {
        awaitList();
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
        assertTrue(awaitList().findViewHolderForAdapterPosition(0).itemView.isActivated());
    }

    @Test
    public void playPauseNextPreviousAndStopDriveThePlayer() {
        awaitList();
        screen.click(activity, R.id.play);
        screen.host.await(() -> screen.audioService().isPlaying());
        screen.click(activity, R.id.next);
        screen.host.await(() -> screen.audioService().getPlaylist().getCurrentIndex() == 1);
        screen.click(activity, R.id.prev);
        screen.host.await(() -> screen.audioService().getPlaylist().getCurrentIndex() == 0);
        screen.click(activity, R.id.pause);
        screen.host.await(() -> screen.audioService().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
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
        awaitList();
        screen.click(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        screen.click(activity, R.id.indicator_repeat);
        screen.click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audioService().getRepeatMode());
        reopen();
        awaitList();
        Menu menu = ScreenHost.optionsMenu(activity);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertTrue(ScreenHost.optionsMenu(activity).findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareFromTheMenuAndFromTheRowMenu() {
        playFirstTrack();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Asset tone", shared.getStringExtra(Intent.EXTRA_TEXT));
        activity.onContextItemSelected(ScreenHost.rowMenuItem(awaitList(), 1, 4));
        assertEquals("Listening to Remote tone http://127.0.0.1:8000/tone.ogg",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetAndARemoteTrack() {
        View info = trackInfo(0);
        assertEquals("Asset tone", shown(info, R.id.title_text));
        assertEquals("Playlist 1: a file in the app", shown(info, R.id.description_text));
        assertEquals("Remote tone", shown(trackInfo(1), R.id.title_text));
    }

    /** The live entry as the placeholder playlist has it: the README's stand-in stream server. */
    @Test
    public void trackInfoOfALiveStreamShowsItsServersStatusPage() {
        View info = trackInfo(2);
        String separator = System.getProperty("line.separator");
        assertEquals("Live tone" + separator + separator + "tone", shown(info, R.id.title_text));
        assertEquals("Stream is online", shown(info, R.id.shoutcast_text).split(separator)[0]);
    }

    @Test
    public void trackInfoOfALiveStreamWithoutAStatusPageFallsBackToItsTitleAndIsNotAskedAgain() throws Exception {
        LoopbackServer statusServer = new LoopbackServer();
        statusServer.start();
        try {
            statusServer.status = 404;
            ((PlaylistAdapter) awaitList().getAdapter()).getItem(2).uri = statusServer.url("/live.ogg?stream=live");
            View info = trackInfo(2);
            assertEquals("Live tone", shown(info, R.id.title_text));
            assertNull(shown(info, R.id.shoutcast_text));
            assertEquals(statusServer.url("/live.ogg?stream=live"), activity.lastBadHtml);
            // Asked again, the server would keep the answer: the dialog comes at once.
            statusServer.hold();
            activity.onContextItemSelected(ScreenHost.rowMenuItem(awaitList(), 2, 6));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        } finally {
            statusServer.stop();
        }
    }

    @Test
    public void ringtoneAsksToWriteSettingsThenForStorageThenSetsTheSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWritingSettings(AppOpsManager.MODE_ERRORED);
        activity.onContextItemSelected(ScreenHost.rowMenuItem(awaitList(), 0, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings;
        do {
            // The launcher's start of the screen is on the same record.
            settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        } while (settings.getAction() == null);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWritingSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent set;
        do {
            set = shadowOf(activity.getApplication()).getNextStartedService();
        } while (!SetRingtoneService.class.getName().equals(set.getComponent().getClassName()));
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
        assertEquals("tone.ogg", ((AudioItem) set.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).uri);
    }

    @Test
    public void aLiveStreamCannotBeAnAlarmSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onContextItemSelected(ScreenHost.rowMenuItem(awaitList(), 2, 3));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadFromTheRowMenuShowsInTheRowAndTheNotification() {
        assertEquals("", downloadGroups(2));
        assertEquals("11 12 14", downloadGroups(1));
        choose(1, 12);
        Notification notification = shadowOf(cache()).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.status_downloading), notification.extras.getString(Notification.EXTRA_TITLE));
        screen.host.await(CACHE + "DOWNLOADED", 1);
        screen.host.await(() -> rowState(1).equals("Downloaded"));
        assertEquals("14 19", downloadGroups(1));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileOnceItIsIn() {
        List<DataSource> sources = new ArrayList<DataSource>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(180000, 0);
        });
        choose(1, 11);
        screen.host.await(() -> screen.audioService().isPlaying());
        assertEquals(1, screen.audioService().getPlaylist().getCurrentIndex());
        assertEquals(DataSource.toDataSource(cache().getFilePath(REMOTE)), sources.get(sources.size() - 1));
    }

    @Test
    public void cancelADownload() throws Exception {
        LoopbackServer server = new LoopbackServer();
        server.start();
        server.hold();
        AudioItem slow = ((PlaylistAdapter) awaitList().getAdapter()).getItem(1);
        slow.uri = server.url("/song.mp3");
        choose(1, 12);
        screen.host.await(() -> server.requested.getCount() == 0);
        assertEquals("Downloading", rowState(1));
        choose(1, 13);
        screen.host.await(() -> cache().getCacheItem(slow.uri).state == CacheItem.CacheState.CANCELLED);
        server.stop();
        assertEquals("11 12 14", downloadGroups(1));
    }

    @Test
    public void playRestartPauseResumeAndStopFromTheRowMenu() {
        choose(1, 14);
        screen.host.await(() -> screen.audioService().isPlaying() && downloadGroups(1).equals("11 12 16 17 18"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        choose(1, 18);
        screen.host.await(() -> screen.audioService().getCurrentPosition() < 1000);
        choose(1, 16);
        screen.host.await(() -> screen.audioService().isPaused() && downloadGroups(1).equals("11 12 15 17 18"));
        choose(1, 15);
        screen.host.await(() -> screen.audioService().isPlaying() && downloadGroups(1).equals("11 12 16 17 18"));
        choose(1, 17);
        screen.host.await(() -> screen.audioService().isStopped() && cache().getCacheItem(REMOTE).state == CacheItem.CacheState.STOPPED);
        assertEquals("11 12 14", downloadGroups(1));
    }

    @Test
    public void deleteTheDownload() {
        choose(1, 12);
        String path = screen.host.await(CACHE + "DOWNLOADED", 1).getStringExtra("com.lantavel.eminembestsongtop.extra.TO_PATH");
        screen.host.await(() -> rowState(1).equals("Downloaded"));
        choose(1, 19);
        screen.host.await(CACHE + "DELETED", 1);
        assertFalse(new File(path).exists());
        screen.host.await(() -> rowState(1).equals(""));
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
        awaitList();
        screen.host.await(() -> activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals("Asset tone", ScreenHost.text(activity, R.id.track_title));
        assertTrue(screen.audioService().isPlaying());
    }
}
