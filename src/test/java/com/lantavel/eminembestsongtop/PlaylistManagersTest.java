/*
 * Runs one expand, save and load round trip for each playlist manager. Each parameter row gives
 * the owner name, the manager class and the static setter used to hand the manager a playlist. The
 * test expands and saves through the driver, clears AudioService.loadedPlaylist, loads the saved
 * file with a one-day age limit, and checks the first broadcast, the stored status and the loaded
 * tracks. The expected track list is the same for all eight managers, so each section's arrays are
 * expected to yield the same five tracks.
 */
package com.lantavel.eminembestsongtop;

import static org.junit.Assert.assertEquals;

import android.app.IntentService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;

/** Each section's manager: its arrays expanded and saved, then the saved file loaded. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row's order must match the constructor's parameters, and the name pattern {0}
        // labels each run by its owner.
        return Arrays.asList(new Object[][] {
                {"Audio562284", Audio562284_PlaylistManager.class, (Consumer<Playlist>) Audio562284_PlaylistManager::setLoadedPlaylist},
                {"Audio562302", Audio562302_PlaylistManager.class, (Consumer<Playlist>) Audio562302_PlaylistManager::setCurrentPlaylist},
                {"Audio562990", Audio562990_PlaylistManager.class, (Consumer<Playlist>) Audio562990_PlaylistManager::setCurrentPlaylist},
                {"Audio563000", Audio563000_PlaylistManager.class, (Consumer<Playlist>) Audio563000_PlaylistManager::setCurrentPlaylist},
                {"Audio563012", Audio563012_PlaylistManager.class, (Consumer<Playlist>) Audio563012_PlaylistManager::setCurrentPlaylist},
                {"Audio563022", Audio563022_PlaylistManager.class, (Consumer<Playlist>) Audio563022_PlaylistManager::setCurrentPlaylist},
                {"Audio563034", Audio563034_PlaylistManager.class, (Consumer<Playlist>) Audio563034_PlaylistManager::setCurrentPlaylist},
                // No section names this manager: it gets the first section's arrays.
                {"Audioplayer_1599480782_d65f4130f5", Audioplayer_1599480782_d65f4130f5_PlaylistManager.class,
                        (Consumer<Playlist>) Audioplayer_1599480782_d65f4130f5_PlaylistManager::setCurrentPlaylist},
        });
    }

    private final String owner;
    private final Class<? extends IntentService> managerClass;
    private final Consumer<Playlist> setPlaylist;

    public PlaylistManagersTest(String owner, Class<? extends IntentService> managerClass, Consumer<Playlist> setPlaylist) {
        this.owner = owner;
        this.managerClass = managerClass;
        this.setPlaylist = setPlaylist;
    }

    @BeforeClass
    public static void serve() throws Exception {
        PlaylistManagerDriver.serveAssets();
    }

    @Test
    public void expandsSavesAndLoadsTheSectionsPlaylist() throws Exception {
        PlaylistManagerDriver manager = new PlaylistManagerDriver(owner, managerClass, setPlaylist);
        // The startsWith test covers the one owner beginning with Audioplayer. Every other owner
        // uses its own section's arrays.
        manager.expandAndSave(owner.startsWith("Audioplayer") ? "Audio562284" : owner);
        // AudioService.loadedPlaylist is static and shared across runs. Clearing it means the read
        // below sees only the playlist this load set.
        AudioService.loadedPlaylist = null;
        manager.handle(manager.intent("LOAD", owner + "_playlist.json")
                .putExtra(PlaylistManagerDriver.EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        // The first broadcast's PLAYLIST_ID must be the key that expandAndSave gave the empty
        // playlist.
        assertEquals(owner + "/playlist", manager.broadcasts.get(0).getStringExtra(PlaylistManagerDriver.EXTRA + "PLAYLIST_ID"));
        assertEquals("PLAYLIST_LOADED", manager.received());
        assertEquals("FRESH", manager.status());
        Playlist loaded = AudioService.loadedPlaylist;
        StringBuilder tracks = new StringBuilder();
        for (int i = 0; i < loaded.size(); i++) {
            tracks.append(loaded.getItem(i).type).append(' ').append(loaded.getItem(i).uri).append('\n');
        }
        // Asset tracks keep a bare asset name, while remote and live entries carry the address on
        // port 8000. The live ones add the stream=live query.
        assertEquals("ASSET tone.ogg\n"
                + "REMOTE http://127.0.0.1:8000/tone.ogg\n"
                + "LIVE_STREAM http://127.0.0.1:8000/tone.ogg?stream=live\n"
                + "REMOTE http://127.0.0.1:8000/tone.ogg\n"
                + "LIVE_STREAM http://127.0.0.1:8000/tone.ogg?stream=live\n", tracks.toString());
    }
}
