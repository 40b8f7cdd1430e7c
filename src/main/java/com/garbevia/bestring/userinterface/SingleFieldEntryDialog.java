/*
 * A one-field input dialog whose OK button stays disabled until the typed text passes the check
 * for the active mode, then hands the text to a listener. Admin mode compares the text with the
 * modify or remove code from ClientProducts, email mode matches Android's email pattern, RFID mode
 * compares with the lookup code, and otherwise any non-empty text is accepted; admin takes
 * precedence over email, and email over RFID. The key listener and the text watcher both run this
 * check, and the text watcher's afterTextChanged has the final word on each edit. The mode setters
 * and setListener are meant to be called after construction and before the user acts, since OK and
 * Cancel call the listener directly.
 */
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
import com.garbevia.bestring.interfaces.SingleFieldEntryDialogListener;

public class SingleFieldEntryDialog extends Dialog implements View.OnClickListener, View.OnKeyListener, TextWatcher
{
	private String dialogTitle = null;
	private String dialogField = null;

	
	private Button okButton = null;
	private Button cancelButton = null;
	
	private TextView titleLabel = null;
	private TextView fieldLabel = null;
	private EditText fieldEntry = null;
	
	/**
	 * Mode flags read on every key and text change, so changing a mode takes effect at the next
	 * keystroke rather than immediately.
	 */
	private Boolean adminCode = false;
	private Boolean removeCode = false;
	private Boolean rfidLookupCode = false;
	
	private boolean isEmailAddress = false;
	private ClientProducts clientProducts = null;

	private SingleFieldEntryDialogListener listener = null;

	public SingleFieldEntryDialog(Context context, String title, String fieldName, ClientProducts products) 
	{
		super(context);

		dialogTitle = title;
		dialogField = fieldName;
		clientProducts = products;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.single_field_entry);
	    setCanceledOnTouchOutside(false);
	    
	    // Set up the action buttons
	    okButton = (Button)findViewById(R.id.singleFieldOKButton);
	    okButton.setOnClickListener(this);
	    // Disabled at start because an empty field never passes validation in any mode.
	    okButton.setEnabled(false);
	    
	    cancelButton = (Button)findViewById(R.id.singleFieldCancelButton);
	    cancelButton.setOnClickListener(this);	    
	    
	    // Set up the text labels and field
	    titleLabel = (TextView)findViewById(R.id.singleFieldDescript);
	    fieldLabel = (TextView)findViewById(R.id.singleFieldLabel);
	    fieldEntry = (EditText)findViewById(R.id.singleFieldEntry);
	    // Both hooks are registered: key events do not arrive for all soft-keyboard input, while
	    // the text watcher sees every edit.
	    fieldEntry.setOnKeyListener(this);
	    fieldEntry.addTextChangedListener(this);
	    
