/*
 * Runs the payment screen for one open tab. onCreate injects the shared models, picks the tab from
 * the intent through fillInData, and shows its items, coupon and any stored card. Card data comes
 * from a keyboard-style swipe reader in onKey, from the card peripheral listener or from the
 * manual entry dialog, is checked and is attached to the tab; tag UIDs come from the peripheral
 * RFID listener or from NFC intents. Cash and fast-cash payments pass an admin code dialog and go
 * to processTransaction, while card and RFID payments open the tip dialog, with brt holding the
 * transaction being built. Success removes the tab from openTabs, wipes it and finishes, and
 * several error callbacks reset the payment buttons; readers and NFC dispatch start in onResume
 * and stop in onPause.
 */
package com.garbevia.bestring.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrolor.tools.devices.BounceDeviceManager;
import com.dorrolor.tools.devices.BouncePeripheral;
import com.dorrolor.tools.model.CCData;
import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.ShoppingCartListItemAdapter;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.asynctask.PrintStarPrinterReceiptTask;
import com.garbevia.bestring.daos.CCInfoManager;
import com.garbevia.bestring.daos.RfidTagManager;
import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.Coupon;
import com.garbevia.bestring.datamodel.CreditCardInfo;
import com.garbevia.bestring.datamodel.DeclinedCardList;
import com.garbevia.bestring.datamodel.DeviceInfo;
import com.garbevia.bestring.datamodel.DeviceNFCReader;
import com.garbevia.bestring.datamodel.EncryptedPaymentData;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.datamodel.NFCTag;
import com.garbevia.bestring.datamodel.OpenBestRingTabs;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.datamodel.ProductItemSummary;
import com.garbevia.bestring.datamodel.RFIDWristbandInfo;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.interfaces.AddCouponListener;
import com.garbevia.bestring.interfaces.ChangeCalculatorDialogListener;
import com.garbevia.bestring.interfaces.ManualCardEntryListener;
import com.garbevia.bestring.interfaces.PrintStarPrinterReceiptTaskListener;
import com.garbevia.bestring.interfaces.ProgressIndicatorDialogListener;
import com.garbevia.bestring.interfaces.SingleFieldEntryDialogListener;
import com.garbevia.bestring.interfaces.TipDetailDialogListener;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.transaction.TransactionCounter;
import com.garbevia.bestring.transaction.TransactionManager;
import com.garbevia.bestring.transaction.TransactionManager.TransactionResponse;
import com.garbevia.bestring.userinterface.ApplyCouponDialog;
import com.garbevia.bestring.userinterface.CashPaymentChangeCalculatorDialog;
import com.garbevia.bestring.userinterface.ItemModificationDialog;
import com.garbevia.bestring.userinterface.ManualCardEntryDialog;
import com.garbevia.bestring.userinterface.PaymentCompleteDialog;
import com.garbevia.bestring.userinterface.ProgressIndicatorDialog;
import com.garbevia.bestring.userinterface.SingleFieldEntryDialog;
import com.garbevia.bestring.userinterface.TipDetailDialog;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.GeneralUtilities.RealTimeMode;
import com.garbevia.bestring.utilities.Logger;
import com.garbevia.bestring.utilities.RFIDUtilities;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Implements thirteen listener interfaces, so views and dialogs all call back into this one
 * object. Handlers that serve several sources tell them apart by comparing the passed view or
 * dialog with the fields that hold each one.
 */
public class TabPaymentActivity extends BestRingActivity implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnKeyListener, View.OnTouchListener, DialogInterface.OnDismissListener, DialogInterface.OnClickListener, ChangeCalculatorDialogListener, ManualCardEntryListener, PrintStarPrinterReceiptTaskListener, SingleFieldEntryDialogListener, AddCouponListener, ProgressIndicatorDialogListener, TipDetailDialogListener{
    private Button menuButton;
    private Button tabButton;
    private Button cashButton;
    private EditText cardNumber;
    private TextView cardName;
    private TextView cardExpiryMonth;
    private TextView cardExpiryYear;
    private ImageView ccIcon;
    /**
     * The tab being paid, chosen in onCreate by fillInData. The handlers below take its items,
     * coupon, total, status and card data from it.
     */
    private BestRingTab barTab;
    private TextView expirySlash;
    /**
     * Buffers the characters onKey collects from the swipe reader. ENTER hands the buffer to
     * processCardData and replaces it with a new builder, so the next swipe starts empty.
     */
    private StringBuilder cardDataBuilder;
    private ShoppingCart shoppingCart;
    private TextView cartSummary;
    private ListView listView;
    /**
     * Item summaries of the tab as listed on screen. onItemClick indexes it by list position, and
     * the tip and payment-complete dialogs receive it. fillInData and refreshItemList set it
     * together with the list adapter, which keeps positions and rows in step.
     */
    private ArrayList<ProductItemSummary> scrList;
    /**
     * The cash change calculator on screen, or null. It is created after a correct admin code, and
     * the cpcd callbacks dismiss or cancel it and then clear this field.
     */
    private CashPaymentChangeCalculatorDialog cpcd;
    private ReceiptPrinter printer;
    private Button applyCouponButton;
    private TextView couponName;
    private TextView couponValue;
    private ItemModificationDialog imd;
    private PaymentCompleteDialog paymentCompleteDialog;
    private SingleFieldEntryDialog emailAddressDialog;
    /**
     * Set only by the calculator's email-receipt button. It is read back when the email address
     * dialog confirms, which replays the cash payment with these counts.
     */
    private HashMap<String, Integer> denominationCount = null;
    /**
     * Change from the latest cash calculation; it is stored in brt only on the path that prints a
     * receipt.
     */
    private double changeDue = 0;
    public NumberFormat dollarFormatter = NumberFormat.getCurrencyInstance();

    private Button payWithRFIDButton;
    private Button creditButton;

    private Button authTabButton;
    private SingleFieldEntryDialog adminCodeDialog;
    private SingleFieldEntryDialog adminCodeFCDialog;
    private SingleFieldEntryDialog authDialog;
    private ProgressDialog mProgressDialog;
    private ProgressIndicatorDialog printDialog;
    private PrintStarPrinterReceiptTask printTask;
    private TipDetailDialog tipDialog;
    private Button fastCashButton;
    /**
     * Stored card holder details for the last card read, fetched by an id that joins the encrypted
     * last four digits and the encrypted last name with an underscore. displayTipDialog takes the
     * receipt email from it. The RFID payment sets it to null, so that dialog then gets an empty
     * email.
     */
    private CreditCardInfo ccInfo;
    private Button manualCCButton;
    private ManualCardEntryDialog mce;
    /**
     * Passed with the clerk id to GeneralUtilities.getOrderID to give each transaction its order
     * id.
     */
    private TransactionCounter transCounter;
    /**
     * Set by the manual entry button and passed to the tip dialogs. It is cleared when the manual
     * entry dialog is cancelled or when paymentCompleteDialogDismissed runs.
     */
    private boolean isManualCCpressed;
    private BounceDeviceManager mDeviceManager;

    /**
     * Package-private so the generated adapter in this package can assign them. All five are null
     * until onCreate asks the application to inject this activity.
     */
    @Inject TransactionManager mTransactionManager;
    @Inject DeclinedCardList mDeclinedCardList;
    @Inject ClientProducts mClientProducts;
    @Inject OpenBestRingTabs openTabs;
    @Inject LoginInfo loginInfo;
    private TextView rfidIndicatorTV;
    private RfidTagManager mTagManager;
    private CCInfoManager mCCInfoManager;
    /**
     * The transaction in progress. Each payment path builds a new one here, the success, cancel
     * and decline paths set it to null, and processTransaction's callback reads this field rather
     * than its argument.
     */
    private BestRingTransaction brt;
    private NfcAdapter mNfcAdapter;
    /**
     * The last tag read. mRfidListener fills it from the stored wristband record, and the
     * pay-with-RFID button copies its UID, PIN and email into the transaction.
     */
    NFCTag tag;

