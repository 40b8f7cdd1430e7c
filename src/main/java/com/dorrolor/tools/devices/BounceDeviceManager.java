package com.dorrolor.tools.devices;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.acs.smartcard.Reader;
import com.dorrolor.tools.devices.impl.CardReaderPeripheral;
import com.dorrolor.tools.devices.impl.RFIDPeripheral;
import com.dorrolor.tools.logger.Logger;

import java.util.HashMap;

/**
 * manages the card reader and rfid reader
 * USB device. If a reader is connected to the device
 * this will discover it and request permission for it.
 */
public class BounceDeviceManager {
    /**
     * Action of the permission-result broadcast; the receiver filter and the PendingIntent must
     * use the same string.
     */
    protected static final String ACTION_USB_PERMISSION = "com.dorrolor.internalrfid.USB_PERMISSION";

    protected CardReaderPeripheral mCardReader;
    protected RFIDPeripheral mRFIDReader;

    private UsbManager mUsbManager;

    protected Context mContext;

    public BounceDeviceManager(Context context,
                               BouncePeripheral.PayloadListener cardListener,
                               BouncePeripheral.PayloadListener rfidListener) {

        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        mCardReader = new CardReaderPeripheral(cardListener);

        // create new reader + handler
        mRFIDReader = new RFIDPeripheral(mUsbManager,
                new Reader(mUsbManager), new Handler(context.getMainLooper()), rfidListener);

        mContext = context;

        // Runs after mContext is assigned, because a permission request needs the context to
        // register a receiver.
        init();
    }

    public void startCardReader() {
        mCardReader.open(mUsbManager);
    }

    public void stopCardReader() {
        mCardReader.close();
    }

    public void startRfidReader() {
        mRFIDReader.open(mUsbManager);
    }

    public void stopRfidReader() {
        mRFIDReader.close();
    }

    public CardReaderPeripheral getCardReader() {
        return mCardReader;
    }

    public RFIDPeripheral getRfidReader() {
        return mRFIDReader;
    }

    /**
     * Stops both readers and drops the receiver of a permission request still pending; for the
     * owning screen's onDestroy.
     */
    public void release() {
        stopCardReader();
        stopRfidReader();
        try {
            mContext.unregisterReceiver(mPermissionBroadcastReceiver);
        } catch (IllegalArgumentException notRegistered) {
            // no permission request is pending
        }
    }

    /**
     * Assigns each recognised reader its UsbDevice. Scanning stops at the first device without
     * permission; when permission is granted, the receiver runs init() again to rescan from the
     * start.
     */
    private void init() {
        // locate card reader device if connected
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {

            Logger.debug("connected device: " + device.getDeviceName());

            // After a permitted card reader, the loop skips the RFID check so one device is never
            // given to both peripherals.
            if (mCardReader.isUsbDevice(device)) {
                mCardReader.setUsbDevice(device);
                if (!checkDeviceForPermission(device)) break;
                else continue;
            }

            if (mRFIDReader.isUsbDevice(device)) {
                Logger.debug(String.format("vendor: %d product: %d", device.getVendorId(), device.getProductId()));
                mRFIDReader.setUsbDevice(device);
                if (!checkDeviceForPermission(device)) break;
            }
        }
    }

    /**
     * Returns true only if permission is already held. Otherwise it starts an asynchronous request
     * and returns false, and the result comes back through mPermissionBroadcastReceiver.
     */
    private boolean checkDeviceForPermission(UsbDevice device) {
        // we found a device but do we have permission?
        boolean hasPermission = false;
        if (!mUsbManager.hasPermission(device)) {
            Logger.debug("requesting permission for device: " + device.getDeviceName());
            // no? let's request it from the user
            registerBroadcastReceiver();
            PendingIntent permissionIntent =
                    PendingIntent.getBroadcast(mContext, 0,
                            new Intent(ACTION_USB_PERMISSION), 0);

            mUsbManager.requestPermission(device, permissionIntent);
        } else {
            Logger.debug("device permission already granted: " + device.getDeviceName());
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * Handles one reply and then unregisters, so each request registers the receiver afresh.
     * init() runs only when permission was granted; a denied device is not asked for again.
     */
    private final BroadcastReceiver mPermissionBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            // unregister the receiver after we receive the action we're looking for
            mContext.unregisterReceiver(this);

            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                init();
            }
        }
    };

    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.EXTRA_PERMISSION_GRANTED);
        mContext.registerReceiver(mPermissionBroadcastReceiver, filter);
    }
}
