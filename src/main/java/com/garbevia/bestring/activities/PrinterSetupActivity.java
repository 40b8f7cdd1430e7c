/*
 * Lets the user find a receipt printer on the network, pick one and save it, and shows the saved
 * printer's name, address and status. The search button opens a cancellable progress dialog and
 * starts a SearchStarPrintersTask. Its callback either reports that no printers were found or
 * opens a selection dialog, and the chosen printer is saved through StarPrinterUtilities and shown
 * in the info panel. NFC foreground dispatch is set up in onResume and released in onPause under
 * the same two checks, so the calls stay paired.
 */
package com.garbevia.bestring.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.asynctask.SearchStarPrintersTask;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.DeviceNFCReader;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.interfaces.CheckStarPrinterStatusListener;
import com.garbevia.bestring.interfaces.ProgressIndicatorDialogListener;
import com.garbevia.bestring.interfaces.SearchStarPrintersTaskListener;
import com.garbevia.bestring.interfaces.StarPrinterSelectionDialogListener;
import com.garbevia.bestring.userinterface.PrinterSelectionDialog;
import com.garbevia.bestring.userinterface.ProgressIndicatorDialog;
import com.garbevia.bestring.utilities.RFIDUtilities;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;

import java.util.ArrayList;

import javax.inject.Inject;

