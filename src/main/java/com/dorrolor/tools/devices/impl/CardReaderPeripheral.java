package com.dorrolor.tools.devices.impl;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dorrolor.tools.devices.BouncePeripheral;
import com.dorrolor.tools.logger.Logger;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class CardReaderPeripheral extends BouncePeripheral {

    /**
     * Milliseconds each bulk read waits. The read loop checks mIsOpen at least this often, so
     * close() stops it within about 3 s.
     */
    private static final int SWIPE_TIMEOUT = 3000;

    /**
     * 340 bytes per read.
     */
    private static final int SWIPE_BUFFER_SIZE = 34 * 10;

    /**
     * A device matches only when both the vendor id and the product id equal these values.
     */
    public static final int VENDOR_ID = 2049;

    public static final int PRODUCT_ID = 2;

    private volatile UsbDeviceConnection mConnection;

    private volatile boolean mIsOpen;

    public CardReaderPeripheral(PayloadListener listener) {
        super(listener);
    }

    @Override
    public boolean isUsbDevice(UsbDevice device) {
        return device != null && device.getVendorId() == VENDOR_ID
                && device.getProductId() == PRODUCT_ID;
    }

    @Override
    public void open(UsbManager usbManager) {
        open(usbManager, AndroidSchedulers.mainThread());
    }

    /**
     * open a connection to the card reader and subscribe for information
     * from it.
     * @param usbManager the android {@link UsbManager}
     * @param scheduler the scheduler the card data is delivered on
     */
    protected void open(UsbManager usbManager, Scheduler scheduler) {
        // check that we're not already open and we have a valid usb device
        if (getUsbDevice() != null && !mIsOpen) {
            // mIsOpen is set before subscribing because the read loop runs only while it is true.
            // Calling open again while open does nothing. Without a device from setUsbDevice it
            // also does nothing.
            mConnection = usbManager.openDevice(getUsbDevice());
            mIsOpen = true;

            // start subscribing for messages from the usb device
            getCardData()
                    .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR)) // the read loop blocks, so keep it off the UI thread
                    .observeOn(scheduler)
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String result) {
                            // Empty reads are dropped and never reach the listener.
                            if (!TextUtils.isEmpty(result) && getListener() != null) {
                                getListener().onPayloadRead(result);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Logger.error(throwable);
                        }
                    });
        }
    }

    @Override
    public void close() {
        // Clearing the flag ends the read loop after its current bulk transfer returns.
        mIsOpen = false;
        if (mConnection != null) {
            mConnection.close();
            mConnection = null;
        }
    }

    /**
     * Blocking read loop that emits each non-empty transfer as a String. It completes when the
     * reader is closed, or at once if there is no device, connection or endpoint.
     */
    private Observable<String> getCardData() {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // The loop keeps the connection it was started with and ends once close() or a new
                // open() replaces it.
                UsbDeviceConnection connection = mConnection;
                // basic guard
                if (getUsbDevice() != null && connection != null) {
                    UsbInterface usbInterface =
                            getUsbDevice().getInterface(0);

                    if (usbInterface != null && usbInterface.getEndpointCount() > 0) {
                        // true forces the kernel driver to detach so that this connection can read
                        // the interface.
                        connection.claimInterface(usbInterface, true);

                        while (mIsOpen && connection == mConnection) {
                            byte[] ccData = new byte[SWIPE_BUFFER_SIZE];
                            int len = connection.bulkTransfer(
                                    usbInterface.getEndpoint(0), ccData,
                                    SWIPE_BUFFER_SIZE, SWIPE_TIMEOUT);
                            // A length of 0 or less means the read timed out or failed; the loop
                            // simply tries again.
                            if (len > 0) {
                                Logger.debug("got cc data!");
                                String ccString = new String(ccData, 0, len);
                                subscriber.onNext(ccString);
                            } else {
                                Logger.debug("not this time");
                            }
                        }

                        // release and clean up
                        connection.releaseInterface(usbInterface);
                    }
                }

                subscriber.onCompleted();
            }
        });
    }

}
