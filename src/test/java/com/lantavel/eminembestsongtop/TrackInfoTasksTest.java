/*
 * Runs three background tasks to completion and records the single callback each one makes.
 * MetadataFetchTask reads a stream's status page from a local test server: the comma-separated
 * body fills in the listener and bitrate numbers and the song title, and each failure has its own
 * negative code. AssetMetadataTask and StreamInfoTask read title, album, artist and year tags, one
 * from an asset's file descriptor and the other from a URL, using metadata registered in
 * Robolectric's retriever shadow. Each callback adds one entry to a shared list, which run clears
 * before every task and then reads.
 */
package com.lantavel.eminembestsongtop;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private final LoopbackServer server = new LoopbackServer();
    /**
     * Holds one entry per callback: a list of values on success, or "url code" on error.
     */
    private final List<Object> heard = new ArrayList<>();

    private final MetadataFetchTask.DownloadListener metadataListener = new MetadataFetchTask.DownloadListener() {
        @Override
        public void onMetadata(TrackMetadata m) {
            heard.add(Arrays.asList(m.currentListeners, m.streamStatus, m.peakListeners, m.maxListeners,
                    m.uniqueListeners, m.bitrate, m.getSongTitle()));
        }

        @Override
        public void onError(String html, int code) {
            heard.add(html + " " + code);
        }
    };

    private final TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
        @Override
        public void onTrackInfo(String title, String album, String artist, String year) {
            heard.add(Arrays.asList(title, album, artist, year));
        }
    };

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @SafeVarargs
    private final <P> Object run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        heard.clear();
        task.execute(params).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
        return heard.get(0);
    }

    private Object fetchStatusPage(String page) throws Exception {
        server.page = page;
        // The same stream URL is used each time, and the status page comes from whatever body the
        // server holds.
        return run(new MetadataFetchTask(metadataListener), server.url("/stream.ogg?stream=live"));
    }

    @Test
    public void readsTheStatusPageOfAnOnlineAndAnOfflineStream() throws Exception {
        // The body fields are, in order, current, status, peak, max, unique and bitrate, and
        // everything after the sixth comma is the title, commas included. The upper-case BODY tag
        // is read as well.
        assertEquals(Arrays.asList(3, 1, 9, 32, 2, 128, "Artist - Song, live"),
                fetchStatusPage("<html><head></head><BODY>3,1,9,32,2,128,Artist - Song, live</BODY></html>"));
        // An offline stream has zeros and an empty title after the last comma, which gives "".
        assertEquals(Arrays.asList(0, 0, 9, 32, 0, 0, ""), fetchStatusPage("<html><body>0,0,9,32,0,0,</body></html>"));
    }

    @Test
    public void reportsAPageItCannotReadWithTheStreamsUrlAndACode() throws Exception {
        String stream = server.url("/stream.ogg?stream=live");
        // A body without the expected numbers gives -1, and so does a non-numeric field such as
        // "many". The first argument of onError is the stream URL.
        assertEquals(stream + " -1", fetchStatusPage("<html><body>Not found</body></html>"));
        assertEquals(stream + " -1", fetchStatusPage("<html><body>3,1,many,32,2,128,Song</body></html>"));
        server.status = 404;
        // HTTP 404 gives -3, even though the body is the same as the -1 case.
        assertEquals(stream + " -3", fetchStatusPage("<html><body>Not found</body></html>"));
        server.stop();
        // With the server stopped the connection fails, which gives -2.
        assertEquals(stream + " -2", run(new MetadataFetchTask(metadataListener), stream));
    }

    @Test
    public void readsTheTagsOfAnAssetThroughItsFileDescriptor() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("tone.ogg");
        // The tags are keyed to this descriptor, offset and length, so the task sees them only if
        // it reads the asset through that same range.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        assertEquals(Arrays.asList("Tone", "Tones", "Sox", "2024"), run(new AssetMetadataTask(tagListener), file));
    }

    @Test
    public void readsTheTagsOfARemoteFileFromItsUrlAndNoneFromAnUnreadableOne() throws Exception {
        String track = server.url("/track.mp3");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_TITLE, "Track");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        // Tags that were never registered for the URL come back null.
        assertEquals(Arrays.asList("Track", null, "Band", null), run(new StreamInfoTask(tagListener), track));

        String missing = server.url("/missing.mp3");
        // Registering an exception for the URL makes the read fail, and the listener then gets
        // four nulls instead of an error.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());
        assertEquals(Arrays.asList(null, null, null, null), run(new StreamInfoTask(tagListener), missing));
    }
}
