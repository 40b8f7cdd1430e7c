package com.acs.smartcard;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

// Stand-in for com.acs.smartcard.Reader of the ACS smart-card library for Android (Advanced Card
// Systems' USB readers), which is not served: only the members RFIDPeripheral calls. It talks to the
// reader as a CCID device through the USB connection, on the bulk endpoints of interface 0:
//   command  PC_to_RDR_XfrBlock, sent with bulkTransfer on the bulk-out endpoint:
//            0x6F, data length (4 bytes, little-endian), slot, sequence, 3 zero bytes, then the APDU
//   reply    RDR_to_PC_DataBlock, read with a UsbRequest on the bulk-in endpoint:
//            0x80, data length (4 bytes, little-endian), 5 more header bytes, then the data
// The reader answers when a card is presented, so transmit waits for a card.
public class Reader {

    /**
     * USB vendor id of Advanced Card Systems.
     */
    private static final int ACS_VENDOR_ID = 0x072F;

    private static final int HEADER_SIZE = 10;

    private static final int TIMEOUT = 3000;

    private final UsbManager mManager;

    private UsbDeviceConnection mConnection;

    private UsbInterface mInterface;

    private UsbEndpoint mBulkOut;

    private UsbRequest mBulkIn;

    private byte mSequence;

    public Reader(UsbManager manager) {
        mManager = manager;
    }

    public boolean isSupported(UsbDevice device) {
        return device.getVendorId() == ACS_VENDOR_ID;
    }

    /**
     * Opens the device and claims interface 0 and its bulk endpoints.
     */
    public void open(UsbDevice device) {
        UsbDeviceConnection connection = mManager.openDevice(device);
        if (connection == null) {
            throw new IllegalArgumentException("Cannot open " + device.getDeviceName());
        }
        mInterface = device.getInterface(0);
        connection.claimInterface(mInterface, true);

        UsbEndpoint bulkIn = null;
        for (int i = 0; i < mInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = mInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    bulkIn = endpoint;
                } else {
                    mBulkOut = endpoint;
                }
            }
        }
        mBulkIn = new UsbRequest();
        mBulkIn.initialize(connection, bulkIn);
        mConnection = connection;
    }

    /**
     * Closes the device; a transmit waiting for a card returns -1.
     */
    public void close() {
        UsbDeviceConnection connection = mConnection;
        if (connection != null) {
            mConnection = null;
            mBulkIn.close();
            connection.releaseInterface(mInterface);
            connection.close();
        }
    }

    /**
     * Sends an APDU to the card in the slot and copies the reply (response data and status word) to
     * recvBuffer. Returns the number of bytes copied, or -1 when the reader is or gets closed.
     */
    public int transmit(int slotNum, byte[] sendBuffer, int sendBufferLength, byte[] recvBuffer, int recvBufferLength) {
        UsbDeviceConnection connection = mConnection;
        UsbRequest bulkIn = mBulkIn;
        if (connection == null) {
            return -1;
        }

        byte[] command = new byte[HEADER_SIZE + sendBufferLength];
        command[0] = 0x6F;
        command[1] = (byte) sendBufferLength;
        command[2] = (byte) (sendBufferLength >> 8);
        command[5] = (byte) slotNum;
        command[6] = mSequence++;
        System.arraycopy(sendBuffer, 0, command, HEADER_SIZE, sendBufferLength);
        if (connection.bulkTransfer(mBulkOut, command, command.length, TIMEOUT) < 0) {
            return -1;
        }

        byte[] header = read(connection, bulkIn, HEADER_SIZE);
        if (header == null) {
            return -1;
        }
        int length = (header[1] & 0xFF) | (header[2] & 0xFF) << 8;
        byte[] data = read(connection, bulkIn, length);
        if (data == null) {
            return -1;
        }
        int count = Math.min(length, recvBufferLength);
        System.arraycopy(data, 0, recvBuffer, 0, count);
        return count;
    }

    private static byte[] read(UsbDeviceConnection connection, UsbRequest request, int length) {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        if (!request.queue(buffer) || connection.requestWait() == null) {
            return null;
        }
        return buffer.array();
    }
}
