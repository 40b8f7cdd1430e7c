/*
 * Base for a USB reader. It holds the listener for payloads and the UsbDevice the manager assigns.
 * Subclasses decide which device is theirs and how to open and close it.
 */
package com.dorrolor.tools.devices;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public abstract class BouncePeripheral {

    public interface PayloadListener {
        void onPayloadRead(String payload);
    }

    private PayloadListener mListener;

    private UsbDevice mDevice;

    public BouncePeripheral(PayloadListener listener) {
        mListener = listener;
    }

    public void setUsbDevice(UsbDevice usbDevice) {
        mDevice = usbDevice;
    }

    public UsbDevice getUsbDevice() {
        return mDevice;
    }

    public PayloadListener getListener() {
        return mListener;
    }

    /**
     * The manager tests each attached device with this and passes matches to setUsbDevice.
     */
    public abstract boolean isUsbDevice(UsbDevice device);

    public abstract void open(UsbManager usbManager);

    public abstract void close();
}
