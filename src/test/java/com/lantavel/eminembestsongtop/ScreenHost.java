package com.lantavel.eminembestsongtop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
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
    final Application app = RuntimeEnvironment.getApplication();

    ScreenHost(String... broadcastActions) throws IOException {
        PlaylistManagerDriver.serveAssets();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        host = new Host(broadcastActions);
        // Every bind the screens make without an answer of its own below reaches AudioService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                host.service(AudioService.class).onBind(new Intent()));
        ComponentName cache = new ComponentName(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.lantavel.eminembestsongtop.AudioCache.action.START").setComponent(cache), cache,
                host.service(AudioCacheService.class).onBind(new Intent()));
    }

    /** Opens the section as a user does: the launcher first, then a tap on the section's button. */
    <A extends Activity> ActivityController<A> open(Class<A> section) {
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
        return Robolectric.buildActivity(section, intent).setup();
    }

    AudioService audioService() {
        return host.service(AudioService.class);
    }

    /** Waits for the section's list to hold its rows, then lays it out so that each row can be tapped. */
    RecyclerView awaitList(final Activity screen, final int rows) {
        host.await(() -> {
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            return list.getAdapter() != null && list.getAdapter().getItemCount() == rows;
        });
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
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

    /** The download groups (11 to 19) that a long press on the row offers, in order. */
    static String downloadGroups(RecyclerView list, int position) {
        ContextMenu menu = new ContextMenuBuilder(list.getContext());
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        String groups = "";
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() >= 11) {
                groups += " " + menu.getItem(i).getGroupId();
            }
        }
        return groups.trim();
    }

    /** The download state the row shows, "" when none. */
    static String rowState(RecyclerView list, int position) {
        View state = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cache_state);
        return state.getVisibility() == View.VISIBLE ? ((TextView) state).getText().toString() : "";
    }
}
