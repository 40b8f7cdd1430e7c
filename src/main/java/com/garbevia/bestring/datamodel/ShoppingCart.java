package com.garbevia.bestring.datamodel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.garbevia.bestring.R;
import com.garbevia.bestring.interfaces.ShoppingCartListener;
import com.garbevia.bestring.utilities.FCSLogger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Single shared instance created lazily without synchronization, so the first call should come
 * from one thread. Totals are running sums kept in step with every add and remove.
 */
public class ShoppingCart {
	private static ShoppingCart shoppingCartInstance = null;
	
	private ArrayList<ProductItemSummary> cartItems = null;
	private FCSLogger logger = null;
	private ArrayList<ShoppingCartListener> listeners = null;
	NumberFormat formatter = new DecimalFormat("####0.00");
	// The getters read their rounded value back with Double.valueOf, which takes only '.'.
	NumberFormat valueFormatter = new DecimalFormat("####0.00", DecimalFormatSymbols.getInstance(Locale.US));


	private double subTotal = 0.0;
	private double totalTax = 0.0;
	private double total    = 0.0;
	private Coupon coupon = null;
	
	private ShoppingCart() {
		logger = FCSLogger.getInstance();
	}
	
	public static ShoppingCart getInstance() {
		if (shoppingCartInstance == null) {
			shoppingCartInstance = new ShoppingCart();
		}
		return shoppingCartInstance;
	}
	
	// Only items in state 5, 1 or 3 count towards the subtotal and tax.
	public void addToCart(ProductItem newItem, boolean addCoupon) {
		int i = 0;
		boolean found = false;
		boolean done = false;
		
		if (cartItems != null) {
			if (cartItems.size() > 0) {
				while(!done) {
					ProductItemSummary pis = cartItems.get(i);
					if (pis.getProductItem().equals(newItem)) {
						found = done = true;
						pis.addItemToSummary(newItem);
						if (newItem.isCountedInTotals()) {
							subTotal += newItem.getSalePrice();
							totalTax += ((newItem.getSalePrice() * newItem.getTaxRate())/100);
						}
					}
					
					i++;
					if (i >= cartItems.size()) {
						done = true;
					}
				}
				
				if (found == false) {
					ProductItemSummary pis = new ProductItemSummary(newItem);
					cartItems.add(pis);
					
					if (newItem.isCountedInTotals()) {
						subTotal += newItem.getSalePrice();
						totalTax += ((newItem.getSalePrice() * newItem.getTaxRate())/100);
					}
				}
				
			}
			else {
				ProductItemSummary pis = new ProductItemSummary(newItem);
				cartItems.add(pis);
				
				if (newItem.isCountedInTotals()) {
					subTotal += newItem.getSalePrice();
					totalTax += ((newItem.getSalePrice() * newItem.getTaxRate())/100);
				}
			}
		}
		else {
			cartItems = new ArrayList<ProductItemSummary>();
			ProductItemSummary pis = new ProductItemSummary(newItem);
			cartItems.add(pis);
			
			if (newItem.isCountedInTotals()) {
				subTotal += newItem.getSalePrice();
				totalTax += ((newItem.getSalePrice() * newItem.getTaxRate())/100);
			}
		}
		
		// Total is rebuilt from subtotal and tax each time, so the coupon is only deducted again
		// when addCoupon is true.
		total = subTotal + totalTax;
		
		// When adding a coupon to the cart, the coupon amount is
		// deducted from the total.
		if ((addCoupon == true) && hasCoupon() == true) {
			total -= coupon.getAmount();	
		}
				
		notifyListeners();
	}
	
	/**
	 * Subtracts price and tax for the first matching summary when the item's state is one that
	 * addToCart counts (5, 1 or 3). An empty list makes get(0) throw, which is caught and logged.
	 */
	public void removeFromCart(ProductItem item, boolean addCoupon) {
		try {
			if ((item != null) && (cartItems != null)) { 
				Boolean done = false;
				Boolean found = false;
				int i = 0;
				
				while(!done) {
					ProductItemSummary pis = cartItems.get(i);
					if (pis.getProductItem().equals(item)) {
						found = done = true;
						if (item.isCountedInTotals()) {
							subTotal -= item.getSalePrice();
							totalTax -= (item.getSalePrice() * item.getTaxRate() / 100);
						}
						pis.removeItemFromSummary(item);
						if (pis.getCount() == 0) {
							// Removing while looping is fine here because the loop stops right
							// after the match.
							cartItems.remove(pis);
						}
					}
					
					i++;
					if (i >= cartItems.size()) {
						done = true;
					}				
				}
				
				// total = subTotal + totalTax - coupon_amount
				total = subTotal + totalTax;
				
				// When a coupon exists on the cart, deduct the coupon amount
				// from the total
				if ((addCoupon == true) && hasCoupon() == true) {
					total -= coupon.getAmount();
				}
				
				notifyListeners();
			}
		} catch (Exception e) {
			logger.exception(null, e);
		}
	}
	
