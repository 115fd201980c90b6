/*
 * Drives the Audio562284 screen under Robolectric through a ScreenHost, which opens the screen,
 * waits on named broadcasts and supplies a local status server, then checks the screen's list, its
 * track info dialog and its sound setting. Before each test, open registers the cache file and
 * opens the screen, and close ends the host afterwards. Track info is reached through group 6 of a
 * row's context menu. The trackInfo helper waits for the AlertDialog, dismisses it and removes
 * managed dialog 2 so that the next request builds a fresh one. The ringtone test answers the
 * write-settings and storage steps in the order the activity asks for them.
 */
package com.lantavel.eminembestsongtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio562284's jobs, with the screen opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio562284Test {
    /**
     * Prefix of the playlist manager's broadcast actions; the expanded and loaded actions are
     * built from it for the host to record.
     */
    private static final String MANAGER = "com.lantavel.eminembestsongtop.Audio562284.PlaylistManager.";
    /**
     * Prefix of the cache's broadcast actions; DOWNLOADED and DELETED are appended below.
     */
    private static final String CACHE = "com.lantavel.eminembestsongtop.AudioCache.broadcast.";
    private ScreenHost screen;
    private Audio562284 activity;

    @Before
    public void open() throws Exception {
        // The cache is registered under audio_cache.dat before the screen opens, so every test
        // starts on the same cache file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // The host records these four actions, and tests later wait on them by name.
        screen = new ScreenHost(MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_LOADED", CACHE + "DOWNLOADED", CACHE + "DELETED");
        activity = screen.open(Audio562284.class);
    }

    @After
    public void close() {
        screen.close();
    }

    /** Asks for a row's track info and waits for its dialog. */
    private View trackInfo(int position) {
        // Group 6 of the row's context menu asks for track info, called here as a user's menu
        // choice would be.
        activity.onContextItemSelected(ScreenHost.rowMenuItem(screen.awaitList(), position, 6));
        // The info can need a network answer, so the test polls until an AlertDialog is showing
        // rather than checking at once.
        screen.host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's views stay readable after it is dismissed, so it is closed here and its
        // content is still returned.
        dialog.dismiss();
        // A device prepares a managed dialog each time it shows; Robolectric only when it creates it.
        activity.removeDialog(2);
        // The scroll view holds every field; callers read each one through shown.
        return dialog.findViewById(R.id.scrollview);
    }

    /**
     * Returns a field's text only while the field is visible, so a hidden field reads as null,
     * while a visible but empty one reads as "".
     */
    private static String shown(View info, int id) {
        View view = info.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void listsTheTracksExpandedSavedAndLoadedAgainThroughItsManager() {
        RecyclerView list = screen.awaitList();
        // Row 3's title, read once the list exists, shows that the expanded playlist reached the
        // adapter.
        assertEquals("Listed tone", ((TextView) list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.title)).getText().toString());
        // Reopening builds a new activity, whose list then comes back through the manager's load
        // broadcast, awaited once before the list is read.
        activity = screen.reopen(Audio562284.class);
        screen.host.await(MANAGER + "broadcast.PLAYLIST_LOADED", 1);
        assertEquals("Asset tone", ((TextView) screen.awaitList().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void trackInfoOfAnAssetAndARemoteTrack() {
        // Row 0 is a file in the app and row 1 a remote track; each trackInfo call opens and
        // closes its own dialog.
        View info = trackInfo(0);
        assertEquals("Asset tone", shown(info, R.id.title_text));
        assertEquals("Playlist 1: a file in the app", shown(info, R.id.description_text));
        assertEquals("Remote tone", shown(trackInfo(1), R.id.title_text));
    }

    /** The live entry as the placeholder playlist has it: the README's stand-in stream server. */
    @Test
    public void trackInfoOfALiveStreamShowsItsServersStatusPage() {
        View info = trackInfo(2);
        // The title and the stream's song are joined by the platform line separator, so the
        // expected text is built from the same property rather than from a literal newline.
        String separator = System.getProperty("line.separator");
        assertEquals("Live tone" + separator + separator + "tone", shown(info, R.id.title_text));
        // Only the first line of the status text is compared, because the lines after it hold the
        // server's figures.
        assertEquals("Stream is online", shown(info, R.id.shoutcast_text).split(separator)[0]);
    }

    @Test
    public void trackInfoOfALiveStreamWithoutAStatusPageFallsBackToItsTitleAndIsNotAskedAgain() throws Exception {
        // A 404 makes the status page unreadable, and streamLiveEntryFromStatusServer points the
        // live row at the host's server.
        screen.server.status = 404;
        screen.streamLiveEntryFromStatusServer();
        View info = trackInfo(2);
        assertEquals("Live tone", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.shoutcast_text));
        // The activity keeps the failed URL, the stream URL with its query, as lastBadUrl.
        assertEquals(screen.server.url("/live.ogg?stream=live"), activity.lastBadUrl);
        // Asked again, the server would keep the answer: the dialog comes at once.
        screen.server.hold();
        // Because the server now holds its answer, a dialog that shows after a single idle of the
        // main looper proves that no request went out.
        activity.onContextItemSelected(ScreenHost.rowMenuItem(screen.awaitList(), 2, 6));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void ringtoneAsksToWriteSettingsThenForStorageThenSetsTheSound() {
        // Passing false leaves write-settings access refused, so the activity must ask for it
        // first.
        ScreenHost.soundDevice(activity, false);
        // Group 1 sets the ringtone, here from row 0.
        activity.onContextItemSelected(ScreenHost.rowMenuItem(screen.awaitList(), 0, 1));
        ScreenHost.pressOkOnDialogSaying(activity, R.string.write_settings_permission_request);
        Intent settings;
        do {
            // The launcher's start of the screen is on the same record.
            settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        } while (settings.getAction() == null);
        // The loop ends at the first started activity that has an action, which must be the
        // write-settings screen.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The access is granted before the result comes back, so that returning to the activity
        // moves on to the storage request.
        ScreenHost.soundDevice(activity, true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The storage request carries code 1, the code answered below.
        assertEquals(1, request.requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted in the application shadow as well as in the result array, so
        // both ways of checking it agree.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent set;
        // Services started earlier are skipped until SetRingtoneService's intent turns up.
        do {
            set = shadowOf(activity.getApplication()).getNextStartedService();
        } while (!SetRingtoneService.class.getName().equals(set.getComponent().getClassName()));
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
        // The intent names the ringtone type and carries row 0's item, whose uri is the asset name
        // tone.ogg.
        assertEquals("tone.ogg", ((AudioItem) set.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).uri);
    }

    @Test
    public void aLiveStreamCannotBeAnAlarmSound() {
        // With storage mounted and the permission held, it is the live row that leads to the
        // refusal below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 3 is the alarm sound and row 2 the live entry, so a toast naming the alarm sound
        // is expected.
        activity.onContextItemSelected(ScreenHost.rowMenuItem(screen.awaitList(), 2, 3));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }
}
