package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.interfaces.DuelFieldEntryDialogListener;

/***
 * Custom dialog to accept user input for a duel field entry user interface
 * styled dialog. Uses edit text fields to accept user input.
 ***/

public class DuelFieldEntryDialog extends Dialog implements View.OnClickListener, View.OnKeyListener, TextWatcher
{
    // User Interface related elements
    private Button okButton = null;
    private Button cancelButton = null;
    private TextView titleLabel = null;
    private TextView fieldLabel1 = null;
    private TextView fieldLabel2 = null;
    private EditText fieldEntry1 = null;
    private EditText fieldEntry2 = null;
    /**
     * 0 means no admin code is checked; 1 or 2 selects which field must match the code.
     */
    private int adminEntry = 0;
    private Boolean removeCode = false;

    // Product instance for admin editing
    private ClientProducts clientProducts = null;

    //UI elements from calling layout
    private String dialogTitle  = null;
    private String dialogField1Label = null;
    private String dialogField2Label = null;

    // Context of parent class
    private Context context = null;

    // Implemented layout listeners
    private DuelFieldEntryDialogListener listener = null;


    /***
     * Overloaded constructor. Performs actions required to fill the looks
     * of the Dialog. Find edit text fields, sets the dialog title, sets the
     * listeners.
     *
     * @param context            Context to the parent activity
     * @param title              The title for the dialog
     * @param fieldName1         The name of the type of field 1
     * @param fieldName2         The name of the type of field 2
     * @param clientProducts     The entire ClientProducts instance (admin only)
     ***/

    public DuelFieldEntryDialog(Context context, String title, String fieldName1,
                                String fieldName2, ClientProducts clientProducts)
    {
        super(context);

        // Make class level variables
        dialogTitle = title;
        dialogField1Label = fieldName1;
        dialogField2Label = fieldName2;
        this.clientProducts = clientProducts;
        this.context = context;

        // Set up the view, with no title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.duel_field_entry);

        // Cannot be canceled by touching outside
        setCanceledOnTouchOutside(false);

        // Find the ok and cancel buttons
        okButton = (Button)findViewById(R.id.duelFieldOKButton);
        okButton.setOnClickListener(this);
        // OK stays disabled until onKey accepts both fields.
        okButton.setEnabled(false);

        cancelButton = (Button)findViewById(R.id.duelFieldCancelButton);
        cancelButton.setOnClickListener(this);

        // Find the title, fields labels and edit text fields
        titleLabel  = (TextView)findViewById(R.id.duelFieldDescript);
        fieldLabel1 = (TextView)findViewById(R.id.duelFieldLabel1);
        fieldLabel2 = (TextView)findViewById(R.id.duelFieldLabel2);
        fieldEntry1 = (EditText)findViewById(R.id.duelFieldEntry1);
        fieldEntry2 = (EditText)findViewById(R.id.duelFieldEntry2);

        // OK is re-evaluated on key events and on every text change, so text pasted or set by an
        // on-screen keyboard without key events updates it too.
        fieldEntry1.setOnKeyListener(this);
        fieldEntry2.setOnKeyListener(this);
        fieldEntry1.addTextChangedListener(this);
        fieldEntry2.addTextChangedListener(this);

        titleLabel.setText(dialogTitle);
        fieldLabel1.setText(dialogField1Label);
        fieldLabel2.setText(dialogField2Label);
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
        if (b == okButton)
        {
            // Read the entered field values
            String dialogEntry1 = fieldEntry1.getText().toString();
            String dialogEntry2 = fieldEntry2.getText().toString();

            // Allow the listener to perform work
            listener.dfedPositiveButtonClicked(dialogEntry1, dialogEntry2);
        }
        else if (b == cancelButton)
        {
            // Hide software keyboard
            hideSoftKeyboard();

            // Allow the listener to perform work
            listener.dfedNegativeButtonClicked();
        }
    }


    /***
     * Handler for back button key click press
     ***/

    public void onBackPressed()
    {
        // Allow user to carry out work
        listener.dfedNegativeButtonClicked();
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
     * Simple event handler for on-key events.
     *
     * @return         False, since not filtering of key activity is needed
     ***/

    public boolean onKey(View v, int keyCode, KeyEvent event)
    {

        // Check discount value when Discount Amt or Label change
        boolean validDisc = false;
        // Field 2 must hold an integer from 1 to 100 before OK can be enabled, even when it is the
        // admin code field.
        if (fieldEntry2.getText().toString().length() > 0)
        {
            // Anything that is not an int, for example text longer than the int range, leaves
            // OK disabled.
            try
            {
                int discValue = Integer.parseInt(fieldEntry2.getText().toString());
                if (discValue > 0 && discValue <= 100)
                    validDisc = true;
            }
            catch (NumberFormatException e)
            {
            }
        }

        if (fieldEntry1.getText().toString().length() > 0 && validDisc)
        {

            // With an admin field set, OK needs the chosen field to exactly equal the stored
            // modify code, or the remove code when removeCode is true.
            if (adminEntry > 0)
            {
                EditText codeEntry = null;
                // Any adminEntry other than 1 or 2 leaves codeEntry null, and the compare below
                // then throws.
                if (adminEntry == 1)
                    codeEntry = fieldEntry1;
                if (adminEntry == 2)
                    codeEntry = fieldEntry2;

                if (!removeCode)
                {
                    if (codeEntry.getText().toString().compareTo(clientProducts.getModifyCode()) == 0)
                        okButton.setEnabled(true);
                    else
                        okButton.setEnabled(false);
                }
                else
                {
                    if (codeEntry.getText().toString().compareTo(clientProducts.getRemoveCode()) == 0)
                        okButton.setEnabled(true);
                    else
                        okButton.setEnabled(false);
                }
            }
            else
                okButton.setEnabled(true);
        }
        else
        {
            okButton.setEnabled(false);
        }
        // Returning false lets the key still reach the field.
        return(false);
    }


    /***
     * Runs the OK check of onKey on the text as it now stands.
     ***/

    public void afterTextChanged(Editable s)
    {
        onKey(null, 0, null);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    public void onTextChanged(CharSequence s, int start, int before, int count) { }


    /***
     * Public function which allows a dialog listener to be set on this class.
     *
     * @param dfeListener   The dialog listener being set by the calling class
     ***/

    public void setListener(DuelFieldEntryDialogListener dfeListener)
    {
        listener = dfeListener;
    }


    /***
     * Public function which allows calling class to set if an admin level
     * password is required to modify a field
     *
     * @param entryNum          1 for first field, 2 for second field
     * @param remove            True to check against the remove code
     *                          instead of the modify code
     ***/

    public void setAdminCodeField(int entryNum, Boolean remove)
    {
        // Call this before input begins; the OK check in onKey reads these values on each change.
        adminEntry = entryNum;
        removeCode = remove;
        if (adminEntry > 0)
        {
            // The chosen field takes numeric password input, so the code is masked while it is
            // typed.
            if (adminEntry == 1)
                fieldEntry1.setInputType(InputType.TYPE_CLASS_NUMBER |
                        InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            if (adminEntry == 2)
                fieldEntry2.setInputType(InputType.TYPE_CLASS_NUMBER |
                        InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }
    }
}
