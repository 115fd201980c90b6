package com.lantavel.eminembestsongtop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;

/**
 * The device's part for the section screens' tests: it serves the placeholder tracks on this
 * machine, gives every media source a length, answers the screens' binds with the bound services'
 * binders, opens a section from the launcher by tapping its button, and (through Host) runs the
 * services the screen starts.
 */
final class ScreenHost {
    final Host host;
    /** A server on this machine for a test's status pages and slow downloads; it stops with the screen. */
    final LoopbackServer server = new LoopbackServer();
    final Application app = RuntimeEnvironment.getApplication();
    /** A live stream's status page for the server, and the figures a screen's track info shows from it. */
    static final String STATUS_PAGE = "<html><body>3,1,9,32,2,128,Artist - Song</body></html>";
    static final String STATUS_FIGURES = String.join(System.getProperty("line.separator"), "Stream is online", "Listeners: 3 (2 unique)",
            "Peak listeners: 9", "Maximum listeners: 32", "Bitrate: 128 kbps");

    ScreenHost(String... broadcastActions) throws IOException {
        PlaylistManagerDriver.serveAssets();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        host = new Host(broadcastActions);
        server.start();
        // Every bind the screens make without an answer of its own below reaches AudioService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                host.service(AudioService.class).onBind(new Intent()));
        ComponentName cache = new ComponentName(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.lantavel.eminembestsongtop.AudioCache.action.START").setComponent(cache), cache,
                host.service(AudioCacheService.class).onBind(new Intent()));
    }

    private ActivityController<? extends Activity> opened;

    /** Opens the section as a user does: the launcher first, then a tap on the section's button. */
    <A extends Activity> A open(Class<A> section) {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.section_grid);
        grid.measure(0, 0);
        grid.layout(0, 0, 320, 4000);
        String title = app.getString(app.getResources().getIdentifier(section.getSimpleName() + "_activity_title", "string", app.getPackageName()));
        for (int i = 0; i < grid.getChildCount(); i++) {
            Button button = (Button) grid.getChildAt(i);
            if (title.contentEquals(button.getText())) {
                button.performClick();
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<A> controller = Robolectric.buildActivity(section, intent).setup();
        opened = controller;
        return controller.get();
    }

    /** Leaves the open screen and opens the section again, as a user does on coming back. */
    <A extends Activity> A reopen(Class<A> section) {
        opened.pause().stop().destroy();
        return open(section);
    }

    /** The open screen made again, as on a rotation. */
    @SuppressWarnings("unchecked")
    <A extends Activity> A recreate() {
        return (A) opened.recreate().get();
    }

    /** Ends the open screen, where the test has not, the services that it started and the server. */
    void close() {
        if (!opened.get().isDestroyed()) {
            opened.pause().stop().destroy();
        }
        server.stop();
        host.close();
    }

    AudioService audioService() {
        return host.service(AudioService.class);
    }

    /** Waits for the open section's list to hold its five rows, the PLAYLIST entry expanded into the M3U's two, then lays it out so that each row can be tapped. */
    RecyclerView awaitList() {
        host.await(() -> {
            RecyclerView list = (RecyclerView) opened.get().findViewById(R.id.recycler);
            return list.getAdapter() != null && list.getAdapter().getItemCount() == 5;
        });
        RecyclerView list = (RecyclerView) opened.get().findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** The live entry's stream, on the test's status server. */
    void streamLiveEntryFromStatusServer() {
        ((PlaylistAdapter) awaitList().getAdapter()).getItem(2).uri = server.url("/live.ogg?stream=live");
    }

    View row(int position) {
        return awaitList().findViewHolderForAdapterPosition(position).itemView;
    }

    void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.await(() -> true);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The toolbar's options menu, its checks set as they are when it opens. */
    static Menu optionsMenu(Activity screen) {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Long-presses a row and picks the item of the given group from its context menu. */
    static MenuItem rowMenuItem(RecyclerView list, int position, int group) {
        ContextMenu menu = new ContextMenuBuilder(list.getContext());
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /** The row menu's download groups (11 to 19), in order. */
    static String downloadGroups(RecyclerView list, int position) {
        String groups = "";
        for (int group = 11; group <= 19; group++) {
            groups += rowMenuItem(list, position, group) != null ? " " + group : "";
        }
        return groups.trim();
    }

    /** The download state the row shows, "" when none. */
    static String rowState(RecyclerView list, int position) {
        TextView state = (TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cache_state);
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
    }

    /** The device's part for setting sounds: mounted storage, a media store, the write-settings access. */
    static void soundDevice(Activity screen, boolean canWriteSettings) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SetRingtoneServiceTest.MediaStoreProvider.install();
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), canWriteSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    static void pressOkOnDialogSaying(Activity screen, int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    Dialog awaitTrackInfoDialog() {
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** A field of the track-info dialog, null when it is hidden. */
    static String shown(Dialog dialog, int id) {
        TextView text = (TextView) dialog.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    void awaitDefault(Activity screen, int type) {
        host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null);
    }
}
