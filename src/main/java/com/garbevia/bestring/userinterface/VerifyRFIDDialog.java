/*
 * Puts a PIN check in front of a wristband payment, then runs the payment through processing,
 * receipt printing and reporting. OK compares the typed PIN with the transaction's. On a match
 * this dialog closes, and either handleTransaction runs at once or a CaptureSignatureDialog opens
 * first and returns its result through signatureCaptureComplete. handleTransaction processes the
 * transaction asynchronously and, back on the main thread, maps each TransactionResponse to one
 * VerifyRFIDDialogListener call. On success it instead shows a PaymentCompleteDialog and then
 * prints or opens the cash drawer. Outcomes therefore arrive after this dialog has already closed,
 * and paymentComplete comes only from onDismiss of the payment-complete dialog.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.ProductItemSummary;
import com.garbevia.bestring.datamodel.Signature;
import com.garbevia.bestring.interfaces.PrintStarPrinterReceiptTaskListener;
import com.garbevia.bestring.interfaces.ProgressIndicatorDialogListener;
import com.garbevia.bestring.interfaces.SignatureListener;
import com.garbevia.bestring.interfaces.VerifyRFIDDialogListener;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.transaction.TransactionManager;
import com.garbevia.bestring.utilities.GeneralUtilities;

import java.text.NumberFormat;
import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Asks for the wristband PIN of an RFID transaction. Only when it matches the PIN stored on the
 * transaction is the payment processed, the same way TipDetailDialog processes a card; a wrong
 * PIN is refused in the dialog and nothing is sent.
 */
