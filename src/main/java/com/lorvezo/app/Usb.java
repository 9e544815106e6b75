/*
 * Sends single-block SCSI READ(10) and WRITE(10) commands to a USB mass-storage device over the
 * bulk-only transport. open picks an interface, opens the device and claims that interface. Each
 * read or write then sends a 31-byte command wrapper on the OUT endpoint, moves the data on the
 * matching endpoint and reads a 13-byte status wrapper on the IN endpoint. The connection,
 * interface and endpoints are instance state shared by every call, so open must succeed before
 * read, write or close.
 */
package com.lorvezo.app;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

public class Usb {
    /**
     * Milliseconds allowed for each bulk transfer.
     */
    private static final int TIMEOUT = 5000;

    private UsbDeviceConnection deviceConnection;
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint, outEndpoint;

    /**
     * Returns true at the first interface that has both a bulk IN and a bulk OUT endpoint. Within
     * one interface the last bulk endpoint of each direction wins. The fields are left pointing at
     * the last interface tried even when false is returned.
     */
    public boolean getInterface(UsbDevice usbDevice) {
        for(int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            usbInterface = usbDevice.getInterface(i);
            // Reset per interface so endpoints found on an earlier interface cannot pair with this
            // one.
            inEndpoint = null;
            outEndpoint = null;

            for(int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint usbEndpoint = usbInterface.getEndpoint(j);

                if(usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
                    if(usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN)
                        inEndpoint = usbEndpoint;
                    else
                        outEndpoint = usbEndpoint;
            }

            if(inEndpoint != null && outEndpoint != null)
                return true;
        }

        return false;
    }

    public boolean open(UsbManager usbManager, UsbDevice usbDevice) {
        if (getInterface(usbDevice)) {
            deviceConnection = usbManager.openDevice(usbDevice);

            if (deviceConnection != null) {
                // The force flag lets the claim take the interface from a kernel driver bound to
                // it; on failure the connection is closed so no half-open session remains.
                if (deviceConnection.claimInterface(usbInterface, true))
                    return true;

                deviceConnection.close();
            }
        }

        return false;
    }

    /**
     * Only valid after a successful open, since it uses the connection and interface set there.
     */
    public void close() {
        deviceConnection.releaseInterface(usbInterface);
        deviceConnection.close();
    }

    /**
     * Reads one logical block at lba into dataIn; length must be the block size in bytes, as it is
     * both the wrapper's transfer length and the bulk read size. Returns the status check, or
     * false if the wrapper was not sent whole.
     */
    public boolean read(int lba, byte[] dataIn, int length) {
        // A fresh tag per command lets commandStatusWrapper match the status to this command.
        int tag = new Random().nextInt();
        ByteBuffer scsi = ByteBuffer.allocate(16);
        // SCSI command blocks are big-endian, unlike the wrapper around them.
        scsi.order(ByteOrder.BIG_ENDIAN);
        scsi.put((byte) 0x28);
        scsi.put((byte) 0x00);
        scsi.putInt(lba);
        scsi.put((byte) 0x00);
        // Transfer length of one block; bytes 10 to 15 of the 16-byte buffer stay zero.
        scsi.putShort((short) 1);
        scsi.put((byte) 0x00);

        // 31 is the full wrapper size, so any shorter or failed send skips the data and status
        // phases.
        if (commandBlockWrapper(tag, length, (byte) UsbConstants.USB_DIR_IN, scsi) == 31) {
            deviceConnection.bulkTransfer(inEndpoint, dataIn, length, TIMEOUT);

            return commandStatusWrapper(tag);
        } else
            return false;
    }

    /**
     * Same sequence as read with the WRITE(10) opcode and the data sent on the OUT endpoint.
     */
    public boolean write(int lba, byte[] dataOut, int length) {
        int tag = new Random().nextInt();
        ByteBuffer scsi = ByteBuffer.allocate(16);
        scsi.order(ByteOrder.BIG_ENDIAN);
        scsi.put((byte) 0x2A);
        scsi.put((byte) 0x00);
        scsi.putInt(lba);
        scsi.put((byte) 0x00);
        scsi.putShort((short) 1);
        scsi.put((byte) 0x00);

        if (commandBlockWrapper(tag, length, (byte) UsbConstants.USB_DIR_OUT, scsi) == 31) {
            deviceConnection.bulkTransfer(outEndpoint, dataOut, length, TIMEOUT);

            return commandStatusWrapper(tag);
        } else
            return false;
    }

    /**
     * Packs the command block wrapper and returns the byte count bulkTransfer reports, or a
     * negative value on failure.
     */
    private int commandBlockWrapper(int tag, int length, byte dataDirection, ByteBuffer scsi) {
        ByteBuffer cbw = ByteBuffer.allocate(31);
        cbw.order(ByteOrder.LITTLE_ENDIAN);
        cbw.putInt(0x43425355); // Command Block Wrapper Signature 'USBC'
        cbw.putInt(tag);        // Tag
        cbw.putInt(length);     // Transfer Length
        cbw.put(dataDirection); // Direction
        cbw.put((byte) 0x00);   // Logical Unit Number (LUN)
        // The command block length is 16 here, the size of the buffer both callers allocate.
        cbw.put((byte) scsi.array().length);    // Command Block Length
        cbw.order(ByteOrder.BIG_ENDIAN);
        cbw.put(scsi.array());  // Command Block

        return deviceConnection.bulkTransfer(outEndpoint, cbw.array(), 31, TIMEOUT);
    }

    /**
     * Success needs the status signature, the same tag, zero residue and zero status; the && chain
     * reads these fields in their on-wire order.
     */
    private boolean commandStatusWrapper(int tag) {
        ByteBuffer csw = ByteBuffer.allocate(13);

        deviceConnection.bulkTransfer(inEndpoint, csw.array(), 13, TIMEOUT);

        csw.order(ByteOrder.LITTLE_ENDIAN);

        return (csw.getInt() == 0x53425355 && csw.getInt() == tag && csw.getInt() == 0 && csw.get() == 0);
    }

}
