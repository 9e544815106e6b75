/*
 * Checks UsbStorage against hand-built disk images served by ShadowUsbDrive. FAT32 behind MBR or
 * GPT, and exFAT with no partition table, must lock, read as locked and unlock byte for byte,
 * while FAT16 is rejected. image, write and sector also build and inspect the images used by
 * MainActivityTest.
 */
package com.lorvezo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class UsbStorageTest {
    /**
     * The boot sector's sector number in the test images, well inside the 128 sectors that image()
     * builds.
     */
    static final int PARTITION = 40;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);

    /** An image of 128 sectors: the partition table (MBR, GPT or none) and a boot sector of the file system at lba. */
    static byte[] image(String table, String fileSystem, int lba) {
        // 128 sectors of 512 bytes give 65536 zeroed bytes; little-endian order makes putInt and
        // putShort write fields in on-disk byte order.
        ByteBuffer image = ByteBuffer.allocate(128 * 512).order(ByteOrder.LITTLE_ENDIAN);
        // In the first MBR entry, which starts at byte 446, byte 450 is the partition type and
        // bytes 454 to 457 hold its first sector.
        if (table.equals("MBR"))
            image.put(450, (byte) 0x0C).putInt(454, lba);
        if (table.equals("GPT")) {
            image.put(450, (byte) 0xEE).putInt(454, 1);
            // GPT entries start at sector 2 and are 128 bytes each, so the second entry begins at
            // byte 1152; its starting sector lies 0x20 bytes in.
            image.put(2 * 512 + 128, (byte) 0xA2).putInt(2 * 512 + 128 + 0x20, lba); // Second entry: Basic data
        }
        byte[] bootSector = new byte[512];
        // Seeding Random with lba makes the boot sector's bytes the same on every run.
        new Random(lba).nextBytes(bootSector);
        image.put(lba * 512, bootSector).put(lba * 512, (byte) 0xEB).putShort(lba * 512 + 510, (short) 0xAA55);
        // The name goes where each boot sector keeps it, padded with three spaces to eight bytes:
        // for FAT32, bytes 82 to 89 of sector 40 become "FAT32   ".
        int at = fileSystem.equals("EXFAT") ? 3 : fileSystem.equals("FAT16") ? 54 : 82;
        image.put(lba * 512 + at, (fileSystem + "   ").getBytes());
        return image.array();
    }

    static File write(File file, byte[] image) throws IOException {
        Files.write(file.toPath(), image);
        return file;
    }

    static byte[] sector(byte[] image, int lba) {
        return Arrays.copyOfRange(image, lba * 512, lba * 512 + 512);
    }

    static byte[] sector(File file, int lba) throws IOException {
        return sector(Files.readAllBytes(file.toPath()), lba);
    }

    /**
     * Uses a new UsbStorage each time, so whatever it reports, the hash included, has been read
     * from the drive and not kept from an earlier instance.
     */
    private UsbStorage read(UsbDevice usbDevice) {
        UsbStorage usbStorage = new UsbStorage();
        assertTrue(usbStorage.hasValidFileSystem(usbManager, usbDevice));
        return usbStorage;
    }

    /** Locks the drive, checks it reads as locked, unlocks it and checks that it is as before and remembers the hash. */
    private void lockAndUnlock(byte[] original, int lba, int offset, int lockedType) throws IOException {
        File file = write(folder.newFile(), original);
        UsbDevice usbDevice = ShadowUsbDrive.attach(file, true);
        UsbStorage usbStorage = read(usbDevice);
        assertFalse(usbStorage.isLocked());
        assertFalse(usbStorage.readHash(usbManager, usbDevice));
        usbStorage.setHash("1234abcd");
        assertTrue(usbStorage.locking(usbManager, usbDevice));

        usbStorage = read(usbDevice);
        assertTrue(usbStorage.isLocked());
        assertEquals("1234abcd", usbStorage.getHash());
        // Sector bytes are signed, so the GPT case passes (byte) 0xEE, which is -18, while 0x0E is
        // 14 either way.
        assertEquals(lockedType, sector(file, 0)[450]);
        // Locking must change byte 1 of the boot sector but keep byte 3, where the exFAT name
        // begins.
        assertNotEquals(original[lba * 512 + 1], sector(file, lba)[1]);
        assertEquals(original[lba * 512 + 3], sector(file, lba)[3]);
        assertFalse(Arrays.equals(sector(original, lba), sector(file, lba + offset)));
        assertTrue(usbStorage.unlocking(usbManager, usbDevice));

        assertArrayEquals(sector(original, 0), sector(file, 0));
        assertArrayEquals(sector(original, lba), sector(file, lba));
        usbStorage = read(usbDevice);
        assertFalse(usbStorage.isLocked());
        assertTrue(usbStorage.readHash(usbManager, usbDevice));
        assertEquals("1234abcd", usbStorage.getHash());
    }

    @Test
    public void locksAndUnlocksFAT32BehindMBR() throws IOException {
        lockAndUnlock(image("MBR", "FAT32", PARTITION), PARTITION, 5, 0x0E);
    }

    @Test
    public void locksAndUnlocksFAT32BehindGPT() throws IOException {
        lockAndUnlock(image("GPT", "FAT32", PARTITION), PARTITION, 5, (byte) 0xEE);
    }

    @Test
    public void locksAndUnlocksEXFATWithoutPartitionTable() throws IOException {
        lockAndUnlock(image("", "EXFAT", 0), 0, 24, 0);
    }

    @Test
    public void rejectsOtherFileSystems() throws IOException {
        UsbDevice usbDevice = ShadowUsbDrive.attach(write(folder.newFile(), image("MBR", "FAT16", PARTITION)), true);
        assertFalse(new UsbStorage().hasValidFileSystem(usbManager, usbDevice));
    }
}
