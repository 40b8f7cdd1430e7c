/*
 * Shows receipt printers in a list, one row per ReceiptPrinter with its name, IP address and
 * status, reusing views the list passes back. Each text view is set only if the layout has it, so
 * a layout without one of those ids still binds.
 */
package com.garbevia.bestring.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ReceiptPrinter;

import java.util.ArrayList;

public class PrinterListItemAdapter extends
		ArrayAdapter<ReceiptPrinter> {

	private ArrayList<ReceiptPrinter> rpList;
	private Context context;
	private int layoutResourceId;


	public PrinterListItemAdapter(Context context, int layoutResourceId,
			ArrayList<ReceiptPrinter> rpl) {
		super(context, layoutResourceId, rpl);
		this.rpList = rpl;
		this.context = context;
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			v = inflater.inflate(layoutResourceId, parent, false);
		}
		ReceiptPrinter rp = this.rpList.get(position);

		// A null entry leaves the row as inflated, or as recycled with the earlier printer's text.
		if (rp != null) {
			TextView name = (TextView) v.findViewById(R.id.printerName);
			TextView address = (TextView) v.findViewById(R.id.printerAddress);
			TextView status = (TextView) v.findViewById(R.id.printerStatus);

			if (name != null) {
				name.setText(rp.getPrinterName());
			}
			if (address != null) {
				address.setText(rp.getIpAddress());
			}
			if (status != null) {
				status.setText(rp.getPrinterStatus());
			}
		}
		return v;
	}
}
