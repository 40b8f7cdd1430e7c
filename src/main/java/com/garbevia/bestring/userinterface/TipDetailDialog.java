package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.asynctask.PrintStarPrinterReceiptTask;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.Coupon;
import com.garbevia.bestring.datamodel.ProductItemSummary;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.datamodel.Signature;
import com.garbevia.bestring.interfaces.PrintStarPrinterReceiptTaskListener;
import com.garbevia.bestring.interfaces.ProgressIndicatorDialogListener;
import com.garbevia.bestring.interfaces.SignatureListener;
import com.garbevia.bestring.interfaces.SingleFieldEntryDialogListener;
import com.garbevia.bestring.interfaces.TipDetailDialogListener;
import com.garbevia.bestring.interfaces.VerifyRFIDDialogListener;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.transaction.TransactionManager;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.Logger;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Encapsulates dialog displaying detail of a BestRingTransaction
 * object, and the workflow associated with it's completion
 */
public class TipDetailDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener, SignatureListener,
                                                       TextWatcher, ProgressIndicatorDialogListener,
                                                       RadioGroup.OnCheckedChangeListener, VerifyRFIDDialogListener,
                                                       SingleFieldEntryDialogListener {
    private Button d1TipBtn = null;
    private Button d5TipBtn = null;
    private Button d10TipBtn = null;
    private Button inc$1Btn = null;
    private Button dec$1Btn = null;
    private Button perc15TipBtn = null;
    private Button perc20TipBtn = null;
    private Button perc25TipBtn = null;
    private Button cancelBtn = null;
    private Button okBtn = null;
    private Button clearTipBtn = null;
    private Button hideKeyboardBtn = null;
    private RadioGroup receiptGroup = null;
    private RadioButton printerRB = null;
    private RadioButton emailRB = null;
    private RadioButton noReceiptRB = null;
    private TextView couponTV = null;
    private TextView couponValue = null;
    private TextView rfidEmailAddressField = null;
    private TextView ccEmailAddressFieldTV = null;
    private EditText ccEmailAddressField = null;
    private TextView grandTotalValue = null;
    private TextView totalTipValue = null;
    private TextView orderTotalValue = null;
    private RelativeLayout tipGL = null;
    private TextView receiptTitle = null;
    private RelativeLayout rfidEmailRL = null;
    private RelativeLayout ccEmailRL = null;
    /**
     * Starts equal to brt.getTotal() and is always recomputed as orderTotal + tip, so it always
     * equals the base total plus the current tip.
     */
    private double grandTotal = 0;
    /**
     * Tip accumulated from the tip buttons; it is folded into grandTotal but never into
     * orderTotal.
     */
    private double tip = 0;
    private double orderTotal = 0;
    private boolean isManualCC = false;
    private Coupon coupon = null;
    private boolean isRFID = false;
    private GeneralUtilities.RealTimeMode realTimeMode = null;
    private boolean printReceipt = false;
    private BestRingTransaction brt = null;
    private ArrayList<ProductItemSummary> itemSummary = null;
    private TipDetailDialogListener listener = null;
    private PrintStarPrinterReceiptTaskListener printReceiptTaskListener = null;
    private ProgressIndicatorDialogListener printDialogListener = null;
    private PaymentCompleteDialog paymentCompleteDialog = null;
    private ProgressIndicatorDialog printDialog = null;
    private ProgressIndicatorDialog transProcessDialog = null;
    private VerifyRFIDDialog verifyPinDialog = null;
    private PrintStarPrinterReceiptTask printTask = null;
    private NumberFormat dollarFormatter = NumberFormat.getCurrencyInstance();
    // Rounds amounts that Double.parseDouble reads back, so its decimal point stays '.' in every locale
    private NumberFormat decimalFormatter = new DecimalFormat("####0.00", DecimalFormatSymbols.getInstance(Locale.US));
    private TransactionManager mTransactionManager;
    private ClientProducts mClientProducts;
    private String decryptedEmailAddress;

    /**
     * Constructor requiring the current context and a reference to a 
     * BestRingTransaction object.
     *
     * @param context The current activity context
     * @param brt The current BestRingTransaction
     * @param decryptedEmailAddress The customer's decrypted email address
     * @param printDialog If needed, the already created print dialog we are going to reuse
     * @param printer The receipt printer, or null if none is available
     * @param itemSummary The list of items in the shopping cart
     * @param isManualCC Whether the card was entered manually
     * @param printDialogListener The ProgressIndicatorDialogListener used to listen
     * to events triggered by the ProgressIndicatorDialog
     * @param printReceiptTaskListener The PrintStarPrinterReceiptTaskListener object used
     * to listen to events triggered by the PrintStarPrinterReceiptTask
     * @param transactionManager The transaction manager instance, used for processing
     * @param clientProducts The client products info
     */
    public TipDetailDialog(Context context, BestRingTransaction brt, String decryptedEmailAddress,
                           ProgressIndicatorDialog printDialog, ReceiptPrinter printer,
                           ArrayList<ProductItemSummary> itemSummary, boolean isManualCC,
                           ProgressIndicatorDialogListener printDialogListener,
                           PrintStarPrinterReceiptTaskListener printReceiptTaskListener,
                           TransactionManager transactionManager, ClientProducts clientProducts) {
        super(context);
        mTransactionManager = transactionManager;
        mClientProducts = clientProducts;

        this.brt = brt;
        this.decryptedEmailAddress = decryptedEmailAddress;
        this.itemSummary = itemSummary;
        // A non-null RFID tag ID switches the dialog to the RFID flow: a fixed email field, no
        // receipt options, and PIN verification before processing.
        isRFID = (brt.getRFIDTagID() == null) ? false : true;
        this.realTimeMode = brt.getRealTimeMode();
        this.isManualCC = isManualCC;
        this.printDialog = printDialog;
        this.printDialogListener = printDialogListener;
        this.printReceiptTaskListener = printReceiptTaskListener;
        this.setCanceledOnTouchOutside(false);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Both totals start from the transaction total; orderTotal stays fixed as the base that
        // every tip change is added to.
        orderTotal = grandTotal = brt.getTotal();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_tip_detail);
        tipGL = (RelativeLayout)findViewById(R.id.tipGL);
        receiptTitle = (TextView)findViewById(R.id.receiptTitle);
        rfidEmailRL = (RelativeLayout)findViewById(R.id.rfidEmailRL);
        ccEmailRL = (RelativeLayout)findViewById(R.id.ccEmailRL);

        // When tips are not displayed, the tip panel is hidden and only the receipt title shows,
        // so tip stays 0 and grandTotal equals orderTotal.
        if(mClientProducts.displayTips()) {
            tipGL.setVisibility(View.VISIBLE);
            receiptTitle.setVisibility(View.GONE);
        } else {
            tipGL.setVisibility(View.GONE);
            receiptTitle.setVisibility(View.VISIBLE);
        } 

        // Initialize and setup the appropriate buttons
        hideKeyboardBtn = (Button)findViewById(R.id.hideKeyboardButton);
        hideKeyboardBtn.setOnClickListener(this);
        clearTipBtn = (Button)findViewById(R.id.clearTipButton);
        clearTipBtn.setOnClickListener(this);
        d1TipBtn = (Button)findViewById(R.id.d1TipBtn);
        d1TipBtn.setOnClickListener(this);

        // Dummy request focus on a view so we don't start out with the EditText focus
        d1TipBtn.setFocusableInTouchMode(true);
        d1TipBtn.requestFocus();

        d5TipBtn = (Button)findViewById(R.id.d5TipBtn);
        d5TipBtn.setOnClickListener(this);
        d10TipBtn = (Button)findViewById(R.id.d10TipBtn);
        d10TipBtn.setOnClickListener(this);
        inc$1Btn = (Button)findViewById(R.id.inc$1TipButton);
        inc$1Btn.setOnClickListener(this);
        dec$1Btn = (Button)findViewById(R.id.dec$1TipButton);
        dec$1Btn.setOnClickListener(this);
        perc15TipBtn = (Button)findViewById(R.id.perc15TipBtn);
        perc15TipBtn.setOnClickListener(this);
        perc20TipBtn = (Button)findViewById(R.id.perc20TipBtn);
        perc20TipBtn.setOnClickListener(this);
        perc25TipBtn = (Button)findViewById(R.id.perc25TipBtn);
        perc25TipBtn.setOnClickListener(this);
        okBtn = (Button)findViewById(R.id.tipOKBtn);
        okBtn.setOnClickListener(this);
        cancelBtn = (Button)findViewById(R.id.tipCancelBtn);
        cancelBtn.setOnClickListener(this);
        grandTotalValue = (TextView)findViewById(R.id.tipGrandTotalValue);
        grandTotalValue.setText(dollarFormatter.format(grandTotal));

        // Setup the proper labels based on the transaction
        totalTipValue = (TextView)findViewById(R.id.totalTipValue);
        totalTipValue.setText(dollarFormatter.format(tip));

        // Setup the total value based on if a coupon has been applied or not
        orderTotalValue = (TextView)findViewById(R.id.orderTotalValue);
        orderTotalValue.setText(dollarFormatter.format(orderTotal));
        coupon = brt.getCoupon();

        // If we have a coupon, display it's info
        if(coupon != null) {
            couponTV = (TextView)findViewById(R.id.couponTV);
            couponTV.setVisibility(View.VISIBLE);
            couponValue = (TextView)findViewById(R.id.couponValue);
            couponValue.setVisibility(View.VISIBLE);
            couponValue.setText(dollarFormatter.format( coupon.getAmount()));
            // The coupon amount is added back for display only, so this label shows the amount
            // before the coupon, while orderTotal and grandTotal keep the transaction total. For
            // example, a total of 18.00 with a 2.00 coupon shows 20.00 here.
            orderTotalValue.setText(dollarFormatter.format(orderTotal + coupon.getAmount()));
        }

        // Setup the receipt options - rfid will only enable email receipting
        receiptGroup = (RadioGroup)findViewById(R.id.receiptOptionRG);
        receiptGroup.setOnCheckedChangeListener(this);
        noReceiptRB = (RadioButton)findViewById(R.id.noReceiptRB);
        printerRB = (RadioButton)findViewById(R.id.printRB);
        emailRB = (RadioButton)findViewById(R.id.emailRB);

        // Always default to the no receipt option
        noReceiptRB.setChecked(true);

        // Found for RFID too: the print default below goes through onCheckedChanged, which hides them
        ccEmailAddressFieldTV = (TextView)ccEmailRL.findViewById(R.id.ccEmailAddress);
        ccEmailAddressField = (EditText)ccEmailRL.findViewById(R.id.ccEmailAddressValue);
        if(isRFID) {
            rfidEmailRL.setVisibility(View.VISIBLE);
            ccEmailRL.setVisibility(View.GONE);
            receiptGroup.setVisibility(View.GONE);
            rfidEmailAddressField = (TextView)rfidEmailRL.findViewById(R.id.rfidEmailAddressValue);
            rfidEmailAddressField.setText(brt.getReceiptAddress());
        }
        else {
            ccEmailRL.setVisibility(View.VISIBLE);
            receiptGroup.setVisibility(View.VISIBLE);
            rfidEmailRL.setVisibility(View.GONE);
            ccEmailAddressField.setText(brt.getReceiptAddress());
            ccEmailAddressField.addTextChangedListener(this);
        }

        // Setup receipt option based on payment type
        ClientProducts.PaymentType defaultReceiptPaymentType = clientProducts.getPaymentType();
        ClientProducts.DefaultReceipt defaultReceipt = clientProducts.getDefaultReceiptMode();

        // For cash payment types the configured receipt default is skipped and the selection stays
        // on no receipt.
        if(!defaultReceiptPaymentType.equals(ClientProducts.PaymentType.CASH)) {
            setupReceiptUI(printer, defaultReceipt);
        }

        // Hide print receipt option when no printer is available
        if(printer == null) {
            printerRB.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Method sets up the Receipt UI
     * @param printer The receipt printer, or null if none is available
     * @param defaultReceipt The default receipt mode
     */
    private void setupReceiptUI(ReceiptPrinter printer, ClientProducts.DefaultReceipt defaultReceipt) {
        if(defaultReceipt == ClientProducts.DefaultReceipt.PRINT_RECEIPT) {
            // If we don't have a printer, select the no receipt option
            if(printer != null) {
                printReceipt = true;
                printerRB.setChecked(true);
            }
            else {
                noReceiptRB.setChecked(true);
            }
        }
        // If no receipt is chosen, show the no receipt option
        else if(defaultReceipt == ClientProducts.DefaultReceipt.NO_RECEIPT) {
            noReceiptRB.setChecked(true);
        }
        else if(defaultReceipt == ClientProducts.DefaultReceipt.EMAIL_RECEIPT) {
            emailRB.setChecked(true);
        }
    }

    /**
     * Method sets the listener to be notified of events
     * for the TipDetailDialog
     * 
     * @param listener The listener to notify
     */
    public void setListener(TipDetailDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View btn) {
        double amount = 0;

        switch (btn.getId()) {
            case R.id.d1TipBtn:
                amount = 1;
                recalculateTotal(amount, true);
                break;
            case R.id.d5TipBtn:
                amount = 5;
                recalculateTotal(amount, true);
                break;
            case R.id.d10TipBtn:
                amount = 10;
                recalculateTotal(amount, true);
                break;
            case R.id.perc15TipBtn:
                // The percentage is taken of grandTotal, which already includes any tip added so
                // far. For example, a 40.00 order with a 5.00 tip gives 45.00 × 15 / 100 = 6.75,
                // not 6.00.
                amount = (grandTotal * 15 / 100);
                recalculateTotal(amount, true);
                // After one percentage tip, all percentage buttons are disabled until the tip is
                // cleared, so they cannot be applied twice.
                disablePercentageButtons();
                break;
            case R.id.perc20TipBtn:
                amount = (grandTotal * 20 / 100);
                recalculateTotal(amount, true);
                disablePercentageButtons();
                break;
            case R.id.perc25TipBtn:
                amount = (grandTotal * 25 / 100);
                recalculateTotal(amount, true);
                disablePercentageButtons();
                break;
            case R.id.inc$1TipButton:
                amount = 1;
                recalculateTotal(amount, true);
                break;
            case R.id.dec$1TipButton:
                // The $1 decrease only runs while tip is at least 1, which keeps the tip from
                // going negative. A fractional remainder below 1 can only be removed with the
                // clear button.
                if(tip >= 1) {
                    amount = 1;
                    recalculateTotal(amount, false);
                }
                break;
            case R.id.clearTipButton:
                // Subtracting the whole tip brings grandTotal back to orderTotal. The reset that
                // follows also clears any floating-point remainder in tip.
                amount = tip;
                recalculateTotal(amount, false);
                enablePercentageButtons();
                tip = 0.00;
                totalTipValue.setText("$0.00");
                break;
            case R.id.hideKeyboardButton:
                hideSoftKeyboard();
                break;
            case R.id.tipCancelBtn:
                // Require an admin PIN before leaving this dialog
                SingleFieldEntryDialog adminCodeDialog =
                        new SingleFieldEntryDialog(this.getContext(), "",
                                this.getContext().getString(R.string.dlg_enter_admin_code_msg), mClientProducts);
                adminCodeDialog.setAdminCodeField(true, true);
                adminCodeDialog.setListener(this);
                adminCodeDialog.show();
                break;
            case R.id.tipOKBtn:
                // cancel() closes this dialog before the next step. Later dialogs still call back
                // into this instance and use its state.
                cancel();
                // && binds tighter than ||, so this reads (!isManualCC && !signedReceipts) ||
                // isRFID. RFID always skips the signature, and a manually entered card always
                // needs one unless it is RFID.
                if(!isManualCC && !mClientProducts.isSignedReceipts() || isRFID) {
                    processTransaction();
                    break;
                }
                else {
                    // The signature dialog calls back through signatureCaptureComplete, which
                    // continues with processTransaction.
                    CaptureSignatureDialog cap = new CaptureSignatureDialog(getContext(), brt.getTransactionID(), this, mClientProducts);
                    cap.setSignatureListener(this);
                    cap.show();
                    break;
                }
        }
    }
    
    /**
     * Method hides the soft keyboard.
     */
    private void hideSoftKeyboard() {
        InputMethodManager inputMgr =
                (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Method kicks off the card processing logic
     */
    private void processTransaction() {
        // Update the transaction object with the specified tips
        brt.setTips(Double.parseDouble(decimalFormatter.format(tip)));
        // The tip is added to the subtotal as well. Running this twice on the same transaction
        // would add the tip twice.
        brt.setSubTotal(Double.parseDouble(decimalFormatter.format(brt.getSubTotal() + tip)));
        brt.setTotal(Double.parseDouble(decimalFormatter.format(grandTotal)));

        // Check if we are processing a RFID based transaction
        if(isRFID) {
            verifyPinDialog = new VerifyRFIDDialog(getContext(), brt, itemSummary, this, printReceipt,
                                                   printDialogListener, printReceiptTaskListener,
                                                   mTransactionManager, mClientProducts);
            verifyPinDialog.setOnDismissListener(this);
            verifyPinDialog.setListener(this);
            verifyPinDialog.show();
        }
        else {
            handleTransaction();
        }
    }

    /**
     * Method handles initiating the transaction and handling the response.
     * This method should called after any additional user interaction needed.
     */
    private void handleTransaction() {
        // Show a progress dialog while the transaction is processed
        transProcessDialog = new ProgressIndicatorDialog(getContext());
        transProcessDialog.setMessage(" Processing transaction, please wait..");
        transProcessDialog.setProgressIndicatorDialogListener(this);
        // The processing dialog cannot be cancelled by the user while the request is in progress.
        transProcessDialog.displayCancelButton(false);
        transProcessDialog.show();

        mTransactionManager.processTransaction(getContext(), brt)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TransactionManager.TransactionResponse>() {
                    @Override
                    public void call(TransactionManager.TransactionResponse transactionResponse) {
                        if (transProcessDialog != null) {
                            transProcessDialog.dismiss();
                        }

                        switch (transactionResponse) {
                            case RESPONSE_TRANS_PROCESSED:
                            case RESPONSE_TRANS_LOGGED_TABLET:
                                paymentCompleteDialog = new PaymentCompleteDialog(getContext(),
                                        itemSummary, brt.getTotal(), brt.getCoupon());
                                paymentCompleteDialog.setOnDismissListener(TipDetailDialog.this);
                                paymentCompleteDialog.show();
                                // Printing and opening the cash drawer are exclusive here: the
                                // drawer opens only when no receipt is printed and the drawer
                                // option covers this payment.
                                if(printReceipt){
                                    // Copy counts are set on the transaction before printing so
                                    // the print step can read them.
                                    brt.setMerchantReceiptCopies(mClientProducts.getMerchantCopies());
                                    brt.setCustomerReceiptCopies(mClientProducts.getCustomerCopies());
                                    GeneralUtilities.printReceipt(brt, printDialog, getContext(), printReceiptTaskListener, mClientProducts);
                                } else
                                    // Otherwise open the cash drawer if configured for this payment
                                    if(mClientProducts.getOpenCashDrawer().equals(ClientProducts.CashDrawerOptions.ALL)
                                            || mClientProducts.getOpenCashDrawer().equals(ClientProducts.CashDrawerOptions.CREDIT) || mClientProducts.getOpenCashDrawer().equals(ClientProducts.CashDrawerOptions.CASHLESS)
                                            || mClientProducts.getOpenCashDrawer().equals(ClientProducts.CashDrawerOptions.CASH_CREDIT)) {
                                        GeneralUtilities.openCashDrawer(getContext(), printReceiptTaskListener, mClientProducts);
                                    }
                                break;
                            case RESPONSE_NULL_CC_DATA:
                                // This is the only branch that calls the listener without a null
                                // check, so it throws if setListener was never called.
                                listener.invalidCardData();
                                break;
                            case RESPONSE_TRANS_DECLINED:
                                if (listener != null) {
                                    // The text before ":" is kept as the tab's BRT id, the id a later walk of the tab reports
                                    listener.transactionDeclined(brt.getTransactionID() + ": TRANSACTION DECLINED");
                                }
                                break;
                            case RESPONSE_NO_INTERNET:
                                if (listener != null) {
                                    listener.noInternetConnection("YOU DON'T MATTER EITHER!!!");
                                }
                                break;
                            case RESPONSE_SERVER_TIMEOUT:
                                if (listener != null) {
                                    listener.serverTimeout();
                                }
                                break;
                            case RESPONSE_INACTIVE_MERCHANT_ACCOUNT:
                                if (listener != null) {
                                    listener.inactiveAccount();
                                }
                                break;
                            case RESPONSE_APP_SERVER_DOWN:
                                if (listener != null) {
                                    listener.appServerDown();
                                }
                                break;
                            case RESPONSE_RFID_SERVER_DOWN:
                                if (listener != null) {
                                    listener.rfidServerDown();
                                }
                                break;
                            case RESPONSE_APP_SERVER_CONNECT_FAILED:
                                if (listener != null) {
                                    listener.appServerConnectFailed();
                                }
                                break;
                            default:
                                if (listener != null) {
                                    listener.transactionNotProcessed();
                                }
                                break;
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (transProcessDialog != null) {
                            transProcessDialog.dismiss();
                        }

                        if (listener != null) {
                            listener.transactionNotProcessed();
                        }
                    }
                });
    }

    /**
     * Method enables the percentage tip buttons. This is used when the
     * tip is cleared.
     */
    private void enablePercentageButtons() {
        perc15TipBtn.setEnabled(true);
        perc20TipBtn.setEnabled(true);
        perc25TipBtn.setEnabled(true);
    }

    /**
     * Method disables the percentage tip buttons. This is used when one 
     * of the percentage tips is applied.
     */
    private void disablePercentageButtons() {
        perc15TipBtn.setEnabled(false);
        perc20TipBtn.setEnabled(false);
        perc25TipBtn.setEnabled(false);
    }

    /**
     * Moves the tip by amount, up when add is true and down when it is false, then rebuilds
     * grandTotal from the fixed orderTotal so the two cannot drift apart. For example, an order of
     * 20.00 plus tips of 5 and 1 gives tip 6.00 and grand total 26.00.
     */
    private void recalculateTotal(double amount, boolean add) {

        if (add) {
            tip += amount;
            grandTotal = orderTotal + tip;
        } else {
            tip -= amount;
            grandTotal = orderTotal + tip;
        }

        totalTipValue.setText(dollarFormatter.format(tip));
        grandTotalValue.setText(dollarFormatter.format(grandTotal));
    }

    /**
     * The onDismiss event is used to retrieve specific actions
     * triggered by dismissing a dialog.
     * 
     * @param dialog The dialog that was dismissed
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only the payment-complete dialog is handled. The RFID verify dialog also uses this
        // listener, but its dismissal is ignored here.
        if(dialog == paymentCompleteDialog) {
            listener.paymentCompleteDialogDismissed(printReceipt);
        }
    }
    
    /**
     * Method traps the back Android button.  
     */
    @Override
    public void onBackPressed() {

        // Require an admin PIN before leaving this dialog
        SingleFieldEntryDialog adminCodeDialog =
                new SingleFieldEntryDialog(this.getContext(), "",
                this.getContext().getString(R.string.dlg_enter_admin_code_msg), mClientProducts);
        adminCodeDialog.setAdminCodeField(true, true);
        adminCodeDialog.setListener(this);
        adminCodeDialog.show();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(checkedId == R.id.emailRB) {
            printReceipt = false;
            ccEmailRL.setVisibility(View.VISIBLE);
            ccEmailAddressFieldTV.setVisibility(View.VISIBLE);
            ccEmailAddressField.setVisibility(View.VISIBLE);
            // Choosing email refills the field with the decrypted address. That triggers
            // afterTextChanged, which checks it and enables or disables OK.
            ccEmailAddressField.setText(decryptedEmailAddress);
            hideKeyboardBtn.setVisibility(View.VISIBLE);
        }
        else if(checkedId == R.id.noReceiptRB) {
            printReceipt = false;
            ccEmailAddressFieldTV.setVisibility(View.GONE);
            ccEmailAddressField.setVisibility(View.GONE);
            hideKeyboardBtn.setVisibility(View.GONE);
            okBtn.setEnabled(true);

            // Hide the soft keyboard if it is showing
            InputMethodManager inputMgr =
                    (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(inputMgr.isActive()) {
                // getCurrentFocus() must return a view here, because its window token is needed to
                // hide the keyboard.
                inputMgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }            
            
            // Choosing no receipt clears any receipt address left over from earlier email input.
            brt.setReceiptAddress(null);
        }
        else {
            printReceipt = true;
            ccEmailAddressFieldTV.setVisibility(View.GONE);
            ccEmailAddressField.setVisibility(View.GONE);
            okBtn.setEnabled(true);
            hideKeyboardBtn.setVisibility(View.GONE);
        }
        
    }

    /**
     * Method implements the TextWatcher interface to determine when
     * text in the edittext box changes
     * 
     * @param s The Editable text object
     */
    @Override
    public void afterTextChanged(Editable s) {
        String emailAddress = ccEmailAddressField.getText().toString();

        if(emailAddress != null) {
            // If valid, enable the OK button so the user can click
            if(Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                brt.setReceiptAddress(emailAddress);
                if(!brt.isCash() && brt.getRFIDTagID() == null) {
                    try {
                        brt.getEpd().setEmailAddress(emailAddress);

                        // A new address that differs from the decrypted one flags the card info
                        // for update.
                        if(!emailAddress.equals(decryptedEmailAddress)) {
                            brt.setUpdateCCInfo(true);
                        }
                    } catch (UnsupportedEncodingException ue) {
                        Logger.errorNotify(ue);
                    }
                }
                okBtn.setEnabled(true);
            }
            else {
                // If we manually enter the email address
                // and then remove it, we don't want to be able to hit OK
                // Also if no email address is populated on an empty CC trans,
                // this will prevent hitting the OK button without adding
                if(emailAddress.equals("")) {
                    try {
                        brt.getEpd().setEmailAddress("");
                        if(!emailAddress.equals(decryptedEmailAddress)) {
                            brt.setUpdateCCInfo(true);
                        }
                    } catch (UnsupportedEncodingException ue){
                        Logger.errorNotify(ue);
                    }
                }
                brt.setReceiptAddress("");
                okBtn.setEnabled(false);
            }
        }
    }

    /**
     * Unused TextWatcher event
     * 
     * @param s The Editable object that is being changed
     * @param start The start index of the changes to the Editable object
     * @param count The number of characters used in the changes to the Editable object
     * @param after The number of characters after the start to being added
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    /**
     * Unused TextWatcher event
     * 
     * @param s The Editable object that is being changed
     * @param start The start index of the changes to the Editable object
     * @param before The number of characters before the change to the Editable object
     * @param count The number of characters after the start to being added
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    /**
     * Method is triggered when the cancel button on the ProgressIndicatorDialog
     * is clicked.
     * 
     * @param pid The ProgressIndicatorDialog whose cancel button was clicked
     */
    @Override
    public void pidCancelButtonClicked(ProgressIndicatorDialog pid) {
        if(transProcessDialog != null) {
            transProcessDialog.dismiss();
        }
    }

    /**
     * Method implements the SignatureListener interface and gets
     * executed when a signature is captured.
     * 
     * @param image The bitamp of the customers signature
     */
    @Override
    public void signatureCaptureComplete(Bitmap image) {
        // A null image leaves the transaction unprocessed, and this dialog has already been
        // cancelled.
        if(image != null) {
            String encodedImage = Signature.encodeTobase64(image);
            brt.setSignature(new Signature(encodedImage));
            processTransaction();
        }
    }

    /**
     * Unused VerifyRFIDDialogListener method for the negative button
     */
    @Override
    public void verifyDialogNegativeButtonClicked() { }

    @Override
    public void paymentComplete() {
        if(this.listener != null) {
            listener.paymentCompleteDialogDismissed(printReceipt);
        }
    }

    @Override
    public void transactionNotProcessed() {
        if(this.listener != null) {
            listener.transactionNotProcessed();
        }
    }

    @Override
    public void transactionDeclined(String response) {
        if(this.listener != null) {
            listener.transactionDeclined(response);
        }
    }

    @Override
    public void noInternetConnection(String message) {
        if(this.listener != null) {
            listener.noInternetConnection(message);
        }
    }

    @Override
    public void serverTimeout() {
        if(this.listener != null) {
            listener.serverTimeout();
        }
    }

    @Override
    public void appServerDown() {
        if(this.listener != null) {
            listener.appServerDown();
        }
    }

    @Override
    public void appServerConnectFailed() {
        if(this.listener != null) {
            listener.appServerConnectFailed();
        }
    }

    @Override
    public void rfidServerDown() {
        if(this.listener != null) {
            listener.rfidServerDown();
        }
    }

    @Override
    public void inactiveAccount() {
        if(this.listener != null) {
            listener.inactiveAccount();
        }
    }

    @Override
    public void sfedPositiveButtonClicked(String adminCode,
            SingleFieldEntryDialog dialog) {
        // Check if the entered PIN matches either the "remove" PIN or the "modify" PIN
        if((adminCode != null) &&
                (adminCode.compareTo(mClientProducts.getModifyCode()) == 0 ||
                    adminCode.compareTo(mClientProducts.getRemoveCode()) == 0)) {

            dialog.dismiss();

            // Toggle the soft keyboard
            InputMethodManager imm =
                    (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Toggles rather than hides the keyboard, so its visibility after this depends on its
            // state before.
            imm.toggleSoftInput(0, 0);

            // Close this dialog and notify the listener
            this.dismiss();
            // Called without a null check, so setListener must have been called before the cancel
            // path is used.
            this.listener.tipDetailNegativeButtonClicked();
        }
    }

    @Override
    public void sfedNegativeButtonClicked(SingleFieldEntryDialog dialog) {
        dialog.dismiss();
    }

}