	    titleLabel.setText(dialogTitle);
	    fieldLabel.setText(dialogField);
	}

	@Override
	public void onClick(View buttonView)
	{
		String dialogEntry = null;
		Button button = (Button)buttonView;
		
		if(button == okButton)
		{
			dialogEntry = fieldEntry.getText().toString();
			// The dialog neither dismisses itself nor hides the keyboard here; the listener gets
			// the dialog reference and decides what to do.
			listener.sfedPositiveButtonClicked(dialogEntry, this);
		}
		else if(button == cancelButton)
		{
			hideSoftKeyboard();
			listener.sfedNegativeButtonClicked(this);
		}
	}
	
	private void hideSoftKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	    
	    // With no focused view there is no window token to pass, so the keyboard is left alone.
	    if(imm.isActive() && (this.getCurrentFocus() != null))
	    {
	        imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	}
	
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent keyEvent) 
	{
		// The key listener runs before the EditText handles the key, so this text can lag one
		// keystroke behind; afterTextChanged corrects the button state once the edit lands.
		String fieldData = fieldEntry.getText().toString();
		
		// An empty field disables OK whatever the mode.
		if(fieldData.length() > 0) // only allow the OK button to be pressed if data has been entered
		{
			if(adminCode) // check admin code, and turn-on OK button
			{
				if(removeCode == false) // check for modify code and remove code settings
				{
					// modify
					if(fieldData.compareTo(clientProducts.getModifyCode()) == 0)
					{
						okButton.setEnabled(true);
					}
					else
					{
						okButton.setEnabled(false);
					}
				}
				else
				{
					// remove
					if(fieldData.compareTo(clientProducts.getRemoveCode()) == 0)
					{
						okButton.setEnabled(true);
					}
					else
					{
						okButton.setEnabled(false);
					}
				}
			}
			else if(isEmailAddress)
			{
				if(android.util.Patterns.EMAIL_ADDRESS.matcher(fieldData).matches())
				{
					okButton.setEnabled(true);
				}
				else
				{
					okButton.setEnabled(false);
				}				
			}
			// RFID Lookup Code check
			else if(rfidLookupCode)
			{
				if(fieldData.compareTo(clientProducts.getRfidLookupCode()) == 0)
				{
					okButton.setEnabled(true);
				}
				else
				{
					okButton.setEnabled(false);
				}				
			}
			else
			{
				okButton.setEnabled(true);
			}
		}
		else
		{
			okButton.setEnabled(false);
		}
		
	    // Returning false lets the EditText still process the key.
	    return(false);	    
		
	}
	
	public void setListener(SingleFieldEntryDialogListener sfedListener)
	{
		listener = sfedListener;
	}
	
	/**
	 * Sets the input type as well as the mode; setRFIDLookupCode and setFieldEntryType also set
	 * it, so whichever is called last decides the keyboard.
	 */
	public void setAdminCodeField(Boolean admin, Boolean remove)
	{
		adminCode = admin;
		removeCode = remove;
		if(adminCode)
		{
			fieldEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		}
		else
		{
			fieldEntry.setInputType(InputType.TYPE_CLASS_TEXT );
		}
	}
	
	public void setFieldEntryType(int type)
	{
		// The caller's flags are ORed onto the text class, for example an email or password
		// variation.
		fieldEntry.setInputType(InputType.TYPE_CLASS_TEXT | type);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) 
	{
		// Only the email and RFID modes are checked here; admin, plain and empty input are handled
		// by afterTextChanged, which runs after this for the same edit and overrides it.
		String fieldData = fieldEntry.getText().toString();
		
		if(isEmailAddress)
		{
			if(android.util.Patterns.EMAIL_ADDRESS.matcher(fieldData).matches())
			{
				okButton.setEnabled(true);
			}
			else
			{
				okButton.setEnabled(false);
			}				
		}
		else if(rfidLookupCode)
		{
			if(fieldData.compareTo(clientProducts.getRfidLookupCode()) == 0)
			{
				okButton.setEnabled(true);
			}
			else
			{
				okButton.setEnabled(false);
			}				
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) 
	{

	}

	@Override
	public void afterTextChanged(Editable s) 
	{
		String fieldData = fieldEntry.getText().toString();
		// For example, deleting the last character gives "", which disables OK even in plain mode.
		if(fieldData.length() > 0) // only allow the OK button to be pressed if data has been entered
		{
			if(adminCode) // check admin code, and turn-on OK button
			{
				if(removeCode == false) // check for modify code and remove code settings
				{
					// modify
					if(fieldData.compareTo(clientProducts.getModifyCode()) == 0)
					{
						okButton.setEnabled(true);
					}
					else
					{
						okButton.setEnabled(false);
					}
				}
				else
				{
					// remove
					if(fieldData.compareTo(clientProducts.getRemoveCode()) == 0)
					{
						okButton.setEnabled(true);
					}
					else
					{
						okButton.setEnabled(false);
					}
				}
			}
			else if(isEmailAddress)
			{
				if(android.util.Patterns.EMAIL_ADDRESS.matcher(fieldData).matches())
				{
					okButton.setEnabled(true);
				}
				else
				{
					okButton.setEnabled(false);
				}				
			}
			// RFID Lookup Code check
			else if(rfidLookupCode)
			{
				if(fieldData.compareTo(clientProducts.getRfidLookupCode()) == 0)
				{
					okButton.setEnabled(true);
				}
				else
				{
					okButton.setEnabled(false);
				}				
			}
			else
			{
				okButton.setEnabled(true);
			}			
		}
		else
		{
			okButton.setEnabled(false);
		}		
	}
	
	public void setWidth(int width)
	{
		fieldEntry.setWidth(width);
	}

	public boolean isEmailAddress() 
	{
		return isEmailAddress;
	}

	/**
	 * Does not change the input type, unlike the admin and RFID setters.
	 */
	public void setEmailAddress(boolean isEmailAddress) 
	{
		this.isEmailAddress = isEmailAddress;
	}
	
	/**
	 * Uses a numeric password keyboard when enabled and plain text when disabled, replacing any
	 * earlier input type.
	 */
	public void setRFIDLookupCode(boolean value)
	{
		rfidLookupCode = value;
		
		if(rfidLookupCode)
		{
			fieldEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		}
		else
		{
			fieldEntry.setInputType(InputType.TYPE_CLASS_TEXT );
		}
		
	}
}
