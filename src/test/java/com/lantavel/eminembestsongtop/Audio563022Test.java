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
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.provider.Settings;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Audio563022's jobs, with the screen opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio563022Test {
    private static final String EXPANDED = "com.lantavel.eminembestsongtop.Audio563022.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String LOADED = "com.lantavel.eminembestsongtop.Audio563022.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String CACHE = "com.lantavel.eminembestsongtop.AudioCache.broadcast.";
    private static final String REMOTE = "http://127.0.0.1:8000/tone.ogg";
    private ScreenHost screen;
    private Audio563022 activity;

    @Before
    public void open() throws Exception {
        AudioCacheService.registerCache("audio_cache.dat", null);
        screen = new ScreenHost(EXPANDED, LOADED, CACHE + "DOWNLOADED", CACHE + "DELETED");
        activity = screen.open(Audio563022.class);
    }

    @After
    public void close() {
        screen.close();
    }

    private String title(int position) {
        return ((TextView) screen.row(position).findViewById(R.id.title)).getText().toString();
    }

    private void tap(int id) {
        screen.click(activity, id);
    }

    private String shown(int id) {
        return ScreenHost.text(activity, id);
    }

    private void playRow(int position) {
        screen.row(position).performClick();
        screen.host.await(() -> screen.audioService().isPlaying());
    }

    private Menu options() {
        return ScreenHost.optionsMenu(activity);
    }

    private MenuItem rowMenuItem(int position, int group) {
        return ScreenHost.rowMenuItem(screen.awaitList(), position, group);
    }

    /** Picks "Track info" in the row's menu and waits for the dialog it opens. */
    private Dialog trackInfo(int position) {
        activity.onContextItemSelected(rowMenuItem(position, 6));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        return screen.awaitTrackInfoDialog();
    }

    /** The live entry streams from a status server of the test's own. */
    private LoopbackServer liveEntryOnStatusServer() throws Exception {
        LoopbackServer server = screen.server;
        ((PlaylistAdapter) activity.recyclerView.getAdapter()).getItem(2).uri = server.url("/live.ogg?stream=live");
        return server;
    }

    private AudioCacheService cache() {
        return screen.host.service(AudioCacheService.class);
    }

    /** The row menu's download groups (11 to 19), in order. */
    private String downloadGroups(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        screen.row(position).createContextMenu(menu);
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
        TextView state = (TextView) screen.row(position).findViewById(R.id.cache_state);
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
    }

    @Test
    public void theListIsExpandedThroughTheManagerAndTheRefreshExpandsItAgain() {
        assertEquals("Asset tone", title(0));
        assertEquals("Listed live stream", title(4));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        screen.host.await(EXPANDED, 2);
        assertEquals(5, activity.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void theListSavedOnStopIsLoadedWhenTheScreenOpensAgain() {
        screen.row(0);
        activity = screen.reopen(Audio563022.class);
        screen.host.await(LOADED, 1);
        assertEquals("Listed live stream", title(4));
        assertEquals(1, screen.host.all(EXPANDED).size());
    }

    @Test
    public void anErrorWhileExpandingStopsTheRefreshSpinner() {
        screen.row(0);
        MenuItem refresh = options().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.lantavel.eminembestsongtop.Audio563022.PlaylistManager.broadcast.ERROR")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.STATUS", "ERROR_EXPANDING"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void aTappedRowPlaysAndIsMarked() {
        playRow(1);
        assertEquals(1, screen.audioService().getPlaylist().getCurrentIndex());
        assertEquals("Remote tone", shown(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(screen.row(1).isActivated());
    }

    @Test
    public void theBarPlaysPausesAndSteps() {
        screen.row(0);
        tap(R.id.play);
        screen.host.await(() -> screen.audioService().isPlaying());
        tap(R.id.pause);
        screen.host.await(() -> screen.audioService().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        tap(R.id.next);
        screen.host.await(() -> screen.audioService().getPlaylist().getCurrentIndex() == 1);
        tap(R.id.prev);
        screen.host.await(() -> screen.audioService().getPlaylist().getCurrentIndex() == 0);
    }

    @Test
    public void stepsWithoutAPlaylistSayThereIsNone() {
        tap(R.id.prev);
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        tap(R.id.next);
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMenusStopEndsPlayback() {
        playRow(0);
        shadowOf(activity).clickMenuItem(R.id.stop);
        screen.host.await(() -> screen.audioService().isStopped());
        assertEquals("0:00", shown(R.id.time_current));
    }

    @Test
    public void theTimesFollowPlaybackAndBlinkWhilePaused() {
        playRow(0);
        assertEquals("3:00", shown(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        int progress = ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress();
        assertTrue(progress >= 2000);
        assertEquals(TimeFormatter.format(progress), shown(R.id.time_current));
        tap(R.id.pause);
        screen.host.await(() -> screen.audioService().isPaused());
        View time = activity.findViewById(R.id.time_current);
        int visibility = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(visibility, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatSetFromTheBarAndTheMenuAreKept() {
        screen.row(0);
        tap(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audioService().getRepeatMode());
        activity = screen.reopen(Audio563022.class);
        screen.row(0);
        assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options().findItem(R.id.repeat_mode_single).isChecked());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertTrue(options().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void theRepeatButtonGoesRoundOffOneAllOff() {
        screen.row(0);
        String[] said = new String[3];
        for (int i = 0; i < 3; i++) {
            tap(R.id.indicator_repeat);
            said[i] = ShadowToast.getTextOfLatestToast();
        }
        assertEquals(activity.getString(R.string.repeating_current_song), said[0]);
        assertEquals(activity.getString(R.string.repeating_all_songs), said[1]);
        assertEquals(activity.getString(R.string.repeat_is_off), said[2]);
        assertEquals(Playlist.RepeatMode.OFF, screen.audioService().getRepeatMode());
    }

    @Test
    public void sharesThePlayingTrackFromTheMenuAndARowFromItsMenu() {
        playRow(0);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Asset tone", sent.getStringExtra(Intent.EXTRA_TEXT));
        activity.onContextItemSelected(rowMenuItem(1, 4));
        assertEquals("Listening to Remote tone http://127.0.0.1:8000/tone.ogg",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsTheListAndThePlayer() {
        playRow(0);
        activity = screen.recreate();
        screen.host.await(() -> activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals("Asset tone", shown(R.id.track_title));
        assertEquals(5, activity.recyclerView.getAdapter().getItemCount());
        assertTrue(screen.audioService().isPlaying());
    }

    @Test
    public void upLeadsToTheLauncher() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theWriteSettingsScreenComesFirstAndARefusalThereOrOfStorageSetsNothing() {
        ScreenHost.soundDevice(activity, false);
        activity.onContextItemSelected(rowMenuItem(0, 2));
        ScreenHost.pressOkOnDialogSaying(activity, R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        activity.onContextItemSelected(rowMenuItem(0, 2));
        ScreenHost.pressOkOnDialogSaying(activity, R.string.write_settings_permission_request);
        ScreenHost.soundDevice(activity, true);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).peekNextStartedService());
    }

    @Test
    public void trackInfoOfAnAssetShowsEachTagInItsField() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor file = activity.getAssets().openFd("tone.ogg");
        DataSource tone = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        file.close();
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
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
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8000/tone.ogg", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog dialog = trackInfo(1);
        assertEquals("Remote tone", ScreenHost.shown(dialog, R.id.title_text));
        assertEquals("2024", ScreenHost.shown(dialog, R.id.year_text));
        assertNull(ScreenHost.shown(dialog, R.id.artist_text));
    }

    /** The live entry as the placeholder playlist has it, on the README's stand-in stream server. */
    @Test
    public void trackInfoOfALiveTrackShowsItsServersStatus() {
        Dialog dialog = trackInfo(2);
        String separator = System.getProperty("line.separator");
        assertEquals("Live tone" + separator + separator + "tone", ScreenHost.shown(dialog, R.id.title_text));
        assertTrue(ScreenHost.shown(dialog, R.id.shoutcast_text).startsWith("Stream is online" + separator));
    }

    @Test
    public void anUnreadableStatusPageGivesTheFallbackAndIsNotAskedAgain() throws Exception {
        screen.row(0);
        LoopbackServer server = liveEntryOnStatusServer();
        server.status = 404;
        activity.onContextItemSelected(rowMenuItem(2, 6));
        screen.host.await(() -> activity.lastBadHtml != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio563022.TRACK_INFO_TIMEOUT_MILLIS));
        Dialog dialog = screen.awaitTrackInfoDialog();
        assertEquals("Live tone", ScreenHost.shown(dialog, R.id.title_text));
        assertNull(ScreenHost.shown(dialog, R.id.shoutcast_text));
        assertEquals("Playlist 6: a stream on this machine", ScreenHost.shown(dialog, R.id.description_text));
        dialog.dismiss();
        ShadowDialog.reset();
        server.hold();
        assertEquals("Live tone", ScreenHost.shown(trackInfo(2), R.id.title_text));
    }

    @Test
    public void theProgressDialogWithNoTrackSaysTheInfoCantBeHad() {
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadFromTheRowMenuThenDeleteIt() {
        assertEquals("", downloadGroups(0));
        assertEquals("", downloadGroups(2));
        assertEquals("11 12 14", downloadGroups(1));
        activity.onContextItemSelected(rowMenuItem(1, 12));
        String path = screen.host.await(CACHE + "DOWNLOADED", 1).getStringExtra("com.lantavel.eminembestsongtop.extra.TO_PATH");
        screen.host.await(() -> rowState(1).equals("Downloaded"));
        assertEquals("14 19", downloadGroups(1));
        activity.onContextItemSelected(rowMenuItem(1, 19));
        screen.host.await(CACHE + "DELETED", 1);
        assertFalse(new File(path).exists());
        screen.host.await(() -> rowState(1).equals(""));
        assertEquals("11 12 14", downloadGroups(1));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        List<DataSource> sources = new ArrayList<DataSource>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(180000, 0);
        });
        activity.onContextItemSelected(rowMenuItem(1, 11));
        screen.host.await(() -> screen.audioService().isPlaying());
        assertEquals(1, screen.audioService().getPlaylist().getCurrentIndex());
        assertEquals(DataSource.toDataSource(cache().getFilePath(REMOTE)), sources.get(sources.size() - 1));
    }

    @Test
    public void cancelADownload() throws Exception {
        LoopbackServer server = screen.server;
        server.hold();
        screen.row(1);
        AudioItem slow = ((PlaylistAdapter) activity.recyclerView.getAdapter()).getItem(1);
        slow.uri = server.url("/song.mp3");
        activity.onContextItemSelected(rowMenuItem(1, 12));
        screen.host.await(() -> server.requested.getCount() == 0);
        assertEquals("Downloading", rowState(1));
        assertEquals("13 14", downloadGroups(1));
        activity.onContextItemSelected(rowMenuItem(1, 13));
        screen.host.await(() -> cache().getCacheItem(slow.uri).state == CacheItem.CacheState.CANCELLED);
        server.release();
        assertEquals("11 12 14", downloadGroups(1));
    }

    @Test
    public void playRestartPauseResumeAndStopFromTheRowMenu() {
        activity.onContextItemSelected(rowMenuItem(1, 14));
        screen.host.await(() -> screen.audioService().isPlaying() && downloadGroups(1).equals("11 12 16 17 18"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.onContextItemSelected(rowMenuItem(1, 18));
        screen.host.await(() -> screen.audioService().getCurrentPosition() < 1000);
        activity.onContextItemSelected(rowMenuItem(1, 16));
        screen.host.await(() -> screen.audioService().isPaused() && downloadGroups(1).equals("11 12 15 17 18"));
        activity.onContextItemSelected(rowMenuItem(1, 15));
        screen.host.await(() -> screen.audioService().isPlaying());
        activity.onContextItemSelected(rowMenuItem(1, 17));
        screen.host.await(() -> screen.audioService().isStopped() && downloadGroups(1).equals("11 12 14"));
    }
}
