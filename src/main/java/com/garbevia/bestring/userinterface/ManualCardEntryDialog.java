/*
 * A popup for typing a surname, card number and two-part expiry date. afterTextChanged re-checks
 * all four fields after every edit and enables OK only for well-formed input with an unexpired
 * date. OK packs the raw field text into an EncryptedPaymentData and hands it to the listener,
 * while cancel and back both report a negative result. Nothing here calls dismiss, so closing the
 * dialog happens outside this class.
 */
package com.garbevia.bestring.userinterface;

import android.app.AlertDialog;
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
import com.garbevia.bestring.datamodel.EncryptedPaymentData;
import com.garbevia.bestring.interfaces.ManualCardEntryListener;

import java.util.Calendar;

/**
 * This is a popup dialog to allow users to manually type in credit card
 * information for payment processing.
 */
public class ManualCardEntryDialog extends Dialog implements View.OnClickListener, View.OnKeyListener, TextWatcher {
	private Button okButton = null;
	private Button cancelButton = null;
	private EditText etLastName = null;
	private EditText etCardNumber = null;
	private EditText etExpiryMonth = null;
	private EditText etExpiryYear = null;
	private ManualCardEntryListener mceListener = null;
		
	public ManualCardEntryDialog(Context context) {
		super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.manual_credit_entry);
        setCanceledOnTouchOutside(false);
        okButton = (Button) findViewById(R.id.mceCompletionButton);
        okButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.mceCancelButton);
        cancelButton.setOnClickListener(this);
        etLastName = (EditText) findViewById(R.id.mceLastName);
        etLastName.addTextChangedListener(this);
        etCardNumber = (EditText) findViewById(R.id.mceCardNumber);
        etCardNumber.addTextChangedListener(this);
        etExpiryYear = (EditText) findViewById(R.id.mceExpiryYear);
        etExpiryYear.addTextChangedListener(this);
        etExpiryMonth = (EditText) findViewById(R.id.mceExpiryMonth);
        etExpiryMonth.addTextChangedListener(this);
        etLastName.setEnabled(true);
        etCardNumber.setEnabled(true);
        etExpiryYear.setEnabled(true);
        etExpiryMonth.setEnabled(true);
	}
	

	@Override
	public void onClick(View v) {
		// The cast works because this listener is registered only on the two buttons.
		Button b = (Button)v;
		if(b == this.okButton) {
			String name = etLastName.getText().toString();
			String number = etCardNumber.getText().toString();
			String month = etExpiryMonth.getText().toString();
			String year = etExpiryYear.getText().toString();
			// Field text is passed exactly as typed, with no trimming or reformatting.
			EncryptedPaymentData epd = new EncryptedPaymentData(number, name, month, year);
			if(mceListener != null) {
				mceListener.mcePositiveButtonClicked(epd);
			}
		} else if(b == this.cancelButton) {
			hideSoftKeyboard();
			if(mceListener != null) {
				mceListener.mceNegativeButtonClicked();
			}	
		}
		
	}
	
    /**
     * Overriding this stops back from closing the dialog itself. Unlike cancel, it does not hide
     * the keyboard first.
     */
    @Override 
	public void onBackPressed() {
    	if(mceListener != null) {
			mceListener.mceNegativeButtonClicked();
		}	
	}


	private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm.isActive()  && getCurrentFocus()!= null){
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }      
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}
	
	/**
	 * Until this is set, OK, cancel and back only change local state.
	 */
	public void setManualCardEntryListener(ManualCardEntryListener mceListener) {
		this.mceListener = mceListener;
	}
	

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {
	}


	/**
	 * Runs for whichever field changed and checks all four fields. The rules are: surname not
	 * empty, number at least 12 characters, year exactly 2 characters, and month 01 to 12 with a
	 * leading zero.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		boolean ok = true;
		if(etLastName.getText().length() > 0){
			
		} else {
			ok = false;
		}
		if(etCardNumber.getText().length() >= 12) {
			
		} else {
			ok = false;
		}
		if(etExpiryYear.getText().length() == 2){
			
		} else {
			ok = false;
		}
		if(etExpiryMonth.getText().toString().matches("0[1-9]|1[0-2]")){
			
		} else {
			ok = false;
		}
		if(ok) { // check expiry date
			Calendar cal = Calendar.getInstance();
			// Calendar.MONTH is zero-based, so adding one gives 1 to 12 for comparing with the
			// typed month.
			int month = cal.get(Calendar.MONTH)+1;
			int year = cal.get(Calendar.YEAR);
			int etYear = Integer.valueOf(etExpiryYear.getText().toString()).intValue();
			// Two-digit years are read as 2000s years, so "27" becomes 2027.
			etYear += 2000;
			if(etYear > year) { // just won't expire this year
				okButton.setEnabled(true);
			} else if(etYear == year) {   // expires in this calendar year
				int etMonth = Integer.valueOf(etExpiryMonth.getText().toString()).intValue();
				// The card counts as valid through its expiry month: a date equal to the current
				// month passes.
				if(etMonth >= month) {
					okButton.setEnabled(true);
				} else {
					// An expired date shows an alert and disables OK.
					okButton.setEnabled(false);
					AlertDialog dialog = new AlertDialog.Builder(getContext())
					.setTitle("CARD HAS EXPIRED")
					.setMessage("This Credit Card Has Expired !")
					.setPositiveButton(android.R.string.ok, null)
					.create();
					dialog.show();		
				}
			} else {
				okButton.setEnabled(false);
				AlertDialog dialog = new AlertDialog.Builder(getContext())
				.setTitle("CARD HAS EXPIRED")
				.setMessage("This Credit Card Has Expired !")
				.setPositiveButton(android.R.string.ok, null)
				.create();
				dialog.show();		
			}
		} else {
			okButton.setEnabled(false);
		}
	}

}