    /**
     * Injection comes right after super.onCreate because the code below reads mClientProducts,
     * loginInfo and openTabs. The view lookups must come before clearPaymentFields and fillInData,
     * which write into those views. The readers are created here and started later, in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((BestRingApp) getApplication()).inject(this);
        setContentView(R.layout.activity_tabpayment);

        // Kept for the NFC foreground dispatch that onResume sets up and onPause stops when
        // internal RFID is enabled.
        mNfcAdapter = RFIDUtilities.getNFCAdapter();
        // The print progress dialog has no cancel button. onStop and onDestroy set it to null and
        // onResume builds it again, so printing uses whichever instance is current.
        printDialog = new ProgressIndicatorDialog(this);
        printDialog.displayCancelButton(false);
        printDialog.setProgressIndicatorDialogListener(this);
        // Shared cart instance. Its order summary fills the summary line until a tab is loaded,
        // and its coupon is removed after a logged cash payment.
        shoppingCart = ShoppingCart.getInstance();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        rfidIndicatorTV = (TextView) this.findViewById(R.id.tabPaymentRfidIndicatorTV);
        menuButton = (Button) this.findViewById(R.id.tabPaymentMenuButton);
        menuButton.setOnClickListener(this);
        tabButton = (Button) this.findViewById(R.id.tabPaymentTabButton);
        tabButton.setOnClickListener(this);
        cashButton = (Button) this.findViewById(R.id.tabPaymentCashButton);
        cashButton.setOnClickListener(this);
        creditButton = (Button) this.findViewById(R.id.tabPaymentCreditButton);
        creditButton.setOnClickListener(this);
        // Hidden at start. It appears once card data is present and, on the swipe, typed and
        // stored-card paths, the tab total is above zero.
        creditButton.setVisibility(View.INVISIBLE);

        authTabButton = (Button) this.findViewById(R.id.tabPaymentAddToTabButton);
        authTabButton.setOnClickListener(this);
        authTabButton.setVisibility(View.INVISIBLE);

        payWithRFIDButton = (Button)this.findViewById(R.id.tabPaymentPayWithRFIDButton);
        payWithRFIDButton.setOnClickListener(this);
        // Shown once mRfidListener accepts a registered tag that is not declined.
        payWithRFIDButton.setVisibility(View.INVISIBLE);

        // Its click listener is attached further down only when fast cash is enabled.
        fastCashButton = (Button) this.findViewById(R.id.tabPaymentFastCashButton);
        manualCCButton = (Button)this.findViewById(R.id.tabPaymentManEntry);
        manualCCButton.setOnClickListener(this);
        manualCCButton.setVisibility(View.VISIBLE);

        cartSummary = (TextView) this.findViewById(R.id.tabPaymentCartSummaryText);
        // Starts as the cart's order summary; fillInData replaces it with the tab summary when the
        // intent names a tab.
        cartSummary.setText(shoppingCart.getOrderSummary(this));

        applyCouponButton = (Button) this.findViewById(R.id.tabPaymentApplyCouponButton);

        couponName = (TextView) this.findViewById(R.id.tabPaymentDiscountAmountText);
        couponValue = (TextView) this.findViewById(R.id.tabPaymentDiscountAmountValue);

        ccIcon = (ImageView) this.findViewById(R.id.tabPaymentCCIcon);
        ccIcon.setVisibility(View.INVISIBLE);

        listView = (ListView) this.findViewById(R.id.tabPaymentCartList);
        listView.setItemsCanFocus(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setEnabled(true);
        listView.setOnItemClickListener(this);

        // The card number field cannot take focus, and onTouch consumes every touch on it, so it
        // shows only what the code writes. onKey is attached here to collect swipe reader input.
        cardNumber = (EditText) this.findViewById(R.id.tabPaymentCreditNumber);
        cardNumber.setFocusableInTouchMode(false);
        cardNumber.setFocusable(false);
        cardNumber.setOnKeyListener(this);
        cardNumber.setOnTouchListener(this);
        cardName = (TextView) this.findViewById(R.id.tabPaymentName);
        cardExpiryMonth = (TextView) this.findViewById(R.id.tabPaymentExpiryMonth);
        cardExpiryYear = (TextView) this.findViewById(R.id.tabPaymentExpiryYear);
        expirySlash = (TextView) this.findViewById(R.id.tabPaymentSlash);
        cardDataBuilder = new StringBuilder();
        setHeader();

        clearPaymentFields();

        // A missing extra yields -1, which skips fillInData.
        int tabIndex = getIntent().getIntExtra("tabindex", -1);
        if (tabIndex > -1) {
            // A cloud tab comes whole from the server ("tabxml"); its list entry holds no items.
            String tabXML = getIntent().getStringExtra("tabxml");
            fillInData(tabIndex, tabXML == null ? null : new BestRingTab(tabXML, this));
        }

        if(mClientProducts.isEnableCoupon()) {
            applyCouponButton.setVisibility(View.VISIBLE);
        } else {
            applyCouponButton.setVisibility(View.GONE);
        }

        // fillInData has already shown a tab coupon once. This call repeats the display and the
        // disk write, and addCoupon does not add a second coupon to a tab that already has one.
        if((barTab.hasCoupon()) && (mClientProducts.isEnableCoupon())) {
            addCoupon(barTab.getCoupon().getName(), barTab.getCoupon().getAmount());
        }

        if(mClientProducts.isFastCashEnabled()) {
            fastCashButton.setOnClickListener(this);
            fastCashButton.setVisibility(View.VISIBLE);
        } else {
            fastCashButton.setVisibility(View.INVISIBLE);
        }
        transCounter = TransactionCounter.getInstance(TabPaymentActivity.this);
        printer = StarPrinterUtilities.getPrinterInfo(this);
        // With RFID enabled, the window keeps the screen on while it is shown, and the indicator
        // text shows the mode.
        if(mClientProducts.isRFIDEnabled()) {
            rfidIndicatorTV.setText("RFID");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            rfidIndicatorTV.setText("");
        }
        // Both reader listeners are fields set when the activity object is constructed, so they
        // exist before this call.
        mDeviceManager = new BounceDeviceManager(this, mCardListener, mRfidListener);
        mTagManager = new RfidTagManager(this);
        mCCInfoManager = new CCInfoManager(this);
    }

    /**
     * Stops NFC dispatch and the readers before super.onPause, the reverse of the setup in
     * onResume.
     */
    @Override
    public void onPause() {
        if(RFIDUtilities.isInternalRFIDEnabled()) {
            DeviceNFCReader.stopForegroundDispatch(this, mNfcAdapter);
        }
        mDeviceManager.stopCardReader();
        if(mClientProducts.isRFIDEnabled()) {
            mDeviceManager.stopRfidReader();
        }
        super.onPause();
    }

    /**
     * Rebuilds printDialog when onStop or onDestroy has nulled it, then starts NFC dispatch and
     * the readers. RFID reading starts only when the client products enable it, matching the check
     * in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(printDialog == null) {
            printDialog = new ProgressIndicatorDialog(this);
            printDialog.displayCancelButton(false);
            printDialog.setProgressIndicatorDialogListener(this);
        }

        if(RFIDUtilities.isInternalRFIDEnabled()) {
            DeviceNFCReader.setupForegroundDispatch(this, mNfcAdapter);
        }
        mDeviceManager.startCardReader();
        if(mClientProducts.isRFIDEnabled()) {
            mDeviceManager.startRfidReader();
        }
    }

    /**
     * Dropping printDialog here and in onStop makes onResume build a fresh one when the screen
     * returns.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        printDialog = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        printDialog = null;
    }

    /**
     * Each new intent is treated as a tag read and passed to the same listener as the peripheral
     * reader. For a non-empty UID, mRfidListener replaces this tag with a new NFCTag, so the type
     * set here remains only when the read fails.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String uid = DeviceNFCReader.handleIntent(intent);
        tag = new NFCTag();
        tag.setType("Mifare");

        mRfidListener.onPayloadRead(uid);
    }

    /**
     * Returns true for every key, so the card number field never handles keys itself. Only
     * key-down events from a non-virtual device whose name matches the swipe reader are buffered,
     * and ENTER ends a swipe. For key-down events 1, 2 and ENTER, processCardData receives "12"
     * and the buffer starts over.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean consumeKeypress = true;
        if(event.getDeviceId() != KeyCharacterMap.VIRTUAL_KEYBOARD) {
            String name = event.getDevice().getName();
            if (name.compareTo("Mag-Tek USB Swipe Reader") == 0) {
                int action = event.getAction();
                if (action == KeyEvent.ACTION_DOWN) {
                    // Collect swiped characters until ENTER, ignoring shift keys
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_SHIFT_LEFT:
                            break;
                        case KeyEvent.KEYCODE_SHIFT_RIGHT:
                            break;
                        case KeyEvent.KEYCODE_ENTER:
                            processCardData(cardDataBuilder.toString());
                            cardDataBuilder = new StringBuilder();
                            break;
                        default:
                            // getUnicodeChar applies the event's own meta state, so a shifted
                            // character arrives already shifted and the shift events can be
                            // skipped. A key with no character gives 0, which appends a NUL
                            // character.
                            char c = Character.toChars(event.getUnicodeChar())[0];
                            cardDataBuilder.append(c);
                            break;
                    }
                }
            }
        }
        return consumeKeypress;
    }

    /**
     * Opens the modification dialog for the tapped item of the tab. Its dismissal comes back
     * through onDismiss, which rebuilds the list and summary.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.tabPaymentCartList) {
            ProductItem pi = scrList.get(position).getProductItem();
            imd = new ItemModificationDialog(this, pi, barTab, mClientProducts);
            imd.setOnDismissListener(this);
            imd.show();
        }
    }

    /**
     * Every view registered with this listener is a Button, which the cast relies on. Buttons are
     * told apart by reference.
     */
    @Override
    public void onClick(View v) {
        Button b = (Button)v;
        if (b == menuButton) {
            clearPaymentFields();
            // The menu button returns RESULT_OK, while the tab button below finishes without
            // setting a result.
            setResult(RESULT_OK);
            finish();
        } else if (b == tabButton) {
            clearPaymentFields();
            finish();
        } else if (b == creditButton) {
            // A card payment needs a non-zero total. The tab's stored card data is required too,
            // and without it the click does nothing.
            if (barTab.getTotal() == 0) {
                GeneralUtilities.getIncorrectTotalForCCDialog(this).show();
            } else {
                brt = null;
                brt = new BestRingTransaction();
                EncryptedPaymentData epd = barTab.getEpd();
                if (epd != null) {
                    // setUpCCTransaction replaces the brt created just above with a fully filled
                    // AUTH_CAPTURE transaction.
                    setUpCCTransaction();
                    String tableName = GeneralUtilities.getCCInfoTableName(mClientProducts.getEventName());
                    // The lookup id is built as in the swipe and manual paths. The tip dialog here
                    // takes the tab's own items rather than scrList.
                    String ccId = epd.getEncryptedLastFourAsString()+"_"+epd.getEncryptedLastNameAsString();
                    ccInfo = mCCInfoManager.getCreditCardInfo(ccId,tableName);
                    tipDialog = new TipDetailDialog(this, brt, ccInfo.getDecryptedEmailAddress(), printDialog, printer,
                            barTab.getItems(), isManualCCpressed, this, this,mTransactionManager, mClientProducts);
                    tipDialog.setListener(this);
                    tipDialog.show();
                }
            }
        } else if (b == cashButton) {
            // Cash out needs the modify or remove code. sfedPositiveButtonClicked checks it and
            // opens the change calculator.
            adminCodeDialog = new SingleFieldEntryDialog(this, "CASH OUT THIS TAB?","PLEASE ENTER ADMIN CODE", mClientProducts);
            adminCodeDialog.setAdminCodeField(true, false);
            adminCodeDialog.setListener(this);
            adminCodeDialog.show();
        } else if (b == authTabButton) {
            authDialog = new SingleFieldEntryDialog(this, "CREDIT CARD AUTHORIZATION","PLEASE ENTER AMOUNT", mClientProducts);
            authDialog.setAdminCodeField(false, false);
            authDialog.setListener(this);
            // Accepts decimal numbers. sfedPositiveButtonClicked only closes this dialog and does
            // not use the amount.
            authDialog.setFieldEntryType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            authDialog.show();
        } else if (b == manualCCButton) {
            // The flag is set before the total check, so it stays true even when the zero-total
            // warning shows instead of the dialog.
            isManualCCpressed = true;
            if (barTab.getTotal() == 0) {
                GeneralUtilities.getIncorrectTotalForCCDialog(this).show();
            } else {
                mce = new ManualCardEntryDialog(this);
                mce.setManualCardEntryListener(this);
                mce.show();
            }
        } else if(b == fastCashButton) {
            // Fast cash uses its own admin code dialog. A correct code submits a cash transaction
            // at once, with no change calculator, denomination counts or printed receipt.
            adminCodeFCDialog = new SingleFieldEntryDialog(this, "CASH OUT THIS TAB?","PLEASE ENTER ADMIN CODE", mClientProducts);
            adminCodeFCDialog.setAdminCodeField(true, false);
            adminCodeFCDialog.setListener(this);
            adminCodeFCDialog.show();
        } else if (b == payWithRFIDButton) {
            // Builds an RFID transaction from the tag read by mRfidListener. ccInfo is cleared so
            // displayTipDialog passes an empty email, and the tag's email becomes the receipt
            // address.
            brt = null;
            brt = new BestRingTransaction();
            ccInfo = null;
            brt.setClientCode(loginInfo.getClientCode());
            brt.setClientName(loginInfo.getClientName());
            brt.setRealTimeMode(mClientProducts.getRealTimeMode());
            brt.setEventName(mClientProducts.getEventName());
            brt.setEventApiKey(mClientProducts.getEventApiKey());
            brt.setClerkID(loginInfo.getClerkID());
            brt.setCash(false);
            brt.setTaxInclusive(mClientProducts.isTaxPercentageEnabled());
            brt.setInclusiveTaxRate(mClientProducts.getTaxPercentage());
            if(tag != null) {
                brt.setRFIDTag(tag.getUid());
            }
            // A PIN that cannot be decoded is logged, and the transaction continues without one.
            try {
                if(tag != null) {
                    brt.setRfidPin(tag.getPin());
                }
            } catch (UnsupportedEncodingException e) {
                Logger.errorNotify(e);
            }
            if(tag != null) {
                brt.setReceiptAddress(tag.getEmailAddress());
            }
            brt.setEmployeeDiscountPercentage(mClientProducts.getEmployeeDiscountPercentage());
            brt.addSummarizedItems(barTab.getItems());
            brt.setTab(true);
            if (barTab.hasCoupon()) {
                brt.addCoupon(barTab.getCoupon());
            }
            String receiptLogo = mClientProducts.getReceiptLogo();
            if (receiptLogo != null) {
                brt.setReceiptLogo(receiptLogo);
            }
            DeviceInfo devInfo = new DeviceInfo(this);
            brt.setDeviceInfo(devInfo);
            // The id joins client code, device serial number and the transaction timestamp in
            // milliseconds: code C1, serial S2 and time 5000 give "C1-S2-5000".
            brt.setTransactionID(loginInfo.getClientCode()+"-"+devInfo.getSerialNumber()+"-"+brt.getTransactionOccuranceTimeStamp().getTime());
            brt.setTransactionType("RFID");
            brt.setBatteryLevel(GeneralUtilities.getBatteryLevel(this));
            brt.setTabStatus(barTab.getStatusString());
            brt.setOrderID(GeneralUtilities.getOrderID(loginInfo.getClerkID(), transCounter));
            brt.setItemTypes(mClientProducts.getItemTypes());
            displayTipDialog();
        }
    }

