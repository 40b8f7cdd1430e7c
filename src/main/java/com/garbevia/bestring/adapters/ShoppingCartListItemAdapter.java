/*
 * Lists shopping-cart lines, one row per ProductItemSummary, each with a description and a
 * formatted amount. Tax lines show their own price; other lines show their state and subtotal. The
 * first row cannot be selected, and views are recycled.
 */
package com.garbevia.bestring.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ProductItemSummary;
import com.garbevia.bestring.utilities.FCSLogger;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class ShoppingCartListItemAdapter extends
		ArrayAdapter<ProductItemSummary> {

	private ArrayList<ProductItemSummary> scrList;
	private Context context;
	private int layoutResourceId;

	private FCSLogger logger = null;

	public ShoppingCartListItemAdapter(Context context, int layoutResourceId,
			ArrayList<ProductItemSummary> scr) {
		super(context, layoutResourceId, scr);
		this.scrList = scr;
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		logger = FCSLogger.getInstance();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		try {
			// Every bind is traced, and any exception is logged, leaving the view as far as
			// binding got.
			logger.method_caller_trace();

			if (v == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				v = inflater.inflate(layoutResourceId, parent, false);
			}
			ProductItemSummary scr = this.scrList.get(position);
			if (scr != null) {
				TextView descript = (TextView) v.findViewById(R.id.scr_descript);
				TextView total = (TextView) v.findViewById(R.id.scr_total);

				// Tax lines show the item's description and sale price, e.g. " $1.25  "; other
				// lines use the summary's description and subtotal, prefixed by the item state.
				if (scr.getProductItem().isTax()) {
					if (descript != null) {
						descript.setText(scr.getProductItem().getDescription());
					}
					if (total != null) {
						NumberFormat formatter = new DecimalFormat("##,##0.00");
						String s = formatter.format(scr.getProductItem().getSalePrice());

						total.setText(" $" + s + "  ");
					}
				} else {
					if (descript != null) {
						descript.setText(scr.getDescription());
					}
					if (total != null) {
						NumberFormat formatter = new DecimalFormat("##,##0.00");
						String s = formatter.format(scr.getSubTotal());
						total.setText(scr.getProductItem().getStateString() + " $" + s + "  ");
					}
				}
			}

		} catch (Exception e) {
			logger.exception(null, e);
		}

		return v;

	}

	@Override
	public boolean isEnabled(int position) {
		boolean enabled = true;
		// Row 0 is never enabled, so it ignores clicks whatever it holds.
		if (position == 0)
			enabled = false;
		return enabled;
	}
}
