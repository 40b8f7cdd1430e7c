/*
 * Shows a read-only summary after payment: the item summaries through an adapter, and the totals.
 * With a coupon, the order total is shown as grandTotal plus the coupon amount. For example, 45.00
 * paid with a 5.00 coupon shows 50.00, 5.00 and 45.00. The back key is swallowed, so back never
 * closes it.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.PaymentCompleteItemAdapter;
import com.garbevia.bestring.datamodel.Coupon;
import com.garbevia.bestring.datamodel.ProductItemSummary;
import com.garbevia.bestring.utilities.GeneralUtilities;

import java.text.NumberFormat;
import java.util.ArrayList;

public class PaymentCompleteDialog extends Dialog {
    
	TextView grandTotalTV = null;
	TextView orderTotalTV = null;
	TextView couponDiscountTV = null;
	
	TextView grandTotalValue = null;
	TextView orderTotalValue = null;
	TextView couponDiscountValue = null;
	
	ListView itemList = null;
	
	protected Coupon coupon = null;
	
	/**
	 * The currency formatter follows the device's default locale.
	 */
	NumberFormat dollarFormatter = NumberFormat.getCurrencyInstance();
	
	 public PaymentCompleteDialog(Context context,ArrayList<ProductItemSummary> itemSummary,double grandTotal, Coupon coupon) {
		 super(context);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 this.coupon = coupon;
		 setContentView(R.layout.dialog_payment_complete);
		 
		 itemList = (ListView) findViewById(R.id.listViewPaymentComplete);
		 
		 orderTotalTV = (TextView) findViewById(R.id.orderTotalTV);
		 couponDiscountTV = (TextView) findViewById(R.id.couponDiscountTV);
		 grandTotalTV = (TextView) findViewById(R.id.grandTotalTV);
		 
		 orderTotalValue = (TextView) findViewById(R.id.orderTotalValue);
		 couponDiscountValue = (TextView) findViewById(R.id.couponValue);
		 grandTotalValue = (TextView) findViewById(R.id.grandTotalValue);
		 
		 
		 // The window size comes from GeneralUtilities.getWidgetDimension applied to 700 and 500
		 // for this context.
		 getWindow().setLayout(GeneralUtilities.getWidgetDimension(context, 700), GeneralUtilities.getWidgetDimension(context, 500));
		 
		 PaymentCompleteItemAdapter adapter = new PaymentCompleteItemAdapter(context,itemSummary);
		 itemList.setAdapter(adapter);
		 
		 orderTotalTV.setText("ORDER TOTAL: ");
		 couponDiscountTV.setText("COUPON DISCOUNT: ");
		 grandTotalTV.setText("GRAND TOTAL: ");
		 
		  // Without a coupon, the order-total and discount views keep the visibility set in the
		  // layout, and only the grand total is filled in.
		  if(this.coupon != null){
			  orderTotalTV.setVisibility(View.VISIBLE);
			  orderTotalValue.setVisibility(View.VISIBLE);
			 
			  couponDiscountTV.setVisibility(View.VISIBLE);
			  couponDiscountValue.setVisibility(View.VISIBLE);
			      
			  orderTotalValue.setText(dollarFormatter.format(coupon.getAmount() +grandTotal));
			  couponDiscountValue.setText(dollarFormatter.format(coupon.getAmount()));
		  
		  }
		  
		  grandTotalValue.setText(dollarFormatter.format(grandTotal));
		 
		 
	 }
	 /**
	  * The empty body means back does nothing.
	  */
	 @Override
	    public void onBackPressed() {
	    }
	 
	 
	 
	 
}