    /**
     * Submits the cash payments. The TransactionManager observable is observed on the main thread,
     * so the callback can show dialogs. Only RESPONSE_TRANS_LOGGED_TABLET counts as success; any
     * other response, or an error, ends in transactionNotProcessed, which leaves brt and the tab
     * in place.
     */
    private void processTransaction(BestRingTransaction transaction, final boolean printReceipt) {
        mTransactionManager.processTransaction(this, transaction)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TransactionResponse>() {
                    @Override
                    public void call(TransactionResponse transactionResponse) {
                        // The callback reads the field brt, not the transaction parameter; both
                        // callers pass brt itself. Dismissing the payment-complete dialog shown
                        // here closes the tab through onDismiss.
                        if (TransactionResponse.RESPONSE_TRANS_LOGGED_TABLET.equals(transactionResponse)) {
                            shoppingCart.removeCoupon();
                            paymentCompleteDialog = new PaymentCompleteDialog(TabPaymentActivity.this, scrList, brt.getTotal(), brt.getCoupon());
                            paymentCompleteDialog.setOnDismissListener(TabPaymentActivity.this);
                            paymentCompleteDialog.show();
                            if(printReceipt) {
                                // changeDue is the change of the cash payment just made.
                                brt.setChangeDue(changeDue);
                                // Copy counts and the inclusive tax settings are filled in only on
                                // the printing path, right before the receipt call takes brt.
                                brt.setMerchantReceiptCopies(mClientProducts.getMerchantCopies());
                                brt.setCustomerReceiptCopies(mClientProducts.getCustomerCopies());
                                brt.setTaxInclusive(mClientProducts.isTaxPercentageEnabled());
                                brt.setInclusiveTaxRate(mClientProducts.getTaxPercentage());
                                GeneralUtilities.printReceipt(brt, printDialog, TabPaymentActivity.this, TabPaymentActivity.this, mClientProducts);
                            } else if ((mClientProducts.getOpenCashDrawer().equals(ClientProducts.CashDrawerOptions.ALL)) ||
                                    (mClientProducts.getOpenCashDrawer().equals(ClientProducts.CashDrawerOptions.CASH)) ||
                                    (mClientProducts.getOpenCashDrawer().equals(ClientProducts.CashDrawerOptions.CASH_CREDIT))) {
                                // Reached only when no receipt prints and the drawer option is
                                // ALL, CASH or CASH_CREDIT.
                                GeneralUtilities.openCashDrawer(TabPaymentActivity.this, TabPaymentActivity.this, mClientProducts);
                            }
                        } else {
                            transactionNotProcessed();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A stream error is handled the same way as an unsuccessful response.
                        transactionNotProcessed();
                    }
                });
    }

    /**
     * Shows the tip dialog for the transaction already in brt, so the caller must build brt first.
     * The email is empty when ccInfo is null, as after the RFID setup. This activity is passed as
     * the dialog's context, passed twice more and set as its listener.
     */
    private void displayTipDialog() {
        String email = "";
        if(ccInfo != null) {
            email = ccInfo.getDecryptedEmailAddress();
        }
        tipDialog = new TipDetailDialog(this, brt, email, printDialog, printer, scrList,
                isManualCCpressed, this, this, mTransactionManager, mClientProducts);
        tipDialog.setListener(this);
        tipDialog.show();
    }

    /**
     * Builds a new AUTH_CAPTURE transaction from the tab's card data, items and coupon. Besides
     * the common client, clerk, tax and device fields, it carries the card-present and
     * card-not-present login ids and transaction keys. Unlike the RFID build, it sets no event API
     * key. Every caller opens a tip dialog afterwards.
     */
    private void setUpCCTransaction() {
        brt = null;
        brt = new BestRingTransaction();
        brt.setClientCode(loginInfo.getClientCode());
        brt.setClientName(loginInfo.getClientName());
        brt.setClerkID(loginInfo.getClerkID());
        brt.setEpd(barTab.getEpd());
        brt.setCash(false);
        brt.setTaxInclusive(mClientProducts.isTaxPercentageEnabled());
        brt.setInclusiveTaxRate(mClientProducts.getTaxPercentage());
        brt.setEmployeeDiscountPercentage(mClientProducts.getEmployeeDiscountPercentage());
        brt.setEventName(mClientProducts.getEventName());
        brt.addSummarizedItems(barTab.getItems());
        if (barTab.hasCoupon()) {
            brt.addCoupon(barTab.getCoupon());
        }
        brt.setTab(true);
        brt.setRealTimeMode(mClientProducts.getRealTimeMode());
        String receiptLogo = mClientProducts.getReceiptLogo();
        if (receiptLogo != null) {
            brt.setReceiptLogo(receiptLogo);
        }
        DeviceInfo devInfo = new DeviceInfo(this);
        brt.setDeviceInfo(devInfo);
        brt.setTransactionID(loginInfo.getClientCode()+"-"+devInfo.getSerialNumber()+"-"+brt.getTransactionOccuranceTimeStamp().getTime());
        brt.setBatteryLevel(GeneralUtilities.getBatteryLevel(this));
        brt.setTabStatus(barTab.getStatusString());
        brt.setOrderID(GeneralUtilities.getOrderID(loginInfo.getClerkID(), transCounter));
        brt.setTransactionType("AUTH_CAPTURE");
        brt.setItemTypes(mClientProducts.getItemTypes());
        brt.setCardPresentLoginID(mClientProducts.getCpLoginID());
        brt.setCardPresentTransactionKey(mClientProducts.getCpTransKey());
        brt.setCardNotPresentLoginID(mClientProducts.getCnpLoginID());
        brt.setCardNotPresentTransactionKey(mClientProducts.getCnpTransKey());
    }

