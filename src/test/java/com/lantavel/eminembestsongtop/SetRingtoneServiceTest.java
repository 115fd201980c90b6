/*
 * Drives SetRingtoneService with one intent per test and checks what it leaves behind: a copy of
 * the sound file in public storage, a row in the media store, the device default for one sound
 * kind, and the broadcast it sends. A small provider registered under the media store authority
 * records each inserted row and reports its MIME type by id, so the test can read exactly what the
 * service wrote. Host starts the service and waits for the success or error broadcast.
 */
package com.lantavel.eminembestsongtop;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The device's media store: keeps the inserted rows and answers their MIME type. */
    static class MediaStoreProvider extends ContentProvider {
        /**
         * Row ids are 1-based: the row at index i has id i + 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        /**
         * Registering under MediaStore.AUTHORITY sends the resolver's media store calls during the
         * test to this instance.
         */
        static MediaStoreProvider install() {
            return Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY).get();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the list size after adding, so the first insert returns id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Turns the id back into an index, so id 1 reads rows.get(0); an id that was never
            // inserted throws IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private Host host;
    private MediaStoreProvider mediaStore;

    @Before
    public void setUp() {
        mediaStore = MediaStoreProvider.install();
        // Host waits on the two actions the service can broadcast: one for success and one for
        // failure.
        host = new Host(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void set(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        // The cast selects the String overload of putExtra, so the folder extra is present with a
        // null value.
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, (String) null);
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        host.start(intent);
    }

    @Test
    public void assetIsCopiedToItsSoundFolderAndSetAsTheDefaultOfItsType() throws Exception {
        set(new AudioItem("tone.ogg", "Tone", null, AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);
        // The test waits for exactly one success broadcast before checking anything.
        host.await(SetRingtoneService.RINGTONE_SET, 1);

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone.ogg");
        try (InputStream asset = context.getAssets().open("tone.ogg")) {
            // Reads exactly as many asset bytes as the copy holds; the read count assertion makes
            // sure the asset supplied that many.
            byte[] bytes = new byte[(int) copy.length()];
            assertEquals(bytes.length, asset.read(bytes));
            assertArrayEquals(Files.readAllBytes(copy.toPath()), bytes);
        }
        ContentValues row = mediaStore.rows.get(0);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        // The row marks the file as an alarm, matching the TYPE_ALARM request.
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals("Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        assertNotNull(alarm);
        // The default alarm points at media row 1, the only row inserted.
        assertEquals(1, ContentUris.parseId(alarm));
        // Only the requested kind changes; the ringtone default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void remoteTrackAtAnUnreachableUrlIsAnError() throws Exception {
        // Port 0 takes a free local port, and closing the socket right away leaves nothing
        // listening there, so connecting to the URL is refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String unreachable = "http://127.0.0.1:" + socket.getLocalPort() + "/tone.ogg";
        socket.close();
        set(new AudioItem(unreachable, "Tone", null, AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_NOTIFICATION);
        host.await(SetRingtoneService.ERROR, 1);
        // On failure nothing is inserted and the notification default stays unset.
        assertTrue(mediaStore.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
