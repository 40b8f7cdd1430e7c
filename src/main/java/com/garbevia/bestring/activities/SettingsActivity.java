/*
 * Settings menu with four buttons. Printer setup and last transaction start their own activities,
 * menu closes the screen, and RFID lookup opens a code-entry dialog whose positive button starts
 * RFIDLookupActivity. The RFID lookup button is shown, and NFC foreground dispatch is held while
 * resumed, only when ClientProducts reports RFID enabled; dispatch also requires internal RFID to
 * be enabled. Tag intents delivered here reach an empty onNewIntent and have no effect.
 */
package com.garbevia.bestring.activities;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.garbevia.bestring.R;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.DeviceNFCReader;
import com.garbevia.bestring.interfaces.SingleFieldEntryDialogListener;
import com.garbevia.bestring.userinterface.SingleFieldEntryDialog;
import com.garbevia.bestring.utilities.RFIDUtilities;

import javax.inject.Inject;

public class SettingsActivity extends BestRingActivity implements
        View.OnClickListener, SingleFieldEntryDialogListener {

    @Inject
    ClientProducts mClientProducts;

    private Button lastTransactionButton    = null;
    private Button printerSetupButton       = null;
    private Button menuButton               = null;
    private Button rfidLookupButton         = null;

    private SingleFieldEntryDialog adminCodeDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((BestRingApp) getApplication()).inject(this);

        setContentView(R.layout.settings);

        printerSetupButton = (Button) findViewById(R.id.printerSetupButton);
        printerSetupButton.setOnClickListener(this);

        menuButton = (Button) findViewById(R.id.menuButton);
        menuButton.setOnClickListener(this);

        rfidLookupButton = (Button) findViewById(R.id.rfidLookupButton);
        rfidLookupButton.setOnClickListener(this);

        lastTransactionButton = (Button) findViewById(R.id.lastTransactionButton);
        lastTransactionButton.setOnClickListener(this);

        // This is the only place the lookup button is made visible; otherwise it keeps its
        // visibility from the layout.
        if (mClientProducts.isRFIDEnabled()) {
            rfidLookupButton.setVisibility(View.VISIBLE);

            // With an external reader in use, the screen is kept on while this window is shown.
            if (RFIDUtilities.isExternalRFIDEnabled()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Foreground dispatch sends tag intents here, and the empty body drops them, so scanning on
     * this screen does nothing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The same two checks as onResume, so dispatch is stopped only when it was set up.
        if (mClientProducts.isRFIDEnabled()) {
            if (RFIDUtilities.isInternalRFIDEnabled()) {
                DeviceNFCReader.stopForegroundDispatch(this, NfcAdapter.getDefaultAdapter(this));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mClientProducts.isRFIDEnabled()) {
            if (RFIDUtilities.isInternalRFIDEnabled()) {
                DeviceNFCReader.setupForegroundDispatch(this, NfcAdapter.getDefaultAdapter(this));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.printerSetupButton)
        {
            Intent i = new Intent(this, PrinterSetupActivity.class);
            startActivity(i);
        }
        else if (v.getId() == menuButton.getId())
            finish();
        else if (v.getId() == rfidLookupButton.getId()) {
            // Each click builds a new dialog and replaces the field, so only the newest dialog
            // matches the identity checks in the callbacks.
            adminCodeDialog = new SingleFieldEntryDialog(this, "ENTER RFID LOOKUP CODE", "",
                    mClientProducts);
            adminCodeDialog.setRFIDLookupCode(true);
            adminCodeDialog.setListener(this);
            adminCodeDialog.show();
        } else if (v.getId() == lastTransactionButton.getId()) {
            Intent intent = new Intent(this, LastTransactionActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void sfedPositiveButtonClicked(String fieldContents,
                                          SingleFieldEntryDialog dialog) {

        // The reference check limits this to the lookup-code dialog; the positive button dismisses
        // it and opens the lookup screen.
        if (dialog == adminCodeDialog) {
            adminCodeDialog.dismiss();
            Intent i = new Intent(this, RFIDLookupActivity.class);
            startActivity(i);
        }
    }

    @Override
    public void sfedNegativeButtonClicked(SingleFieldEntryDialog dialog) {
        // Cancelling only dismisses the dialog and leaves this screen as it was.
        if (dialog == adminCodeDialog)
            adminCodeDialog.dismiss();
    }
}