    /**
     * Closes the tab only when brt reports success or is a cash transaction. It takes the same
     * steps as the payment-complete dismissal: drop brt, clear the card fields, remove the tab
     * from openTabs, wipe it, return RESULT_OK and finish. Otherwise the dialog is cancelled and
     * the screen stays.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        if (brt.wasProcessedSuccessfully() || brt.isCash()) {
            brt = null;
            clearPaymentFields();
            openTabs.removeFromTabs(barTab);
            barTab.wipeout(this);
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * An item edit refreshes the list and summary; the payment-complete dialog closes the tab.
     * removeFromTabs runs before wipeout, so the open-tab list drops the tab before its data is
     * wiped.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dialog == imd) {
            refreshItemList();
        } else if(dialog == paymentCompleteDialog) {
            brt = null;
            clearPaymentFields();
            openTabs.removeFromTabs(barTab);
            barTab.wipeout(this);
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Consumes every touch on the card number field, so the field itself never reacts to touch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * Checks hand-typed card fields. From the third character of the number, a card icon is picked
     * by prefix. When the number has more than 11 characters, the name is not empty, and month and
     * year have 2 characters each, the typed values form an EncryptedPaymentData. Usable data
     * shows the credit button for a positive total and hides cash and fast cash; unusable data
     * shows the cash button instead.
     */
    public void afterTextChanged(Editable s) {
        if(cardNumber.getText().length() > 2) {
            setCCIcon(cardNumber.getText().toString());
        }
        if ((cardNumber.getText().length() > 11) &&
                (cardName.getText().length() > 0) &&
                (cardExpiryMonth.getText().length() == 2) &&
                (cardExpiryYear.getText().length() == 2)) {
            EncryptedPaymentData epd = new EncryptedPaymentData(cardNumber.getText().toString(),
                    cardName.getText().toString(),
                    cardExpiryMonth.getText().toString(),
                    cardExpiryYear.getText().toString());
            if (epd.canUsePaymentData()) {
                if (barTab != null) {
                    if (barTab.getTotal() > 0) {
                        creditButton.setVisibility(View.VISIBLE);
                    }
                }
                cashButton.setVisibility(View.INVISIBLE);
                fastCashButton.setVisibility(View.INVISIBLE);
                this.getWindow().setSoftInputMode(6);
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            } else {
                try {
                    if (epd.hasCardExpired()) {
                        GeneralUtilities.showOKAlert(this, "CARD HAS EXPIRED : " + epd.getExpirationMonth() + "/" + epd.getExpirationYear(), "CARD ERROR");
                    }
                } catch (UnsupportedEncodingException ue) {
                    Logger.errorNotify(ue);
                }
                creditButton.setVisibility(View.INVISIBLE);
                cashButton.setVisibility(View.VISIBLE);
            }
        } else {
            creditButton.setVisibility(View.INVISIBLE);
            cashButton.setVisibility(View.VISIBLE);
        }

        // On a tab whose stored card is marked card-present, typed data with an empty name
        // switches that stored card to card-not-present. A 12-character number with an empty name
        // and a 2-digit month and year is enough to trigger this.
        if((barTab != null) && (barTab.getEpd() != null)) {
            if(barTab.getEpd().cardPresent()) {
                if ((cardNumber.getText().length() > 11) &&
                        (cardName.getText().length() == 0) &&
                        (cardExpiryMonth.getText().length() == 2) &&
                        (cardExpiryYear.getText().length() == 2)) {
                    barTab.getEpd().setCardNotPresent();
                }
            }
        }
    }

    /**
     * Builds and submits a CASH transaction from the tab, the calculator's denomination counts and
     * its change due. printReceipt is passed through to processTransaction.
     */
    @Override
    public void cpcdPositiveButtonClicked(boolean printReceipt, String emailAddress, HashMap<String, Integer> denominationCount, double changeDue) {
        this.changeDue = changeDue;
        this.brt = null;
        this.brt = new BestRingTransaction();
        brt.setClientCode(loginInfo.getClientCode());
        brt.setClientName(loginInfo.getClientName());
        brt.setClerkID(loginInfo.getClerkID());
        brt.setTransactionType("CASH");
        // Only manually created tabs send their tab name.
        if(barTab.isManuallyCreated()) {
            brt.setTabName(barTab.getTabName());
        }
        brt.setCash(true);
        brt.setTaxInclusive(mClientProducts.isTaxPercentageEnabled());
        brt.setInclusiveTaxRate(mClientProducts.getTaxPercentage());
        brt.setEmployeeDiscountPercentage(mClientProducts.getEmployeeDiscountPercentage());
        brt.setEventName(mClientProducts.getEventName());
        brt.addSummarizedItems(barTab.getItems());
        if (barTab.hasCoupon()) {
            brt.addCoupon(barTab.getCoupon());
        }
        brt.setRealTimeMode(mClientProducts.getRealTimeMode());
        brt.setTab(true);
        // In AUTO or ON real-time mode, the tab's decline flag and processing result, which
        // transactionDeclined stores, go with the cash payment.
        if(brt.getRealTimeMode().equals(RealTimeMode.AUTO) ||
                brt.getRealTimeMode().equals(RealTimeMode.ON)) {
            brt.setRealTimeTabDeclined(barTab.isRealTimeTabDeclined());
            brt.setOriginalTransResult(barTab.getTransactionProcessingResult());
        }
        DeviceInfo devInfo = new DeviceInfo(this);
        brt.setDeviceInfo(devInfo);
        brt.setTransactionID(loginInfo.getClientCode()+"-"+devInfo.getSerialNumber()+"-"+brt.getTransactionOccuranceTimeStamp().getTime());
        brt.setBatteryLevel(GeneralUtilities.getBatteryLevel(this));
        brt.setTabStatus(barTab.getStatusString());
        brt.setOrderID(GeneralUtilities.getOrderID(loginInfo.getClerkID(), transCounter));
        // Ten counts are read from the map by fixed keys; a missing key gives null.
        brt.setD$100Count(denominationCount.get("d$100Count"));
        brt.setD$50Count(denominationCount.get("d$50Count"));
        brt.setD$20Count(denominationCount.get("d$20Count"));
        brt.setD$10Count(denominationCount.get("d$10Count"));
        brt.setD$5Count(denominationCount.get("d$5Count"));
        brt.setD$1Count(denominationCount.get("d$1Count"));
        brt.setQtrCount(denominationCount.get("qtrCount"));
        brt.setDimeCount(denominationCount.get("dimeCount"));
        brt.setNickelCount(denominationCount.get("nickelCount"));
        brt.setPennyCount(denominationCount.get("pennyCount"));
        brt.setItemTypes(mClientProducts.getItemTypes());
        String receiptLogo = mClientProducts.getReceiptLogo();
        if (receiptLogo != null) {
            brt.setReceiptLogo(receiptLogo);
        }

        // Only a non-empty address becomes the receipt address, and only then is the soft keyboard
        // toggled.
        if ((emailAddress != null) && (emailAddress.length() > 0)) {
            brt.setReceiptAddress(emailAddress);
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, 0);
        }