	public void emptyCart() {
		if (cartItems != null) {
			// Dropping the list also drops the coupon; nothing happens when the cart was already
			// null.
			cartItems = null;
			//If a coupon exists on the cart and the cart is emptied.
			// remove the coupon from the cart
			removeCoupon();
			
			//Reset all values to zero
			subTotal = 0.0;
			totalTax = 0.0;
			total 	 = 0.0;
			
			notifyListeners();
		}
	}
	
	public boolean isEmpty() {
		boolean result = true;
		if (cartItems != null && cartItems.size() > 0) {
			// A lone tax summary row, inserted by sortShoppingCartList, still counts as empty.
			if ((cartItems.size() == 1) && (cartItems.get(0).getProductItem().isTax())) {
				result = true;
			}
			else {
				result = false;
			}
		}
		
		return result;
	}
	
	public ArrayList<ProductItem> getItems() {
		ArrayList<ProductItem> pItems = null;
		
		if (cartItems != null && cartItems.size() > 0) {
			pItems = new ArrayList<ProductItem>();
			for (ProductItemSummary piSum:cartItems) {
				// The tax row that getItemSummaries inserts is no purchased item.
				if (piSum.getProductItem().isTax()) {
					continue;
				}
				// Expands each summary into one copy per counted unit.
				for(int i = 0; i < piSum.getCount(); i++) {
					ProductItem newItem = new ProductItem(piSum.getProductItem());
					pItems.add(newItem);					
				}
			}
		}
		
		return pItems;
	}
	
	public ArrayList<ProductItemSummary> getItemSummaries() {
		// Sorting mutates the shared list and inserts a fresh tax row at index 0; callers get the
		// live list, not a copy.
		sortShoppingCartList();
		return cartItems;
	}
	
	public int getItemCount(ProductItem item) {
		int count = 0;
		
		try {
			logger.method_entry_trace();
			for (ProductItemSummary pis:cartItems) {
				if (pis.getProductItem().equals(item))
					count += pis.getCount();
			}
		} catch (Exception e) {
			logger.exception(null, e);
		}
		return count;
	}
	
	public String getOrderSummary(Context context) {
		//The summary is displayed like "3 Items | Pay Here | $99.88";
		return context.getString(R.string.label_summary_cart, getOrderSummaryItemCount(),
				                 getOrderSummaryFormattedTotal());
	}
	
	public SpannableString getPayButtonSummary(Context context) {
		//To Display the 3 Items | Pay Here | $99.88" string, firstly an unformatted string
		// is built. Spaces are added between the text to increase the pay here text.
		StringBuilder sb = new StringBuilder();
		int itemCount = getOrderSummaryItemCount();
		sb.append(itemCount);
		// Span offsets below depend on this exact layout: count, space, items text, 16 spaces,
		// pay-here text, 16 spaces, "$", total.
		int itemCountLength = String.valueOf(itemCount).length();
		String payHereText = context.getString(R.string.label_pay_here);
		String itemsText = context.getString(R.string.label_items);
		sb.append(" " ).append(itemsText).append("                ").append(payHereText).append("                ").append("$");
		sb.append(getOrderSummaryFormattedTotal());
		
		SpannableString result = new SpannableString(sb.toString());
		int itemsTextLength = itemsText.length() + 1;
		// Must equal the number of spaces appended above.
		int spacesInBetweenWords = 16;
		int payHereTextStart = itemCountLength + itemsTextLength + spacesInBetweenWords;
		int payHereTextLength =  payHereText.length();
		// The "Pay here" text is bold and colored red.
		result.setSpan(new StyleSpan(Typeface.BOLD), payHereTextStart, payHereTextStart + payHereTextLength, 0);
		result.setSpan(new ForegroundColorSpan(Color.RED), payHereTextStart, payHereTextStart + payHereTextLength, 0);
		// "3 Items" text should be 75% in size
		result.setSpan(new RelativeSizeSpan(0.75f), 0, itemCountLength + itemsTextLength, 0);
		// "$99.88" amount should be 75% in size
		result.setSpan(new RelativeSizeSpan(0.75f), payHereTextStart + payHereTextLength + spacesInBetweenWords, result.length(), 0);

		return result;
	}
	
