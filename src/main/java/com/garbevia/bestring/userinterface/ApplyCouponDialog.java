package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.garbevia.bestring.R;
import com.garbevia.bestring.interfaces.AddCouponListener;

/***
 * Custom dialog to apply a coupon to a tab. Takes the coupon label, its
 * amount and the admin (modify) code; OK is enabled only when the code
 * matches, a label is entered and the amount is above zero and no more
 * than the tab total.
 ***/

public class ApplyCouponDialog extends Dialog implements View.OnClickListener, TextWatcher
{
    // User Interface related elements
    private Button okButton = null;
    private Button cancelButton = null;
    private EditText labelEntry = null;
    private EditText amountEntry = null;
    private EditText codeEntry = null;

    // The coupon cannot be worth more than the tab
    private double tabTotal = 0;

    // Admin code that must be entered before the coupon is applied
    private String modifyCode = null;

    // Implemented layout listeners
    private AddCouponListener listener = null;


    /***
     * Overloaded constructor. Fills the looks of the dialog, finds the
     * edit text fields and sets the listeners.
     *
     * @param context            Context to the parent activity
     * @param tabTotal           The current total of the tab
     * @param modifyCode         The admin code which allows the coupon
     ***/

    public ApplyCouponDialog(Context context, double tabTotal, String modifyCode)
    {
        super(context);

        this.tabTotal = tabTotal;
        this.modifyCode = modifyCode;

        // Set up the view, with no title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature has to come before setContentView, or Android throws.
        setContentView(R.layout.dialog_apply_coupon);

        // Cannot be canceled by touching outside
        setCanceledOnTouchOutside(false);

        okButton = (Button)findViewById(R.id.applyCouponOKButton);
        okButton.setOnClickListener(this);
        // OK stays disabled until afterTextChanged accepts all three fields.
        okButton.setEnabled(false);

        cancelButton = (Button)findViewById(R.id.applyCouponCancelButton);
        cancelButton.setOnClickListener(this);

        labelEntry = (EditText)findViewById(R.id.applyCouponLabelEntry);
        amountEntry = (EditText)findViewById(R.id.applyCouponAmountEntry);
        codeEntry = (EditText)findViewById(R.id.applyCouponCodeEntry);
        // The watchers are added only after okButton is set, because afterTextChanged enables and
        // disables it.
        labelEntry.addTextChangedListener(this);
        amountEntry.addTextChangedListener(this);
        codeEntry.addTextChangedListener(this);
    }


    /***
     * Handler for button presses.
     *
     * @param v         The OK or cancel button
     ***/

    public void onClick(View v)
    {
        // Only the OK and cancel buttons are given this listener.
        Button b = (Button)v;
        if (b == okButton)
        {
            hideSoftKeyboard();
            // The parseDouble below cannot fail, because OK is enabled only once the amount
            // parses. setListener must have been called before OK is pressed, since the listener
            // is not checked for null.
            dismiss();

            // Allow the listener to apply the coupon
            listener.addCoupon(labelEntry.getText().toString(),
                    Double.parseDouble(amountEntry.getText().toString()));
        }
        else if (b == cancelButton)
        {
            hideSoftKeyboard();
            dismiss();
        }
    }


    /***
     * Helper function to hide the soft keyboard.
     ***/

    private void hideSoftKeyboard()
    {
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // With no focused view there is no window token and nothing to hide.
        if (imm.isActive() && (getCurrentFocus() != null))
        {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /***
     * Re-checks the fields whenever one of them changes.
     ***/

    public void afterTextChanged(Editable s)
    {
        // The amount is compared in cents, so a coupon equal to the shown total is accepted.
        boolean validAmount = false;
        try
        {
            double amount = Double.parseDouble(amountEntry.getText().toString());
            // Rounding to cents absorbs binary error. For example, a total of 0.1 + 0.2
            // (0.30000000000000004) and an amount of 0.30 both give 30. "NaN" fails amount > 0,
            // and "Infinity" rounds to Long.MAX_VALUE and fails the total check.
            validAmount = (amount > 0) && (Math.round(amount * 100) <= Math.round(tabTotal * 100));
        }
        catch (NumberFormatException nfe)
        {
            // Empty text, or text such as ".", does not parse and leaves OK disabled.
            validAmount = false;
        }

        // The code must match exactly, case included. A null modifyCode never matches.
        okButton.setEnabled(validAmount && (labelEntry.getText().toString().length() > 0)
                && codeEntry.getText().toString().equals(modifyCode));
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }


    /***
     * Public function which allows a coupon listener to be set on this class.
     *
     * @param couponListener   The listener being set by the calling class
     ***/

    public void setListener(AddCouponListener couponListener)
    {
        listener = couponListener;
    }
}