public class VerifyRFIDDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener,
                                                        SignatureListener {
    private Button okBtn = null;
    private Button cancelBtn = null;
    private EditText pinField = null;
    private TextView messageLabel = null;
    private BestRingTransaction brt = null;
    private ArrayList<ProductItemSummary> itemSummary = null;
    private boolean printReceipt = false;
    private VerifyRFIDDialogListener listener = null;
    private ProgressIndicatorDialogListener printDialogListener = null;
    private PrintStarPrinterReceiptTaskListener printReceiptTaskListener = null;
    /**
     * Kept so onDismiss can tell the payment-complete dialog apart from any other dialog whose
     * dismissal reaches this listener.
     */
    private PaymentCompleteDialog paymentCompleteDialog = null;
    private ProgressIndicatorDialog printDialog = null;
    /**
     * The progress dialogs are fields because the asynchronous callbacks below dismiss them after
     * handleTransaction has returned.
     */
    private ProgressIndicatorDialog transProcessDialog = null;
    private TransactionManager mTransactionManager;
    private ClientProducts mClientProducts;

    /**
     * @param context The current activity context
     * @param brt The RFID transaction, holding the wristband PIN
     * @param itemSummary The list of items shown when the payment is complete
     * @param listener The listener to notify of the outcome
     * @param printReceipt Whether a receipt is printed after the payment
     * @param printDialogListener Listener of the print progress dialog
     * @param printReceiptTaskListener Listener of the print task
     * @param transactionManager The transaction manager instance, used for processing
     * @param clientProducts The client products info
     */
    public VerifyRFIDDialog(Context context, BestRingTransaction brt, ArrayList<ProductItemSummary> itemSummary,
                            VerifyRFIDDialogListener listener, boolean printReceipt,
                            ProgressIndicatorDialogListener printDialogListener,
                            PrintStarPrinterReceiptTaskListener printReceiptTaskListener,
                            TransactionManager transactionManager, ClientProducts clientProducts) {
        super(context);
        this.brt = brt;
        this.itemSummary = itemSummary;
        this.listener = listener;
        this.printReceipt = printReceipt;
        this.printDialogListener = printDialogListener;
        this.printReceiptTaskListener = printReceiptTaskListener;
        mTransactionManager = transactionManager;
        mClientProducts = clientProducts;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_verify_rfid);
        // Touches outside do not close the dialog, so the PIN step ends through OK or Cancel.
        setCanceledOnTouchOutside(false);

        TextView totalLabel = (TextView)findViewById(R.id.verifyRFIDTotal);
        // Formatted as currency in the device's default locale, e.g. a total of 12.5 shows as
        // "$12.50" under a US locale.
        totalLabel.setText("TOTAL: " + NumberFormat.getCurrencyInstance().format(brt.getTotal()));
        pinField = (EditText)findViewById(R.id.verifyRFIDPinEntry);
        messageLabel = (TextView)findViewById(R.id.verifyRFIDMessage);
        okBtn = (Button)findViewById(R.id.verifyRFIDOKButton);
        okBtn.setOnClickListener(this);
        cancelBtn = (Button)findViewById(R.id.verifyRFIDCancelButton);
        cancelBtn.setOnClickListener(this);
    }

    /**
     * Replaces the constructor's listener; every outcome call reads this field when it fires, so a
     * change also reaches callbacks that are still pending.
     */
    public void setListener(VerifyRFIDDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View btn) {
        if(btn == okBtn) {
            // getRfidPin decrypts the PIN the transaction holds (key slot 2)
            if(pinField.getText().toString().equals(brt.getRfidPin())) {
                // On a match the keyboard is hidden before dismiss, while the dialog still has a
                // focused view to supply the window token.
                hideSoftKeyboard();
                dismiss();
                // When the client settings require signed receipts for wristband payments,
                // processing waits for the signature; otherwise it starts at once.
                if(mClientProducts.isSignedReceiptsForRFID()) {
                    // The signature dialog continues through signatureCaptureComplete
                    CaptureSignatureDialog cap = new CaptureSignatureDialog(getContext(), brt.getTransactionID(), this, mClientProducts);
                    cap.setSignatureListener(this);
                    cap.show();
                }
                else {
                    handleTransaction();
                }
            }
            else {
                // A wrong PIN keeps the dialog open and clears the field for another attempt;
                // nothing here counts or limits attempts.
                messageLabel.setText("INCORRECT PIN, PLEASE TRY AGAIN");
                pinField.setText("");
            }
        }
        else if(btn == cancelBtn) {
            hideSoftKeyboard();
            dismiss();
            // Cancel only notifies the listener; the transaction is never processed on this path.
            listener.verifyDialogNegativeButtonClicked();
        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMgr =
                (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to pass, so the keyboard is left as it is.
        if(getCurrentFocus() != null) {
            inputMgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * A null image (signature cancelled) leaves the transaction unprocessed.
     */
    @Override
    public void signatureCaptureComplete(Bitmap image) {
        if(image != null) {
            // The bitmap is stored on the transaction as base64 text before processing, so the
            // signature is sent along with it.
            brt.setSignature(new Signature(Signature.encodeTobase64(image)));
            handleTransaction();
        }
    }

    /**
     * Closing the payment-complete dialog ends the payment.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dismissals of any other dialog are ignored.
        if(dialog == paymentCompleteDialog) {
            listener.paymentComplete();
        }
    }

    /**
     * Processes the transaction and reports the response, as TipDetailDialog.handleTransaction
     * does for cards.
     */
    private void handleTransaction() {
        // The progress dialog has no cancel button, so processing cannot be abandoned from the
        // screen once started; both the result and the error callback close it.
        transProcessDialog = new ProgressIndicatorDialog(getContext());
        transProcessDialog.setMessage(" Processing transaction, please wait..");
        transProcessDialog.displayCancelButton(false);
        transProcessDialog.show();

        // observeOn delivers the callbacks on the main thread, which the dialog and listener calls
        // inside them require.
        mTransactionManager.processTransaction(getContext(), brt)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TransactionManager.TransactionResponse>() {
                    @Override
                    public void call(TransactionManager.TransactionResponse transactionResponse) {
                        transProcessDialog.dismiss();

                        switch (transactionResponse) {
                            // A transaction processed by the server and one logged on the tablet
                            // both count as paid and take the same completion path.
                            case RESPONSE_TRANS_PROCESSED:
                            case RESPONSE_TRANS_LOGGED_TABLET:
                                paymentCompleteDialog = new PaymentCompleteDialog(getContext(),
                                        itemSummary, brt.getTotal(), brt.getCoupon());
                                // The listener's paymentComplete fires only when this dialog is
                                // closed, through onDismiss above.
                                paymentCompleteDialog.setOnDismissListener(VerifyRFIDDialog.this);
                                paymentCompleteDialog.show();
                                if(printReceipt) {
                                    // printReceipt prints the copy counts set on the transaction,
                                    // so they are taken from the client settings first.
                                    brt.setMerchantReceiptCopies(mClientProducts.getMerchantCopies());
                                    brt.setCustomerReceiptCopies(mClientProducts.getCustomerCopies());
                                    // This dialog owns the print progress dialog, so it closes it
                                    // before passing the result on.
                                    printDialog = new ProgressIndicatorDialog(getContext());
                                    printDialog.displayCancelButton(false);
                                    printDialog.setProgressIndicatorDialogListener(printDialogListener);
                                    // With no saved printer, printReceipt calls this callback at
                                    // once with the failure text, so printDialog.dismiss and the
                                    // outer listener are reached on that path too.
                                    GeneralUtilities.printReceipt(brt, printDialog, getContext(), new PrintStarPrinterReceiptTaskListener() {
                                        @Override
                                        public void printReceiptComplete(String result) {
                                            printDialog.dismiss();
                                            printReceiptTaskListener.printReceiptComplete(result);
                                        }
                                    }, mClientProducts);
                                } else
                                    // Otherwise open the cash drawer if configured for wristband payments
                                    if(mClientProducts.getOpenCashDrawer().equals(ClientProducts.CashDrawerOptions.ALL)
                                            || mClientProducts.getOpenCashDrawer().equals(ClientProducts.CashDrawerOptions.CASHLESS)) {
                                        // The drawer is opened here only when no receipt is
                                        // printed and the drawer option is ALL or CASHLESS; any
                                        // other option skips it.
                                        GeneralUtilities.openCashDrawer(getContext(), printReceiptTaskListener, mClientProducts);
                                    }
                                break;
                            case RESPONSE_TRANS_DECLINED:
                                // The message carries the transaction id, e.g. id "A17" gives
                                // "A17: TRANSACTION DECLINED".
                                listener.transactionDeclined(brt.getTransactionID() + ": TRANSACTION DECLINED");
                                break;
                            case RESPONSE_NO_INTERNET:
                                listener.noInternetConnection("NO INTERNET CONNECTION");
                                break;
                            case RESPONSE_SERVER_TIMEOUT:
                                listener.serverTimeout();
                                break;
                            case RESPONSE_INACTIVE_MERCHANT_ACCOUNT:
                                listener.inactiveAccount();
                                break;
                            case RESPONSE_APP_SERVER_DOWN:
                                listener.appServerDown();
                                break;
                            case RESPONSE_RFID_SERVER_DOWN:
                                listener.rfidServerDown();
                                break;
                            case RESPONSE_APP_SERVER_CONNECT_FAILED:
                                listener.appServerConnectFailed();
                                break;
                            default:
                                // Any response value not listed above is reported as not
                                // processed.
                                listener.transactionNotProcessed();
                                break;
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A stream error closes the progress dialog and is reported the same way
                        // as an unlisted response.
                        transProcessDialog.dismiss();
                        listener.transactionNotProcessed();
                    }
                });
    }
}
