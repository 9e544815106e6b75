/*
 * Drives MainActivity under Robolectric against ShadowUsbDrive serving a temporary disk image,
 * checking visible views, the latest toast and which image sectors change. start must run first,
 * since it writes the image, attaches the drive and creates the activity. lock and unlock type
 * into the fields and press through Start.press, which returns only after the background job's
 * result has been applied.
 */
package com.lorvezo.app;

import static com.lorvezo.app.UsbStorageTest.PARTITION;
import static com.lorvezo.app.UsbStorageTest.image;
import static com.lorvezo.app.UsbStorageTest.sector;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * An MBR image with a FAT32 boot sector at sector 40; tests write it to a new file, so this
     * array stays the unlocked reference.
     */
    private final byte[] original = image("MBR", "FAT32", PARTITION);
    private File file;
    private MainActivity activity;

    private void start(byte[] image, boolean permission) throws IOException {
        file = UsbStorageTest.write(folder.newFile(), image);
        ShadowUsbDrive.attach(file, permission);
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    private void lock(String enter, String password, String confirm) {
        Start.type(activity, R.id.editEnter, enter);
        Start.type(activity, R.id.editNew, password);
        Start.type(activity, R.id.editConfirm, confirm);
        Start.press(activity, R.id.buttonLock);
    }

    private void unlock(String enter) {
        Start.type(activity, R.id.editEnter, enter);
        Start.press(activity, R.id.buttonUnlock);
    }

    private boolean shows(int id) {
        return activity.findViewById(id).isShown();
    }

    private void assertMessage(int id) {
        assertEquals(activity.getString(id), ShadowToast.getTextOfLatestToast());
    }

    private void assertUnlocked(boolean remembered) {
        assertTrue(shows(R.id.layoutUnlocked) && shows(R.id.editNew) && shows(R.id.editConfirm) && shows(R.id.buttonLock));
        assertFalse(shows(R.id.layoutLocked) || shows(R.id.buttonUnlock));
        // On an unlocked drive, editEnter shows only when its hash is remembered, that is, after
        // the drive was locked and unlocked once.
        assertEquals(remembered, shows(R.id.editEnter));
    }

    /**
     * The progress bar must be hidden too, which shows that the job that locked the drive has
     * finished.
     */
    private void assertLocked() {
        assertTrue(shows(R.id.layoutLocked) && shows(R.id.editEnter) && shows(R.id.buttonUnlock));
        assertFalse(shows(R.id.layoutUnlocked) || shows(R.id.editNew) || shows(R.id.buttonLock) || shows(R.id.progressBar));
    }

    @Test
    public void locksADrive() throws IOException {
        start(original, true);
        assertUnlocked(false);
        lock("", "secret", "secret");
        assertLocked();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unlocksTheDriveAsItWas() throws IOException {
        start(original, true);
        lock("", "secret", "secret");
        unlock("secret");
        assertUnlocked(true);
        // Unlocking must restore both the partition table sector and the boot sector byte for
        // byte.
        assertArrayEquals(sector(original, 0), sector(file, 0));
        assertArrayEquals(sector(original, PARTITION), sector(file, PARTITION));
    }

    @Test
    public void relockAsksForTheOldPassword() throws IOException {
        start(original, true);
        lock("", "secret", "secret");
        unlock("secret");
        // The drive now has a remembered hash, so an empty old password gets message_required even
        // though the new passwords match.
        lock("", "other", "other");
        assertMessage(R.string.message_required);
        lock("wrong", "other", "other");
        assertMessage(R.string.message_wrong);
        assertUnlocked(true);
        lock("secret", "other", "other");
        assertLocked();
        unlock("other");
        assertUnlocked(true);
    }

    @Test
    public void refusesEmptyMismatchedAndWrongPasswords() throws IOException {
        start(original, true);
        // An empty new password fails the first check, before the mismatch check is reached.
        lock("", "", "");
        assertMessage(R.string.message_required);
        lock("", "secret", "other");
        assertMessage(R.string.message_mismatch);
        assertUnlocked(false);
        assertArrayEquals(sector(original, PARTITION), sector(file, PARTITION));

        lock("", "secret", "secret");
        unlock("");
        assertMessage(R.string.message_required);
        unlock("wrong");
        assertMessage(R.string.message_wrong);
        assertLocked();
    }

    @Test
    public void showsErrorsForNoUnreadableOrInvalidDrive() throws IOException {
        // No drive is attached, so findDrive finds nothing and readDrive shows message_error with
        // neither layout.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertMessage(R.string.message_error);
        assertFalse(shows(R.id.layoutLocked) || shows(R.id.layoutUnlocked));

        file = UsbStorageTest.write(folder.newFile(), image("MBR", "FAT16", PARTITION));
        ShadowUsbDrive.attach(file, true);
        // The new intent makes the activity scan again; the FAT16 boot sector reads but its file
        // system is rejected, hence message_invalid.
        controller.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertMessage(R.string.message_invalid);
        assertFalse(shows(R.id.layoutLocked) || shows(R.id.layoutUnlocked));

        byte[] pastTheEnd = new byte[512];
        pastTheEnd[454] = 1; // Partition 1 starts past the image's end
        // The image is one sector long, so ShadowUsbDrive refuses any read past sector 0, and
        // message_error is expected rather than message_invalid.
        start(pastTheEnd, true);
        assertMessage(R.string.message_error);
    }

    @Test
    public void readsTheDriveOnceGrantedPermission() throws IOException {
        // Without permission, findDrive only requests it, so neither readDrive nor any toast has
        // run yet.
        start(original, false);
        assertFalse(shows(R.id.layoutLocked) || shows(R.id.layoutUnlocked));
        assertNull(ShadowToast.getTextOfLatestToast());

        Intent permission = new Intent(MainActivity.ACTION_USB_PERMISSION).setPackage(activity.getPackageName());
        // This broadcast carries no EXTRA_PERMISSION_GRANTED, which MainActivity reads as refused;
        // idling the main looper delivers it.
        activity.sendBroadcast(permission);
        shadowOf(Looper.getMainLooper()).idle();
        assertMessage(R.string.message_error);

        // Attaching again updates the device's permission before the granted broadcast lets
        // readDrive open it.
        ShadowUsbDrive.attach(file, true);
        activity.sendBroadcast(permission.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertUnlocked(false);
    }
}
