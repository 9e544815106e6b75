/*
 * Locks and unlocks a USB drive by hiding its real boot sector behind a small FAT16 volume
 * labelled Locked. readBootSector finds the partition start, loads its boot sector and derives the
 * hash and offset. locking then writes a FAT and root directory, stores the boot sector ciphered
 * with the hash at lba + offset, and writes a generated FAT16 sector at lba. unlocking reverses
 * this with the same cipher. lba, offset, gpt, mbr and bootSector are kept between calls, so
 * readBootSector must run first on the same instance.
 */
package com.lorvezo.app;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class UsbStorage extends Usb {
    /**
     * The remaining constants are byte offsets in a boot sector or MBR, sector counts and
     * partition type bytes.
     */
    private static final int HASH_LENGTH = 8;
    private static final int BYTES_PER_SECTOR = 11;
    private static final int HIDDEN_SECTORS = 28;
    private static final int TOTAL_SECTORS_16 = 19;
    private static final int NUMBER_OF_FATS = 16;
    private static final int ROOT_DIR_ENTRIES = 17;
    private static final int MEDIA_DESCRIPTOR = 21;
    private static final int TOTAL_SECTORS = 32;
    private static final int JMP_CODE = 0;
    private static final int OEM_NAME = 3;
    private static final int OFFSET_FAT32 = 5;
    private static final int OFFSET_EXFAT = 24;
    private static final int NUMBER_OF_HEADS = 26;
    private static final int FS_FAT16 = 54;
    private static final int VOLUME_LABEL = 43;
    private static final int RESERVED_SECTORS = 14;
    private static final int SIGNATURE = 38;
    private static final int DRIVE_NUMBER = 36;
    private static final int FAT_SIZE_SECTORS = 22;
    private static final int FS_FAT32 = 82;
    private static final int VOLUME_ID_FAT16 = 39;
    private static final int VOLUME_ID_FAT32 = 67;
    private static final int END_MARK = 510;
    private static final short SECTOR_SIZE = 512;
    private static final int SECTORS_PER_CLUSTER = 13;
    private static final int FS_EXFAT = 3;
    private static final int VOLUME_ID_EXFAT = 100;
    private static final int SECTORS_PER_TRACK = 24;
    private static final int MBR_TYPE = 450;
    private static final int MBR_LBA = 454;
    private static final byte TYPE_EXFAT = (byte) 0x07;
    private static final byte TYPE_FAT32 = (byte) 0x0C;
    private static final byte TYPE_FAT16 = (byte) 0x0E;

    /**
     * Static, so the hash is shared by every instance; only the first HASH_LENGTH bytes are used
     * by cipher and written to disk.
     */
    private static byte[] hash = new byte[HASH_LENGTH];
    private final ByteBuffer mbr = ByteBuffer.allocate(SECTOR_SIZE);
    private final ByteBuffer bootSector = ByteBuffer.allocate(SECTOR_SIZE);
    private boolean gpt;
    private int lba;
    private int offset;

    /**
     * Sets lba to the first sector of the volume. It stays 0 when sector 0 already starts with the
     * 0xEB jump of a boot sector.
     */
    private void readLba() {
        mbr.order(ByteOrder.LITTLE_ENDIAN);

        lba = 0;

        read(0, mbr.array(), SECTOR_SIZE);

        if(mbr.get(JMP_CODE) != (byte) 0xEB) { // Sector 0 holds a partition table, not a boot sector
            // Starting LBA of the first MBR entry; type 0xEE marks a protective MBR for GPT.
            lba = mbr.getInt(MBR_LBA);
            gpt = mbr.get(MBR_TYPE) == (byte) 0xEE;

            // Reads the sector after the one the entry points to and scans its four 128-byte
            // entries. The first entry is always taken, and a later entry whose first byte is 0xA2
            // replaces it. Its starting LBA sits 0x20 bytes into the entry.
            if(gpt && read(lba + 1, mbr.array(), SECTOR_SIZE))
                for (int i = 0; i < SECTOR_SIZE; i += 128)
                    if ((i == 0) || (mbr.get(i) == (byte) 0xA2)) // First entry or Basic data partition
                        lba = mbr.getInt(i + 0x20);
        }
    }

    /**
     * Writes the prepared sector at lba + offset + 2, where the generated boot sector puts its
     * single FAT. The directory sector goes to lba + offset + 3, its root directory, only when
     * that sector's first byte differs, so locking again keeps it as is.
     */
    private boolean writeFatAndRootDirectory() {
        byte[] tmp = new byte[SECTOR_SIZE];

        tmp[0] = 0x00;
        tmp[1] = 0x00;
        tmp[2] = 0x00;
        tmp[3] = 0x03;
        tmp[4] = (byte) 0xF0;
        tmp[5] = (byte) 0xFF;

        byte[] localTmp = new byte[SECTOR_SIZE];

        localTmp[0] = 0x41;
        localTmp[1] = 0x2E;
        localTmp[2] = 0x00;
        localTmp[3] = 0x55;
        localTmp[4] = 0x00;
        localTmp[5] = 0x53;
        localTmp[6] = 0x00;
        localTmp[7] = 0x42;
        localTmp[8] = 0x00;
        localTmp[9] = 0x4C;
        localTmp[10] = 0x00;
        localTmp[11] = 0x0F;
        localTmp[12] = 0x00;
        localTmp[13] = 0x68;
        localTmp[14] = 0x6F;
        localTmp[15] = 0x00;
        localTmp[16] = 0x63;
        localTmp[17] = 0x00;
        localTmp[18] = 0x6B;
        localTmp[19] = 0x00;
        localTmp[20] = 0x69;
        localTmp[21] = 0x00;
        localTmp[22] = 0x74;
        localTmp[23] = 0x00;
        localTmp[24] = 0x2E;
        localTmp[25] = 0x00;
        localTmp[26] = 0x00;
        localTmp[27] = 0x00;
        localTmp[28] = 0x65;
        localTmp[29] = 0x00;
        localTmp[30] = 0x78;
        localTmp[31] = 0x00;
        localTmp[32] = 0x55;
        localTmp[33] = 0x53;
        localTmp[34] = 0x42;
        localTmp[35] = 0x4C;
        localTmp[36] = 0x4F;
        localTmp[37] = 0x43;
        localTmp[38] = 0x7E;
        localTmp[39] = 0x31;
        localTmp[40] = 0x45;
        localTmp[41] = 0x58;
        localTmp[42] = 0x45;
        localTmp[43] = 0x02;
        localTmp[44] = 0x00;
        localTmp[45] = 0x79;
        localTmp[46] = 0x69;
        localTmp[47] = 0x73;
        localTmp[48] = 0x79;
        localTmp[49] = 0x4F;
        localTmp[50] = 0x79;
        localTmp[51] = 0x4F;
        localTmp[52] = 0x00;
        localTmp[53] = 0x00;
        localTmp[54] = (byte) 0xD9;
        localTmp[55] = 0x1A;
        localTmp[56] = 0x6B;
        localTmp[57] = 0x4F;
        localTmp[58] = 0x02;
        localTmp[59] = 0x00;
        localTmp[60] = 0x00;
        localTmp[61] = 0x2E;
        localTmp[62] = 0x00;
        localTmp[63] = 0x00;
        localTmp[64] = 0x4C;
        localTmp[65] = 0x4F;
        localTmp[66] = 0x43;
        localTmp[67] = 0x4B;
        localTmp[68] = 0x45;
        localTmp[69] = 0x44;
        localTmp[70] = 0x20;
        localTmp[71] = 0x20;
        localTmp[72] = 0x20;
        localTmp[73] = 0x20;
        localTmp[74] = 0x20;
        localTmp[75] = 0x08;
        localTmp[76] = 0x00;
        localTmp[77] = 0x00;
        localTmp[78] = 0x00;
        localTmp[79] = 0x00;
        localTmp[80] = 0x00;
        localTmp[81] = 0x00;
        localTmp[82] = 0x00;
        localTmp[83] = 0x00;
        localTmp[84] = 0x00;
        localTmp[85] = 0x00;
        localTmp[86] = 0x48;
        localTmp[87] = 0x0B;
        localTmp[88] = 0x76;
        localTmp[89] = 0x4F;

        boolean b = write(lba + offset + 2, tmp, SECTOR_SIZE);

        if(b) {
            b = read(lba + offset + 3, tmp, SECTOR_SIZE);

            if(b && (tmp[0] != 0x41))
                b = write(lba + offset + 3, localTmp, SECTOR_SIZE);
        }

        return b;
    }

    /**
     * Rebuilds bootSector as a FAT16 sector over the original contents; clear only resets the
     * position and does not zero the array. With offset 5 the reserved count is 7, so the FAT is
     * sector 7, the 16-entry root directory fills sector 8 and the volume has 53 sectors. The
     * ciphered copy at lba + offset lies inside this reserved area.
     */
    private void bootSectorToFAT16() {
        bootSector.clear();
        bootSector.order(ByteOrder.LITTLE_ENDIAN);

        bootSector.position(JMP_CODE);
        bootSector.put(new byte[]{(byte) 0xEB, 0x3C, (byte) 0x90});

        bootSector.position(5);
        bootSector.put("DOS5.0".getBytes());
        bootSector.putShort(BYTES_PER_SECTOR, SECTOR_SIZE);
        bootSector.put(SECTORS_PER_CLUSTER, (byte) 0x10);
        bootSector.putShort(RESERVED_SECTORS, (short) (offset + 2));
        bootSector.put(NUMBER_OF_FATS, (byte) 0x01);
        bootSector.putShort(ROOT_DIR_ENTRIES, (short) 0x10);
        bootSector.putShort(TOTAL_SECTORS_16, (short) (offset + 48));
        bootSector.put(MEDIA_DESCRIPTOR, (byte) 0xF8);
        bootSector.putShort(FAT_SIZE_SECTORS, (short) 0x01);
        bootSector.putShort(SECTORS_PER_TRACK, (short) 63);
        bootSector.putShort(NUMBER_OF_HEADS, (short) 255);
        bootSector.putInt(HIDDEN_SECTORS, 32);
        bootSector.putInt(TOTAL_SECTORS, 0);
        bootSector.putShort(DRIVE_NUMBER, (short) 0xD7);
        bootSector.put(SIGNATURE, (byte) 0x29);
        bootSector.position(VOLUME_ID_FAT16);

        // Bytes 3 and 4 are never overwritten here, so isEXFAT still reflects the original file
        // system and the original volume ID is still in the array to copy.
        if(isEXFAT()) {
            bootSector.putInt(bootSector.getInt(VOLUME_ID_EXFAT));
        } else {
            bootSector.putInt(bootSector.getInt(VOLUME_ID_FAT32));
        }

        bootSector.put("Locked     ".getBytes());
        bootSector.put("FAT16   ".getBytes());
        // Zero-fills from byte 62 up to the 510 end mark before the hash is placed at bytes 62 to
        // 69.
        bootSector.put(new byte[448]);
        bootSector.putShort(END_MARK, (short) 0xAA55);

        for(int i = 0; i < HASH_LENGTH; i++)
            bootSector.put(i + 62, hash[i]); // Hide hash
    }

    /**
     * XORs each byte with hash[i % 8] but passes through bytes that are zero or equal to the key,
     * so the result is its own inverse. With key 0x31, 0x20 becomes 0x11 and 0x11 becomes 0x20
     * again; 0x00 and 0x31 stay.
     */
    private static byte[] cipher(byte[] data) {
        byte[] buffer = new byte[SECTOR_SIZE];

        for(int i = 0; i < SECTOR_SIZE; i++) {
            byte key = hash[i % HASH_LENGTH];

            if (data[i] != 0) {
                if (data[i] != key)
                    key = (byte) (data[i] ^ key);
            } else {
                key = 0;
            }
            buffer[i] = key;
        }

        return buffer;
    }

    /**
     * Opens, reads and closes the device, setting lba, offset and the shared hash for the later
     * calls.
     */
    public boolean readBootSector(UsbManager usbManager, UsbDevice usbDevice) {
        boolean b = open(usbManager, usbDevice);

        if(b) {
            readLba();

            b = read(lba, bootSector.array(), SECTOR_SIZE);

            if(b) {
                // exFAT volumes put the hidden copy at 24 sectors past lba, FAT32 volumes at 5.
                offset = isEXFAT() ? OFFSET_EXFAT : OFFSET_FAT32;

                for (int i = 0; i < HASH_LENGTH; i++)
                    hash[i] = bootSector.get(62 + i); // Read hash
            }

            close();
        }

        return b;
    }

    /**
     * A FAT16 type string counts only on a volume labelled Locked; FAT32 and exFAT are accepted as
     * they are.
     */
    public boolean hasValidFileSystem(UsbManager usbManager, UsbDevice usbDevice) {
        return readBootSector(usbManager, usbDevice) &&
                (((isLocked()) && (new String(bootSector.array(), FS_FAT16, 5).compareTo("FAT16") == 0)) ||
                        (new String(bootSector.array(), FS_FAT32, 5).compareTo("FAT32") == 0) ||
                        (new String(bootSector.array(), FS_EXFAT, 5).compareTo("EXFAT") == 0));
    }

    public boolean isLocked() {
        return new String(bootSector.array(), VOLUME_LABEL, 6).compareTo("Locked") == 0;
    }

    public boolean isEXFAT() {
        return new String(bootSector.array(), OEM_NAME, 2).compareTo("EX") == 0;
    }

    /**
     * Stores the ciphered original at lba + offset before overwriting lba, so the original still
     * exists on disk if a later write fails. The MBR type byte, set in memory to FAT16, is written
     * back only for a non-GPT disk whose volume does not start at sector 0.
     */
    public synchronized boolean locking(UsbManager usbManager, UsbDevice usbDevice) {
        boolean b = open(usbManager, usbDevice);

        if (b) {
            mbr.put(MBR_TYPE, TYPE_FAT16);
            b = writeFatAndRootDirectory();
            if (b) {
                b = write(lba + offset, cipher(bootSector.array()), SECTOR_SIZE);
                if (b) {
                    bootSectorToFAT16();
                    b = write(lba, bootSector.array(), SECTOR_SIZE);
                    if (b && !gpt && (lba > 0))
                        write(0, mbr.array(), SECTOR_SIZE);
                }
            }

            close();
        }

        return b;
    }

    /**
     * Reads the ciphered copy, restores it to lba with the same cipher, then writes a FAT16 sector
     * holding the current hash at lba + offset, which readHash later reads. The type byte restored
     * in the MBR follows isEXFAT on the sector read by readBootSector.
     */
    public synchronized boolean unlocking(UsbManager usbManager, UsbDevice usbDevice) {
        boolean b = open(usbManager, usbDevice);

        if (b) {
            mbr.put(MBR_TYPE, isEXFAT() ? TYPE_EXFAT : TYPE_FAT32);
            b = read(lba + offset, bootSector.array(), SECTOR_SIZE);
            if (b) {
                b = write(lba, cipher(bootSector.array()), SECTOR_SIZE);
                if (b) {
                    bootSectorToFAT16();
                    b = write(lba + offset, bootSector.array(), SECTOR_SIZE);
                    if (b && !gpt && (lba > 0))
                        write(0, mbr.array(), SECTOR_SIZE);
                }
            }

            close();
        }

        return b;
    }

    /**
     * Takes the hash from the sector at lba + offset only if it is a FAT16 sector, as unlocking
     * leaves it. It uses lba and offset from an earlier readBootSector.
     */
    public boolean readHash(UsbManager usbManager, UsbDevice usbDevice) {
        boolean b = open(usbManager, usbDevice);

        if(b) {
            ByteBuffer lockedSector = ByteBuffer.allocate(SECTOR_SIZE);
            b = read(lba + offset, lockedSector.array(), SECTOR_SIZE);

            if (b) {
                b = new String(lockedSector.array(), FS_FAT16, 5).compareTo("FAT16") == 0;

                if (b) {
                    for (int i = 0; i < HASH_LENGTH; i++)
                        hash[i] = lockedSector.get(62 + i);
                }
            }

            close();
        }

        return b;
    }

    /**
     * Replaces the shared hash with the string's bytes in the platform default charset.
     */
    public void setHash(String passwordHash) {
        hash = passwordHash.getBytes();
    }

    public String getHash() {
        return new String(hash);
    }
}
