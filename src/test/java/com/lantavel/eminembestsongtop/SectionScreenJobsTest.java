/*
 * Runs the player and row-menu download tests once for each of six section screens, which
 * ParameterizedRobolectricTestRunner passes to the constructor. Before each test, a fresh
 * ScreenHost serves the placeholder tracks, answers the binds to the audio and cache services, and
 * opens the screen from the launcher. After each test, it tears that host down again. Every test
 * first waits for the five-row list through ScreenHost.awaitList, then drives the screen through
 * taps, menu items or row-menu groups. It checks the outcome on the bound AudioService, the
 * AudioCacheService, the toasts, or the broadcasts the host records.
 */
package com.lantavel.eminembestsongtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The player and row-menu download jobs that six section screens, each its own code, do the same way:
 * each screen opened from the launcher; what a screen does its own way stays in its own test class.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SectionScreenJobsTest {
    /**
     * Prefix of the cache service's broadcast actions. The host is told to record its DOWNLOADED
     * and DELETED actions.
     */
    private static final String CACHE = "com.lantavel.eminembestsongtop.AudioCache.broadcast.";
    /**
     * The uri of row 1, the remote entry. The share test sees it in the shared text, and the
     * download tests look it up in the cache.
     */
    private static final String REMOTE = "http://127.0.0.1:8000/tone.ogg";

    /**
     * The {0} name puts the screen class into each test's name, so a failure shows which screen it
     * came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio563000.class}, {Audio563012.class}, {Audio563022.class}, {Audio563034.class}, {Audio562284.class}, {Audio562302.class}});
    }

    /**
     * Fixed per run by the runner; the mutable fields below are replaced by open() before each
     * test.
     */
    private final Class<? extends Activity> screenClass;
    private final String expanded;
    private ScreenHost screen;
    private Activity activity;

    public SectionScreenJobsTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
        // For Audio563000, this gives
        // "com.lantavel.eminembestsongtop.Audio563000.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
        // The action carries the screen's own class name, so each screen's broadcast differs.
        this.expanded = "com.lantavel.eminembestsongtop." + screenClass.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    }

    @Before
    public void open() throws Exception {
        // Registers the cache file name before the host binds AudioCacheService, so every test
        // starts from the same cache registration.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Only these three actions are passed to the host. They are the broadcasts the tests later
        // count or wait for with host.await and host.all.
        screen = new ScreenHost(expanded, CACHE + "DOWNLOADED", CACHE + "DELETED");
        activity = screen.open(screenClass);
    }

    @After
    public void close() {
        // Stops the open screen, the loopback server and the services. This keeps one test's
        // playback or download from reaching the next.
        screen.close();
    }

    private void click(int id) {
        screen.click(activity, id);
    }

    private String text(int id) {
        return ScreenHost.text(activity, id);
    }

    private String rowState(int position) {
        return ScreenHost.rowState(screen.awaitList(), position);
    }

    /**
     * Tapping row 0 starts the asset track. The wait ends only once the service reports playing,
     * so later asserts see the playing state.
     */
    private void playFirstTrack() {
        screen.awaitList().findViewHolderForAdapterPosition(0).itemView.performClick();
        screen.host.await(() -> screen.audioService().isPlaying());
    }

    /**
     * Builds the row's context menu and hands the item of the given group straight to the
     * activity. A group the menu lacks would pass null here.
     */
    private void choose(int position, int group) {
        activity.onContextItemSelected(ScreenHost.rowMenuItem(screen.awaitList(), position, group));
    }

    private String downloadGroups(int position) {
        return ScreenHost.downloadGroups(screen.awaitList(), position);
    }

    /**
     * Refresh must show its action-view spinner while the playlist is expanded again. Both a
     * finished expansion and a manager error must take the spinner down.
     */
    @Test
    public void refreshExpandsThePlaylistAgainAndAManagerErrorStopsTheSpinner() {
        screen.awaitList();
        MenuItem refresh = ScreenHost.optionsMenu(activity).findItem(R.id.refresh);
        // Counts the expansions recorded so far, including the one from opening. The wait below
        // then targets exactly one more.
        int expansions = screen.host.all(expanded).size();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        screen.host.await(expanded, expansions + 1);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(5, screen.awaitList().getAdapter().getItemCount());

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Replacing the suffix gives the screen's ERROR action. CATEGORY_DEFAULT and the
        // ERROR_EXPANDING status extra make up the broadcast the screen's manager error would
        // send.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(expanded.replace("PLAYLIST_EXPANDED", "ERROR"))
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.lantavel.eminembestsongtop.PlaylistManager.extra.STATUS", "ERROR_EXPANDING"));
        // The local broadcast is delivered on the main looper, so it must be idled before the
        // spinner is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(refresh.isActionViewExpanded());
    }

    /**
     * Repeat cycles current song, all songs, off on each tap of the bar indicator. The menu then
     * sets ALL_TRACKS directly, and a reopened screen must show both choices checked.
     */
    @Test
    public void shuffleAndRepeatFromTheBarAndTheMenuAreRemembered() {
        screen.awaitList();
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, screen.audioService().getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audioService().getRepeatMode());
        // Destroys the screen and opens it from the launcher again. The checks below can only pass
        // if the modes outlived the activity.
        activity = screen.reopen(screenClass);
        screen.awaitList();
        Menu menu = ScreenHost.optionsMenu(activity);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertTrue(ScreenHost.optionsMenu(activity).findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        playFirstTrack();
        assertEquals(0, screen.audioService().getPlaylist().getCurrentIndex());
        assertEquals("Asset tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // The tapped row is drawn activated to mark the current track.
        assertTrue(screen.awaitList().findViewHolderForAdapterPosition(0).itemView.isActivated());
    }

    @Test
    public void playPauseNextPreviousAndStopDriveThePlayer() {
        screen.awaitList();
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
        // After stop, the current time falls back to zero.
        assertEquals("0:00", text(R.id.time_current));
    }

    /**
     * Runs before any list is awaited, so next and previous find no playlist yet and answer with a
     * toast.
     */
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
        // Every media source is given 180000 ms by ScreenHost, which is 3 minutes and shows as
        // 3:00.
        assertEquals("3:00", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of main-looper time moves playback at least 2000 ms. The seek bar's progress
        // is in milliseconds, and the time label shows 0:02.
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
        click(R.id.pause);
        screen.host.await(() -> screen.audioService().isPaused());
        View time = activity.findViewById(R.id.time_current);
        // While paused, the current-time view toggles visibility. Half a second later, it must
        // differ from what it was.
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(before, time.getVisibility());
        // Left, the screen blinks no more; opened again, it blinks again.
        activity = screen.reopen(screenClass);
        screen.awaitList();
        // The view held in time belongs to the destroyed screen. If it stays VISIBLE, its blinking
        // stopped when the screen was left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        View reopened = activity.findViewById(R.id.time_current);
        before = reopened.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(before, reopened.getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetLookedUpWhileTheScreenRotatesShowsBeforeTheListIsBack() {
        // The lookup is still running when the screen is made again.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        // Group 6 is the row menu's track-info item. Its lookup starts, but the executor above
        // never runs it.
        activity.onContextItemSelected(ScreenHost.rowMenuItem(screen.awaitList(), 0, 6));
        activity = screen.recreate();
        // Restores the normal executor, so that the lookup started again by the dialog below
        // really runs.
        ShadowPausedAsyncTask.reset();
        // The device shows the progress dialog again, which starts the lookup again (Robolectric restores no managed dialog).
        activity.showDialog(3);
        assertEquals("Asset tone", ScreenHost.shown(screen.awaitTrackInfoDialog(), R.id.title_text));
    }

    @Test
    public void shareFromTheMenuAndFromTheRowMenu() {
        playFirstTrack();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Asset tone", shared.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 of row 1's menu shares that row. The remote entry's text carries its uri after
        // the title.
        choose(1, 4);
        shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Remote tone http://127.0.0.1:8000/tone.ogg", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upGoesToTheLauncher() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Going up must also finish this screen, not only start the launcher.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationKeepsTheListAndThePlayer() {
        playFirstTrack();
        // The service keeps playing across the rotation. The new screen must rebind and show the
        // pause button and title again.
        activity = screen.recreate();
        screen.awaitList();
        screen.host.await(() -> activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals("Asset tone", text(R.id.track_title));
        assertTrue(screen.audioService().isPlaying());
    }

    @Test
    public void downloadFromTheRowMenuShowsInTheRowAndTheNotification() {
        // Rows 0 (an asset) and 2 (the live entry) offer no download groups. Only row 1, the
        // remote file, does.
        assertEquals("", downloadGroups(0));
        assertEquals("", downloadGroups(2));
        assertEquals("11 12 14", downloadGroups(1));
        choose(1, 12);
        // Choosing group 12 starts a download, which puts the cache service in the foreground with
        // a downloading notification.
        Notification notification = shadowOf(screen.cache()).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.status_downloading), notification.extras.getString(Notification.EXTRA_TITLE));
        screen.host.await(CACHE + "DOWNLOADED", 1);
        screen.host.await(() -> rowState(1).equals("Downloaded"));
        // Once downloaded, the row's download groups change from 11 12 14 to 14 19.
        assertEquals("14 19", downloadGroups(1));
    }

    @Test
    public void deleteTheDownload() {
        choose(1, 12);
        // The DOWNLOADED broadcast names the cached file's path, so its removal can be checked
        // after the delete.
        String path = screen.host.await(CACHE + "DOWNLOADED", 1).getStringExtra("com.lantavel.eminembestsongtop.extra.TO_PATH");
        screen.host.await(() -> rowState(1).equals("Downloaded") && downloadGroups(1).equals("14 19"));
        // Group 19, offered only for a downloaded row, deletes the file. The row then returns to
        // its undownloaded groups and state.
        choose(1, 19);
        screen.host.await(CACHE + "DELETED", 1);
        assertFalse(new File(path).exists());
        screen.host.await(() -> rowState(1).equals(""));
        assertEquals("11 12 14", downloadGroups(1));
    }

    /**
     * Group 11 downloads row 1 and plays it. The media info provider is replaced only to record
     * each data source the player opens.
     */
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
        assertTrue(screen.cache().hasFile(REMOTE));
        // The last source opened must be the cached file's path, not the remote uri. This shows
        // playback waited for the download.
        assertEquals(DataSource.toDataSource(screen.cache().getFilePath(REMOTE)), sources.get(sources.size() - 1));
    }

    @Test
    public void cancelADownload() throws Exception {
        LoopbackServer server = screen.server;
        // Holding the server keeps the download of row 1 in progress, so it can be cancelled while
        // still running.
        server.hold();
        AudioItem slow = ((PlaylistAdapter) screen.awaitList().getAdapter()).getItem(1);
        slow.uri = server.url("/song.mp3");
        choose(1, 12);
        // The requested latch reaching zero means the cache service has made its request. The row
        // therefore shows Downloading, with groups 13 and 14.
        screen.host.await(() -> server.requested.getCount() == 0);
        assertEquals("Downloading", ScreenHost.rowState(screen.awaitList(), 1));
        assertEquals("13 14", downloadGroups(1));
        choose(1, 13);
        // Group 13 cancels. The wait checks the cache item's state, not the row, because the held
        // response has not yet ended.
        screen.host.await(() -> screen.cache().getCacheItem(slow.uri).state == CacheItem.CacheState.CANCELLED);
        // Lets the held response go only after the cancel is recorded, so the row's groups can be
        // checked in their cancelled form.
        server.release();
        assertEquals("11 12 14", downloadGroups(1));
    }

    /**
     * Group 14 plays row 1 without keeping it. While it plays, the row menu swaps between pause
     * (16) and resume (15), with stop (17) and restart (18) both offered.
     */
    @Test
    public void playRestartPauseResumeAndStopFromTheRowMenu() {
        choose(1, 14);
        screen.host.await(() -> screen.audioService().isPlaying() && downloadGroups(1).equals("11 12 16 17 18"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        choose(1, 18);
        // After two seconds of playback, restart must bring the position back under one second.
        screen.host.await(() -> screen.audioService().getCurrentPosition() < 1000);
        choose(1, 16);
        screen.host.await(() -> screen.audioService().isPaused() && downloadGroups(1).equals("11 12 15 17 18"));
        choose(1, 15);
        screen.host.await(() -> screen.audioService().isPlaying() && downloadGroups(1).equals("11 12 16 17 18"));
        choose(1, 17);
        // Stop from the row menu must stop the service and mark the cache item STOPPED. The row
        // then returns to 11 12 14.
        screen.host.await(() -> screen.audioService().isStopped() && screen.cache().getCacheItem(REMOTE).state == CacheItem.CacheState.STOPPED);
        assertEquals("11 12 14", downloadGroups(1));
    }
}