        // The calculator is closed and cleared before submitting, so a later
        // cpcdNegativeButtonClicked finds nothing to cancel.
        if (cpcd != null) {
            cpcd.dismiss();
        }
        cpcd = null;
        processTransaction(brt, printReceipt);
    }

    /**
     * Handles the calculator's email-receipt button by keeping the counts and change in fields.
     * The email dialog's positive button later calls the four-argument overload with them and
     * printReceipt false. With emailReceipt false, nothing happens here.
     */
    @Override
    public void cpcdPositiveButtonClicked(boolean emailReceipt, HashMap<String, Integer> denominationCount, double changeDue) {
        if(emailReceipt) {
            this.denominationCount = denominationCount;
            this.changeDue = changeDue;
            emailAddressDialog = new SingleFieldEntryDialog(this, "PLEASE ENTER THE EMAIL ADDRESS","", mClientProducts);
            emailAddressDialog.setAdminCodeField(false, false);
            emailAddressDialog.setWidth(380);
            emailAddressDialog.setEmailAddress(true);
            emailAddressDialog.setFieldEntryType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            emailAddressDialog.setListener(this);
            emailAddressDialog.show();
        }
    }


    /**
     * Cancels the calculator without building a transaction; brt is left as it was.
     */
    @Override
    public void cpcdNegativeButtonClicked() {
        if (cpcd != null) {
            cpcd.cancel();
        }
        cpcd = null;
    }

    @Override
    public void sfedPositiveButtonClicked(String fieldData, SingleFieldEntryDialog dialog) {
        String adminCode;
        // The authorization dialog only closes and toggles the keyboard; fieldData is not used in
        // this branch.
        if(dialog == authDialog) {
            if (authDialog != null) {
                authDialog.dismiss();
            }
            authDialog = null;
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, 0);
        } else if (dialog == emailAddressDialog) {
            if (emailAddressDialog != null) {
                emailAddressDialog.dismiss();
            }
            emailAddressDialog = null;
            cpcdPositiveButtonClicked(false, fieldData,denominationCount, changeDue);
        } else if (dialog == adminCodeDialog) {
            adminCode = fieldData;
            // The code must equal the modify or the remove code exactly. A wrong or null code
            // leaves the dialog open and shows no message.
            if ((adminCode != null) && ((adminCode.compareTo(mClientProducts.getModifyCode()) == 0) ||
                    (adminCode.compareTo(mClientProducts.getRemoveCode()) == 0))) {
                if (adminCodeDialog != null) {
                    adminCodeDialog.dismiss();
                }
                // The calculator gets the amount before tax and before the coupon: total 21.00
                // with taxes 1.00 and a 5.00 coupon gives 20.00 + 5.00 = 25.00.
                double subTotal = barTab.getTotal() - barTab.getTaxes();
                if (barTab.hasCoupon()) {
                    subTotal += barTab.getCoupon().getAmount();
                }
                cpcd = new CashPaymentChangeCalculatorDialog(this,
                        printer, subTotal,
                        barTab.getTaxes(), barTab.getCoupon(), mClientProducts);
                cpcd.setChangeCalculatorDialogListener(this);
                cpcd.show();
            }
        } else if (dialog == adminCodeFCDialog) {
            // Same code check as cash out, but this builds and submits a CASH transaction right
            // away, with no denomination counts, receipt address or receipt logo. printReceipt
            // false sends processTransaction down its cash drawer branch.
            adminCode = fieldData;
            if ((adminCode != null) && ((adminCode.compareTo(mClientProducts.getModifyCode()) == 0) ||
                    (adminCode.compareTo(mClientProducts.getRemoveCode()) == 0))) {
                if (adminCodeFCDialog != null) {
                    adminCodeFCDialog.dismiss();
                }
                this.brt = null;
                brt = new BestRingTransaction();
                brt.setClientCode(loginInfo.getClientCode());
                brt.setClientName(loginInfo.getClientName());
                brt.setClerkID(loginInfo.getClerkID());
                brt.setCash(true);
                if(barTab.isManuallyCreated()) {
                    brt.setTabName(barTab.getTabName());
                }
                brt.setTaxInclusive(mClientProducts.isTaxPercentageEnabled());
                brt.setInclusiveTaxRate(mClientProducts.getTaxPercentage());
                brt.setEmployeeDiscountPercentage(mClientProducts.getEmployeeDiscountPercentage());
                brt.setEventName(mClientProducts.getEventName());
                brt.setTransactionType("CASH");
                brt.addSummarizedItems(barTab.getItems());
                brt.setTab(true);
                brt.setRealTimeMode(mClientProducts.getRealTimeMode());
                if (barTab.hasCoupon()) {
                    brt.addCoupon(barTab.getCoupon());
                }
                if (brt.getRealTimeMode().equals(RealTimeMode.ON) ||
                        brt.getRealTimeMode().equals(RealTimeMode.AUTO)) {
                    brt.setRealTimeTabDeclined(barTab.isRealTimeTabDeclined());
                    brt.setOriginalTransResult(barTab.getTransactionProcessingResult());
                }
                DeviceInfo devInfo = new DeviceInfo(this);
                brt.setDeviceInfo(devInfo);
                brt.setTransactionID(loginInfo.getClientCode() + "-" + devInfo.getSerialNumber() + "-" + brt.getTransactionOccuranceTimeStamp().getTime());
                brt.setBatteryLevel(GeneralUtilities.getBatteryLevel(this));
                brt.setOrderID(GeneralUtilities.getOrderID(loginInfo.getClerkID(), transCounter));
                brt.setTabStatus(barTab.getStatusString());
                brt.setItemTypes(mClientProducts.getItemTypes());
                TabPaymentActivity.this.processTransaction(brt, false);
            }
        }
    }

    /**
     * Cancels and clears whichever entry dialog was declined; no transaction state changes.
     */
    @Override
    public void sfedNegativeButtonClicked(SingleFieldEntryDialog dialog) {
        if(dialog == authDialog) {
            if (authDialog != null) {
                authDialog.cancel();
            }
            authDialog = null;
        } else if(dialog == emailAddressDialog) {
            if (emailAddressDialog != null) {
                emailAddressDialog.cancel();
            }
            emailAddressDialog = null;
        } else if ( dialog == adminCodeDialog) {
            if (adminCodeDialog != null) {
                adminCodeDialog.cancel();
            }
            adminCodeDialog = null;
        } else if (dialog == adminCodeFCDialog) {
            if (adminCodeFCDialog != null) {
                adminCodeFCDialog.cancel();
            }
            adminCodeFCDialog = null;
        }
    }

    /**
     * Only the print progress dialog is handled. When a print task is set, it is cancelled with
     * interruption.
     */
    @Override
    public void pidCancelButtonClicked(ProgressIndicatorDialog pid) {
        if (pid == printDialog) {
            printDialog.dismiss();
            if (printTask != null) {
                printTask.cancel(true);
            }
        }
    }

    @Override
    public void printReceiptComplete(String result) {
        // onStop clears printDialog, and a print can end after the screen has closed
        if (printDialog != null) {
            printDialog.dismiss();
        }
        AlertDialog.Builder printerErrorDialog = new AlertDialog.Builder(TabPaymentActivity.this);
        // The result is split at underscores into task and response, and text after a second
        // underscore is dropped: "A_B_C" gives task "A" and response "B". A result must hold at
        // least one underscore for the response to exist.
        String task = result.split("_")[0];
        String response = result.split("_")[1];
        // A failed print task and a failure of any other task, which is treated as the cash
        // drawer, get different titles. The message shows the whole result, and only the exact
        // response "SUCCESS" counts as success.
        if(task.equals(StarPrinterUtilities.PRINT_TASK)) {
            if(!response.equals("SUCCESS")) {
                printerErrorDialog.setTitle("PRINT FAILED");
                printerErrorDialog.setMessage(result);
                printerErrorDialog.setCancelable(false);
                printerErrorDialog.setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                printerErrorDialog.show();
            }
        } else {
            if(!response.equals("SUCCESS")) {
                printerErrorDialog.setTitle("CANNOT OPEN CASH DRAWER");
                printerErrorDialog.setMessage(result);
                printerErrorDialog.setCancelable(false);
                printerErrorDialog.setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                printerErrorDialog.show();
            }
        }
    }

    /**
     * Checks a manually entered card in order: expired, on the declined list, unusable data, not a
     * bank card, unusable bank card. A card that passes closes the entry dialog and is refused if
     * temporary. Any other card is attached to the tab under the same rules as a swipe, then
     * shown.
     */
    @Override
    public void mcePositiveButtonClicked(EncryptedPaymentData epd) {
        boolean updateCCDisplay = true;
        String expMonth = "";
        String displayNumber = "";
        String lastName = "";
        // On a decode failure these stay empty, so the alerts below show only the year after the
        // slash.
        try {
            expMonth = epd.getExpirationMonth();
            displayNumber = epd.getDisplayNumber();
            lastName = epd.getLastName();
        } catch (UnsupportedEncodingException ue) {
            Logger.errorNotify(ue);
        }

        if(epd.hasCardExpired()) {
            GeneralUtilities.showOKAlert(this, "CARD HAS EXPIRED : " + expMonth+"/"+epd.getExpirationYear(),"CARD ERROR");
        } else if(mDeclinedCardList.hasCardBeenDeclined(epd)) {
            GeneralUtilities.showOKAlert(this, "CARD IS DECLINED \n" +
                    displayNumber + "\n" +
                    expMonth+"/"+epd.getExpirationYear(),
                    "CARD DECLINED");
        } else if (epd.canUsePaymentData()) {
            if (epd.isBankCard()) {
                if(epd.unusableCard()) {
                    GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD\nDO NOT MANUALLY ENTER","CARD ERROR");
                } else {
                    if(epd.canUsePaymentData()) {
                        InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is toggled and the entry dialog closed before the card is
                        // examined further, so the temporary-card refusal below ends with the
                        // dialog already gone.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        mce.dismiss();

                        if (epd != null) {
                            // A temporary card shows a warning and is neither attached to the tab
                            // nor displayed.
                            if (epd.isTempCard()) {
                                AlertDialog.Builder tempCardDialog = new AlertDialog.Builder(this);
                                tempCardDialog.setTitle("INVALID CREDIT CARD");
                                tempCardDialog.setMessage("TEMPORARY/PREPAID/GIFT CARDS NOT ACCEPTED. PLEASE USE ANOTHER FORM OF PAYMENT");
                                tempCardDialog.setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                tempCardDialog.show();
                                return;
                            } else {
                                String tableName = GeneralUtilities.getCCInfoTableName(mClientProducts.getEventName());
                                String ccId = epd.getEncryptedLastFourAsString() + "_" + epd.getEncryptedLastNameAsString();
                                ccInfo = mCCInfoManager.getCreditCardInfo(ccId, tableName);
                            }

                            // Three cases: the tab already has a card, a local tab without one,
                            // and a cloud tab without one. Local tabs refresh the open-tab list
                            // first, so the duplicate check sees the other tabs.
                            EncryptedPaymentData tabEPD = barTab.getEpd();
                            if (tabEPD != null) {
                                if (!tabEPD.equals(epd)) {
                                    if (barTab.isLocal()) {
                                        openTabs.getTabs(true, this);
                                        if (openTabs.getTab(epd) == null) {
                                            barTab.setEpd(epd, this);
                                            // After the tab takes the new card, the tab found
                                            // under the old card data is deleted unless it was
                                            // created manually.
                                            BestRingTab brTab = openTabs.getTab(tabEPD);
                                            if ((brTab != null) && !brTab.isManuallyCreated()) {
                                                brTab.deleteTab(this);
                                            }
                                        } else {
                                            updateCCDisplay = false;
                                            GeneralUtilities.showOKAlert(this,"A TAB USING THIS CREDIT CARD ALREADY EXISTS", "TAB ERROR");
                                        }
                                    }
                                    // As for a swipe, the card shows only when it replaced the
                                    // tab's card data.
                                    updateCCDisplay = barTab.getEpd() == epd;
                                }
                            } else if (barTab.isLocal()) {
                                openTabs.getTabs(true, this);
                                if (openTabs.getTab(epd) == null) {
                                    barTab.setEpd(epd, this);
                                } else {
                                    updateCCDisplay = false;
                                    GeneralUtilities.showOKAlert(this,"A TAB USING THIS CREDIT CARD ALREADY EXISTS", "TAB ERROR");
                                }
                            } else {
                                // A cloud tab holds the card for its card payment.
                                barTab.setEpd(epd, this);
                            }
                        }
                        // Shows the card with the last name only, picks one of four icons by the
                        // card type string, and hides the cash buttons. The credit button shows
                        // without a total check because the manual entry button already refused a
                        // zero total.
                        if (updateCCDisplay) {
                            cardNumber.setText(displayNumber);
                            cardName.setText(lastName);
                            cardExpiryMonth.setText(expMonth);
                            cardExpiryYear.setText(epd.getExpirationYear());
                            expirySlash.setVisibility(View.VISIBLE);
                            if (ccIcon != null) {
                                String cardType = epd.getCardType();
                                if (cardType.compareTo("amex") == 0) {
                                    ccIcon.setImageResource(R.drawable.amex_icon);
                                } else if (cardType.compareTo("discover") == 0) {
                                    ccIcon.setImageResource(R.drawable.discover_icon);
                                } else if (cardType.compareTo("mc") == 0) {
                                    ccIcon.setImageResource(R.drawable.mc_icon);
                                } else if (cardType.compareTo("visa") == 0) {
                                    ccIcon.setImageResource(R.drawable.visa_icon);
                                }
                                ccIcon.setVisibility(View.VISIBLE);
                            }
                            creditButton.setVisibility(View.VISIBLE);
                            cashButton.setVisibility(View.INVISIBLE);
                            fastCashButton.setVisibility(View.INVISIBLE);

                            // In ON or AUTO real-time mode, the card payment starts at once:
                            // setUpCCTransaction fills brt and the tip dialog opens.
                            if ((mClientProducts.getRealTimeMode().equals(RealTimeMode.ON)) ||
                                    (mClientProducts.getRealTimeMode().equals(RealTimeMode.AUTO))) {
                                setUpCCTransaction();
                                displayTipDialog();
                            }
                        }
                    } else {
                        // Reached when canUsePaymentData fails on this second check. An expired
                        // card gets its own message, and any other card is sent back for checking.
                        if(epd.hasCardExpired()) {
                            new AlertDialog.Builder(this)
                                    .setTitle("EXPIRED CARD")
                                    .setMessage("This Card Has Expired.")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    }).create().show();
                        } else {
                            new AlertDialog.Builder(this)
                                    .setTitle("CHECK CARD INFO")
                                    .setMessage("Check Card Name and Number.")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                        }
                                    }).create().show();
                        }
                    }
                }
            } else {
                GeneralUtilities.showOKAlert(this,"UNABLE TO USE THIS CARD","CARD ERROR");
            }
        } else {
            GeneralUtilities.showOKAlert(this,"UNABLE TO USE THIS CARD","CARD ERROR");
        }
    }

    /**
     * Clears the manual flag and closes the entry dialog; the tab's card data is untouched.
     */
    @Override
    public void mceNegativeButtonClicked() {
        isManualCCpressed = false;
        if(mce != null) {
            mce.dismiss();
        }
    }

    /**
     * Handles one complete swipe from onKey or mCardListener. A zero total is refused first; then
     * the read quality, expiry, declined list, usability and bank card checks run in that order. A
     * temporary card is refused. Any other card is attached to the tab by the rules below and,
     * when attached or unchanged, shown with full name and icon.
     */
    private void processCardData(String cardData) {
        if (barTab.getTotal() == 0) {
            GeneralUtilities.getIncorrectTotalForCCDialog(this).show();
        } else {
            boolean updateCCDisplay = true;
            EncryptedPaymentData epd = new EncryptedPaymentData(cardData);

            String expMonth = "";
            String displayNumber = "";
            try {
                expMonth = epd.getExpirationMonth();
                displayNumber = epd.getDisplayNumber();
            } catch (UnsupportedEncodingException ue) {
                Logger.errorNotify(ue);
            }

            // A bad read is reported before any other check, so a damaged stripe never reaches the
            // declined list.
            if(!epd.goodCardRead()) {
                GeneralUtilities.showOKAlert(this, "BAD SWIPE or BAD MAGNETIC STRIP", "CARD ERROR");
            } else if(epd.hasCardExpired()) {
                GeneralUtilities.showOKAlert(this, "CARD HAS EXPIRED : " + expMonth+"/"+epd.getExpirationYear(),"CARD ERROR");
            } else if(mDeclinedCardList.hasCardBeenDeclined(epd)) {
                GeneralUtilities.showOKAlert(this, "CARD IS DECLINED \n" +
                        displayNumber + "\n" +
                        expMonth+"/"+epd.getExpirationYear(),
                        "CARD DECLINED");
            } else if (epd.canUsePaymentData()) {
                if (epd.isBankCard()) {
                    if(epd.unusableCard()) {
                        GeneralUtilities.showOKAlert(this,"UNABLE TO USE THIS CARD\nDO NOT MANUALLY ENTER","CARD ERROR");
                    }  else if((epd.canUsePaymentData()) && (epd != null)) {
                        if (epd.isTempCard()) {
                            AlertDialog.Builder tempCardDialog = new AlertDialog.Builder(this);
                            tempCardDialog.setTitle("INVALID CREDIT CARD");
                            tempCardDialog.setMessage("TEMPORARY/PREPAID/GIFT CARDS NOT ACCEPTED. PLEASE USE ANOTHER FORM OF PAYMENT");
                            tempCardDialog.setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            tempCardDialog.show();
                            // Unlike manual entry, this path does not return; clearing
                            // updateCCDisplay keeps the display and real-time steps from running.
                            updateCCDisplay = false;
                        } else {
                            String tableName = GeneralUtilities.getCCInfoTableName(mClientProducts.getEventName());
                            String ccId = epd.getEncryptedLastFourAsString() + "_" + epd.getEncryptedLastNameAsString();
                            ccInfo = mCCInfoManager.getCreditCardInfo(ccId, tableName);
                            EncryptedPaymentData tabEPD = barTab.getEpd();
                            // When the tab already holds a different card, a local tab swaps to
                            // the new card only if no other tab uses it, while a cloud tab keeps
                            // its card and nothing is shown. The same card as the tab's leaves
                            // updateCCDisplay true.
                            if (tabEPD != null) {
                                if (!tabEPD.equals(epd)) {
                                    if (barTab.isLocal()) {
                                        openTabs.getTabs(true, this);
                                        if (openTabs.getTab(epd) == null) {
                                            barTab.setEpd(epd, this);
                                            BestRingTab brTab = openTabs.getTab(tabEPD);
                                            if ((brTab != null) && !brTab.isManuallyCreated()) {
                                                brTab.deleteTab(this);
                                            }
                                        } else {
                                            GeneralUtilities.showOKAlert(this, "A TAB USING THIS CREDIT CARD ALREADY EXISTS", "TAB ERROR");
                                        }
                                    }
                                    // A swipe with a card different from the tab's current one
                                    // updates the card display only when it replaced the tab's
                                    // card data.
                                    updateCCDisplay = barTab.getEpd() == epd;
                                }
                            } else if (barTab.isLocal()) {
                                openTabs.getTabs(true, this);
                                if (openTabs.getTab(epd) == null) {
                                    barTab.setEpd(epd, this);
                                } else {
                                    updateCCDisplay = false;
                                    GeneralUtilities.showOKAlert(this, "A TAB USING THIS CREDIT CARD ALREADY EXISTS", "TAB ERROR");
                                }
                            } else {
                                barTab.setEpd(epd, this);
                            }
                        }
                        if (updateCCDisplay) {
                            if (barTab != null) {
                                if (barTab.getTotal() > 0) {
                                    creditButton.setVisibility(View.VISIBLE);
                                }
                            }

                            expirySlash.setVisibility(View.VISIBLE);
                            // Showing the swiped card takes the place of any pending tag payment,
                            // so the RFID button is hidden along with the cash buttons.
                            payWithRFIDButton.setVisibility(View.INVISIBLE);
                            cashButton.setVisibility(View.INVISIBLE);
                            fastCashButton.setVisibility(View.INVISIBLE);
                            if (ccIcon != null) {
                                String cardType = epd.getCardType();
                                if (cardType.compareTo("amex") == 0) {
                                    ccIcon.setImageResource(R.drawable.amex_icon);
                                } else if (cardType.compareTo("discover") == 0) {
                                    ccIcon.setImageResource(R.drawable.discover_icon);
                                } else if (cardType.compareTo("mc") == 0) {
                                    ccIcon.setImageResource(R.drawable.mc_icon);
                                } else if (cardType.compareTo("visa") == 0) {
                                    ccIcon.setImageResource(R.drawable.visa_icon);
                                }
                                ccIcon.setVisibility(View.VISIBLE);
                            }
                            try {
                                // Unlike manual entry, the swiped card shows the name as last
                                // name, comma, first name.
                                cardNumber.setText(new String(epd.getDisplayNumber()));
                                cardName.setText(new String(epd.getLastName() + ", " + epd.getFirstName()));
                                cardExpiryYear.setText(new String(epd.getExpirationYear()));
                                cardExpiryMonth.setText(new String(epd.getExpirationMonth()));
                                Logger.debug("EPD :" + epd.getLastName() + ", " + epd.getFirstName());
                                Logger.debug("EPD :" + epd.getDisplayNumber());
                                Logger.debug("EPD :" + epd.getExpirationMonth() + " / " + epd.getExpirationYear());
                                // Pauses the calling thread for 200 ms after the fields are filled
                                // and before any real-time setup.
                                Thread.sleep(200);
                            } catch (UnsupportedEncodingException ue) {
                                Logger.errorNotify(ue);
                            } catch (InterruptedException ie) {
                                Logger.errorNotify(ie);
                            }

                            // Same real-time rule as manual entry: in ON or AUTO mode, brt is
                            // built and the tip dialog opens straight after the swipe.
                            if (mClientProducts.getRealTimeMode().equals(RealTimeMode.ON) ||
                                    mClientProducts.getRealTimeMode().equals(RealTimeMode.AUTO)) {
                                setUpCCTransaction();
                                displayTipDialog();
                            }
                        }
                    }
                } else {
                    GeneralUtilities.showOKAlert(this,"UNABLE TO USE THIS CARD","CARD ERROR");
                }
            } else {
                GeneralUtilities.showOKAlert(this,"UNABLE TO USE THIS CARD","CARD ERROR");
            }
        }
    }

    /**
     * Rebuilds the summary and list after an item edit. scrList and the adapter are replaced
     * together, so positions in onItemClick match the rows; a null item list empties the list.
     */
    private void refreshItemList() {
        cartSummary.setText("TAB SUMMARY :" + barTab.getTabSummary(true));
        scrList = barTab.getItems();
        if (scrList != null) {
            ShoppingCartListItemAdapter adapter = new ShoppingCartListItemAdapter(this,
                    R.layout.shoppingcart_listitem, scrList);
            listView.setAdapter(adapter);
        } else {
            listView.setAdapter(null);
        }
    }

    /**
     * Resets the card display, hides the credit button, icon and slash, and shows manual entry
     * again; the cash, fast cash and RFID buttons are left as they are. It runs in onCreate before
     * fillInData, so a loaded card starts from empty fields.
     */
    private void clearPaymentFields() {
        cardNumber.setText("");
        cardName.setText("");
        cardExpiryMonth.setText("");
        cardExpiryYear.setText("");
        creditButton.setVisibility(View.INVISIBLE);
        ccIcon.setVisibility(View.INVISIBLE);
        expirySlash.setVisibility(View.INVISIBLE);
        manualCCButton.setVisibility(View.VISIBLE);
    }

    /**
     * Picks an icon from the start of a typed number. Prefix "4" gives one icon, "5" a second, and
     * "37" and "60" share a third; anything else hides the icon. "3712" shows the shared icon,
     * while "3612" shows none.
     */
    private void setCCIcon(String cardData) {
        ccIcon.setVisibility(View.VISIBLE);
        if (cardData.indexOf("4") == 0) {
            ccIcon.setImageResource(R.drawable.visa_icon);
        } else if (cardData.indexOf("5") == 0) {
            ccIcon.setImageResource(R.drawable.mc_icon);
        } else if (cardData.indexOf("37") == 0) {
            ccIcon.setImageResource(R.drawable.amex_icon);
        } else if (cardData.indexOf("60") == 0) {
            ccIcon.setImageResource(R.drawable.amex_icon);
        } else {
            ccIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A non-null tab parameter wins over index. The index refers to the open-tab list without
     * refreshing it.
     */
    private void fillInData(int index, BestRingTab tab) {
        if(tab != null) {
            barTab = tab;
        } else {
            barTab = openTabs.getTabs(false, this).get(index);
        }

        // A null tab fills nothing. A tab without card data still shows its items, summary, coupon
        // and cash button.
        if (barTab != null) {
            if (barTab.getEpd() != null) {
                try {
                    cardNumber.setText(barTab.getEpd().getDisplayNumber());
                    String name = barTab.getEpd().getLastName();
                    // The first name is appended only when present and not a single space: last X
                    // with first Y gives "X, Y", and last X with first " " gives "X".
                    if ((barTab.getEpd().getFirstName() != null) && (barTab.getEpd().getFirstName().compareTo(" ") != 0)) {
                        name = name + ", " + barTab.getEpd().getFirstName();
                    }
                    cardName.setText(name);
                    cardExpiryMonth.setText(barTab.getEpd().getExpirationMonth());
                } catch (UnsupportedEncodingException uce) {
                    Logger.errorNotify(uce);
                }
                // The year is set outside the try because getExpirationYear declares no
                // UnsupportedEncodingException, so it is set even when an earlier call in the try
                // fails.
                cardExpiryYear.setText(barTab.getEpd().getExpirationYear());
                expirySlash.setVisibility(View.VISIBLE);
                if (ccIcon != null) {
                    String cardType = barTab.getEpd().getCardType();
                    if (cardType.compareTo("amex") == 0) {
                        ccIcon.setImageResource(R.drawable.amex_icon);
                    } else if (cardType.compareTo("discover") == 0) {
                        ccIcon.setImageResource(R.drawable.discover_icon);
                    } else if (cardType.compareTo("mc") == 0) {
                        ccIcon.setImageResource(R.drawable.mc_icon);
                    } else if (cardType.compareTo("visa") == 0) {
                        ccIcon.setImageResource(R.drawable.visa_icon);
                    }
                    ccIcon.setVisibility(View.VISIBLE);
                }
                if (barTab != null) {
                    if (barTab.getTotal() > 0) {
                        creditButton.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Cash is offered for any loaded tab, with or without a card.
            cashButton.setVisibility(View.VISIBLE);
            // This first summary passes false to getTabSummary, while refreshes after edits and
            // coupons pass true.
            cartSummary.setText("TAB SUMMARY :" + barTab.getTabSummary(false));
            scrList = barTab.getItems();
            if (scrList != null) {
                ShoppingCartListItemAdapter adapter = new ShoppingCartListItemAdapter(this,
                        R.layout.shoppingcart_listitem, scrList);
                listView.setAdapter(adapter);
            }
            if(barTab.hasCoupon()) {
                addCoupon(barTab.getCoupon().getName(), barTab.getCoupon().getAmount());
            }
        }
    }

    /**
     * The header joins client name and clerk id with " - ", and its size from
     * GeneralUtilities.getFittingTextSize is applied in dip. A layout without the header view is
     * skipped.
     */
    private void setHeader() {
        TextView tv = (TextView) this.findViewById(R.id.tabPaymentHeaderText);
        if (tv != null) {
            String name = loginInfo.getClientName()+" - "+loginInfo.getClerkID();
            tv.setText(name);
            float tSize = GeneralUtilities.getFittingTextSize(this, name, 690, 10, 30);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tSize);
        }
    }

    /**
     * The tip dialog was declined. brt is dropped; cash, fast cash when enabled, and manual entry
     * return; and the RFID button is blanked and hidden. The card display and the credit button
     * stay as they are.
     */
    @Override
    public void tipDetailNegativeButtonClicked() {
        brt = null;
        cashButton.setVisibility(View.VISIBLE);
        if(mClientProducts.isFastCashEnabled()) {
            fastCashButton.setVisibility(View.VISIBLE);
        }
        manualCCButton.setVisibility(View.VISIBLE);
        payWithRFIDButton.setText("");
        payWithRFIDButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Only local tabs are closed here: drop brt, clear the card fields, remove and wipe the tab,
     * finish, and bring the product menu forward. For a cloud tab, only the manual flag is
     * cleared.
     */
    @Override
    public void paymentCompleteDialogDismissed(boolean printReceipt) {
        if (isManualCCpressed) {
            isManualCCpressed = false;
        }
        if(barTab.isLocal()) {
            brt = null;
            clearPaymentFields();
            openTabs.removeFromTabs(barTab);
            barTab.wipeout(this);
            finish();
            // FLAG_ACTIVITY_REORDER_TO_FRONT brings a running product menu activity to the front
            // instead of starting another instance.
            Intent i = new Intent(this, ProductMenuActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
        }
    }

    /**
     * Shows a non-cancelable error alert. brt, the tab and the buttons stay as they were, so the
     * same payment can be tried again.
     */
    @Override
    public void transactionNotProcessed() {
        AlertDialog.Builder transErrorDialog = new AlertDialog.Builder(this);
        transErrorDialog.setTitle("TRANSACTION ERROR");
        transErrorDialog.setCancelable(false);
        transErrorDialog.setMessage("Server could not process transaction. Please try again");
        transErrorDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        transErrorDialog.show();
    }

    /**
     * Shows the no-connection alert and resets the screen to the non-card choices through
     * cancelCreditTransaction.
     */
    @Override
    public void noInternetConnection(String message) {
        AlertDialog.Builder noInternetDialog = new AlertDialog.Builder(this);
        noInternetDialog.setTitle("NO INTERNET CONNECTIVITY");
        noInternetDialog.setCancelable(false);
        noInternetDialog.setMessage("Internet connection is not available. Credit transactions cannot be processed. Cash Transactions only.");
        noInternetDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        noInternetDialog.show();
        cancelCreditTransaction();
    }

    /**
     * Records the decline on the tab before resetting. The declined flag and the full response are
     * stored, then the tab is written to disk, and later cash payments in ON or AUTO mode send
     * both with them.
     */
    @Override
    public void transactionDeclined(String response) {
        AlertDialog.Builder transDeclinedDialog = new AlertDialog.Builder(this);
        transDeclinedDialog.setTitle("TRANSACTION DECLINED");
        transDeclinedDialog.setCancelable(false);
        transDeclinedDialog.setMessage("Transaction has been declined. Please use another form of payment.");
        transDeclinedDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        transDeclinedDialog.show();
        barTab.setRealTimeTabDeclined(true);
        barTab.setTransactionProcessingResult(response);
        // The id is the response text before its first colon, trimmed: "123 : NO" gives "123". A
        // response without a colon is used whole, trimmed.
        String id = response.split(":")[0].trim();
        barTab.setBRTId(id);
        cancelCreditTransaction();
        barTab.writeTabToDisk(this);
    }

    /**
     * Drops brt and returns the screen to the non-card choices: manual entry and cash, plus fast
     * cash when enabled, with the RFID button hidden. The card fields and credit button are left
     * untouched.
     */
    private void cancelCreditTransaction() {
        this.brt = null;
        manualCCButton.setVisibility(View.VISIBLE);
        payWithRFIDButton.setVisibility(View.INVISIBLE);
        cashButton.setVisibility(View.VISIBLE);
        if(mClientProducts.isFastCashEnabled()) {
            fastCashButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores the same buttons as cancelCreditTransaction, but keeps brt.
     */
    @Override
    public void verifyDialogNegativeButtonClicked() {
        payWithRFIDButton.setVisibility(View.INVISIBLE);
        cashButton.setVisibility(View.VISIBLE);
        if(mClientProducts.isFastCashEnabled()) {
            fastCashButton.setVisibility(View.VISIBLE);
        }
        manualCCButton.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the coupon dialog with the tab total and the modify code. If the tab already has a
     * coupon, the apply button is disabled after the dialog is shown, which does not close the
     * dialog.
     */
    public void showDialog(View v) {
        ApplyCouponDialog acd = new ApplyCouponDialog(this, barTab.getTotal(), mClientProducts.getModifyCode());
        acd.setListener(this);
        acd.show();
        if(barTab.hasCoupon()) {
            applyCouponButton.setEnabled(false);
        }
    }

    /**
     * Shows the coupon line and keeps one coupon per tab: the apply button is disabled, and a
     * coupon is added only when the tab has none, so a repeated call only redraws. The button is
     * made visible even when coupons are disabled, and the tab is written to disk on every call.
     */
    @Override
    public void addCoupon(String nameCoupon, double valueCoupon) {
        if(applyCouponButton.getVisibility() == View.GONE) {
            applyCouponButton.setVisibility(View.VISIBLE);
        }
        applyCouponButton.setEnabled(false);
        // The pattern always gives two decimals and no leading zero: 5 gives "$5.00", 1234.5 gives
        // "$1,234.50" and 0.5 gives "$.50".
        DecimalFormat format = new DecimalFormat("$###,###.00");
        couponName.setText("COUPON DISCOUNT:");
        couponValue.setText(format.format(valueCoupon));
        couponName.setVisibility(View.VISIBLE);
        couponValue.setVisibility(View.VISIBLE);
        Coupon coupon = new Coupon(nameCoupon, valueCoupon);
        if(!barTab.hasCoupon()) {
            barTab.addCoupon(coupon);
        }
        // A coupon that brings the total to zero disables manual card entry, matching the non-zero
        // total that the card paths require.
        if (barTab.getTotal() == 0) {
            manualCCButton.setEnabled(false);
        }
        cartSummary.setText("TAB SUMMARY :" + barTab.getTabSummary(true));
        barTab.writeTabToDisk(this);
    }

    /**
     * cancelCreditTransaction runs only from the OK button. Closing this cancelable alert another
     * way leaves brt and the buttons as they are.
     */
    @Override
    public void invalidCardData() {
        AlertDialog.Builder invalidDataDialog = new AlertDialog.Builder(this);
        invalidDataDialog.setMessage("Invalid Credit Card Data");
        invalidDataDialog.setTitle("INVALID DATA");
        invalidDataDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cancelCreditTransaction();
                    }
                });
        invalidDataDialog.show();
    }

    /**
     * Unlike the server-down callbacks, a timeout keeps brt and the buttons as they are, matching
     * the alert's advice to try again.
     */
    @Override
    public void serverTimeout() {
        AlertDialog.Builder serverTimeoutDialog = new AlertDialog.Builder(this);
        serverTimeoutDialog.setTitle("SERVER TIMEOUT");
        serverTimeoutDialog.setCancelable(false);
        serverTimeoutDialog.setMessage("Connection to the server timed out. Please try again or use another form of payment.");
        serverTimeoutDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        serverTimeoutDialog.show();
    }

    /**
     * This callback and the three after it show a non-cancelable alert and then reset to the
     * non-card choices through cancelCreditTransaction.
     */
    @Override
    public void appServerDown() {
        AlertDialog.Builder appServerDownDialog = new AlertDialog.Builder(this);
        appServerDownDialog.setTitle("APP SERVER DOWN");
        appServerDownDialog.setCancelable(false);
        appServerDownDialog.setMessage("Could not connect to server. Please try again or use cash payment.");
        appServerDownDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        appServerDownDialog.show();
        cancelCreditTransaction();
    }

    @Override
    public void rfidServerDown() {
        AlertDialog.Builder rfidServerDownDialog = new AlertDialog.Builder(this);
        rfidServerDownDialog.setTitle("RFID SERVER DOWN");
        rfidServerDownDialog.setCancelable(false);
        rfidServerDownDialog.setMessage("Cannot process RFID transaction. Please use another form of payment");
        rfidServerDownDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        rfidServerDownDialog.show();
        cancelCreditTransaction();
    }

    @Override
    public void appServerConnectFailed() {
        AlertDialog.Builder appServerConnectFailed = new AlertDialog.Builder(this);
        appServerConnectFailed.setTitle("CANNOT CONNECT TO APP SERVER");
        appServerConnectFailed.setCancelable(false);
        appServerConnectFailed.setMessage("Could not connect to app server. Please try again or use cash payment.");
        appServerConnectFailed.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        appServerConnectFailed.show();
        cancelCreditTransaction();
    }

    @Override
    public void inactiveAccount() {
        AlertDialog.Builder inactiveMerchantAccountDialog = new AlertDialog.Builder(this);
        inactiveMerchantAccountDialog.setTitle("CANNOT PROCESS TRANSACTION");
        inactiveMerchantAccountDialog.setCancelable(false);
        inactiveMerchantAccountDialog.setMessage("Error processing transaction. CC processing account has been set incorrectly.");
        inactiveMerchantAccountDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        inactiveMerchantAccountDialog.show();
        cancelCreditTransaction();
    }

    /**
     * The card peripheral listener, created with the activity object and handed to the device
     * manager in onCreate.
     */
    BouncePeripheral.PayloadListener mCardListener = new BouncePeripheral.PayloadListener() {
        @Override
        public void onPayloadRead(String payload) {
            CCData ccData = new CCData(payload);
            String data = "";
            // Non-empty tracks are joined in order with no separator: tracks "A", "" and "B" give
            // "AB", which processCardData then treats as one swipe.
            for (String track : ccData.getTracks()) {
                if (!TextUtils.isEmpty(track)) {
                    data += track;
                }
            }
            processCardData(data);
        }
    };

    /**
     * Handles a tag UID from the peripheral or from onNewIntent; an empty payload is a read
     * failure. Otherwise a new tag is started, a zero total is refused, and the wristband record
     * stored for the UID in the event's table fills the tag. An unknown or status-0 tag asks for
     * registration, a declined one is refused, and an accepted one leaves the RFID button as the
     * only payment button shown.
     */
    BouncePeripheral.PayloadListener mRfidListener = new BouncePeripheral.PayloadListener() {
        @Override
        public void onPayloadRead(String payload) {
            if (!TextUtils.isEmpty(payload)) {
                // The tag is replaced before the total check, so a zero-total read leaves a tag
                // with no UID.
                tag = new NFCTag();
                if(barTab.getTotal() == 0) {
                    GeneralUtilities.getIncorrectTotalForCCDialog(TabPaymentActivity.this).show();
                } else {
                    RFIDWristbandInfo rwi = null;
                    if(tag != null) {
                        tag.setUID(payload);
                    }

                    if(tag != null) {
                        String tableName = GeneralUtilities.getRFIDTableName(mClientProducts.getEventName());
                        String rwiXML = mTagManager.getRFIDWristbandInfo(payload, tableName);
                        if(rwiXML != null) {
                            rwi = RFIDWristbandInfo.parseFromXML(rwiXML);
                            if (rwi != null) {
                                tag.setPin(rwi.getPin());
                                tag.setEmailAddress(rwi.getEmailAddress());
                                tag.setEmailFrequency(rwi.getEmailFrequency());
                                // Any non-zero declined value marks the tag declined.
                                tag.setDeclined(rwi.getDeclined()!=0);
                                tag.setStatus(rwi.getStatus());
                                Logger.debug("PIN SET");
                                Logger.debug(rwi.toString());
                            }
                        }
                    }

                    // The card fields are cleared before the tag is judged, so a card shown
                    // earlier disappears even when the tag is then rejected.
                    cardNumber.setText("");
                    cardName.setText("");
                    cardExpiryMonth.setText("");
                    cardExpiryYear.setText("");
                    ccIcon.setVisibility(View.INVISIBLE);
                    expirySlash.setVisibility(View.INVISIBLE);
                    authTabButton.setText("");

                    // Short-circuiting means the status is read only when a record was found; a
                    // status of 0 counts as unregistered.
                    if((rwi == null) || (tag.getStatus() == 0)) {
                        AlertDialog.Builder tagNotFoundDialog = new AlertDialog.Builder(TabPaymentActivity.this);
                        tagNotFoundDialog.setTitle("TAG NOT FOUND");
                        tagNotFoundDialog.setMessage("Please register the tag (UID: " + payload + ") ");
                        tagNotFoundDialog.setNegativeButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                        tagNotFoundDialog.show();
                    } else {
                        if((tag == null) || (tag.isDeclined())) {
                            AlertDialog.Builder tagDeclinedDialog = new AlertDialog.Builder(TabPaymentActivity.this);
                            tagDeclinedDialog.setTitle("TRANSACTION DECLINED");
                            tagDeclinedDialog.setMessage("This transaction was declined. Please use another form of payment");
                            tagDeclinedDialog.setNegativeButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            tagDeclinedDialog.show();
                        } else {
                            // The button text carries the UID; tipDetailNegativeButtonClicked
                            // blanks it again.
                            payWithRFIDButton.setVisibility(View.VISIBLE);
                            payWithRFIDButton.setText("PAY \n\nID:" + payload);
                            payWithRFIDButton.setEnabled(true);
                            cashButton.setVisibility(View.INVISIBLE);
                            fastCashButton.setVisibility(View.INVISIBLE);
                            creditButton.setVisibility(View.INVISIBLE);
                            manualCCButton.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            } else {
                AlertDialog.Builder uidFailDialog = new AlertDialog.Builder(TabPaymentActivity.this);
                uidFailDialog.setTitle("TAG READ FAILURE");
                uidFailDialog.setMessage("Cannot read the tag, please check tag");
                uidFailDialog.setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                uidFailDialog.show();
            }
        }
    };
}
