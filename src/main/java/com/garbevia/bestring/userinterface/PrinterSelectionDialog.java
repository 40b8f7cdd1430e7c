/*
 * Lists receipt printers so the user can tap one. The adapter is built from the given list. A tap
 * dismisses the dialog and passes the printer at the tapped position to the listener. Touching
 * outside cancels without calling the listener.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.PrinterListItemAdapter;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.interfaces.StarPrinterSelectionDialogListener;
import com.garbevia.bestring.utilities.Logger;

import java.util.ArrayList;

public class PrinterSelectionDialog extends Dialog implements AdapterView.OnItemClickListener  {

	private ListView printerList = null;
	private ArrayList<ReceiptPrinter> receiptPrinterList = null;
	private StarPrinterSelectionDialogListener listener = null;
	
	public PrinterSelectionDialog(Context context, ArrayList<ReceiptPrinter> printers) {
		super(context);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.printer_selection);
        setCanceledOnTouchOutside(true);
        printerList = (ListView) findViewById(R.id.AvailablePrinterList);
        printerList.setOnItemClickListener(this);
        receiptPrinterList = printers;
        // A null list leaves the view with no adapter, so no row can be tapped.
        if(printers != null){
	        PrinterListItemAdapter adapter = new PrinterListItemAdapter(context,
	        		R.layout.available_printers_listitem, printers);
	        printerList.setAdapter(adapter);
        }
	}
	
	public void setListener(StarPrinterSelectionDialogListener listener) {
		this.listener = listener;
	}

	/**
	 * setListener must be called before a row can be tapped, because the listener is called
	 * without a null check. The position indexes receiptPrinterList directly, so the adapter rows
	 * must keep that list's order.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The address text is read only for the debug log.
		TextView address = (TextView) view.findViewById(R.id.printerAddress);
		Logger.debug("Selected Printer :" +address.getText());
        ReceiptPrinter printer = receiptPrinterList.get(position);
        dismiss();
        listener.printerSelectionComplete(printer);
	}
	
	
}
