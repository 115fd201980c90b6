/*
 * Runs each sound-setting test once against each of the three section screens, opening the screen
 * through ScreenHost before every test and closing it after. Each test picks a row's context menu
 * item, whose group chooses the sound kind (1 ringtone, 2 notification, 3 alarm), and then checks
 * the device default of that kind. Along the way it plays through both gates the screens use: the
 * storage permission, with its rationale dialog and result callback, and write-settings access,
 * which is granted from the system settings screen.
 */
package com.lantavel.eminembestsongtop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

/**
 * Setting a row's track as the ringtone, notification or alarm sound, on the section screens (each its own
 * code) that ask for the write-settings access and the storage permission the same way.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SectionSoundSettingsTest {

    /**
     * The name pattern labels each run with the screen class, so a failure names the screen it
     * happened on.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio563000.class}, {Audio563034.class}, {Audio563022.class}});
    }

    private final Class<? extends Activity> screenClass;
    private ScreenHost screen;
    private Activity activity;

    public SectionSoundSettingsTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void open() throws Exception {
        // The broadcast action joins the package, the screen's simple class name and a fixed
        // suffix, so for Audio563000 it ends in
        // Audio563000.PlaylistManager.broadcast.PLAYLIST_EXPANDED.
        screen = new ScreenHost("com.lantavel.eminembestsongtop." + screenClass.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        activity = screen.open(screenClass);
    }

    @After
    public void close() {
        screen.close();
    }

    /**
     * The position picks the row and the group picks the sound kind: the loop below maps group g
     * to types[g - 1], so group 3 is the alarm.
     */
    private MenuItem rowMenuItem(int position, int group) {
        return ScreenHost.rowMenuItem(screen.awaitList(), position, group);
    }

    /**
     * Sets whether the app may write system settings; the last test flips it between attempts.
     */
    private void soundDevice(boolean canWriteSettings) {
        ScreenHost.soundDevice(activity, canWriteSettings);
    }

    @Test
    public void alarmSoundAfterThePermissionRationaleBecomesTheDefault() {
        soundDevice(true);
        // With the rationale flag set, choosing the item shows an explanation dialog instead of
        // requesting the permission at once.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity.onContextItemSelected(rowMenuItem(0, 3));
        ScreenHost.pressOkOnDialogSaying(activity, R.string.file_save_permission_request);
        // Request code 3 equals the menu group chosen above, so the alarm kind is carried through
        // the permission round trip.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        screen.awaitDefault(activity, RingtoneManager.TYPE_ALARM);
        // Only the alarm default changes; the notification default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void ringtoneAndNotificationSoundWithThePermissionHeldAndRingtoneOnlyWithAPhone() {
        soundDevice(true);
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onContextItemSelected(rowMenuItem(0, 1));
        screen.awaitDefault(activity, RingtoneManager.TYPE_RINGTONE);
        activity.onContextItemSelected(rowMenuItem(0, 2));
        screen.awaitDefault(activity, RingtoneManager.TYPE_NOTIFICATION);
        // With no telephony the ringtone entry is no longer offered, so the group 1 item of the
        // same row comes back null.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(rowMenuItem(0, 1));
    }

    @Test
    public void remoteTrackNotDownloadedIsFetchedFromItsUrlAndBecomesTheDefaultOfEachKind() throws Exception {
        soundDevice(true);
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Row 1 is set as each kind in turn; the expected media id equals the loop count 1, 2, 3,
        // so each kind gets its own new media row.
        for (int group = 1; group <= 3; group++) {
            activity.onContextItemSelected(rowMenuItem(1, group));
            screen.awaitDefault(activity, types[group - 1]);
            assertEquals(group, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(activity, types[group - 1])));
        }
        // After the loop, the alarm pass leaves a copy in the public alarms folder with the same
        // bytes as the tone.ogg asset.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone.ogg");
        try (InputStream asset = activity.getAssets().open("tone.ogg")) {
            assertArrayEquals(Files.readAllBytes(copy.toPath()), ByteStreams.toByteArray(asset));
        }
    }

    @Test
    public void withoutWriteSettingsAccessTheSettingsScreenOpensAndTheRequestResumesOnlyWithTheAccess() {
        soundDevice(false);
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The first pass leaves access denied and the second grants it, so the request must wait
        // for the access and not just for a return from the settings screen.
        for (boolean granted : new boolean[] {false, true}) {
            activity.onContextItemSelected(rowMenuItem(0, 2));
            ScreenHost.pressOkOnDialogSaying(activity, R.string.write_settings_permission_request);
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
            // Request code 50 marks the return from the settings screen.
            assertEquals(50, settings.requestCode);
            // Access is changed before the result comes back, as if the user had toggled it in
            // settings.
            soundDevice(granted);
            // The result code is always RESULT_CANCELED, so only the access held on return decides
            // whether the request goes on.
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            if (!granted) {
                // While access is still denied, no service is started to set the sound.
                assertNull(shadowOf(activity).peekNextStartedService());
            }
        }
        screen.awaitDefault(activity, RingtoneManager.TYPE_NOTIFICATION);
    }
}
