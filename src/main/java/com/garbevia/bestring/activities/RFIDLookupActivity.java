/*
 * Screen that reads an RFID wristband tag and shows the record stored for it. A tag can come from
 * a USB reader through BounceDeviceManager or from the device's NFC adapter through foreground
 * dispatch. Both sources end in mRfidListener.onPayloadRead, because onNewIntent forwards each NFC
 * intent's UID to it. The listener looks the UID up in the current event's RFID table, parses the
 * stored XML, and then shows either the info grid or a "not found" message. Reading starts in
 * onResume and stops in onPause, and mClientProducts must be injected in onCreate before any
 * payload can be handled.
 */
package com.garbevia.bestring.activities;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import com.dorrolor.tools.devices.BounceDeviceManager;
import com.dorrolor.tools.devices.BouncePeripheral;
import com.garbevia.bestring.R;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.DeviceNFCReader;
import com.garbevia.bestring.datamodel.RFIDWristbandInfo;
import com.garbevia.bestring.sqlitedatabase.RFIDDBManager;
import com.garbevia.bestring.utilities.GeneralUtilities;

import javax.inject.Inject;

public class RFIDLookupActivity extends BestRingActivity implements
        View.OnClickListener {

    /**
     * Filled by the application's object graph in onCreate; the listener reads the event name from
     * it to pick the tag table.
     */
    @Inject
    ClientProducts mClientProducts;

    private TextView scanTV               = null;
    private TextView uidTV                = null;
    private TextView pinTV                = null;
    private TextView regStatusTV          = null;
    private TextView emailAddressTV       = null;
    private TextView emailReceiptFreqTV   = null;

    private GridLayout rfidLookupGL       = null;

    private Button settingsButton         = null;

    private BounceDeviceManager mDeviceManager;
    private NfcAdapter mNfcAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((BestRingApp) getApplication()).inject(this);

        setContentView(R.layout.activity_rfid_lookup);

        settingsButton = (Button) findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(this);

        scanTV = (TextView) findViewById(R.id.scanTagTV);


        rfidLookupGL = (GridLayout) findViewById(R.id.rfidInfoGL);

        uidTV               = (TextView) rfidLookupGL.findViewById(R.id.tagIDValue);
        pinTV               = (TextView) rfidLookupGL.findViewById(R.id.pinValue);
        regStatusTV         = (TextView) rfidLookupGL.findViewById(R.id.regStatusValue);
        emailAddressTV      = (TextView) rfidLookupGL.findViewById(R.id.rfidEmailAddressValue);
        emailReceiptFreqTV  = (TextView) rfidLookupGL.findViewById(R.id.rfidEmailFreqValue);

        // mRfidListener is a field initializer, so it is already set here; the USB reader delivers
        // its payloads to it.
        mDeviceManager = new BounceDeviceManager(this, null, mRfidListener);
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // The message replaces the prompt only when neither reader exists; if either one is
        // present, the layout's own text stays.
        if (mDeviceManager.getRfidReader().getUsbDevice() == null &&
            mNfcAdapter == null)
            scanTV.setText("There is no RFID reader connected. Cannot scan RFID Tag");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with stopRfidReader in onPause, so the USB reader runs only while this screen is
        // in the foreground.
        mDeviceManager.startRfidReader();

        // While this is enabled, NFC tag intents go to this activity and arrive in onNewIntent.
        if (mNfcAdapter != null)
            DeviceNFCReader.setupForegroundDispatch(this, mNfcAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();

        mDeviceManager.stopRfidReader();

        if (mNfcAdapter != null)
            DeviceNFCReader.stopForegroundDispatch(this, mNfcAdapter);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The UID goes straight to the listener, which ignores a null or empty value.
        String uid = DeviceNFCReader.handleIntent(intent);

        mRfidListener.onPayloadRead(uid);
    }

    private BouncePeripheral.PayloadListener mRfidListener = new BouncePeripheral.PayloadListener() {
        @Override
        public void onPayloadRead(String value) {
            // TextUtils.isEmpty is true for both null and "", so an unreadable scan leaves the
            // screen unchanged.
            if (!TextUtils.isEmpty(value))
            {
                // The table name comes from the event name, so only tags stored for the current
                // event can be found.
                String tableName = GeneralUtilities.getRFIDTableName(mClientProducts.getEventName());
                // The manager opens the event's table, the one getTagInfo queries.
                RFIDDBManager dbManager = new RFIDDBManager(RFIDLookupActivity.this,
                        tableName);

                String rwiXML = dbManager.getTagInfo(value, tableName);
                // The database is closed before parsing, which is fine because the result is
                // already held as a string.
                dbManager.close();

                // A missing row (null XML) and XML that fails to parse (null rwi) both show the
                // same "TAG NOT FOUND" message with the scanned UID.
                if (rwiXML != null) {
                    RFIDWristbandInfo rwi = RFIDWristbandInfo.parseFromXML(rwiXML);

                    if (rwi != null) {
                        rfidLookupGL.setVisibility(View.VISIBLE);
                        scanTV.setVisibility(View.GONE);

                        // Only the value 0 maps to DE-REGISTERED or NONE; any other value, such as
                        // 1 or 2, shows REGISTERED or EVERY TRANSACTION.
                        String regStatus = rwi.getStatus() == 0 ? "DE-REGISTERED" : "REGISTERED";
                        String emailFrequency = rwi.getEmailFrequency() == 0 ? "NONE" :"EVERY TRANSACTION";

                        uidTV.setText(value);
                        pinTV.setText(getDisplayPin(rwi.getPin()));
                        regStatusTV.setText(regStatus);
                        emailAddressTV.setText(rwi.getEmailAddress());
                        emailReceiptFreqTV.setText(emailFrequency);
                    } else {
                        rfidLookupGL.setVisibility(View.GONE);
                        scanTV.setVisibility(View.VISIBLE);
                        scanTV.setText("TAG NOT FOUND UID: " + value);
                    }
                } else {
                    rfidLookupGL.setVisibility(View.GONE);
                    scanTV.setVisibility(View.VISIBLE);
                    scanTV.setText("TAG NOT FOUND UID: " + value);
                }
            }
        }
    };

    /**
     * Masks the first two characters and keeps the length; for example "1234" becomes "XX34". The
     * PIN must have at least two characters, or substring(2) throws.
     */
    private CharSequence getDisplayPin(String pinString) {
        StringBuilder sb = new StringBuilder();

        sb.append("X").append("X").append(pinString.substring(2));

        return sb.toString();
    }

    @Override
    public void onClick(View v) {
        // Only the settings button is registered with this listener, and it closes this screen.
        if (v.getId() == settingsButton.getId())
            finish();
    }
}
