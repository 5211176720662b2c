/*
 * Runs each screen of AppHost.SCREENS through setting a track as ringtone, notification or alarm
 * sound from its context menu, with a fake media store. The tests cover the write-settings right
 * and the storage permission, the screen's refusals for a live stream, for a device without a
 * phone and for missing storage, and a denied permission. Results are read back through
 * RingtoneManager's stored default and the media store row that it points at.
 */
package com.mivorio.dev378700.app444886;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenRingtoneTest {
    private final Class<? extends MivorioActivity> type;

    public AudioScreenRingtoneTest(Class<? extends MivorioActivity> type) {
        this.type = type;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return AppHost.SCREENS;
    }

    private AppHost host;
    private MivorioActivity screen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Mounted storage lets the sound file be written; one test removes it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MediaStoreProvider answers the media store's authority, and the checks read its rows.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        screen = host.open(type).get();
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the app-op that decides whether the app may change system settings; MODE_ERRORED
        // means refused.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the dialog's button posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The context menu's item for a sound type (group 1, 2 or 3) on a track, through to the service. */
    private void setSound(int group, int index) throws Exception {
        screen.onContextItemSelected(AppHost.contextItem(group, index));
        host.run();
    }

    /** The file that the default sound of a type points at, through the media store's record. */
    private File defaultSoundFile(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // The last segment of the default URI is the id of the media store row, and that row's
        // DATA column holds the file's path.
        return new File(MediaStoreProvider.rows.get(Integer.parseInt(uri.getLastPathSegment())).getAsString(MediaStore.MediaColumns.DATA));
    }

    @Test
    public void setsARingtoneThroughTheWriteSettingsAndStoragePermissions() throws Exception {
        // Without the right, the screen shows a dialog first and, on confirm, sends the user to
        // the system's write-settings page.
        allowWriteSettings(false);
        setSound(1, 0);
        confirm();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(true);
        // Coming back from that page with the right granted moves on to the storage request, whose
        // code follows the menu group: 1 here, 3 for the alarm below.
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers the user's grant; run() then lets the service copy the file and set the
        // default.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        File file = defaultSoundFile(RingtoneManager.TYPE_RINGTONE);
        assertTrue(file.exists());
        // The sound file keeps the name of the bundled asset it was copied from.
        assertEquals(new File(host.asset(type)).getName(), file.getName());
        assertEquals("The track is now the ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsANotificationAndAnAlarmSoundWhenAllowed() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage already granted, no dialog appears; row 1 is the folder's second file.
        setSound(2, 1);
        assertTrue(defaultSoundFile(RingtoneManager.TYPE_NOTIFICATION).exists());
        assertEquals("The track is now the notification sound", ShadowToast.getTextOfLatestToast());
        setSound(3, 0);
        File alarm = defaultSoundFile(RingtoneManager.TYPE_ALARM);
        // The alarm copy is placed in the public alarms folder.
        assertTrue(alarm.exists() && alarm.getParentFile().getName().equals(Environment.DIRECTORY_ALARMS));
    }

    @Test
    public void theScreensChecksStopWhatCantBeSet() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3 is the live stream, which can't become a sound.
        setSound(2, 3);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // The screen takes a phone type of none to mean that the device has no phone.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        setSound(1, 0);
        assertEquals("This device has no phone: unable to set a ringtone", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        setSound(3, 0);
        assertEquals("No external storage: unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
        // The refusal leaves no alarm default set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aDeniedPermissionSetsNothing() throws Exception {
        // When a rationale is to be shown, the screen explains with a dialog before it asks.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        setSound(3, 0);
        confirm();
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        // A denied permission starts no service.
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
