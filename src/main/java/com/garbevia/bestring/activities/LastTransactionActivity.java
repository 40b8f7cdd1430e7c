/*
 * Shows the last transaction held by the injected TransactionManager and lets the user void it,
 * email its receipt or print it. onCreate fetches the transaction once into bt and fills the views
 * from it, or shows a message when there is none. Void and email both open a
 * SingleFieldEntryDialog. The shared dialog callbacks tell the two dialogs apart by reference, set
 * result, type and tax fields on bt, submit it through processTransaction and close the screen.
 * Printing hands bt to GeneralUtilities.printReceipt with a progress dialog, and the outcome comes
 * back to printReceiptComplete as a "task_response" string.
 */
package com.garbevia.bestring.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.PaymentCompleteItemAdapter;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.asynctask.PrintStarPrinterReceiptTask;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.datamodel.ProductItemSummary;
import com.garbevia.bestring.datamodel.Signature;
import com.garbevia.bestring.interfaces.PrintStarPrinterReceiptTaskListener;
import com.garbevia.bestring.interfaces.ProgressIndicatorDialogListener;
import com.garbevia.bestring.interfaces.SingleFieldEntryDialogListener;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.transaction.TransactionManager;
import com.garbevia.bestring.userinterface.ProgressIndicatorDialog;
import com.garbevia.bestring.userinterface.SingleFieldEntryDialog;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.Logger;
import com.garbevia.bestring.utilities.RFIDUtilities;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class LastTransactionActivity extends BestRingActivity
								implements SingleFieldEntryDialogListener, View.OnClickListener, 
								ProgressIndicatorDialogListener,
								PrintStarPrinterReceiptTaskListener
{

	/**
	 * Package-visible so the generated inject adapter can assign it; it stays null until
	 * inject(this) runs in onCreate.
	 */
	@Inject
	TransactionManager mTransactionManager;

	@Inject
	ClientProducts mClientProducts;

	/**
	 * Null when the manager has no last transaction, in which case onCreate hides the detail
	 * views. The button handlers change this same object before submitting or printing it.
	 */
	private BestRingTransaction bt;

	/**
	 * Kept as fields so the shared dialog callbacks can work out, by reference comparison, which
	 * dialog fired.
	 */
	private SingleFieldEntryDialog adminDialog, emailAddressDialog;

    AlertDialog.Builder alertDialogNtoProcessTransaction;

	private String typeTrans = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Injection has to come before the reads of mClientProducts and mTransactionManager below,
		// or both would still be null there.
		super.onCreate(savedInstanceState);
		((BestRingApp) getApplication()).inject(this);
        // Android requires requestWindowFeature before setContentView; called afterwards, it
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_last_transaction);
        if((mClientProducts.isRFIDEnabled()) && (RFIDUtilities.isExternalRFIDEnabled())){
	        // Keep the screen on while the external RFID reader is in use
	        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        bt = mTransactionManager.getLastTransaction();
        

        paymentType = (TextView) findViewById(R.id.paymentTypeLT);
        emailValue = (TextView) findViewById(R.id.emailTextLT);


        tabStatusLabelLL = (LinearLayout) findViewById(R.id.tabStatusLabelLL);
        tabStatusTextLL = (LinearLayout) findViewById(R.id.tabStatusValueLL);

        creditLabels = (LinearLayout) findViewById(R.id.labelsCreditCardLT);
        creditValues = (LinearLayout) findViewById(R.id.valuesCreditCardLT);
        allViews = (LinearLayout) findViewById(R.id.todo);
        message = (LinearLayout) findViewById(R.id.messageNoLastTransaction);
        imageSignature = (ImageView) findViewById(R.id.imageSignatureLT);
        itemList = (ListView) findViewById(R.id.listViewLastTransaction);
        subtotal = (TextView) findViewById(R.id.orderTotalValueLT);
        total = (TextView) findViewById(R.id.grandTotalValueLT);
        couponValue = (TextView) findViewById(R.id.couponValueLT);
        couponLabel = (TextView) findViewById(R.id.couponDiscountLT);
        tips = (TextView) findViewById(R.id.tipsValueLT);
        taxes = (TextView) findViewById(R.id.taxValueLT);
        voidButton = (Button) findViewById(R.id.buttonVoid);
		printReceiptButton = (Button) findViewById(R.id.buttonPrintReceipt);
		printReceiptButton.setOnClickListener(this);

		sendEmailButton = (Button) findViewById(R.id.buttonSendEmail);
		settingsButton = (Button) findViewById(R.id.settingsButton);
		alertDialogNtoProcessTransaction = new AlertDialog.Builder(this);
		
		voidButton.setOnClickListener(this);
		sendEmailButton.setOnClickListener(this);
		settingsButton.setOnClickListener(this);

		if (bt != null)
		{
			allViews.setVisibility(View.VISIBLE);
			message.setVisibility(View.GONE);
			// The print button is shown only when printer info is configured for this context.
			if (StarPrinterUtilities.getPrinterInfo(this)!=null) {
				printReceiptButton.setVisibility(View.VISIBLE);
			} else {
				printReceiptButton.setVisibility(View.GONE);
			}

			paymentType.setText(bt.getTransactionType());

			if(bt.getReceiptAddress()!=null){
				emailValue.setText(bt.getReceiptAddress());
			}

			// A non-cash transaction without an RFID tag is treated as a card payment and its type
			// is overwritten with "CREDIT". Any tagged transaction takes the RFID branch instead,
			// and a cash one without a tag shows neither block.
			if (!bt.isCash() && bt.getRFIDTagID() == null)
			{
				paymentType.setText("CREDIT");

				creditLabels.setVisibility(View.VISIBLE);
				creditValues.setVisibility(View.VISIBLE);
				cardName = (TextView) findViewById(R.id.lastNameValueLT);
				cardNumber = (TextView) findViewById(R.id.cardNumberValueLT);
				cardExpiration = (TextView) findViewById(R.id.cardExpirationValueLT);
				cardType = (TextView) findViewById(R.id.cardTypeValueLT);

                // If the last name can't be decoded, the error is logged, the field stays empty
                // and the rest of the screen still fills in.
                try {
				    cardName.setText(bt.getEpd().getLastName());
                } catch(UnsupportedEncodingException e) {
                    Logger.errorNotify(e);
                }

				// Maps the card code by exact, case-sensitive match: "mc" gives MASTERCARD, "amex"
				// gives AMERICAN EXPRESS and "discover" gives DISCOVER, while any other code, such
				// as "MC", falls back to VISA.
				String cardsType = "VISA";
				if (bt.getEpd().getCardType().compareTo("mc") == 0)
				{
					cardsType = "MASTERCARD";
				}
				else if (bt.getEpd().getCardType().compareTo("amex") == 0)
				{
					cardsType = "AMERICAN EXPRESS";
				}
				else if (bt.getEpd().getCardType().compareTo("discover") == 0)
				{
					cardsType = "DISCOVER";
				}

				cardType.setText(cardsType);
				try{
					cardNumber.setText(bt.getEpd().getLastFour());
					cardExpiration.setText(bt.getEpd().getExpirationMonth() + " / " + bt.getEpd().getExpirationYear());
                } catch(UnsupportedEncodingException e) {
                    Logger.errorNotify(e);
                }
			} else if (bt.getRFIDTagID() != null) {
				rfidWristbandTransaction = (TextView) findViewById(R.id.rfidTagText); 
				rfidWristbandTransaction.setText("UID: " + bt.getRFIDTagID());
				rfidWristbandTransaction.setVisibility(View.VISIBLE);
			}
			
			// For tabs, the status row and the name row each appear only when their value is
			// non-null. For other transactions the status rows are hidden.
			if(bt.isTab()){
				if(bt.getTabStatus() != null){
					tabStatusText = (TextView) findViewById(R.id.tabStatusTextLT);
					tabStatusText.setText(bt.getTabStatus());
					tabStatusLabelLL.setVisibility(View.VISIBLE);
					tabStatusTextLL.setVisibility(View.VISIBLE);
				}
				if(bt.getTabName() != null){
					tabNameText = (TextView) findViewById(R.id.tabNameTextLT);
					tabNameLabel = (TextView) findViewById(R.id.tabNameLabelLT);
					
					tabNameText.setText(bt.getTabName());
					tabNameLabel.setVisibility(View.VISIBLE);
					tabNameText.setVisibility(View.VISIBLE);
				}
			}else{
				tabStatusLabelLL.setVisibility(View.GONE);
				tabStatusTextLL.setVisibility(View.GONE);
			}


			if (bt.getSignature() != null)
			{
				// The stored signature is a base64 string that is decoded into a bitmap for
				// display.
				imageSignature.setImageBitmap(Signature.decodeBase64(bt.getSignature().getImageEncodedBase64()));
				imageSignature.setVisibility(View.VISIBLE);
			}

			bt.setVersion(1);
            // Tip items are left out of the summary list, and tips are shown in their own field
            // below. The summaries are made once, so a second opening does not add them again.
            if (bt.getItemSummary() == null)
                bt.addSummarizedItems(AddAllItemsToProductItemSummary(bt));

			// The summary list can be null when every item on the transaction is a tip, because
			// AddAllItemsToProductItemSummary builds its list lazily.
			PaymentCompleteItemAdapter adapter = new PaymentCompleteItemAdapter(this, bt.getItemSummary());
			itemList.setAdapter(adapter);

			// Always prints two decimals and groups thousands. For example, 1234.5 becomes
			// "$1,234.50" and 0 becomes "$0.00".
			DecimalFormat formatter = new DecimalFormat("$###,##0.00");

			subtotal.setText(formatter.format(bt.getSubTotal()));
			// The coupon row stays hidden unless the transaction has a coupon.
			if (bt.hasCoupon())
			{
				couponLabel.setVisibility(View.VISIBLE);
				couponValue.setVisibility(View.VISIBLE);
				couponValue.setText(formatter.format(bt.getCoupon().getAmount()));
			}

			tips.setText(formatter.format(bt.getTips()));

			taxes.setText(formatter.format(bt.getTax()));

			total.setText(formatter.format(bt.getTotal()));
			
			// Voiding is blocked for tabs that already carry one of these five final statuses.
			// Every other transaction keeps the void button enabled.
			if (bt.isTab() && bt.getTabStatus() != null && 
				(bt.getTabStatus().equals("COMPED")  			|| bt.getTabStatus().equals("SPILLED") || 
				 bt.getTabStatus().equals("VOIDED") 			|| bt.getTabStatus().equals("WALKED") 	|| 
				 bt.getTabStatus().equals("DELETED")) )
			{
				voidButton.setEnabled(false);
			}
		} else {
			// No last transaction: the detail views are hidden and the message view is shown in
			// their place.
			allViews.setVisibility(View.GONE);
			message.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Groups the non-tip items into summaries keyed by description and state. For items A(s1),
     * A(s1), B(s1) and a tip, it returns two summaries: A holding both A items and B holding one.
     * It returns null if there are no non-tip items.
     */
    private ArrayList<ProductItemSummary> AddAllItemsToProductItemSummary(BestRingTransaction bt)
    {
        ArrayList<ProductItemSummary> summaries = null;
        for (ProductItem pi : bt.getItems())
        {
            // Do NOT add the tip items line.
            if(!pi.isTip())
            {
                ProductItemSummary pis = getItemSummary(pi, summaries);

                if(pis != null)
                {
                    pis.addItemToSummary(pi);
                }
                else
                {
                    // The first item of each group seeds a new summary, and later matches are
                    // folded in through addItemToSummary.
                    ProductItemSummary tmpProductItemSummary = new ProductItemSummary(pi);
                    if(summaries == null)
                        summaries = new ArrayList<>();

                    summaries.add(tmpProductItemSummary);
                }
            }
        }

        return summaries;
    }

        /**
         * Returns the summary in the list with the same description and state as the item, or null.
         */
        private ProductItemSummary getItemSummary(ProductItem item, ArrayList<ProductItemSummary> summaries)
        {
            // Linear search where the first match wins. If an exception is thrown it is logged and
            // null is returned, so the caller starts a new summary for the item.
            ProductItemSummary match = null;

            try
            {
                // A null or empty list returns null without entering the loop, so get(0) is never
                // called on an empty list.
                if (summaries != null && summaries.size() > 0)
                {
                    int i = 0;
                    boolean done = false;
                    while (!done)
                    {
                        ProductItemSummary summary = summaries.get(i);

                        // The description must match exactly, case included, and the state is
                        // compared with ==.
                        if (summary.getProductItem().getDescription().compareTo(item.getDescription()) == 0 &&
                                summary.getProductItem().getState() == item.getState())

                        {
                            match = summary;
                            done = true;
                        }
                        i++;
                        // Ends the loop after the last index when nothing matched.
                        if (i >= summaries.size())
                            done = true;
                    }
                }
            }
            catch (Exception e)
            {
                Logger.errorNotify(e);
            }

            return match;
        }

    /**
     * Only asks for the admin code here. The void itself is prepared and submitted in
     * sfedPositiveButtonClicked once the dialog is confirmed.
     */
    public void voidTransaction(){
		adminDialog = new SingleFieldEntryDialog(this, "VOID TRANSACTION", "PLEASE ENTER ADMIN CODE", mClientProducts);
		adminDialog.setAdminCodeField(true, false);
		adminDialog.setListener(this);
		adminDialog.show();
        
	}

	public void sendEmail(){
		// Text equal to "NONE", in any case, means no address is on record, so one is requested.
		// Any other text is reused as the receipt address straight away.
		if(emailValue.getText().toString().equalsIgnoreCase("NONE"))
		{
			emailAddressDialog = new SingleFieldEntryDialog(this, "PLEASE ENTER THE EMAIL ADDRESS", "", mClientProducts);
			emailAddressDialog.setAdminCodeField(false, false);
			emailAddressDialog.setWidth(380);
			emailAddressDialog.setEmailAddress(true);
			emailAddressDialog.setFieldEntryType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			emailAddressDialog.setListener(this);
			emailAddressDialog.show();

		}
		else
		{
			// Same preparation as the dialog path: result, tax settings from the client products,
			// then type, all set before the transaction is submitted and the screen closes.
			bt.setReceiptAddress(emailValue.getText().toString());
			bt.setTransactionResult("TO EMAIL");
            bt.setTaxInclusive(mClientProducts.isTaxPercentageEnabled());
            bt.setInclusiveTaxRate(mClientProducts.getTaxPercentage());
			bt.setTransactionType("TO_EMAIL");
			processTransaction(bt);
			finish();
		}
	}

	//Button Listener Methods
	@Override
	public void sfedPositiveButtonClicked(String fieldContents, SingleFieldEntryDialog sfed) {
		// Toggles the soft keyboard that was used for the entry field.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0,0);
		// Dialogs are matched by reference. A dialog that is neither one changes no fields, yet
		// the transaction is still submitted below.
		if (sfed == adminDialog)
		{
			adminDialog.dismiss();
            // The result, tax-inclusive flag, tax rate and type must all be on bt before
            // processTransaction submits it.
            bt.setTransactionResult("TO VOID");
            bt.setTaxInclusive(mClientProducts.isTaxPercentageEnabled());
            bt.setInclusiveTaxRate(mClientProducts.getTaxPercentage());
            bt.setTransactionType("VOID");
			
		} else if(sfed == emailAddressDialog){
			bt.setReceiptAddress(fieldContents);
			emailAddressDialog.dismiss();

			bt.setTransactionResult("TO EMAIL");
            bt.setTaxInclusive(mClientProducts.isTaxPercentageEnabled());
            bt.setInclusiveTaxRate(mClientProducts.getTaxPercentage());
            bt.setTransactionType("TO_EMAIL");
		}

        // Runs for both dialogs and closes the screen right after submitting, without waiting for
        // the response.
        processTransaction(bt);
        finish();
	}

    /**
     * Submits the current transaction through the manager and observes the response on the Android
     * main thread. The subscriber takes no action on the response.
     */
    private void processTransaction(final BestRingTransaction transaction)
    {
        mTransactionManager.processTransaction(this, bt)
                           .observeOn(AndroidSchedulers.mainThread())
                           .subscribe(new Action1<TransactionManager.TransactionResponse>() {
                @Override
                public void call(TransactionManager.TransactionResponse transactionResponse) {

                }
            });
    }

	@Override
	public void sfedNegativeButtonClicked(SingleFieldEntryDialog sfed) {
		// Cancelling only dismisses the dialog and leaves the transaction unchanged.
		if (sfed == adminDialog)
		{
			adminDialog.dismiss();
		} else if(sfed == emailAddressDialog){
			emailAddressDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id. The settings button simply closes this screen.
		if(v.getId() == R.id.buttonSendEmail){
			sendEmail();
		} else if(v.getId() == R.id.buttonVoid) {
			voidTransaction();
		} else if (v.getId() == R.id.settingsButton) {
			finish();
		} else if (v.getId() == R.id.buttonPrintReceipt) {
			// A new progress dialog is created for each print. It is stored so that
			// printReceiptComplete and pidCancelButtonClicked can dismiss it.
			printDialog = new ProgressIndicatorDialog(this);

			// The receipt copy counts and tax settings are copied from the client products onto bt
			// before it is printed.
			bt.setMerchantReceiptCopies(mClientProducts.getMerchantCopies());
			bt.setCustomerReceiptCopies(mClientProducts.getCustomerCopies());
            bt.setTaxInclusive(mClientProducts.isTaxPercentageEnabled());
            bt.setInclusiveTaxRate(mClientProducts.getTaxPercentage());
			GeneralUtilities.printReceipt(bt, printDialog, this, this, mClientProducts);
		}
	}

	@Override
	public void printReceiptComplete(String result) {

		printDialog.dismiss();

		// Expects "task_response" with at least one underscore; for example, "X_SUCCESS" gives
		// task "X" and response "SUCCESS". Only the first two segments are read.
		String task = result.split("_")[0];
		String response = result.split("_")[1];
		// Results from any other task only dismiss the progress dialog.
		if( task.equals(StarPrinterUtilities.PRINT_TASK)) {
			// A failure shows a non-cancelable dialog with the response text and keeps the screen
			// open, while success closes it.
			if( !response.equals("SUCCESS")) {

				android.app.AlertDialog.Builder printerErrorDialog = new android.app.AlertDialog.Builder(this);
				printerErrorDialog.setTitle("PRINT FAILED");
				printerErrorDialog.setMessage(response);
				printerErrorDialog.setCancelable(false);
				printerErrorDialog.setNegativeButton("OK", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				printerErrorDialog.show();
			} else {
				finish();
			}
		}
	}
	
	@Override
	public void pidCancelButtonClicked(ProgressIndicatorDialog pid) {
		// Acts only for the print dialog. It dismisses the dialog and cancels the print task if
		// one has been set.
		if (pid == printDialog)
		{
			printDialog.dismiss();
			if (printTask != null)
			{
				printTask.cancel(true);
			}
		}
	}

	/**
	 * Bound in onCreate. The card, RFID and tab views are bound only inside their own branches and
	 * stay null otherwise.
	 */
	private LinearLayout tabStatusLabelLL, tabStatusTextLL;
	private LinearLayout allViews;
	private LinearLayout message;
	private LinearLayout creditLabels, creditValues;
	private TextView paymentType;
	
	private TextView rfidWristbandTransaction;
	
	private TextView emailValue;
	private TextView cardName;
	private TextView cardNumber;
	private TextView cardExpiration;
	private TextView cardType;

	private TextView tabNameText;
	private TextView tabNameLabel;
	private TextView tabStatusText;
	
	private ImageView imageSignature;

	private ListView itemList;

	private TextView subtotal;
	private TextView couponLabel, couponValue;
	private TextView tips;
	private TextView taxes;
	private TextView total;

	private Button voidButton;

	private Button printReceiptButton;
	private Button sendEmailButton;
	private Button settingsButton;

	/**
	 * Null until the print button is first clicked.
	 */
	private ProgressIndicatorDialog printDialog = null;
	private PrintStarPrinterReceiptTask printTask = null;


}
