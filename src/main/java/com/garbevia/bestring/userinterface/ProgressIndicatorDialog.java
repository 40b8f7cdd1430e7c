/*
 * A progress popup with a replaceable message and an optional cancel button. Touching outside does
 * not close it. Both the cancel button and back call pidCancelButtonClicked with this dialog, and
 * nothing here dismisses it, so closing it is the listener's job.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.interfaces.ProgressIndicatorDialogListener;

public class ProgressIndicatorDialog extends Dialog implements View.OnClickListener {
	private Button cancelButton = null;
	private ProgressIndicatorDialogListener listener = null;
	private TextView dialogLabel = null;
	
	
	public ProgressIndicatorDialog(Context context) {
		super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.progress_dialog);
        setCanceledOnTouchOutside(false);
        cancelButton = (Button) findViewById(R.id.progressIndicatorCancelButton);
        cancelButton.setOnClickListener(this);
        dialogLabel = (TextView) findViewById(R.id.progressIndicatorDescript);
	}

	
	
	public void onClick(View v) {
		Button b = (Button)v;
		if(b == this.cancelButton) {
			if(this.listener != null) {
				this.listener.pidCancelButtonClicked(this);
			}
		} 	
	}
	
    /**
     * Overriding back means that without a listener, back does nothing at all.
     */
    @Override 
	public void onBackPressed() {
    	if(this.listener != null) {
			this.listener.pidCancelButtonClicked(this);
		}
	}

	public void setProgressIndicatorDialogListener(ProgressIndicatorDialogListener listener) {
		this.listener = listener;
	}



	/**
	 * Replaces the label text each call, so the caller can update the message while the dialog is
	 * showing.
	 */
	public void setMessage(String message) {
		dialogLabel.setText(message);
	}



	public void displayCancelButton(boolean visible) {
		if(!visible){
			// GONE removes the button from layout space as well as hiding it.
			cancelButton.setVisibility(View.GONE);
		}else {
			cancelButton.setVisibility(View.VISIBLE);
		}
	}
	


	

}