	public int getOrderSummaryItemCount() {
		int itemCount = 0;
		if (cartItems != null) {
			for (ProductItemSummary pis : cartItems) {
				if (!pis.getProductItem().isTax() && pis.getProductItem().isCountedInTotals()) {
				    itemCount += pis.getCount();
				}
			}
		}
		return itemCount;
	}
	
	public String getOrderSummaryFormattedTotal() {
		// Return the total to two decimal digits in a string
		String s = formatter.format(total);
		
		// If the total has a minus sign in it, remove it
		if (s.contains("-")) {
			// Negative totals, e.g. a coupon larger than the cart, display without sign.
			s = s.replace("-", "");
		}
		return s;
	}
	
	public double getSubTotal() {
		// Rounds through the two-decimal format.
		return Double.valueOf(valueFormatter.format(subTotal));	
	}
	
	public double getTotalTax() {
		return Double.valueOf(valueFormatter.format(totalTax));
	}
	
	public double getTotal() {
		return Double.valueOf((valueFormatter.format(total)));

	}
	
	public void addListener(ShoppingCartListener newListener) {
		if (listeners == null) {
			listeners = new ArrayList<ShoppingCartListener>();
		}
		listeners.add(newListener);
	}
	
	private void notifyListeners() {
		if (listeners != null) {
			for (ShoppingCartListener scl:listeners) {
				scl.cartModified();
			}
		}
	}
	
	private void sortShoppingCartList() {
		try {
			// Removes any earlier tax row first so repeated calls keep exactly one; an empty or
			// null list throws and is logged.
			ProductItemSummary firstItem = cartItems.get(0);
			if (firstItem.getProductItem().isTax()) {
				cartItems.remove(0);
			}
			
			Collections.sort(cartItems, new Comparator<ProductItemSummary>() {
				@Override
				public int compare(ProductItemSummary s1, ProductItemSummary s2) {
					// Orders by state, then by description.
					int compDiff = s1.getProductItem().getState() - s2.getProductItem().getState(); 
					if (compDiff == 0)
						compDiff = s1.getProductItem().getDescription().
								compareTo(s2.getProductItem().getDescription());
					return compDiff;
				}
			});
			
			ProductItem prodItem = new ProductItem();
			prodItem.setDescription("Total Tax: ");
			prodItem.setType("Tax");
			double tTax = getTotalTax();
			prodItem.setRegularPrice(tTax);
			prodItem.setSalePrice(tTax);
			ProductItemSummary taxItem = new ProductItemSummary(prodItem);
			 
			cartItems.add(0, taxItem);
		} catch (Exception e) {
			logger.exception(null, e);
		}
	}
	
	public Coupon getCoupon() {
		return coupon;
	}
	
	public void addCoupon(Coupon c) {
		if (coupon == null) {
			coupon = c;
			// Deducted only once; a second coupon is ignored while one is held.
			total -= coupon.getAmount();
		}
	}
	
	public void setCoupon(Coupon c) {
		// Replaces the coupon without touching the total, unlike addCoupon.
		coupon = c;
	}
	
	public boolean hasCoupon() {
		boolean result = false;
		if (coupon != null) {
			result = true;
		}
		return result;
	}
	
	public void removeCoupon() {
		coupon = null;
	}
	
	public void setTotal(double value) {
		total = value;
	}
	
	public ProductItemSummary getItemSummaryForProduct(ProductItem productItem) {
		if (cartItems == null) {
			return null;
		} else {
			for (ProductItemSummary summary : cartItems) {
				// Compares SKUs with ==, so for object SKUs this is identity, not value equality.
				if (summary.getProductItem().getSKU() == productItem.getSKU()) {
					return summary;
				}
			}
		}
		return null;
	}

}
