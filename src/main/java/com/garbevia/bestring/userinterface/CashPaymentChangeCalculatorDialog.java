package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.Coupon;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.interfaces.ChangeCalculatorDialogListener;

import java.text.NumberFormat;
import java.util.HashMap;

/***
 * Custom dialog to show the user how to calculate change when payment is
 * cash. Consists of count buttons, and editable text fields. Buttons will
 * recalculate the amount received and change due values based upon how many of
 * a particular denomination are clicked.
 ***/

public class CashPaymentChangeCalculatorDialog extends Dialog implements View.OnClickListener,
                                                                          View.OnKeyListener,
                                                                          RadioGroup.OnCheckedChangeListener
{
    // User Interface related elements
    private RadioGroup receiptGroup             = null;
    private RadioButton printerRB               = null;
    private RadioButton emailRB                 = null;
    private RadioButton noReceiptRB             = null;
    private Button okButton                     = null;
    private Button cancelButton                 = null;
    private Button d$100IncButton               = null;
    private Button d$50IncButton                = null;
    private Button d$20IncButton                = null;
    private Button d$10IncButton                = null;
    private Button d$5IncButton                 = null;
    private Button d$1IncButton                 = null;
    private Button qtrIncButton                 = null;
    private Button dimeIncButton                = null;
    private Button nickelIncButton              = null;
    private Button pennyIncButton               = null;
    private Button d$100DecButton               = null;
    private Button d$50DecButton                = null;
    private Button d$20DecButton                = null;
    private Button d$10DecButton                = null;
    private Button d$5DecButton                 = null;
    private Button d$1DecButton                 = null;
    private Button qtrDecButton                 = null;
    private Button dimeDecButton                = null;
    private Button nickelDecButton              = null;
    private Button pennyDecButton               = null;
    private TextView couponTV                   = null;
    private TextView couponValue                = null;
    private TextView subTotalTextView           = null;
    private TextView totalTaxTextView           = null;
    private TextView amountReceivedTextView     = null;
    private TextView grandTotalTextView         = null;
    private TextView changeDueTextView          = null;

    // Implemented layout listeners
    private ChangeCalculatorDialogListener ccdListener = null;

    // Receipt Mode [Print, Email or No Receipt]
    private boolean noReceipt   = false;
    private boolean printReceipt = false;
    private boolean emailReceipt = false;

    // Internal variables
    private double subTotal     = 0.0;
    private double totalTax     = 0.0;
    private double grandTotal   = 0.0;
    private double couponAmt    = 0.0;
    private double amountReceived = 0.0;
    private double changeDue    = 0.0;
    private int d$100Count      = 0;
    private int d$50Count       = 0;
    private int d$20Count       = 0;
    private int d$10Count       = 0;
    private int d$5Count        = 0;
    private int d$1Count        = 0;
    private int qtrCount        = 0;
    private int dimeCount       = 0;
    private int nickelCount     = 0;
    private int pennyCount      = 0;

    // Key-value hash map
    private HashMap<String, Integer> denominationCount = new HashMap<String, Integer>();

    // Number formatting class
    private NumberFormat dollarFormatter = null;


    /***
     * Overloaded constructor which calls base class constructor,
     * stores passed in parameters as class variables, finds buttons and
     * adds click listeners to them.
     *
     * @param context       The context of the calling class
     * @param printer       The receiptPrinter instance to print to
     * @param subtotal      The total before tax
     * @param totaltax      The total tax being collected
     * @param coupon        The coupon being used
     * @param clientProducts The products purchased by the client
     ***/

    public CashPaymentChangeCalculatorDialog(Context context, ReceiptPrinter printer,
                                             double subtotal, double totaltax,
                                             Coupon coupon, ClientProducts clientProducts)
    {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_cash_payment_change_calculator);

        // Update class number formatter
        dollarFormatter = NumberFormat.getCurrencyInstance();

        // Update class variables
        subTotal = subtotal;
        totalTax = totaltax;

        if (coupon != null)
        {
            if (coupon.getAmount() > 0)
            {
                couponAmt = coupon.getAmount();
                couponTV = (TextView)findViewById(R.id.couponTV);
                couponTV.setVisibility(View.VISIBLE);
                couponValue = (TextView)findViewById(R.id.couponValue);
                couponValue.setVisibility(View.VISIBLE);
                couponValue.setText(dollarFormatter.format(couponAmt));
            }
        }
        // Grand total subtracts the coupon only when one with a positive amount was passed;
        // otherwise couponAmt stays 0.0. Example: 20.00 + 1.60 - 5.00 gives 16.60.
        grandTotal = subTotal + totalTax - couponAmt;

        // Find radio button group and add listener
        receiptGroup = (RadioGroup)findViewById(R.id.saleConfirmRG);
        receiptGroup.setOnCheckedChangeListener(this);

        // Find radio buttons
        noReceiptRB = (RadioButton)findViewById(R.id.noReceiptRB);
        printerRB = (RadioButton)findViewById(R.id.printRB);
        emailRB = (RadioButton)findViewById(R.id.emailRB);

        // No receipt is checked first so a mode is always selected, even when the payment type
        // skips setupReceiptUI or the default mode matches none of its branches.
        noReceipt = true;
        // Checking a button here fires onCheckedChanged, since the group listener was attached
        // above, so the three receipt flags are rewritten to match the checked button.
        noReceiptRB.setChecked(true);

    // Check receipt payment type and default receipt mode settings
        ClientProducts.PaymentType defaultReceiptPaymentType = clientProducts.getPaymentType();
        ClientProducts.DefaultReceipt defaultReceipt = clientProducts.getDefaultReceiptMode();

        // Are we in cash payment mode
        if (defaultReceiptPaymentType.equals(ClientProducts.PaymentType.CASH_CREDIT) ||
                defaultReceiptPaymentType.equals(ClientProducts.PaymentType.CASH) ||
                defaultReceiptPaymentType.equals(ClientProducts.PaymentType.ALL))
        {
            // Only these payment types apply the configured default receipt mode; any other type
            // keeps the no-receipt selection.
            setupReceiptUI(printer, defaultReceipt);
        }

        // Do we even have a printer
        if (printer == null)
        {
            // The print option is hidden but still occupies its space in the layout;
            // setupReceiptUI already avoids selecting it when there is no printer.
            printerRB.setVisibility(View.INVISIBLE);
        }

        // Find the buttons
        d$100IncButton = (Button)findViewById(R.id.incButton$100);
        d$100IncButton.setOnClickListener(this);
        d$50IncButton = (Button)findViewById(R.id.incButton$50);
        d$50IncButton.setOnClickListener(this);
        d$20IncButton = (Button)findViewById(R.id.incButton$20);
        d$20IncButton.setOnClickListener(this);
        d$10IncButton = (Button)findViewById(R.id.incButton$10);
        d$10IncButton.setOnClickListener(this);
        d$5IncButton = (Button)findViewById(R.id.incButton$5);
        d$5IncButton.setOnClickListener(this);
        d$1IncButton = (Button)findViewById(R.id.incButton$1);
        d$1IncButton.setOnClickListener(this);
        qtrIncButton = (Button)findViewById(R.id.incButtonQuarter);
        qtrIncButton.setOnClickListener(this);
        dimeIncButton = (Button) findViewById(R.id.incButtonDime);
        dimeIncButton.setOnClickListener(this);
        nickelIncButton = (Button)findViewById(R.id.incButtonNickel);
        nickelIncButton.setOnClickListener(this);
        pennyIncButton = (Button)findViewById(R.id.incButtonPenny);
        pennyIncButton.setOnClickListener(this);

        d$100DecButton = (Button)findViewById(R.id.decButton$100);
        d$100DecButton.setOnClickListener(this);
        d$50DecButton = (Button)findViewById(R.id.decButton$50);
        d$50DecButton.setOnClickListener(this);
        d$20DecButton = (Button)findViewById(R.id.decButton$20);
        d$20DecButton.setOnClickListener(this);
        d$10DecButton = (Button)findViewById(R.id.decButton$10);
        d$10DecButton.setOnClickListener(this);
        d$5DecButton = (Button)findViewById(R.id.decButton$5);
        d$5DecButton.setOnClickListener(this);
        d$1DecButton = (Button)findViewById(R.id.decButton$1);
        d$1DecButton.setOnClickListener(this);
        qtrDecButton = (Button) findViewById(R.id.decButtonQuarter);
        qtrDecButton.setOnClickListener(this);
        dimeDecButton = (Button)findViewById(R.id.decButtonDime);
        dimeDecButton.setOnClickListener(this);
        nickelDecButton = (Button)findViewById(R.id.decButtonNickel);
        nickelDecButton.setOnClickListener(this);
        pennyDecButton = (Button)findViewById(R.id.decButtonPenny);
        pennyDecButton.setOnClickListener(this);

        okButton = (Button)findViewById(R.id.saleCompletionButton);
        okButton.setOnClickListener(this);
        // OK stays disabled until recalculateChangeDue finds the amount received covers the grand
        // total.
        okButton.setEnabled(false);

        cancelButton = (Button)findViewById(R.id.saleCancelButton);
        cancelButton.setOnClickListener(this);

        // Find and initialize text fields
        subTotalTextView = (TextView)findViewById(R.id.subTotalValue);
        subTotalTextView.setText(dollarFormatter.format(subTotal));

        totalTaxTextView = (TextView)findViewById(R.id.totalTaxValue);
        totalTaxTextView.setText(dollarFormatter.format(totalTax));

        grandTotalTextView = (TextView)findViewById(R.id.grandTotalValue);
        grandTotalTextView.setText(dollarFormatter.format(grandTotal));

        amountReceivedTextView = (TextView)findViewById(R.id.amtReceivedValue);
        amountReceivedTextView.setText(dollarFormatter.format(amountReceived));

        changeDueTextView = (TextView)findViewById(R.id.changeDueValue);
        changeDueTextView.setText(dollarFormatter.format(changeDue));
    }


    /***
     * Handles default button on setup for printer mode
     * @param printer The printer being used for printing a receipt
     * @param defaultReceipt The default printing mode
     ***/

    private void setupReceiptUI(ReceiptPrinter printer, ClientProducts.DefaultReceipt defaultReceipt)
    {
        // Setting printReceipt or emailReceipt here leaves noReceipt true from the constructor;
        // the group listener, fired by setChecked, is what clears it.
        if (defaultReceipt == ClientProducts.DefaultReceipt.PRINT_RECEIPT)
        {
            if (printer != null)
            {
                printReceipt = true;
                printerRB.setChecked(true);
            }
            else
            {
                // A print default without a printer falls back to no receipt, so an invisible
                // option is never left selected.
                noReceipt = true;
                noReceiptRB.setChecked(true);
            }
        }
        else if (defaultReceipt == ClientProducts.DefaultReceipt.NO_RECEIPT)
        {
            noReceipt = true;
            noReceiptRB.setChecked(true);
        }
        else if (defaultReceipt == ClientProducts.DefaultReceipt.EMAIL_RECEIPT)
        {
            emailReceipt = true;
            emailRB.setChecked(true);
        }
    }

    /***
     * Event handler for radio buttons
     * @param group      The group in which the buttons belong
     * @param checkedId  The line item chosen
     ***/

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        // Implement the logic flow based upon the line item chosen
        if (checkedId == R.id.emailRB)
        {
            emailReceipt = true;
            printReceipt = false;
            noReceipt = false;
        }
        else if (checkedId == R.id.noReceiptRB)
        {
            emailReceipt = false;
            printReceipt = false;
            noReceipt = true;
        }
        else  // R.id.printRB
        {
            // Any id other than email or no receipt is treated as print, so a new radio button
            // added to the group would be handled as print.
            emailReceipt = false;
            printReceipt = true;
            noReceipt = false;
        }
    }

    /***
     * Simple event handler for on-key events. Not implemented.
     *
     * @param v         The view in which the event occurred
     * @param keyCode   The code that represents the actual key which was pressed
     * @param event     The actual event which occurred
     * @return          True if this event has been consumed, false otherwise
     ***/

    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // Simply return false
        return (false);
    }


    /***
     * Handler for button presses. Will tot up the number of each denomination used
     * and calculate change the user needs to give the customer.
     *
     * @param v         The view in which the event occurred. For this class,
     *                  should be one or two buttons
     ***/

    public void onClick(View v)
    {
        // Was it an increment button for denominations clicked
        Button b = (Button)v;
        // Each increment updates the count shown on the matching decrement button, so the
        // decrement buttons double as count displays.
        if (b == d$100IncButton)
        {
            d$100Count++;
            setCountText(d$100DecButton, d$100Count);
        }
        else if (b == d$50IncButton)
        {
            d$50Count++;
            setCountText(d$50DecButton, d$50Count);
        }
        else if (b == d$20IncButton)
        {
            d$20Count++;
            setCountText(d$20DecButton, d$20Count);
        }
        else if (b == d$10IncButton)
        {
            d$10Count++;
            setCountText(d$10DecButton, d$10Count);
        }
        else if (b == d$5IncButton)
        {
            d$5Count++;
            setCountText(d$5DecButton, d$5Count);
        }
        else if (b == d$1IncButton)
        {
            d$1Count++;
            setCountText(d$1DecButton, d$1Count);
        }
        else if (b == qtrIncButton)
        {
            qtrCount++;
            setCountText(qtrDecButton, qtrCount);
        }
        else if (b == dimeIncButton)
        {
            dimeCount++;
            setCountText(dimeDecButton, dimeCount);
        }
        else if (b == nickelIncButton)
        {
            nickelCount++;
            setCountText(nickelDecButton, nickelCount);
        }
        else if (b == pennyIncButton)
        {
            pennyCount++;
            setCountText(pennyDecButton, pennyCount);
        }

        // Do some denominator count decrements
        else if (b == d$100DecButton)
        {
            // Counts are never allowed to drop below zero; a decrement at zero leaves the count
            // unchanged.
            if (d$100Count > 0)
            {
                d$100Count--;
                setCountText(d$100DecButton, d$100Count);
            }
        }
        else if (b == d$50DecButton)
        {
            if (d$50Count > 0)
            {
                d$50Count--;
                setCountText(d$50DecButton, d$50Count);
            }
        }
        else if (b == d$20DecButton)
        {
            if (d$20Count > 0)
            {
                d$20Count--;
                setCountText(d$20DecButton, d$20Count);
            }
        }
        else if (b == d$10DecButton)
        {
            if (d$10Count > 0)
            {
                d$10Count--;
                setCountText(d$10DecButton, d$10Count);
            }
        }
        else if (b == d$5DecButton)
        {
            if (d$5Count > 0)
            {
                d$5Count--;
                setCountText(d$5DecButton, d$5Count);
            }
        }
        else if (b == d$1DecButton)
        {
            if (d$1Count > 0)
            {
                d$1Count--;
                setCountText(d$1DecButton, d$1Count);
            }
        }
        else if (b == qtrDecButton)
        {
            if (qtrCount > 0)
            {
                qtrCount--;
                setCountText(qtrDecButton, qtrCount);
            }
        }
        else if (b == dimeDecButton)
        {
            if (dimeCount > 0)
            {
                dimeCount--;
                setCountText(dimeDecButton, dimeCount);
            }
        }
        else if (b == nickelDecButton)
        {
            if (nickelCount > 0)
            {
                nickelCount--;
                setCountText(nickelDecButton, nickelCount);
            }
        }
        else if (b == pennyDecButton)
        {
            if (pennyCount > 0)
            {
                pennyCount--;
                setCountText(pennyDecButton, pennyCount);
            }
        }

        // Recalculate the amount received and change due values
        recalculateAmountReceived();
        recalculateChangeDue();

        // Update the denominational counts hash map
        denominationCount.put("d$100Count", d$100Count);
        denominationCount.put("d$50Count", d$50Count);
        denominationCount.put("d$20Count", d$20Count);
        denominationCount.put("d$10Count", d$10Count);
        denominationCount.put("d$5Count", d$5Count);
        denominationCount.put("d$1Count", d$1Count);
        denominationCount.put("qtrCount", qtrCount);
        denominationCount.put("dimeCount", dimeCount);
        denominationCount.put("nickelCount", nickelCount);
        denominationCount.put("pennyCount", pennyCount);

        // Was it the OK button clicked
        if (b == okButton)
        {
            // Deal with decision
            if (noReceipt == true)
            {
                // Allow dialog listener instance to do logic
                if (ccdListener != null)
                {
                    // The first argument is false only for no receipt; print and email both pass
                    // true and are told apart by which overload is called.
                    ccdListener.cpcdPositiveButtonClicked(false, null,
                                                          denominationCount, changeDue);
                }
            }
            else if (printReceipt == true)
            {
                // Allow dialog listener instance to do logic
                if (ccdListener != null)
                {
                    ccdListener.cpcdPositiveButtonClicked(true, null,
                                                          denominationCount, changeDue);
                }
            }
            else if (emailReceipt == true)
            {
                // Allow dialog listener instance to do logic
                ccdListener.cpcdPositiveButtonClicked(true, denominationCount, changeDue);
            }
        }

        // Was it the CANCEL button clicked
        else if (b == cancelButton)
        {
            // Allow dialog listener instance to do logic
            if (ccdListener != null)
            {
               ccdListener.cpcdNegativeButtonClicked();
            }
        }
    }


    /***
     * Handler for back button key click press
     ***/

    public void onBackPressed()
    {
        // Allow dialog listener instance to do logic
        if (ccdListener != null)
        {
            ccdListener.cpcdNegativeButtonClicked();
        }
    }

    /***
     * Helper function to update a count button value. If count is zero
     * a blank string is set, otherwise the count text is set
     *
     * @param decButton     The decrement button whom value is to be set
     * @param count         The current count to set on the button text
     ***/

    private void setCountText(Button decButton, int count)
    {
        // A zero count shows a blank button instead of "0".
        if (count == 0)
        {
            decButton.setText("");
        }
        else
        {
            decButton.setText(String.valueOf(count));
        }
    }


    /***
     * Helper function for recalculating the change due value based upon
     * the amount tendered in by the customer. If enough has been tendered
     * then the OK button is enabled for user to complete the sale.
     ***/

    private void recalculateChangeDue()
    {
        // Change due is never negative; when too little has been received it stays 0.0 and OK is
        // disabled. Example: 20.00 received against 16.60 gives 3.40 and enables OK. Both are
        // compared in whole cents, so coins whose double sum lies a hair under an equal total
        // still pay it.
        long changeCents = Math.round(amountReceived * 100) - Math.round(grandTotal * 100);
        if (changeCents >= 0)
        {
            changeDue = changeCents / 100.0;
            okButton.setEnabled(true);
        }
        else
        {
            changeDue = 0.0;
            okButton.setEnabled(false);
        }
        changeDueTextView.setText(dollarFormatter.format(changeDue));
    }


    /***
     * Helper function for recalculating the amount received by the
     * customer. Will tally up the values of these denominations
     * so that the correct change could be determined.
     ***/

    private void recalculateAmountReceived()
    {
        // Coins are summed as double fractions, so the total can carry small binary rounding
        // errors. Example: 3 dimes give 0.30000000000000004, which the currency formatter rounds
        // when it displays the value.
        amountReceived = (d$100Count * 100) + (d$50Count * 50) +
                      (d$20Count * 20) + (d$10Count * 10) +
                      (d$5Count * 5) + (d$1Count * 1) +
                      (0.25 * qtrCount) + (0.10 * dimeCount) +
                      (0.05 * nickelCount) + (0.01 * pennyCount);
        amountReceivedTextView.setText(dollarFormatter.format(amountReceived));
    }


    /***
     * Public function which allows a dialog listener to be set on this class.
     *
     * @param listener   The dialog listener being set by the calling class
     ***/

    public void setChangeCalculatorDialogListener(ChangeCalculatorDialogListener listener)
    {
        // Listener calls in onClick and onBackPressed are skipped while this is null, except the
        // email branch.
        ccdListener = listener;
    }
}
