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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Audio563012's jobs, with the screen opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio563012Test {
    private static final String MANAGER = "com.lantavel.eminembestsongtop.Audio563012.PlaylistManager.";
    private static final String CACHE = "com.lantavel.eminembestsongtop.AudioCache.broadcast.";
    private static final String REMOTE = "http://127.0.0.1:8000/tone.ogg";
    private ScreenHost screen;
    private ActivityController<Audio563012> controller;
    private Audio563012 activity;

    @Before
    public void open() throws Exception {
        AudioCacheService.registerCache("audio_cache.dat", null);
        screen = new ScreenHost(MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_LOADED", CACHE + "DOWNLOADED", CACHE + "DELETED");
        controller = screen.open(Audio563012.class);
        activity = controller.get();
    }

    @After
    public void close() {
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        screen.host.close();
    }

    private RecyclerView awaitList() {
        return screen.awaitList(activity, 5);
    }

    private View row(int position) {
        return awaitList().findViewHolderForAdapterPosition(position).itemView;
    }

    private void playFirstTrack() {
        row(0).performClick();
        screen.host.await(() -> screen.audioService().isPlaying());
    }

    @Test
    public void listIsExpandedSavedAndLoadedThroughItsManagerAndRefreshed() {
        assertEquals("Listed tone", ((TextView) row(3).findViewById(R.id.title)).getText().toString());
        // The next start loads the playlist that the expansion saved.
        controller.pause().stop().destroy();
        controller = screen.open(Audio563012.class);
        activity = controller.get();
        screen.host.await(MANAGER + "broadcast.PLAYLIST_LOADED", 1);
        assertEquals("Listed live stream", ((TextView) row(4).findViewById(R.id.title)).getText().toString());
        int expansions = screen.host.all(MANAGER + "broadcast.PLAYLIST_EXPANDED").size();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        screen.host.await(MANAGER + "broadcast.PLAYLIST_EXPANDED", expansions + 1);
    }

    @Test
    public void managerErrorWhileExpandingStopsTheSpinner() {
        awaitList();
        MenuItem refresh = ScreenHost.optionsMenu(activity).findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(MANAGER + "broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.STATUS", "ERROR_EXPANDING"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        playFirstTrack();
        assertEquals("Asset tone", ScreenHost.text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(row(0).isActivated());
    }

    @Test
    public void playPauseNextPreviousAndStopFromTheMenu() {
        awaitList();
        screen.click(activity, R.id.play);
        screen.host.await(() -> screen.audioService().isPlaying());
        screen.click(activity, R.id.pause);
        screen.host.await(() -> screen.audioService().isPaused());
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
        awaitList();
        screen.click(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        screen.click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        screen.click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audioService().getRepeatMode());
        controller.pause().stop().destroy();
        controller = screen.open(Audio563012.class);
        activity = controller.get();
        awaitList();
        assertTrue(ScreenHost.optionsMenu(activity).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(ScreenHost.optionsMenu(activity).findItem(R.id.repeat_mode_all).isChecked());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertTrue(ScreenHost.optionsMenu(activity).findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareFromTheMenuAndFromTheRowMenu() {
        playFirstTrack();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Asset tone", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        activity.onContextItemSelected(ScreenHost.rowMenuItem(awaitList(), 1, 4));
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Remote tone http://127.0.0.1:8000/tone.ogg", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Mounted storage, a media store, storage permission held and write-settings access as given. */
    private void soundDevice(boolean canWriteSettings) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SetRingtoneServiceTest.MediaStoreProvider.install();
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), canWriteSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitDefaultSound(int type) {
        screen.host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, type) != null);
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundsAfterTheStoragePermissionIsAsked() {
        soundDevice(true);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity.onContextItemSelected(ScreenHost.rowMenuItem(awaitList(), 0, 3));
        pressOk();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        awaitDefaultSound(RingtoneManager.TYPE_ALARM);
        activity.onContextItemSelected(ScreenHost.rowMenuItem(awaitList(), 0, 1));
        awaitDefaultSound(RingtoneManager.TYPE_RINGTONE);
        activity.onContextItemSelected(ScreenHost.rowMenuItem(awaitList(), 0, 2));
        awaitDefaultSound(RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void withoutWriteSettingsAccessTheSettingsScreenOpensAndTheRequestResumesOnReturn() {
        soundDevice(false);
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onContextItemSelected(ScreenHost.rowMenuItem(awaitList(), 0, 2));
        pressOk();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        soundDevice(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        awaitDefaultSound(RingtoneManager.TYPE_NOTIFICATION);
    }

    private Dialog trackInfo(int position) {
        activity.onContextItemSelected(ScreenHost.rowMenuItem(awaitList(), position, 6));
        return awaitTrackInfoDialog();
    }

    private Dialog awaitTrackInfoDialog() {
        screen.host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Closes the track-info dialog; Robolectric prepares a managed dialog only when it creates it, so it goes. */
    private void nextTrackInfo() {
        activity.removeDialog(2);
        ShadowDialog.reset();
    }

    private static String shown(Dialog dialog, int id) {
        TextView text = (TextView) dialog.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void trackInfoOfAnAssetAndARemoteTrackShowsTheirTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor file = activity.getAssets().openFd("tone.ogg");
        DataSource asset = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        file.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        Dialog dialog = trackInfo(0);
        assertEquals("Asset tone", shown(dialog, R.id.title_text));
        assertEquals("Sox", shown(dialog, R.id.artist_text));
        assertEquals("Playlist 5: a file in the app", shown(dialog, R.id.description_text));
        nextTrackInfo();

        DataSource remote = DataSource.toDataSource("http://127.0.0.1:8000/tone.ogg", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        dialog = trackInfo(1);
        assertEquals("Remote tone", shown(dialog, R.id.title_text));
        assertEquals("Tones", shown(dialog, R.id.album_text));
        assertNull(shown(dialog, R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveTrackShowsItsStatusPageOrTheFallbackThenIsNotAskedAgain() throws Exception {
        LoopbackServer statusServer = new LoopbackServer();
        statusServer.start();
        try {
            // The placeholder's live entry: the README's stand-in stream server and its status page.
            Dialog dialog = trackInfo(2);
            String separator = System.getProperty("line.separator");
            assertEquals("Live tone" + separator + separator + "tone", shown(dialog, R.id.title_text));
            assertTrue(shown(dialog, R.id.shoutcast_text).startsWith("Stream is online"));
            nextTrackInfo();

            ((PlaylistAdapter) awaitList().getAdapter()).getItem(2).uri = statusServer.url("/live.ogg?stream=live");
            statusServer.status = 404;
            activity.onContextItemSelected(ScreenHost.rowMenuItem(awaitList(), 2, 6));
            screen.host.await(() -> activity.lastBadHtml != null);
            assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio563012.TRACK_INFO_TIMEOUT_MILLIS));
            dialog = awaitTrackInfoDialog();
            assertEquals("Live tone", shown(dialog, R.id.title_text));
            assertNull(shown(dialog, R.id.shoutcast_text));
            nextTrackInfo();

            statusServer.hold();
            assertEquals("Live tone", shown(trackInfo(2), R.id.title_text));
        } finally {
            statusServer.stop();
        }
    }

    @Test
    public void progressDialogWithNoTrackSaysTheInfoCantBeHad() {
        awaitList();
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private AudioCacheService cache() {
        return screen.host.service(AudioCacheService.class);
    }

    private void choose(int position, int group) {
        activity.onContextItemSelected(ScreenHost.rowMenuItem(awaitList(), position, group));
    }

    @Test
    public void downloadFromTheRowMenuThenDeleteIt() {
        assertEquals("11 12 14", ScreenHost.downloadGroups(awaitList(), 1));
        choose(1, 12);
        String path = screen.host.await(CACHE + "DOWNLOADED", 1).getStringExtra("com.lantavel.eminembestsongtop.extra.TO_PATH");
        screen.host.await(() -> ScreenHost.rowState(awaitList(), 1).equals("Downloaded"));
        assertEquals("14 19", ScreenHost.downloadGroups(awaitList(), 1));
        choose(1, 19);
        screen.host.await(CACHE + "DELETED", 1);
        assertFalse(new File(path).exists());
        screen.host.await(() -> ScreenHost.rowState(awaitList(), 1).equals(""));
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
        assertEquals("13 14", ScreenHost.downloadGroups(awaitList(), 1));
        choose(1, 13);
        screen.host.await(() -> cache().getCacheItem(slow.uri).state == CacheItem.CacheState.CANCELLED);
        server.stop();
    }

    @Test
    public void playRestartPauseResumeAndStopFromTheRowMenu() {
        choose(1, 14);
        screen.host.await(() -> screen.audioService().isPlaying() && ScreenHost.downloadGroups(awaitList(), 1).equals("11 12 16 17 18"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        choose(1, 18);
        screen.host.await(() -> screen.audioService().getCurrentPosition() < 1000);
        choose(1, 16);
        screen.host.await(() -> screen.audioService().isPaused() && ScreenHost.downloadGroups(awaitList(), 1).equals("11 12 15 17 18"));
        choose(1, 15);
        screen.host.await(() -> screen.audioService().isPlaying() && ScreenHost.downloadGroups(awaitList(), 1).equals("11 12 16 17 18"));
        choose(1, 17);
        screen.host.await(() -> screen.audioService().isStopped() && cache().getCacheItem(REMOTE).state == CacheItem.CacheState.STOPPED);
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
    }
}
