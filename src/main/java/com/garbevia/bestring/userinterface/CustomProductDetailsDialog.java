package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.garbevia.bestring.R;
import com.garbevia.bestring.interfaces.CustomProductDetailsDialogListener;

/***
 * Custom dialog to accept user input for the name and price field of a
 * custom product.
 ***/

public class CustomProductDetailsDialog extends Dialog implements View.OnClickListener,
                                                                  View.OnKeyListener,
                                                                  TextWatcher
{
    // User Interface related elements
    private EditText productItemNameField = null;
    private EditText productItemPriceField = null;
    private Button okButton = null;
    private Button cancelButton = null;

    // Context of parent class
    private Context context = null;

    // Implemented layout listeners
    private CustomProductDetailsDialogListener listener = null;

    // Type of product selection made
    private String itemType = null;

    // Tax category for this item
    private double tax = 0.0;

    // SKU for this product
    private long sku = 0;

    /***
     * Overloaded constructor. Performs actions required to fill the looks
     * of the Dialog. Find edit text fields, sets the listeners.
     *
     * @param context  Context to the parent activity
     * @param itemType The type of product this is
     * @param catTax   The tax category for this product
     * @param sku      The sku for this product
     ***/

    public CustomProductDetailsDialog(Context context, String itemType,
                                         double catTax, long sku)
    {
        // The dialog's own window context is separate, so the parent context is stored for
        // hideSoftKeyboard.
        super(context);

        // Make class level variables
        this.context = context;
        this.itemType = itemType;
        this.tax = catTax;
        this.sku = sku;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_product_button_details);

        // Cannot be canceled by touching outside
        setCanceledOnTouchOutside(false);

        // Find the edit text and the ok button
        productItemNameField = (EditText)findViewById(R.id.customProductDescriptValue);
        productItemNameField.setOnKeyListener(this);
        productItemNameField.addTextChangedListener(this);

        productItemPriceField = (EditText)findViewById(R.id.customProductPriceValue);
        productItemPriceField.setOnKeyListener(this);
        productItemPriceField.addTextChangedListener(this);

        okButton = (Button)findViewById(R.id.singleFieldOKButton);
        okButton.setOnClickListener(this);
        // OK starts disabled and is enabled only when both the name and the price fields hold
        // text.
        okButton.setEnabled(false);

        cancelButton = (Button)findViewById(R.id.singleFieldCancelButton);
        cancelButton.setOnClickListener(this);
    }


    /***
     * Handler for button presses.
     *
     * @param v         The view in which the event occurred. For this class,
     *                  should be the OK or cancel button
     ***/

    public void onClick(View v)
    {
        Button b = (Button)v;
        // OK leaves the dialog open and the keyboard up; dismissing it is left to the listener,
        // unlike cancel.
        if (b == okButton)
        {
            // Read the entered name and price
            String productName = productItemNameField.getText().toString();
            // Only non-empty text is checked before this runs, so a price that does not parse as a
            // number, such as ".", leaves the dialog open.
            double productPrice;
            try
            {
                productPrice = Double.valueOf(productItemPriceField.getText().toString());
            }
            catch (NumberFormatException e)
            {
                return;
            }

            // Allow the listener to perform work
            listener.cpddPositiveButtonClicked(productName, productPrice, itemType,
                                               tax, sku);
        }
        else if (b == cancelButton)
        {
            // Hide software keyboard
            hideSoftKeyboard();

            // Simply close dialog instance
            dismiss();

            // Allow the listener to perform work
            listener.cpddNegativeButtonClicked();
        }
    }


    /***
     * Handler for back button key click press
     ***/

    public void onBackPressed()
    {
        // Close this instance
        dismiss();

        // Allow user to carry out work
        listener.cpddNegativeButtonClicked();
    }


    /***
     * Helper function to hide the soft keyboard on the main UI screen.
     */

    private void hideSoftKeyboard()
    {
        // Create necessary items to close keyboard
        // Get an input manager instance for this class
        InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Does it have a keyboard
        if (imm.isActive() && (getCurrentFocus() != null))
        {
            // Pop down keyboard
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /***
     * Simple event handler for text change events. When text is added to
     * a fields and the other contains one character or more then enable
     * the OK button.
     *
     * @param editable  The editable which was modified in some way
     ***/

    public void afterTextChanged(Editable editable)
    {
        // If both fields contain text then enable the ok button. Otherwise,
        // then disable the OK button
        if ((productItemNameField.getText().toString().length() > 0) &&
            (productItemPriceField.getText().toString().length() > 0))
        {
            // This runs after every text change, so a paste or change that sends no key event
            // still updates the OK state.
            okButton.setEnabled(true);
        }
        else
        {
            okButton.setEnabled(false);
        }
    }


    /***
     * Simple event handler for on-text change events. Not implemented.
     *
     * @param s         The editable being modified
     * @param start     The starting position in the editable
     *                  where text will be replaced
     * @param count     The length of the original text replaced
     * @param after     The new characters that will be placed at
     *                  start of the change
     ***/

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    /***
     * Simple event handler for on-text change events. Not implemented.
     *
     * @param s         The editable being modified
     * @param start     The starting position where text has changed
     * @param before    The length of the original text replaced
     * @param count     The new characters that are at start of the change
     ***/

    public void onTextChanged(CharSequence s, int start, int before, int count) {}


    /***
     * Simple event handler for on-key events. Enables the OK button when
     * both fields contain text, otherwise disables it.
     *
     * @param v        The View object to whom the key was pressed on
     * @param keyCode  The key code value
     * @param event    The key event which occurred
     *
     * @return         False, since not filtering of key activity is needed
     ***/

    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // If both fields contain text then enable the ok button. Otherwise,
        // then disable the OK button
        if ((productItemNameField.getText().toString().length() > 0) &&
            (productItemPriceField.getText().toString().length() > 0))
        {
            // Repeats the check in afterTextChanged for key events; returning false lets the key
            // still reach the field.
            okButton.setEnabled(true);
        }
        else
        {
            okButton.setEnabled(false);
        }
        return(false);
    }


    /***
     * Public function which allows a dialog listener to be set on this class.
     *
     * @param cpddListener  The dialog listener being set by the calling class
     ***/

    public void setListener(CustomProductDetailsDialogListener cpddListener)
    {
        // The constructor sets no listener, so this must be called before any button or back
        // press, or the call on a null listener throws.
        listener = cpddListener;
    }
}