public class PrinterSetupActivity extends BestRingActivity
    implements View.OnClickListener,SearchStarPrintersTaskListener,
    StarPrinterSelectionDialogListener,CheckStarPrinterStatusListener,
    ProgressIndicatorDialogListener
{

  /**
   * Injected in onCreate; isRFIDEnabled on it gates the keep-screen-on flag and the NFC dispatch
   * calls in onResume and onPause.
   */
  @Inject ClientProducts  mClientProducts;

    private Button searchPrinterButton = null;
    private Button settingsButton = null;
    private TextView printerName = null;
    private TextView printerIPAddress = null;
    private TextView printerStatus = null;
    private String updatedPrinterStatus = null;
    private RelativeLayout printerInfoRL = null;

    /**
     * The current search task and its progress dialog; both are replaced on each search button
     * click, and the cancel handler acts on the latest pair.
     */
    private SearchStarPrintersTask searchPrintersTask = null;
    private ProgressIndicatorDialog pid = null;

    private PrinterSelectionDialog printerSelectionDialog = null;

    @Override
  public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    ((BestRingApp) getApplication()).inject(this);
        setContentView(R.layout.activity_printer_setup);

        // The screen is kept on only when the client uses RFID and external RFID is enabled.
        if(mClientProducts.isRFIDEnabled())
        {
          if(RFIDUtilities.isExternalRFIDEnabled() == true)
            {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        ReceiptPrinter printer;

    printerInfoRL = (RelativeLayout) findViewById(R.id.printerInfoRL);

    searchPrinterButton = (Button) findViewById(R.id.searchPrintersButton);
        searchPrinterButton.setOnClickListener(this);

    settingsButton = (Button) findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(this);

    printerName = (TextView) findViewById(R.id.printerNameValue);
    printerIPAddress = (TextView) findViewById(R.id.printerIPAddressValue);
    printerStatus = (TextView) findViewById(R.id.printerStatusValue);

        // Loads the saved printer; when one exists the panel shows its name and address, otherwise
        // the panel is hidden. Status is not filled here and only appears after a selection or a
        // status check.
        printer = StarPrinterUtilities.getPrinterInfo(this);

    if(printer != null){

      if (printerInfoRL.getVisibility() == View.INVISIBLE)
        {
        printerInfoRL.setVisibility(View.VISIBLE);
        }

        if (printerIPAddress != null)
        {
            printerIPAddress.setText(printer.getIpAddress());
        }

        if (printerName != null)
        {
            printerName.setText(printer.getPrinterName());
        }
    }else{
      printerInfoRL.setVisibility(View.INVISIBLE);
    }
    }

  /**
   * Empty override: new intents delivered to this activity are dropped without calling the base
   * class.
   */
  @Override
  protected void onNewIntent(Intent intent)
  {
  }

  // Release the NFC foreground dispatch when the activity leaves the foreground
  @Override
  protected void onPause()
  {
    super.onPause();

    // Check for RFID capabilities before running the foreground dispatch code
    if(mClientProducts.isRFIDEnabled() != false)
    {
      if(RFIDUtilities.isInternalRFIDEnabled() == true)
      {
        DeviceNFCReader.stopForegroundDispatch(this, NfcAdapter.getDefaultAdapter(this));
      }
    }
  }

  // Set up the NFC foreground dispatch each time the activity comes into focus
  @Override
  public void onResume()
  {
    super.onResume();

    if(mClientProducts.isRFIDEnabled() != false)
    {
      if(RFIDUtilities.isInternalRFIDEnabled() == true)
      {
        DeviceNFCReader.setupForegroundDispatch(this, NfcAdapter.getDefaultAdapter(this));
      }
    }
  }

  @Override
  protected void onStart()
  {
      super.onStart();
  }

    @Override
  protected void onStop(){
        super.onStop();
    }

    @Override
  public void checkStatusComplete(String status){
      // The reported status is stored and, when the status view was found, displayed.
      updatedPrinterStatus = status;
      if(printerStatus != null){
        printerStatus.setText(status);
      }
    }

  @Override
  public void pidCancelButtonClicked(ProgressIndicatorDialog pid){

    // Cancelling dismisses the progress dialog and calls cancel(true), which may interrupt the
    // running search thread.
    if(this.pid != null){
      this.pid.dismiss();
    }

    if(searchPrintersTask != null){
            searchPrintersTask.cancel(true);
        }
    }

  @Override
  public void searchPrintersComplete(ArrayList<ReceiptPrinter> printers){

    if(pid != null){
      pid.dismiss();
        }

    // An empty result shows a notice with an OK button; otherwise the list goes to a selection
    // dialog, whose choice arrives in printerSelectionComplete.
    if(printers.size() == 0){
      AlertDialog.Builder noPrinterDialog = new AlertDialog.Builder(this);
      noPrinterDialog.setMessage("No Printers Were Found Online");
      noPrinterDialog.setTitle("NO PRINTERS");
      noPrinterDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

      noPrinterDialog.show();

    }else{
        printerSelectionDialog = new PrinterSelectionDialog(this, printers);
      printerSelectionDialog.setListener(this);
        printerSelectionDialog.show();
    }
    }

    @Override
  public void printerSelectionComplete(ReceiptPrinter printer){

        // The choice is saved before the views are updated, so getPrinterInfo in a later onCreate
        // shows this printer; the panel is made visible because it is hidden when no printer was
        // saved.
        StarPrinterUtilities.savePrinterInfo(this, printer);

        if(printerName != null){
            printerName.setText(printer.getPrinterName());
        }

        if(printerStatus != null){
            printerStatus.setText(printer.getPrinterStatus());
        }

        if(printerIPAddress != null){
            printerIPAddress.setText(printer.getIpAddress());
        }

        printerInfoRL.setVisibility(View.VISIBLE);

    }

    @Override
  public void onClick(View v) {

    // The search button is matched by its view's id and the settings button by its resource id;
    // each search creates a new progress dialog and task and passes "TCP:" as the task's argument.
    if (v.getId() == searchPrinterButton.getId())
    {
        pid = new ProgressIndicatorDialog(this);
      TextView progressDes = (TextView) pid.findViewById(R.id.progressIndicatorDescript);
        progressDes.setText("Searching Printers");
        pid.setProgressIndicatorDialogListener(this);
        pid.show();

        searchPrintersTask = new SearchStarPrintersTask(this);
        searchPrintersTask.setListener(this);
        searchPrintersTask.execute("TCP:");
    }
    else if(v.getId() == R.id.settingsButton)
    {
      finish();
      }
    }
}
