package com.lantavel.eminembestsongtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** Audio563000's track info from the row menu, with the screen opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio563000TrackInfoTest {
    private static final String MANAGER = "com.lantavel.eminembestsongtop.Audio563000.PlaylistManager.";
    private final LoopbackServer statusServer = new LoopbackServer();
    private ScreenHost screen;
    private ActivityController<Audio563000> controller;
    private Audio563000 activity;

    @Before
    public void open() throws Exception {
        statusServer.start();
        screen = new ScreenHost(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        controller = screen.open(Audio563000.class);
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

    private RecyclerView awaitList() {
        return screen.awaitList(activity, 5);
    }

    /** The row's menu item "Track info" (group 6). */
    private void trackInfo(int position) {
        activity.onContextItemSelected(ScreenHost.rowMenuItem(awaitList(), position, 6));
    }

    /** The live entry's stream, served by the test's status server. */
    private void streamLiveEntryFromStatusServer() {
        ((PlaylistAdapter) awaitList().getAdapter()).getItem(2).uri = statusServer.url("/live.ogg?stream=live");
    }

    private Dialog awaitTrackInfoDialog() {
        screen.host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        TextView text = (TextView) dialog.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // The screen opens its own descriptor of the asset: the tags are the asset's, found by offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor file = activity.getAssets().openFd("tone.ogg");
        DataSource tone = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        file.close();
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        trackInfo(0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog dialog = awaitTrackInfoDialog();
        assertEquals("Asset tone", shown(dialog, R.id.title_text));
        assertEquals("Sox", shown(dialog, R.id.artist_text));
        assertNull(shown(dialog, R.id.album_text));
        assertEquals("2024", shown(dialog, R.id.year_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        assertEquals("Playlist 4: a file in the app", shown(dialog, R.id.description_text));
    }

    /** The live entry as the placeholder playlist has it: the README's stand-in stream server. */
    @Test
    public void liveTrackShowsItsServersStatusPage() {
        trackInfo(2);
        Dialog dialog = awaitTrackInfoDialog();
        String separator = System.getProperty("line.separator");
        assertEquals("Live tone" + separator + separator + "tone", shown(dialog, R.id.title_text));
        String[] figures = shown(dialog, R.id.shoutcast_text).split(separator);
        assertEquals("Stream is online", figures[0]);
        assertEquals("Maximum listeners: 32", figures[3]);
    }

    @Test
    public void unreadableStatusPageGivesTheFallbackThenIsNotAskedAgain() {
        statusServer.status = 404;
        streamLiveEntryFromStatusServer();
        trackInfo(2);
        screen.host.await(() -> activity.lastBadHtml != null);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio563000.TRACK_INFO_TIMEOUT_MILLIS));
        Dialog dialog = awaitTrackInfoDialog();
        assertEquals("Live tone", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        assertEquals("Playlist 4: a stream on this machine", shown(dialog, R.id.description_text));

        dialog.dismiss();
        ShadowDialog.reset();
        statusServer.hold();
        trackInfo(2);
        dialog = awaitTrackInfoDialog();
        assertEquals("Live tone", shown(dialog, R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() {
        statusServer.hold();
        streamLiveEntryFromStatusServer();
        trackInfo(2);
        TrackInfoTask task = activity.metadataTask;
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio563000.TRACK_INFO_TIMEOUT_MILLIS));
        assertTrue(task.isCancelled());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void progressDialogWithNoTrackSaysTheInfoCantBeHad() {
        awaitList();
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }
}
