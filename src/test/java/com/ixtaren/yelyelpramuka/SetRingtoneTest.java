/*
 * Tests setting a track as ringtone, notification or alarm sound from the screen's context menu.
 * Each test starts with storage mounted and WRITE_SETTINGS granted, then adds or removes one
 * condition. It picks a menu item, runs the host so the ringtone service does its work, and checks
 * the broadcasts it sent and the system default sound URIs. A success must copy the audio into
 * MediaStore. Missing rights must be asked for first. Impossible cases must end in a toast or an
 * ERROR broadcast, never a changed default.
 */
package com.ixtaren.yelyelpramuka;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * The service's result actions: RINGTONE_SET on success and ERROR on failure, as the
     * assertions below expect.
     */
    private static final String PREFIX = "com.ixtaren.yelyelpramuka.SetRingtoneService.";
    private Host host;
    private Audio210726 screen;

    @Before
    public void setUp() {
        // The loaded playlist is static and survives between tests in one JVM. The last test edits
        // its items in place, so clearing it makes each screen load fresh tracks.
        Audio210726_PlaylistManager.setLoadedPlaylist(null);
        host = new Host();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        screen = Robolectric.buildActivity(Audio210726.class).setup().get();
        // Runs what the screen started or bound during setup.
        host.run();
    }

    /**
     * The group picks the sound kind (1 ringtone, 2 notification, 3 alarm, as the toasts and
     * asserted types show) and the item id picks the row.
     */
    private static void choose(Audio210726 screen, int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private static byte[] asset(String name) throws Exception {
        // The whole asset must arrive in one read, which the assertion below checks.
        try (InputStream input = Robolectric.setupActivity(Audio210726.class).getAssets().open("Audio210726/playlist_687651_495624_210726/" + name)) {
            byte[] bytes = new byte[input.available()];
            assertEquals(bytes.length, input.read(bytes));
            return bytes;
        }
    }

    @Test
    public void anAssetTrackBecomesTheRingtone() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<Intent> results = host.record(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");

        // Row 1 is the second track, camp_song.wav, as the byte comparison below confirms.
        choose(screen, 1, 1);
        host.run();

        // get(0) fails with IndexOutOfBoundsException if no broadcast arrived at all.
        assertEquals(PREFIX + "RINGTONE_SET", results.get(0).getAction());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor cursor = host.app.getContentResolver().query(ringtone, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The copy must sit in MediaStore under the Ringtones directory and be flagged as a
            // ringtone.
            assertTrue(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(Environment.DIRECTORY_RINGTONES));
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
        }
        try (InputStream copy = host.app.getContentResolver().openInputStream(ringtone)) {
            // Compares one read of up to 8192 bytes, so the asset must fit in that.
            byte[] bytes = new byte[8192];
            int length = copy.read(bytes);
            assertArrayEquals(asset("camp_song.wav"), Arrays.copyOf(bytes, length));
        }
    }

    @Test
    public void withoutTheRightToChangeSettingsItIsAskedForFirst() {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes the app lack the write-settings right even though the permission was
        // granted in setUp.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        List<Intent> results = host.record(PREFIX + "RINGTONE_SET");

        choose(screen, 2, 0);
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Confirms the prompt that asks for the right.
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // A package URI for this app, so the settings screen opens on its entry.
        assertEquals("package:com.ixtaren.yelyelpramuka", settings.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Both rights are in place before the result arrives, so the resumed request can succeed.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        host.run();

        // Exactly one broadcast: nothing was set before the right was granted.
        assertEquals(1, results.size());
        // Group 2 sets the notification sound, which now points to a content URI.
        assertEquals(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION).getScheme(), "content");
    }

    @Test
    public void aSoundIsNotSetWhereItCannotBe() {
        List<Intent> results = host.record(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");

        choose(screen, 1, 0);
        // Storage permission is requested with request code 1.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Neither the denial nor the activity result that follows leads to a broadcast or a
        // default ringtone.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        screen.onActivityResult(50, android.app.Activity.RESULT_OK, null);
        host.run();
        assertEquals(0, results.size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without a phone the ringtone is refused with a toast, even with storage granted.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(screen, 1, 0);
        assertEquals("This device has no phone: unable to set a ringtone", ShadowToast.getTextOfLatestToast());

        // With storage removed, the alarm sound is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(screen, 3, 0);
        assertEquals("No external storage: unable to set the alarm sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioItem.Builder stream = new AudioItem.Builder();
        stream.uri = "http://127.0.0.1:8000/live";
        stream.type = AudioItem.Type.STREAM;
        // Replaces the first item of the shared loaded playlist in place, so the next menu choice
        // acts on it.
        Audio210726_PlaylistManager.getLoadedPlaylist().items.set(0, stream.build());
        choose(screen, 2, 0);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        host.run();
        // A refused stream sends nothing, even after the host runs.
        assertEquals(0, results.size());

        AudioItem.Builder missing = new AudioItem.Builder();
        missing.uri = "missing.wav";
        Audio210726_PlaylistManager.getLoadedPlaylist().items.set(0, missing.build());
        // An asset name with no file behind it reaches the service and fails there; get(0) is
        // ERROR because nothing was broadcast before.
        choose(screen, 2, 0);
        host.run();
        assertEquals(PREFIX + "ERROR", results.get(0).getAction());
    }
}
