/*
 * Covers the status branches the managers share through the Audio563022 manager: a stale file, a
 * missing file, an empty name, and a cancel that arrives before queued work. Each case runs
 * through notLoadedStatus. It checks that the first broadcast's STATUS matches the STATUS stored
 * in the manager's preferences, then returns that status followed by the broadcast names, which
 * also clears the driver's list for the next case.
 */
package com.lantavel.eminembestsongtop;

import static org.junit.Assert.assertEquals;

import android.app.IntentService;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The branches all eight managers share, through one of them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerBranchesTest {
    private final PlaylistManagerDriver manager = new PlaylistManagerDriver("Audio563022",
            Audio563022_PlaylistManager.class, Audio563022_PlaylistManager::setCurrentPlaylist);

    @BeforeClass
    public static void serve() throws Exception {
        PlaylistManagerDriver.serveAssets();
    }

    private String notLoadedStatus(Intent load) throws Exception {
        // Builds a fresh service instance for each call.
        return notLoadedStatus(load, manager.create(load));
    }

    /** The status the broadcast and the preferences give, and the broadcasts received. */
    private String notLoadedStatus(Intent load, IntentService service) throws Exception {
        manager.handle(service, load);
        String status = manager.broadcasts.get(0).getStringExtra(PlaylistManagerDriver.EXTRA + "STATUS");
        assertEquals(status, manager.status());
        return status + " " + manager.received();
    }

    @Test
    public void aStaleFileIsNotLoadedUnlessAnyAgeWillDo() throws Exception {
        manager.expandAndSave("Audio563022");
        // The file is dated two days back, past whatever age limit a plain LOAD intent applies.
        manager.context.getFileStreamPath("Audio563022_playlist.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        assertEquals("STALE PLAYLIST_NOT_LOADED", notLoadedStatus(manager.intent("LOAD", "Audio563022_playlist.json")));
        // The intent from newLoadIntent is expected to load the same two-day-old file.
        manager.handle(Audio563022_PlaylistManager.newLoadIntent(manager.context, "Audio563022_playlist.json"));
        assertEquals("PLAYLIST_LOADED", manager.received());
    }

    @Test
    public void aMissingFileOrAnEmptyNameIsNotLoaded() throws Exception {
        assertEquals("NOT_FOUND PLAYLIST_NOT_LOADED", notLoadedStatus(manager.intent("LOAD", "missing.json")));
        // An empty name is expected to give ERROR_LOADING and an ERROR broadcast, not NOT_FOUND.
        assertEquals("ERROR_LOADING ERROR", notLoadedStatus(manager.intent("LOAD", "")));
    }

    @Test
    public void cancelEndsTheQueuedLoadAndExpand() throws Exception {
        manager.expandAndSave("Audio563022");
        Intent load = manager.intent("LOAD", "Audio563022_playlist.json");
        IntentService service = manager.create(load);
        // CANCEL reaches the same instance through onStartCommand before onHandleIntent is invoked
        // for either intent. Both the LOAD and the later EXPAND are then expected to end as
        // cancelled.
        service.onStartCommand(manager.intent("CANCEL", null), 0, 1);
        assertEquals("CANCELLED_LOADING ERROR", notLoadedStatus(load, service));
        assertEquals("CANCELLED_EXPANDING ERROR", notLoadedStatus(manager.intent("EXPAND", null), service));
    }
}
