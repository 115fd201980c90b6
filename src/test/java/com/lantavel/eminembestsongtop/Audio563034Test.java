/*
 * Robolectric tests of the Audio563034 screen, opened through ScreenHost, which watches the
 * manager's expanded and loaded broadcasts and the cache's downloaded and deleted broadcasts. The
 * trackInfo helper clears Robolectric's dialog record and then waits until the latest dialog is a
 * showing AlertDialog, so it returns the info dialog and not the progress dialog. The tests check
 * the list's expansion and its reload on reopening, the tags of an asset track and a remote track,
 * and the live track's status page. They also check the fallback to the track's own title and
 * description when the file is missing or the status page cannot be read.
 */
package com.lantavel.eminembestsongtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** Audio563034's jobs, with the screen opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio563034Test {
    /**
     * Prefix of the playlist manager's actions, completed with "broadcast." and a name.
     */
    private static final String MANAGER = "com.lantavel.eminembestsongtop.Audio563034.PlaylistManager.";
    /**
     * Prefix of the cache's broadcasts, completed with DOWNLOADED or DELETED in setup.
     */
    private static final String CACHE = "com.lantavel.eminembestsongtop.AudioCache.broadcast.";
    private ScreenHost screen;
    private Audio563034 activity;

    @Before
    public void open() throws Exception {
        AudioCacheService.registerCache("audio_cache.dat", null);
        screen = new ScreenHost(MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_LOADED",
                CACHE + "DOWNLOADED", CACHE + "DELETED");
        activity = screen.open(Audio563034.class);
    }

    @After
    public void close() {
        screen.close();
    }

    private String rowTitle(int position) {
        return ((TextView) screen.row(position).findViewById(R.id.title)).getText().toString();
    }

    /** The row's context-menu item of the given group, null when the menu has none. */
    private MenuItem rowMenuItem(int position, int group) {
        return ScreenHost.rowMenuItem(screen.awaitList(), position, group);
    }

    /** Track info from the row menu (group 6): the progress dialog, then the info dialog. */
    private Dialog trackInfo(int position) {
        // Clearing the record first means a dialog left from an earlier call cannot satisfy the
        // wait below.
        ShadowDialog.reset();
        activity.onContextItemSelected(rowMenuItem(position, 6));
        // Both conditions must hold: the latest dialog is an AlertDialog, which the progress
        // dialog is not, and it is showing.
        screen.host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listIsExpandedSavedAndLoadedAgainThroughItsManager() {
        // Waits for the list before reading rows.
        screen.awaitList();
        assertEquals("Asset tone", rowTitle(0));
        assertEquals("Listed tone", rowTitle(3));
        // The reopened screen loads the playlist saved by the first one instead of building it
        // again.
        activity = screen.reopen(Audio563034.class);
        screen.host.await(MANAGER + "broadcast.PLAYLIST_LOADED", 1);
        assertEquals("Listed live stream", rowTitle(4));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        // Every file descriptor becomes the same key, so the source built from that key on the
        // next line matches whatever descriptor the activity opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        // Artist and year are set and album is not, so the album field reads null.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog dialog = trackInfo(0);
        assertEquals("Asset tone", ScreenHost.shown(dialog, R.id.title_text));
        assertEquals("Sox", ScreenHost.shown(dialog, R.id.artist_text));
        assertNull(ScreenHost.shown(dialog, R.id.album_text));
        assertEquals("2024", ScreenHost.shown(dialog, R.id.year_text));
        assertEquals("Playlist 7: a file in the app", ScreenHost.shown(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfARemoteTrackShowsTheTagsReadFromItsUrl() {
        String url = "http://127.0.0.1:8000/tone.ogg";
        // A title tag replaces the track's own title in the dialog, as the first assertion shows.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        Dialog dialog = trackInfo(1);
        assertEquals("Tone", ScreenHost.shown(dialog, R.id.title_text));
        assertEquals("Tones", ScreenHost.shown(dialog, R.id.album_text));
        assertNull(ScreenHost.shown(dialog, R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveTrackShowsItsServersStatusPage() {
        // The server serves ScreenHost's STATUS_PAGE, and the dialog shows ScreenHost's
        // STATUS_FIGURES as status and the current song after a blank line in the title.
        screen.server.page = ScreenHost.STATUS_PAGE;
        screen.streamLiveEntryFromStatusServer();
        Dialog dialog = trackInfo(2);
        String separator = System.getProperty("line.separator");
        assertEquals("Live tone" + separator + separator + "Artist - Song", ScreenHost.shown(dialog, R.id.title_text));
        assertEquals(ScreenHost.STATUS_FIGURES, ScreenHost.shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoFallsBackToTheTracksOwnTitleAndDescription() {
        ((PlaylistAdapter) screen.awaitList().getAdapter()).getItem(0).uri = "missing.ogg";
        Dialog dialog = trackInfo(0);
        assertEquals("Asset tone", ScreenHost.shown(dialog, R.id.title_text));
        assertEquals("Playlist 7: a file in the app", ScreenHost.shown(dialog, R.id.description_text));
        // Robolectric prepares a managed dialog only when it creates it.
        activity.removeDialog(2);

        // A status page that can't be read: the track's own details once the fetch is late, at once next time.
        screen.server.status = 404;
        // Repoints the live entry at the server, which now answers 404.
        screen.streamLiveEntryFromStatusServer();
        // Cleared so the lookup of the latest dialog below finds the one this request opens.
        ShadowDialog.reset();
        activity.onContextItemSelected(rowMenuItem(2, 6));
        // The failed URL is recorded while the progress dialog is still up.
        screen.host.await(() -> activity.lastBadUrl != null);
        // Advancing the main looper by the timeout makes the activity show the track's own
        // details.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio563034.TRACK_INFO_TIMEOUT_MILLIS));
        assertEquals("Live tone", ScreenHost.shown(ShadowDialog.getLatestDialog(), R.id.title_text));
        // Removed so the next request builds a new dialog instead of reusing this one.
        activity.removeDialog(2);
        // Requests are held now, yet trackInfo still gets its dialog, because the bad URL is not
        // asked again.
        screen.server.hold();
        dialog = trackInfo(2);
        assertEquals("Live tone", ScreenHost.shown(dialog, R.id.title_text));
        assertNull(ScreenHost.shown(dialog, R.id.shoutcast_text));
        // With no status, the description comes from the track itself.
        assertEquals("Playlist 7: a stream on this machine", ScreenHost.shown(dialog, R.id.description_text));
    }
}
