/*
 * Runs the login screen: the user enters a client code and clerk ID, and when both pass their
 * checks they are stored in the injected LoginInfo and ClientMenuActivity is opened. On creation
 * the activity hands the NFC adapter and Wi-Fi MAC address to shared utility classes, loads the
 * clerk ID list, and starts a background sync. The visibility of the sync progress spinner also
 * serves as a guard against overlapping syncs. The text watcher keeps the login button enabled
 * only while both fields have the required lengths. onResume clears both fields, so every return
 * to this screen starts a fresh login.
 */
package com.garbevia.bestring.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dorrolor.tools.devices.BounceDeviceManager;
import com.garbevia.bestring.R;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.datamodel.ClerkIDs;
import com.garbevia.bestring.datamodel.DeviceNFCReader;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.holdr.Holdr_ActivityLogin;
import com.garbevia.bestring.sync.SyncManager;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.Logger;
import com.garbevia.bestring.utilities.RFIDUtilities;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.inject.Inject;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class LoginActivity extends BestRingActivity implements View.OnKeyListener,TextWatcher,Holdr_ActivityLogin.Listener
{

  /**
   * Filled by the injection call in onCreate; onLoginButtonClick writes the accepted client code
   * and clerk ID into it, so injection must happen before any login.
   */
  @Inject LoginInfo		loginInfo;

  /**
   * Mirrors the login button's enabled state and is kept in step wherever the button is enabled or
   * disabled.
   */
  private boolean loginEnabled = false;
  private String clientCode = null;
  private String clerkID = null;
  /**
   * Shared list of valid clerk IDs, initialised in onCreate; its getIDLength() sets the minimum
   * clerk ID length needed to enable login.
   */
  private ClerkIDs clerkIDs = null;

  private Holdr_ActivityLogin mHoldr;

  /**
   * Held so onDestroy can unsubscribe from a running sync; each new sync replaces it.
   */
  private Subscription mSyncSubscription;
  private SyncManager mSyncManager;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    ((BestRingApp) getApplication()).inject(this);

    setContentView(R.layout.activity_login);

    // The holder binds views from the inflated content, so it must be built after setContentView;
    // registering this activity as its listener sends the login and sync button clicks to the
    // methods below.
    mHoldr = new Holdr_ActivityLogin(findViewById(android.R.id.content));
    mHoldr.setListener(this);

    NfcAdapter nfcAdapter = null;
    WifiManager wifiManager = null;
    String macAddress = null;
    String versionName = null;
    String compoundTitle = null;

    nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    RFIDUtilities.setNFCAdapter(nfcAdapter);
    wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
    macAddress = wifiManager.getConnectionInfo().getMacAddress();
    GeneralUtilities.setMacAddress(macAddress);

    // Login starts disabled; only afterTextChanged or onKey enable it once both fields reach the
    // required lengths.
    mHoldr.loginButton.setEnabled(false);

    mHoldr.loginClientCode.addTextChangedListener(this);
    mHoldr.loginClerkID.addTextChangedListener(this);
    versionName = "Version 4.5";
    compoundTitle = getString(R.string.app_short_name) + " " + versionName;
    mHoldr.titleTextView.setText(compoundTitle);

    // init needs a Context and must run before the text handlers and onLoginButtonClick call into
    // this instance for ID length and validity.
    clerkIDs = ClerkIDs.getInstance();
    clerkIDs.init(this);

    BounceDeviceManager bounceDevice = new BounceDeviceManager(this, null, null);

    // When the bounce device manager reports a USB card reader, the swiper label shows HID mode;
    // otherwise the label keeps its layout text.
    if(bounceDevice.getCardReader().getUsbDevice() != null)
    {
      mHoldr.swiperCfgTextView.setText("Swiper Mode: HID");
    }

    // Keep the screen on while this activity is shown
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // The sync manager must exist before setLastSyncDate and the first sync, both of which use it;
    // calling the click handler with a null button starts a sync as soon as the screen is created.
    mSyncManager = new SyncManager(this);
    setLastSyncDate();
    onSyncButtonClick(null);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 1 is the code used when launching ClientMenuActivity from onLoginButtonClick.
    if(requestCode == 1)
    {
      Logger.debug("Result Code :" + resultCode);

      switch(resultCode)
      {
        case RESULT_OK:
        {

          break;
        }

        // On cancel, an exception text containing FileNotFoundException is reported as an
        // unauthorized client code, and any other exception text gets a generic error; a cancel
        // with no exception extra shows nothing.
        case RESULT_CANCELED:
        {
          if(data != null && data.hasExtra("exception"))
          {
            if(data.getStringExtra("exception").indexOf("FileNotFoundException") > -1)
            {
              GeneralUtilities.showOKAlert(this, "UNAUTHORIZED CLIENT CODE", "Login Error");
            }
            else
            {
              GeneralUtilities.showOKAlert(this, "Check Product File, UNKNOWN ERROR.", "Error Launching Client List");
            }
          }
          break;
        }
      }
    }
  }

  // Release the NFC foreground dispatch when the activity leaves the foreground
  @Override
  protected void onPause()
  {
    super.onPause();

    // Check for RFID capabilities before running the foreground dispatch code
    if(RFIDUtilities.isInternalRFIDEnabled() == true)
    {
      DeviceNFCReader.stopForegroundDispatch(this, NfcAdapter.getDefaultAdapter(this));
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Each time the screen returns to the foreground, including after the client menu finishes,
    // both fields are cleared and login is disabled, so the codes must be entered again.
    mHoldr.loginClientCode.setText("");
    mHoldr.loginClerkID.setText("");
    mHoldr.loginButton.setEnabled(false);
    loginEnabled = false;

    mHoldr.loginClientCode.requestFocus();
    // Focus moves to the client code field before the input method is asked to show the soft
    // keyboard for it.
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(mHoldr.loginClientCode, 0);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
  }

  @Override
  public void onDestroy()
  {
    // Unsubscribing stops the sync callbacks from touching this activity's views after it is
    // destroyed.
    if(mSyncSubscription != null)
    {
      mSyncSubscription.unsubscribe();
    }

    super.onDestroy();
  }

  @Override
  public void onBackPressed()
  {
    // Back press asks for confirmation; only the positive button finishes the activity, and the
    // negative button just closes the dialog.
    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

    alertBuilder.setTitle("Really Exit ?")
        .setMessage("Are you sure you want to exit ?")
        .setNegativeButton(android.R.string.no, null)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            LoginActivity.this.finish();
          }
        }).create().show();

  }

  @Override
  public void onLoginButtonClick(Button loginButton)
  {
    Intent			i;

    clientCode = mHoldr.loginClientCode.getText().toString();
    clerkID = mHoldr.loginClerkID.getText().toString();
    // An empty clerk ID falls back to "0000", which must still pass isClerkIDValid below.
    if(clerkID.length() == 0)
    {
      clerkID = "0000";
    }

    // The client code is checked first; on failure only that field is cleared, so a valid clerk ID
    // stays entered.
    if(isClientCodeIdValid(clientCode) == false)
    {
      mHoldr.loginClientCode.setText("");
      mHoldr.loginButton.setEnabled(false);
      GeneralUtilities.showOKAlert(this, getString(R.string.msg_invalid_client_code), getString(R.string.dlg_title_login_error));
    }
    else if(clerkIDs.isClerkIDValid(clerkID) == false)
    {
      mHoldr.loginClerkID.setText("");
      mHoldr.loginButton.setEnabled(false);
      GeneralUtilities.showOKAlert(this, getString(R.string.msg_invalid_clerk_id), getString(R.string.dlg_title_login_error));
    }
    else
    {
      // Both values are stored in the injected LoginInfo before ClientMenuActivity is started with
      // request code 1.
      loginInfo.setClientCode(clientCode);
      loginInfo.setClerkID(clerkID);

      i = new Intent(this, ClientMenuActivity.class);
      startActivityForResult(i, 1);
    }
  }

  @Override
  public void onSyncButtonClick(FrameLayout syncButton)
  {
    // A visible progress indicator marks a sync in progress, so further clicks are ignored until
    // the completion or error handler hides it again.
    if(mHoldr.syncProgress.getVisibility() != View.VISIBLE)
    {
      mHoldr.syncProgress.setVisibility(View.VISIBLE);
      mHoldr.syncLabel.setVisibility(View.INVISIBLE);

      // The sync runs on the AsyncTask thread pool and its results are delivered on the main
      // thread, so the handlers can update views; each emitted File is only logged.
      mSyncSubscription = mSyncManager
          .sync()
          .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
          .observeOn(AndroidSchedulers.mainThread())
          .doOnCompleted(new Action0()
          {
            @Override
            public void call()
            {
              // Completion restores the sync label, refreshes the last-sync text and shows a short
              // toast.
              mHoldr.syncProgress.setVisibility(View.INVISIBLE);
              mHoldr.syncLabel.setVisibility(View.VISIBLE);

              setLastSyncDate();

              Toast.makeText(LoginActivity.this, "Sync complete", Toast.LENGTH_SHORT).show();
            }
          })
          .subscribe(new Action1<File>()
          {
            @Override
            public void call(File file)
            {
              Logger.debug("finished syncing: " + file.getName());
            }
          }, new Action1<Throwable>()
          {
            @Override
            public void call(Throwable throwable)
            {
              // On error the indicator is also hidden, so a new sync can be started; the error is
              // shown in a dialog and logged.
              mHoldr.syncProgress.setVisibility(View.INVISIBLE);
              mHoldr.syncLabel.setVisibility(View.VISIBLE);

              new AlertDialog.Builder(LoginActivity.this)
                  .setTitle(R.string.sync_error_title)
                  .setMessage(R.string.sync_error_message)
                  .setPositiveButton(R.string.ok, null)
                  .create()
                  .show();

              Logger.error(throwable);
            }
          });
    }

  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event)
  {
    boolean consumeKeypress = false;

    // Applies the same rule as afterTextChanged, except that the client code needs more than three
    // characters rather than exactly four; the key is never consumed, because this always returns
    // false.
    String clientCode = mHoldr.loginClientCode.getText().toString();
    String clerkID = mHoldr.loginClerkID.getText().toString();
    int clerkIDLength = 0;

    if((clientCode != null) && (clerkID != null))
    {
      clerkIDLength = clerkIDs.getIDLength();

      if((clientCode.length() > 3) && (clerkID.length() >= clerkIDLength))
      {
        mHoldr.loginButton.setEnabled(true);
        loginEnabled = true;
      }
      else
      {
        mHoldr.loginButton.setEnabled(false);
        loginEnabled = false;
      }
    }

    return consumeKeypress;
  }

  @Override
  public void afterTextChanged(Editable s)
  {
    String clientCode = mHoldr.loginClientCode.getText().toString();
    String clerkID = mHoldr.loginClerkID.getText().toString();
    int clerkIDLength = 0;

    if((clientCode != null) && (clerkID != null))
    {
      clerkIDLength = clerkIDs.getIDLength();

      // Both fields share this watcher, so an edit to either one re-runs the check. Login is
      // enabled only when the client code has exactly four characters and the clerk ID is at least
      // getIDLength() long. For example, with an ID length of 4, code AB12 with clerk 123 stays
      // disabled, and with clerk 1234 it is enabled.
      if((clientCode.length() == 4) && (clerkID.length() >= clerkIDLength))
      {
        mHoldr.loginButton.setEnabled(true);
        loginEnabled = true;
      }
      else
      {
        mHoldr.loginButton.setEnabled(false);
        loginEnabled = false;
      }
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after)
  {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count)
  {

  }

  private void setLastSyncDate()
  {
    Date lastSyncDate = mSyncManager.getLastSyncDate();
    if(lastSyncDate != null)
    {
      // The date shows as month/day/two-digit year with 24-hour time, using the US locale so the
      // format does not vary with device settings; with no recorded sync the label is left
      // unchanged.
      DateFormat dateFormatter = new SimpleDateFormat("MM/dd/yy, HH:mm:ss", Locale.US);
      mHoldr.lastSyncTextView.setText("Last Sync :" + dateFormatter.format(lastSyncDate));
    }
  }

  // A client code is valid when its menu file exists in local storage
  private boolean isClientCodeIdValid(String clientCode)
  {
    // The code is inserted directly into the file name; for example, AB12 is accepted only if
    // menulist_AB12.xml exists under getFilesDir().
    String localMenuFileName = "menulist_" + clientCode + ".xml";
    File localFile = new File(getFilesDir(), localMenuFileName);
    return localFile.exists();
  }

}
