/*
 * Runs the same screen tests for the two screens built on AudioActivity, with
 * ParameterizedRobolectricTestRunner passing each pair to the constructor. Each test opens its
 * screen from the launcher through a fresh ScreenHost, which only records that screen's
 * PLAYLIST_EXPANDED broadcast. Tests wait for the five-row list, tap rows or player buttons, and
 * check AudioService. Track info is reached through the row's one-item context menu, and its
 * dialog is read through ShadowDialog.
 */
package com.lantavel.eminembestsongtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/** The two screens written on AudioActivity, each opened from the launcher, each with its own manager and helpers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SectionScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The second value is the section name that goes into the screen's broadcast action. It is
        // used as it stands, and differs from the class name for AudioActivity.
        return Arrays.asList(new Object[][] {{AudioActivity.class, "Audioplayer_1599480782_d65f4130f5"}, {Audio562990.class, "Audio562990"}});
    }

    private final Class<? extends AudioActivity> screenClass;
    private final String expanded;
    private ScreenHost screen;
    private AudioActivity activity;

    public SectionScreensTest(Class<? extends AudioActivity> screenClass, String section) {
        this.screenClass = screenClass;
        // Unlike the six screens of the jobs test, the action is built from the given section
        // name, not from the class's simple name.
        this.expanded = "com.lantavel.eminembestsongtop." + section + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    }

    @Before
    public void open() throws Exception {
        // Only the expansion broadcast is recorded, since these screens start no downloads.
        screen = new ScreenHost(expanded);
        activity = screen.open(screenClass);
    }

    @After
    public void close() {
        screen.close();
    }

    private void click(int id) {
        screen.click(activity, id);
    }

    /** Chooses "Track info" in the row's menu. */
    private void trackInfo(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        screen.awaitList().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        // Track info is all these screens' row menu offers: no downloads.
        assertEquals(1, menu.size());
        MenuItem item = menu.getItem(0);
        // Group 6 is the track-info item, the same group the other screens' row menus use for it.
        assertEquals(6, item.getGroupId());
        activity.onContextItemSelected(item);
    }

    private String trackInfoDialogTitle() {
        // Reads the newest dialog. Callers first wait until it has its title view, because the
        // progress dialog may show before the info dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void listsTheSectionsTracksAndATapPlaysOne() {
        RecyclerView list = screen.awaitList();
        // Row 3 is one of the two rows the playlist entry expands into. Its title must match the
        // section's listed track.
        assertEquals("Listed tone", ((TextView) list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.title)).getText().toString());
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        screen.host.await(() -> screen.audioService().isPlaying());
        // The service's now-playing text and the screen's title both come from the tapped row.
        assertEquals("Listed tone", screen.audioService().getNowPlayingText());
        assertEquals("Listed tone", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void thePlayingTrackStaysShownAfterTheSectionIsOpenedAgainAndAfterARotation() {
        screen.awaitList().findViewHolderForAdapterPosition(3).itemView.performClick();
        screen.host.await(() -> screen.audioService().isPlaying());
        // Step 0 leaves and reopens the section, and step 1 rotates the reopened screen. Both
        // times the new screen must rebind and show the same track.
        for (int step = 0; step < 2; step++) {
            activity = step == 0 ? screen.reopen(screenClass) : screen.recreate();
            screen.host.await(() -> activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
            assertEquals("Listed tone", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
            assertTrue(screen.awaitList().findViewHolderForAdapterPosition(3).itemView.isActivated());
            // Row 0 must not be activated, so only the playing row is highlighted, not the first
            // one by default.
            assertFalse(screen.awaitList().findViewHolderForAdapterPosition(0).itemView.isActivated());
        }
    }

    @Test
    public void playPauseNextAndPrevious() {
        screen.awaitList();
        click(R.id.play);
        screen.host.await(() -> screen.audioService().isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        click(R.id.pause);
        screen.host.await(() -> screen.audioService().isPaused());
        click(R.id.next);
        screen.host.await(() -> screen.audioService().getPlaylist().getCurrentIndex() == 1);
        click(R.id.prev);
        screen.host.await(() -> screen.audioService().getPlaylist().getCurrentIndex() == 0);
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        screen.awaitList();
        // Counts the expansions seen so far, including the one from opening, so the wait targets
        // the refresh's own expansion.
        int expansions = screen.host.all(expanded).size();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        screen.host.await(expanded, expansions + 1);
        assertEquals(5, screen.awaitList().getAdapter().getItemCount());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsDetails() {
        trackInfo(0);
        // The title view appears only in the info dialog, not the progress one, so the wait holds
        // until the lookup has finished.
        screen.host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals("Asset tone", trackInfoDialogTitle());
        // An asset has no artist, so that field is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveTrackShowsItsServersStatusPage() {
        // The server answers with the status page, whose song field is added to the title and
        // whose figures fill the status text.
        screen.server.page = ScreenHost.STATUS_PAGE;
        screen.streamLiveEntryFromStatusServer();
        trackInfo(2);
        screen.host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        String separator = System.getProperty("line.separator");
        // The title is the entry's name, two line separators, then the song from the status page.
        assertEquals("Live tone" + separator + separator + "Artist - Song", trackInfoDialogTitle());
        assertEquals(ScreenHost.STATUS_FIGURES, ScreenHost.shown(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfALiveTrackWhoseServerCannotBeReachedFallsBackToTheTracksOwnDetails() {
        ((PlaylistAdapter) screen.awaitList().getAdapter()).getItem(2).uri = "http://127.0.0.1:1/live.ogg?stream=live";
        trackInfo(2);
        // Fifteen seconds of main-looper time let the failed lookup end and the dialog fall back
        // to the entry's own details.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("Live tone", trackInfoDialogTitle());
        // The fallback description starts with the screen's title.
        assertEquals(activity.getTitle() + ": a stream on this machine",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedSaysSo() {
        ((PlaylistAdapter) screen.awaitList().getAdapter()).getItem(0).uri = "missing.ogg";
        trackInfo(0);
        // Idling delivers the lookup's failure, which shows as a toast instead of a dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
