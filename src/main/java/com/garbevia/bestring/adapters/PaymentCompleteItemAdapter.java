/*
 * Lists purchased items on the payment-complete screen with count, description, state and sale
 * price. The constructor removes the first tax entry from the list it is given, which is the same
 * list the superclass holds and the caller passed in. Every row is inflated anew, without
 * recycling.
 */
package com.garbevia.bestring.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ProductItemSummary;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

@SuppressLint("ViewHolder")
public class PaymentCompleteItemAdapter extends ArrayAdapter<ProductItemSummary> {

	private Context context;
	private ArrayList<ProductItemSummary> items;
	
	public PaymentCompleteItemAdapter(Context context,
			ArrayList<ProductItemSummary> objects) {
		super(context, R.layout.item_list_payment_complete, objects);
		items = objects;
		int i=0;
		// drop the first tax line from the list
		for (ProductItemSummary item : items) 
		{
			// Stopping right after the removal matters: continuing a for-each loop over a list
			// just changed throws ConcurrentModificationException.
			if (item.getProductItem().isTax()) {
				items.remove(i);
				break;
			}
			i++;
		}
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ProductItemSummary scr = items.get(position);
		View v = LayoutInflater.from(context).inflate(R.layout.item_list_payment_complete, null);

		String des = scr.getProductItem().getDescription();
		TextView desc = (TextView) v.findViewById(R.id.descriptionItem);
		// E.g. count 2 and "Latte" show as "(2)Latte"; descriptions over 16 characters drop to
		// 18sp.
		desc.setText("("+scr.getCount()+")"+des);
		if (des.length() > 16)
			desc.setTextSize(18);
		TextView type = (TextView) v.findViewById(R.id.typeItem);
		type.setText(scr.getProductItem().getStateString());
		TextView price = (TextView) v.findViewById(R.id.priceItem);
		NumberFormat formatter = new DecimalFormat("##,##0.00");
		price.setText("$"+formatter.format(scr.getProductItem().getSalePrice()));
			
		return v;
	}

}
