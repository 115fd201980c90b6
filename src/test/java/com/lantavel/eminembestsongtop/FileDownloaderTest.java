/*
 * Tests the download service end to end against a local HTTP server. Each test builds a start
 * intent carrying the source URL, target path, Accept header, a timestamp and one refused MIME
 * type, and hands it to Host. The test then waits for the service's local broadcasts and checks
 * the file on disk. setUp must run before any download: it gives the server its port and registers
 * Host for the four broadcast actions. tearDown stops the server before Host destroys the
 * services.
 */
package com.lantavel.eminembestsongtop;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Action and extra names are built by appending to these prefixes. If an action name does not
     * match the service's, no broadcast reaches Host and the test ends in a timed-out await rather
     * than a failed assertion.
     */
    private static final String PREFIX = "com.lantavel.eminembestsongtop.FileDownloader.";
    private static final String EXTRA = "com.lantavel.eminembestsongtop.extra.";

    private final LoopbackServer server = new LoopbackServer();
    private Host host;
    private File file;

    @Before
    public void setUp() throws Exception {
        server.start();
        host = new Host(PREFIX + "broadcast.DOWNLOADED", PREFIX + "broadcast.PROGRESS",
                PREFIX + "broadcast.CANCELLED", PREFIX + "broadcast.ERROR");
        // The target sits in the service's cache directory. Asking Host for the service here also
        // creates the one instance that every later start in the test reuses.
        file = new File(host.service(FileDownloader.class).getCacheDir(), "track.mp3");
    }

    @After
    public void tearDown() {
        server.stop();
        host.close();
    }

    private void download(String path) {
        Intent intent = new Intent(host.service(FileDownloader.class), FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", server.url(path));
        intent.putExtra(EXTRA + "TO_PATH", file.getPath());
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA + "TIMESTAMP", 1L);
        // text/html is the only refused type, which refusesAnHtmlAnswer relies on.
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        host.start(intent);
    }

    @Test
    public void downloadsIntoTheFileReportingProgress() throws Exception {
        download("/track.mp3");

        Intent downloaded = host.await(PREFIX + "broadcast.DOWNLOADED", 1);
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // The saved bytes must equal the full 3 MiB body, and the server must have seen the Accept
        // header from the intent.
        assertArrayEquals(server.body, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", server.acceptHeader);
        Intent progress = host.last(PREFIX + "broadcast.PROGRESS");
        assertEquals(server.body.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        // The last PROGRESS report is expected to carry about 2 MiB of the 3 MiB body, within 8192
        // bytes either way, while its TOTAL_BYTES carries the full length.
        assertEquals(2 * 1024 * 1024, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0), 8192);
    }

    @Test
    public void downloadIntoADirectoryNamesTheFileAfterTheUri() {
        File directory = file.getParentFile();
        // TO_PATH now names the cache directory itself. The DOWNLOADED broadcast is then expected
        // to name track.mp3 inside it, the last segment of the URI path.
        file = directory;
        download("/track.mp3");

        Intent downloaded = host.await(PREFIX + "broadcast.DOWNLOADED", 1);
        assertEquals(new File(directory, "track.mp3").getAbsolutePath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void refusesAnHtmlAnswer() {
        download("/page.html");

        Intent error = host.await(PREFIX + "broadcast.ERROR", 1);
        // The server answers .html paths as text/html, which the intent refuses. The error message
        // is expected to name that type, and no file may be left behind.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(file.exists());
    }

    @Test
    public void cancelStopsTheTransfer() throws Exception {
        Intent cancel = new Intent(PREFIX + "action.CANCEL", null, host.service(FileDownloader.class), FileDownloader.class);
        cancel.putExtra(EXTRA + "FROM_URI", server.url("/track.mp3"));
        cancel.putExtra(EXTRA + "TIMESTAMP", 2L);
        cancelDuringTheTransfer(cancel);
    }

    @Test
    public void cancelWithNoExtrasStopsAnyTransfer() throws Exception {
        // With no FROM_URI or TIMESTAMP extras, the cancel is still expected to stop the running
        // transfer.
        cancelDuringTheTransfer(new Intent(PREFIX + "action.CANCEL", null, host.service(FileDownloader.class), FileDownloader.class));
    }

    private void cancelDuringTheTransfer(Intent cancel) throws Exception {
        // Holding keeps the request open after it arrives. requested counts down before the
        // handler waits, so the await below returns while no answer has been sent.
        server.hold();
        download("/track.mp3");
        assertTrue(server.requested.await(10, TimeUnit.SECONDS));

        host.start(cancel);
        // The cancel is handed to the service before the server sends anything, so the transfer
        // cannot finish first.
        server.release();

        // One from the cancel itself, one once the transfer has stopped.
        host.await(PREFIX + "broadcast.CANCELLED", 2);
        // A DOWNLOADED broadcast or a file on disk would mean the transfer completed despite the
        // cancel.
        assertNull(host.last(PREFIX + "broadcast.DOWNLOADED"));
        assertFalse(file.exists());
    }
}
