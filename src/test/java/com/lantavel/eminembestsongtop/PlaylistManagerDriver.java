/*
 * Gives the playlist tests one object per manager. The constructor registers a receiver for the
 * manager's five result actions, and intent and create build its intents and service instances.
 * handle runs onHandleIntent reflectively on the test thread, then idles the main looper so the
 * broadcasts land in the list. received and status then read back the outcome. expandAndSave
 * asserts that expanding and saving both succeed, so it serves as the setup that load tests build
 * on.
 */
package com.lantavel.eminembestsongtop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Drives one playlist manager with the intents a section sends, and does the device's part: the
 * service gets each intent on its worker, then the local broadcasts are delivered. The placeholder
 * arrays' remote entries are served on this machine from src/main/assets, as the README describes.
 */
class PlaylistManagerDriver {
    static final String PKG = "com.lantavel.eminembestsongtop.";
    static final String EXTRA = PKG + "PlaylistManager.extra.";

    /**
     * Starts the README's server, stubs/stream_server.py, once a test run (System's properties
     * outlive Robolectric's class loaders), unless it already serves the folder; waits until it
     * answers.
     */
    static void serveAssets() throws IOException {
        // put returns the earlier value, so only the first call in the JVM sees null and starts
        // the server. Later calls return at once.
        if (System.getProperties().put("eminembestsongtop.placeholder.server", "started") != null) {
            return;
        }
        final Process server = new ProcessBuilder("python3", "stubs/stream_server.py")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Destroys the Python process when the JVM exits, not when a test class ends.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls port 8000 every 100 ms. After the 101st failed connect, roughly ten seconds in,
        // the last connect error is thrown.
        for (int tries = 0; ; tries++) {
            // A successful connect is the only readiness check; the socket closes at once.
            try (Socket socket = new Socket("127.0.0.1", 8000)) {
                return;
            } catch (IOException notYet) {
                if (tries == 100) {
                    throw notYet;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
    }

    final String owner;
    final Class<? extends IntentService> managerClass;
    private final Consumer<Playlist> setPlaylist;
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled on the test thread while handle idles the main looper, and cleared by received.
     */
    final List<Intent> broadcasts = new ArrayList<Intent>();

    PlaylistManagerDriver(String owner, Class<? extends IntentService> managerClass, Consumer<Playlist> setPlaylist) {
        this.owner = owner;
        this.managerClass = managerClass;
        this.setPlaylist = setPlaylist;
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PKG + owner + ".PlaylistManager.broadcast." + name);
        }
        // Added so broadcasts that carry the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    Intent intent(String action, String filename) {
        // FILENAME is put even when null, as for the CANCEL and EXPAND intents in the branch test.
        return new Intent(PKG + owner + ".PlaylistManager.action." + action, null, context, managerClass)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    IntentService create(Intent intent) {
        // Runs onCreate only. onStartCommand is not called here, which is why handle invokes
        // onHandleIntent directly.
        return Robolectric.buildService(managerClass, intent).create().get();
    }

    void handle(IntentService service, Intent intent) throws Exception {
        // getDeclaredMethod searches only the manager class itself, so the lookup requires each
        // manager to declare onHandleIntent.
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // Idling delivers the queued local broadcasts to the receiver before handle returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void handle(Intent intent) throws Exception {
        handle(create(intent), intent);
    }

    String status() {
        return context.getSharedPreferences(PKG + owner + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /** The names of the broadcasts received since the last call. */
    String received() {
        StringBuilder names = new StringBuilder();
        for (Intent broadcast : broadcasts) {
            String action = broadcast.getAction();
            // Keeps the text after the last dot, so an action ending in .broadcast.PLAYLIST_SAVED
            // yields PLAYLIST_SAVED. The names are joined with spaces.
            names.append(action.substring(action.lastIndexOf('.') + 1)).append(' ');
        }
        // Clearing makes each call report only the broadcasts that arrived since the previous
        // call.
        broadcasts.clear();
        return names.toString().trim();
    }

    private int array(String section, String name) {
        // Looks up an array resource by name: section Audio563022 and name files give
        // Audio563022_track_files. getIdentifier returns 0 when no such array exists.
        return context.getResources().getIdentifier(section + "_track_" + name, "array", context.getPackageName());
    }

    /** As a section does it: an empty playlist handed to the manager, then EXPAND with saving. */
    void expandAndSave(String section) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // The key owner + "/playlist" is what PlaylistManagersTest later expects as PLAYLIST_ID.
        builder.key = owner + "/playlist";
        setPlaylist.accept(builder.build());
        // The file is saved as owner_playlist.json, the name the load tests then read.
        handle(intent("EXPAND", owner + "_playlist.json")
                .putExtra(EXTRA + "FILES_RES_ID", array(section, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(section, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(section, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(section, "types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", received());
        assertEquals("SAVED", status());
    }
}
