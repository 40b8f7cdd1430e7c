/*
 * Shows a test screen with four buttons that start and stop a card reader and an RFID reader, and
 * shows what each reader reads in its own text view. onCreate binds the views, then builds the
 * device manager with one payload listener per reader. onDestroy releases the manager.
 */
package com.dorrolor.tools.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.dorrolor.tools.R;
import com.dorrolor.tools.devices.BounceDeviceManager;
import com.dorrolor.tools.devices.BouncePeripheral;
import com.dorrolor.tools.holdr.Holdr_ActivityTest;

public class TestActivity extends Activity implements
        Holdr_ActivityTest.Listener {
    private Holdr_ActivityTest mHoldr;

    private BounceDeviceManager mDeviceManager;

    /**
     * Card-reader payloads arrive here on the main thread, because CardReaderPeripheral's default
     * open() observes on AndroidSchedulers.mainThread(), so the view can be set directly.
     */
    private BouncePeripheral.PayloadListener mCardListener = new BouncePeripheral.PayloadListener() {
        @Override
        public void onPayloadRead(String payload) {
            mHoldr.cardNumber.setText(payload);
        }
    };

    private BouncePeripheral.PayloadListener mRfidListener = new BouncePeripheral.PayloadListener() {
        @Override
        public void onPayloadRead(String payload) {
            mHoldr.rfidTag.setText(payload);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        // This must follow setContentView so the holder finds the inflated views that both
        // listeners write into.
        mHoldr = new Holdr_ActivityTest(findViewById(android.R.id.content));
        mHoldr.setListener(this);

        mDeviceManager = new BounceDeviceManager(this, mCardListener, mRfidListener);
    }

    @Override
    protected void onDestroy() {
        // Stops both readers and unregisters any pending permission receiver while this context is
        // still alive.
        mDeviceManager.release();
        super.onDestroy();
    }

    @Override
    public void onStartCardReaderClick(Button startCardReader) {
        mDeviceManager.startCardReader();
    }

    @Override
    public void onStopCardReaderClick(Button stopCardReader) {
        mDeviceManager.stopCardReader();
    }

    @Override
    public void onStartRfidReaderClick(Button startRfidReader) {
        mDeviceManager.startRfidReader();
    }

    @Override
    public void onStopRfidReaderClick(Button stopRfidReader) {
        mDeviceManager.stopRfidReader();
    }
}
