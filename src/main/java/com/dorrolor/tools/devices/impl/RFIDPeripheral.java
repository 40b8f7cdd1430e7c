package com.dorrolor.tools.devices.impl;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Handler;

import com.acs.smartcard.Reader;
import com.dorrolor.tools.devices.BouncePeripheral;
import com.dorrolor.tools.logger.Logger;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The ACS USB RFID reader. While open it reads the UID of each card presented and hands it to the
 * listener on the handler's thread, as upper-case hex with no separators (the same text the phone's
 * own NFC reader gives).
 */
public class RFIDPeripheral extends BouncePeripheral {

    /**
     * GET DATA for the UID of the card in the field (PC/SC pseudo-APDU FF CA 00 00 00).
     */
    private static final byte[] GET_UID = {(byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00};

    /**
     * The longest UID (10 bytes) and the 2-byte status word.
     */
    private static final int UID_BUFFER_SIZE = 10 + 2;

    private final Reader mReader;

    private final Handler mHandler;

    /**
     * Written by open and close on the caller's thread and read by the loop on a pool thread;
     * volatile lets the loop see the flag cleared by close.
     */
    private volatile boolean mIsOpen;

    /**
     * The Reader was made with the same UsbManager, so only the Reader is kept.
     */
    public RFIDPeripheral(UsbManager usbManager, Reader reader, Handler handler, PayloadListener listener) {
        super(listener);
        mReader = reader;
        mHandler = handler;
    }

    @Override
    public boolean isUsbDevice(UsbDevice device) {
        // A null device is never supported, and isSupported is not asked about it.
        return device != null && mReader.isSupported(device);
    }

    /**
     * Opens the reader on the device given by setUsbDevice and starts the read loop. Without a
     * device, or when already open, it does nothing.
     */
    @Override
    public void open(UsbManager usbManager) {
        // Without this guard, a second open would start a second read loop on the same reader.
        if (getUsbDevice() != null && !mIsOpen) {
            mReader.open(getUsbDevice());
            mIsOpen = true;

            getCardUids()
                    .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR)) // the read loop blocks, so keep it off the UI thread
                    .observeOn(AndroidSchedulers.handlerThread(mHandler))
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String uid) {
                            // The listener is read again for each card, so it may change or be
                            // cleared while the reader is open.
                            if (getListener() != null) {
                                getListener().onPayloadRead(uid);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // A failure thrown inside the read loop arrives here and ends the
                            // reads. It is only logged.
                            Logger.error(throwable);
                        }
                    });
        }
    }

    @Override
    public void close() {
        // Closing the reader ends a read that is waiting for a card, and with the flag cleared the
        // loop stops.
        mIsOpen = false;
        mReader.close();
    }

    /**
     * Blocking read loop that emits the UID of each card presented. It completes when the reader
     * is closed.
     */
    private Observable<String> getCardUids() {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // Starting at 0 lets the first pass run. A negative result from transmit ends the
                // loop.
                int len = 0;
                while (mIsOpen && len >= 0) {
                    byte[] response = new byte[UID_BUFFER_SIZE];
                    len = mReader.transmit(0, GET_UID, GET_UID.length, response, response.length);
                    // The UID is followed by the status word 90 00 when the read succeeded.
                    if (len > 2 && response[len - 2] == (byte) 0x90 && response[len - 1] == 0x00) {
                        Logger.debug("got rfid uid!");
                        StringBuilder uid = new StringBuilder();
                        // The last two bytes are the status word. For example, a 9-byte response
                        // carries a 7-byte UID, which gives 14 hex characters.
                        for (int i = 0; i < len - 2; i++) {
                            // %02X keeps the leading zero of 0x0A as "0A". A negative byte such as
                            // 0xCA prints as "CA", not as a sign-extended int.
                            uid.append(String.format("%02X", response[i]));
                        }
                        subscriber.onNext(uid.toString());
                    } else {
                        Logger.debug("not this time");
                    }
                }

                // Reached once the reader is closed or transmit returns a negative length.
                subscriber.onCompleted();
            }
        });
    }

}
