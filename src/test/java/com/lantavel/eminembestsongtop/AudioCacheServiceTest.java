/*
 * Robolectric tests of AudioCacheService, which downloads from a LoopbackServer started for each
 * test. Setup starts the server, registers the cache file, builds a Host that listens for the
 * cache's broadcasts and the downloader's cancel broadcast, and selects the cache file; teardown
 * stops the server and closes the host. Requests go in as start intents carrying the source URI in
 * an extra, and results come back as broadcasts carrying the stored path. The tests cover a
 * download and a repeated request, a request that starts nothing, delete and cancel, switching
 * cache files mid-download, merging an older cache map, and an unreachable URL.
 */
package com.lantavel.eminembestsongtop;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the cache's actions and broadcasts.
     */
    private static final String CACHE = "com.lantavel.eminembestsongtop.AudioCache.";
    /**
     * Prefix of the extras: FROM_URI goes in, TO_PATH and FILE come back.
     */
    private static final String EXTRA = "com.lantavel.eminembestsongtop.extra.";

    /**
     * The tests compare the downloaded file with its body, and use hold, release and the requested
     * count to pause a transfer mid-request.
     */
    private final LoopbackServer server = new LoopbackServer();
    private Host host;
    private AudioCacheService service;
    private String uri;

    @Before
    public void setUp() throws Exception {
        server.start();
        uri = server.url("/song.mp3");
        AudioCacheService.registerCache("audio_cache.dat", null);
        startService();
    }

    private void startService() {
        // The Host records only these six actions; awaits and reads of last or all broadcasts use
        // them.
        host = new Host(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED",
                CACHE + "broadcast.SAVED", CACHE + "broadcast.ERROR", "com.lantavel.eminembestsongtop.FileDownloader.broadcast.CANCELLED");
        service = host.service(AudioCacheService.class);
        // Selects the default cache file; later tests switch to another file or merge one in.
        service.selectFile("audio_cache.dat");
    }

    @After
    public void tearDown() {
        server.stop();
        host.close();
    }

    private void send(String action, String uri) {
        // The action is the prefix, "action." and the name, and the intent is aimed at the service
        // class itself.
        Intent intent = new Intent(CACHE + "action." + action, null, service, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        host.start(intent);
    }

    private String download() {
        send("DOWNLOAD", uri);
        // Waits for the first DOWNLOADED and returns the path from its TO_PATH extra.
        return host.await(CACHE + "broadcast.DOWNLOADED", 1).getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void downloadKeepsTheTrackInTheCacheAndSavesTheMap() throws Exception {
        File file = new File(download());
        // The file lies directly in the service's cache directory.
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(server.body, Files.readAllBytes(file.toPath()));
        assertTrue(service.hasFile(uri));
        // Saving the map is broadcast on its own, after the download.
        host.await(CACHE + "broadcast.SAVED", 1);
        assertTrue(service.getFileStreamPath("audio_cache.dat").exists());

        // A second request for the same URI is answered from the cache with the same path.
        send("DOWNLOAD", uri);
        assertEquals(file.getPath(), host.await(CACHE + "broadcast.ALREADY_IN_CACHE", 1).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void requestThatStartsNoDownloadLeavesNoForegroundNotification() {
        download();
        send("DOWNLOAD", uri);
        host.await(CACHE + "broadcast.ALREADY_IN_CACHE", 1);
        // An empty URI starts no download either.
        send("DOWNLOAD", "");
        // Neither finished request leaves a foreground notification: the first ended, the second
        // was found in the cache and the third had no URI.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheFile() {
        String path = download();

        send("DELETE", uri);
        assertEquals(path, host.await(CACHE + "broadcast.DELETED", 1).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasFile(uri));
        // After the delete the item stays in the cache, its state back to READY.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void cancelledDownloadKeepsNoFile() {
        // Holding the response keeps the transfer open so the cancel lands mid-download.
        server.hold();
        send("DOWNLOAD", uri);
        // A count of zero means the request has reached the server.
        host.await(() -> server.requested.getCount() == 0);

        service.cancelDownload(uri);
        host.await(() -> service.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
        server.release();
        // The second is the downloader's own once the transfer has stopped.
        host.await("com.lantavel.eminembestsongtop.FileDownloader.broadcast.CANCELLED", 2);
        // A cancelled transfer never reports DOWNLOADED.
        assertNull(host.last(CACHE + "broadcast.DOWNLOADED"));
        assertFalse(service.hasFile(uri));
        // The path the service gives for the URI holds no file.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void downloadFinishingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        server.hold();
        send("DOWNLOAD", uri);
        host.await(() -> server.requested.getCount() == 0);
        // Switches files while the held download is still in progress.
        service.selectFile("Audio562284_cache.dat");
        server.release();

        host.await(CACHE + "broadcast.DOWNLOADED", 1);
        // The finished download is recorded in the file selected when it started, not in the one
        // selected now.
        assertFalse(service.hasFile(uri));
        assertTrue(AudioCacheMap.load(service, "audio_cache.dat").hasFile(uri));
    }

    @Test
    public void mapIsMergedFromAnOlderFileSavedAndLoadedAgain() throws Exception {
        String olderUri = server.url("/older.mp3");
        // Builds an older map by hand, marks one URI available under its own file name, and saves
        // it under the second cache file name.
        AudioCacheMap older = new AudioCacheMap(8, null);
        older.setFileName(olderUri, "older.mp3");
        older.setAvailable(olderUri, true);
        older.save(service, "Audio562284_cache.dat");
        download();

        // The merge must both bring the older entry into the current map and delete the older
        // file; the await checks both.
        service.mergeAndDelete("Audio562284_cache.dat");
        host.await(() -> service.hasFile(olderUri) && !service.getFileStreamPath("Audio562284_cache.dat").exists());
        assertTrue(service.hasFile(uri));
        Intent save = new Intent(CACHE + "action.SAVE_CACHE", null, service, AudioCacheService.class);
        host.start(save);
        // At least two SAVED broadcasts: one after the download and one for this explicit save.
        host.await(() -> host.all(CACHE + "broadcast.SAVED").size() >= 2);

        // A fresh host and service load audio_cache.dat again, so both entries must have been
        // saved there.
        host.close();
        AudioCacheService.registerCache("audio_cache.dat", null);
        startService();
        host.await(() -> service.hasFile(olderUri) && service.hasFile(uri));
        assertEquals("older.mp3", service.getFileName(olderUri));
    }

    @Test
    public void unreachableUrlGivesError() throws Exception {
        // Binds a free loopback port and closes it at once, so the URL names a port where nothing
        // listens.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String unreachable = "http://127.0.0.1:" + socket.getLocalPort() + "/song.mp3";
        socket.close();

        send("DOWNLOAD", unreachable);
        host.await(() -> service.getCacheItem(unreachable).state == CacheItem.CacheState.ERROR);
        // The cache file's loader may report its own error (with no message) after the download's.
        assertTrue(host.all(CACHE + "broadcast.ERROR").stream().anyMatch(error -> !error.getStringExtra(EXTRA + "FILE").isEmpty()));
        // A failed download leaves the URI without a file.
        assertFalse(service.hasFile(unreachable));
    }
}
