/*
 * Serves one disk image file, held in a static field, as a USB drive. attach registers a matching
 * device with Robolectric's UsbManager. Each bulkTransfer call then handles the next phase
 * (command, data or status) and keeps that phase in instance fields.
 */
package com.lorvezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for a USB flash drive (a device, not rebuilt): a Robolectric shadow of
 * UsbDeviceConnection that serves a disk image file over Bulk-Only Transport, carrying out
 * SCSI READ(10) and WRITE(10) on the image's 512-byte sectors, and the UsbDevice it attaches.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbDrive extends ShadowUsbDeviceConnection {
    private static final int SECTOR_SIZE = 512;

    private static File image;

    private boolean command;
    private byte operation;
    private int tag, status, dataLength, count;
    private long position;

    /** Attaches a drive that serves the image, with or without USB permission. */
    public static UsbDevice attach(File image, boolean permission) {
        ShadowUsbDrive.image = image;
        UsbInterface usbInterface = new UsbInterface(0, 0, null, 8, 6, 80);
        usbInterface.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0781, 0x5567, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice, permission);
        return usbDevice;
    }

    /**
     * Unlike the platform call, which moves data over the bus and gives up after timeout
     * milliseconds, this one ignores timeout and answers at once from the file.
     */
    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        boolean in = endpoint.getDirection() == UsbConstants.USB_DIR_IN;

        if (!command) { // Command Block Wrapper
            ByteBuffer cbw = ByteBuffer.wrap(buffer, 0, length).order(ByteOrder.LITTLE_ENDIAN);
            if (in || length != 31 || cbw.getInt() != 0x43425355)
                return -1;
            tag = cbw.getInt();
            dataLength = cbw.getInt();
            cbw.order(ByteOrder.BIG_ENDIAN).position(15); // Command Block: READ(10) or WRITE(10)
            operation = cbw.get();
            position = (cbw.getInt(17) & 0xFFFFFFFFL) * SECTOR_SIZE;
            count = (cbw.getShort(22) & 0xFFFF) * SECTOR_SIZE;
            boolean known = operation == 0x28 || operation == 0x2A;
            status = known && position + count <= image.length() ? 0 : 1;
            command = true;
            return length;
        }

        if (dataLength > 0) { // Data
            dataLength = 0;
            return transfer(in, buffer, Math.min(length, count));
        }

        if (!in) // Command Status Wrapper
            return -1;
        ByteBuffer csw = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        csw.putInt(0x53425355).putInt(tag).putInt(0).put((byte) status);
        command = false;
        return 13;
    }

    private int transfer(boolean in, byte[] buffer, int length) {
        if (status == 0 && in == (operation == 0x28)) {
            try (RandomAccessFile file = new RandomAccessFile(image, "rw")) {
                file.seek(position);
                if (in)
                    file.readFully(buffer, 0, length);
                else
                    file.write(buffer, 0, length);
                return length;
            } catch (IOException e) {
                // Reported in the status
            }
        }

        status = 1;
        return -1;
    }
}
