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
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.app.Notification;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Audio563034's jobs, with the screen opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio563034Test {
    private static final String MANAGER = "com.lantavel.eminembestsongtop.Audio563034.PlaylistManager.";
    private static final String CACHE = "com.lantavel.eminembestsongtop.AudioCache.broadcast.";
    private static final String REMOTE = "http://127.0.0.1:8000/tone.ogg";
    private final LoopbackServer statusServer = new LoopbackServer();
    private ScreenHost screen;
    private ActivityController<Audio563034> controller;
    private Audio563034 activity;

    @Before
    public void open() throws Exception {
        statusServer.start();
        AudioCacheService.registerCache("audio_cache.dat", null);
        screen = new ScreenHost(MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_LOADED",
                CACHE + "DOWNLOADED", CACHE + "DELETED");
        controller = screen.open(Audio563034.class);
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

    private void reopen() {
        controller.pause().stop().destroy();
        controller = screen.open(Audio563034.class);
        activity = controller.get();
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** Waits for the section's tracks, the PLAYLIST entry expanded into the M3U's two. */
    private RecyclerView awaitList() {
        screen.host.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5);
        RecyclerView list = list();
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private View row(int position) {
        return awaitList().findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
    }

    /** The row's context-menu item of the given group, null when the menu has none. */
    private MenuItem rowMenuItem(int position, int group) {
        ContextMenu menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        screen.host.await(() -> true);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Menu optionsMenu() {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void playFirstTrack() {
        row(0).performClick();
        screen.host.await(() -> screen.audioService().isPlaying());
    }

    /** Track info from the row menu (group 6): the progress dialog, then the info dialog. */
    private Dialog trackInfo(int position) {
        ShadowDialog.reset();
        activity.onContextItemSelected(rowMenuItem(position, 6));
        screen.host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        TextView text = (TextView) dialog.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** The live entry's stream, on the test's status server. */
    private void streamLiveEntryFromStatusServer() {
        ((PlaylistAdapter) awaitList().getAdapter()).getItem(2).uri = statusServer.url("/live.ogg?stream=live");
    }

    @Test
    public void listIsExpandedSavedAndLoadedAgainThroughItsManager() {
        awaitList();
        assertEquals("Asset tone", rowTitle(0));
        assertEquals("Listed tone", rowTitle(3));
        reopen();
        screen.host.await(MANAGER + "broadcast.PLAYLIST_LOADED", 1);
        assertEquals("Listed live stream", rowTitle(4));
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndAManagerErrorStopsTheSpinner() {
        awaitList();
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        int expansions = screen.host.all(MANAGER + "broadcast.PLAYLIST_EXPANDED").size();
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
        assertEquals("Asset tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(row(0).isActivated());
    }

    @Test
    public void playPauseNextPreviousAndStopDriveThePlayer() {
        awaitList();
        click(R.id.play);
        screen.host.await(() -> screen.audioService().isPlaying());
        click(R.id.pause);
        screen.host.await(() -> screen.audioService().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        screen.host.await(() -> screen.audioService().getPlaylist().getCurrentIndex() == 1);
        click(R.id.prev);
        screen.host.await(() -> screen.audioService().getPlaylist().getCurrentIndex() == 0);
        shadowOf(activity).clickMenuItem(R.id.stop);
        screen.host.await(() -> screen.audioService().isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousWithoutAPlaylistSayThereIsNone() {
        click(R.id.next);
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(R.id.prev);
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void seekBarAndTimesMoveWhilePlayingAndTheTimeBlinksWhilePaused() {
        playFirstTrack();
        assertEquals("3:00", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
        click(R.id.pause);
        screen.host.await(() -> screen.audioService().isPaused());
        View time = activity.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(before, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheBarAndTheMenuAreRemembered() {
        awaitList();
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audioService().getRepeatMode());
        reopen();
        awaitList();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareFromTheMenuAndFromTheRowMenu() {
        playFirstTrack();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Asset tone", shared.getStringExtra(Intent.EXTRA_TEXT));

        activity.onContextItemSelected(rowMenuItem(1, 4));
        assertEquals("Listening to Remote tone http://127.0.0.1:8000/tone.ogg",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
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
        assertEquals("Asset tone", text(R.id.track_title));
        assertTrue(screen.audioService().isPlaying());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog dialog = trackInfo(0);
        assertEquals("Asset tone", shown(dialog, R.id.title_text));
        assertEquals("Sox", shown(dialog, R.id.artist_text));
        assertNull(shown(dialog, R.id.album_text));
        assertEquals("2024", shown(dialog, R.id.year_text));
        assertEquals("Playlist 7: a file in the app", shown(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfARemoteTrackShowsTheTagsReadFromItsUrl() {
        String url = "http://127.0.0.1:8000/tone.ogg";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        Dialog dialog = trackInfo(1);
        assertEquals("Tone", shown(dialog, R.id.title_text));
        assertEquals("Tones", shown(dialog, R.id.album_text));
        assertNull(shown(dialog, R.id.artist_text));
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
    public void trackInfoFallsBackToTheTracksOwnTitleAndDescription() {
        ((PlaylistAdapter) awaitList().getAdapter()).getItem(0).uri = "missing.ogg";
        Dialog dialog = trackInfo(0);
        assertEquals("Asset tone", shown(dialog, R.id.title_text));
        assertEquals("Playlist 7: a file in the app", shown(dialog, R.id.description_text));
        // Robolectric prepares a managed dialog only when it creates it.
        activity.removeDialog(2);

        // A status page that can't be read: the track's own details once the fetch is late, at once next time.
        statusServer.status = 404;
        streamLiveEntryFromStatusServer();
        ShadowDialog.reset();
        activity.onContextItemSelected(rowMenuItem(2, 6));
        screen.host.await(() -> activity.lastBadHtml != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio563034.TRACK_INFO_TIMEOUT_MILLIS));
        assertEquals("Live tone", shown(ShadowDialog.getLatestDialog(), R.id.title_text));
        activity.removeDialog(2);
        statusServer.hold();
        dialog = trackInfo(2);
        assertEquals("Live tone", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        assertEquals("Playlist 7: a stream on this machine", shown(dialog, R.id.description_text));
    }

    /** The device's part for setting sounds: mounted storage, a media store, the write-settings access. */
    private void soundDevice(boolean canWriteSettings) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SetRingtoneServiceTest.MediaStoreProvider.install();
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), canWriteSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void pressOkOnDialogSaying(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitDefault(int type) {
        screen.host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, type) != null);
    }

    @Test
    public void alarmSoundAfterThePermissionRationaleBecomesTheDefault() {
        soundDevice(true);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity.onContextItemSelected(rowMenuItem(0, 3));
        pressOkOnDialogSaying(R.string.file_save_permission_request);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        awaitDefault(RingtoneManager.TYPE_ALARM);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void ringtoneAndNotificationSoundWithThePermissionHeldAndRingtoneOnlyWithAPhone() {
        soundDevice(true);
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onContextItemSelected(rowMenuItem(0, 1));
        awaitDefault(RingtoneManager.TYPE_RINGTONE);
        activity.onContextItemSelected(rowMenuItem(0, 2));
        awaitDefault(RingtoneManager.TYPE_NOTIFICATION);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(rowMenuItem(0, 1));
    }

    @Test
    public void withoutWriteSettingsAccessTheSettingsScreenOpensAndTheRequestResumesOnlyWithTheAccess() {
        soundDevice(false);
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (boolean granted : new boolean[] {false, true}) {
            activity.onContextItemSelected(rowMenuItem(0, 2));
            pressOkOnDialogSaying(R.string.write_settings_permission_request);
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
            assertEquals(50, settings.requestCode);
            soundDevice(granted);
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            if (!granted) {
                assertNull(shadowOf(activity).peekNextStartedService());
            }
        }
        awaitDefault(RingtoneManager.TYPE_NOTIFICATION);
    }

    private AudioCacheService cache() {
        return screen.host.service(AudioCacheService.class);
    }

    private void choose(int position, int group) {
        activity.onContextItemSelected(rowMenuItem(position, group));
    }

    /** The row menu's download groups (11 to 19), in order. */
    private String downloadGroups(int position) {
        ContextMenu menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        String groups = "";
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() >= 11) {
                groups += " " + menu.getItem(i).getGroupId();
            }
        }
        return groups.trim();
    }

    /** The download state the row shows, "" when none. */
    private String rowState(int position) {
        TextView state = (TextView) row(position).findViewById(R.id.cache_state);
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
    }

    @Test
    public void downloadFromTheRowMenuShowsInTheRowAndTheNotification() {
        assertEquals("", downloadGroups(0));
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
    public void cancelADownload() {
        statusServer.hold();
        AudioItem slow = ((PlaylistAdapter) awaitList().getAdapter()).getItem(1);
        slow.uri = statusServer.url("/song.mp3");
        choose(1, 12);
        screen.host.await(() -> statusServer.requested.getCount() == 0);
        assertEquals("Downloading", rowState(1));
        assertEquals("13 14", downloadGroups(1));
        choose(1, 13);
        screen.host.await(() -> cache().getCacheItem(slow.uri).state == CacheItem.CacheState.CANCELLED);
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
        screen.host.await(() -> downloadGroups(1).equals("14 19"));
        choose(1, 19);
        screen.host.await(CACHE + "DELETED", 1);
        assertFalse(new File(path).exists());
        screen.host.await(() -> rowState(1).equals(""));
    }
}
