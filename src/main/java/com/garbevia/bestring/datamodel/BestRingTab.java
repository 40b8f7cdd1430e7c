package com.garbevia.bestring.datamodel;

import android.content.Context;

import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.Logger;
import com.garbevia.bestring.utilities.XMLParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import javax.inject.Inject;

/**
 * A bar tab: its items, running total and taxes, payment and authorization data, and a status
 * code. Local tabs are saved as an encrypted XML file in a per-client folder under the app's file
 * area, and most changes rewrite that file.
 */
public class BestRingTab {

/**
 * These status codes are also mapped to the Status tag text in toXMLString and back in the XML
 * constructor, so any new code needs an entry in both places.
 */
private static final int REGULAR_STATUS = 0;
private static final int COMPED_STATUS = 1;
private static final int SPILLED_STATUS = 2;
private static final int VOIDED_STATUS = 3;
private static final int DISCOUNTED_STATUS = 4;
private static final int WALKED_STATUS = 5;
private static final int DELETED_STATUS = 6;

private boolean manuallyCreated;
private EncryptedPaymentData epd;
private ArrayList<ProductItemSummary> tabItems;
private String clientCode, clientTable, clerkCode, lockingClerkCode;
private String tabName, summary;
private double total, taxes, tips, authAmount;
private GeneralUtilities.RealTimeMode realTimeMode;
private String authorizationCode, authorizationCardType, transactionProcessingResult;

private Coupon coupon;

private long numberOfItems;

private Date tabStartTimeStamp;

private Context context;

private boolean isRealTimeTabDeclined;

private int status;

private Boolean locked = false;

private boolean walked;

private Boolean local = true;

private String brtId;

NumberFormat numFormatter = new DecimalFormat ("####0.00", new DecimalFormatSymbols(Locale.US));

@Inject
LoginInfo loginInfo;

/**
 * Builds a non-local tab from cloud data. It is never written to disk, and its start time is the
 * time of construction, not a time from the cloud.
 */
public BestRingTab(Context context,CloudTabInfo cloudTabInfo) {

/*
 * This constructor creates a cloud tab.
 */
	((BestRingApp) (context.getApplicationContext())).inject(this);


tabName = cloudTabInfo.getName();
clientCode = cloudTabInfo.getClientCode();
clientTable = cloudTabInfo.getClientTable();
this.status = cloudTabInfo.getStatus();
this.summary = cloudTabInfo.getStatusString();
this.context = context;
this.authAmount = cloudTabInfo.getAuthAmount();
this.authorizationCode = cloudTabInfo.getAuthorizationCode();
this.authorizationCardType = cloudTabInfo.getAuthorizationCardType();
this.locked = cloudTabInfo.getLocked();
this.lockingClerkCode = cloudTabInfo.getLockingClerkCode();
this.total = cloudTabInfo.getTabTotal();

this.local = false;

tabStartTimeStamp = new Date();
 
}


/**
 * When local is true the file is written before this constructor returns, so loginInfo must
 * already be injected and hold a client name.
 */
public BestRingTab(Context context,String tabName,Boolean local,boolean manuallyCreated, ClientProducts products) {
	/*
     * This constructor creates a tab with name.
     */
	((BestRingApp) (context.getApplicationContext())).inject(this);

    this.tabName = tabName;
	this.local = local;
	this.context = context;
    this.manuallyCreated = manuallyCreated;
    
    tabStartTimeStamp = new Date();
    
    this.realTimeMode = products.getRealTimeMode();
    

    if (this.local) {
    	this.writeTabToDisk(context);
    }
}
/**
 * Nothing is written here even when local is true; the first write happens on the next change,
 * such as setEpd or addCart.
 */
public BestRingTab(EncryptedPaymentData epData,Context context,Boolean local,ClientProducts products) {

	/*
     * This constructor creates a tab with Payment Data.
     */
	((BestRingApp) (context.getApplicationContext())).inject(this);


    this.epd = epData;
	this.local = local;
	this.context = context;

    tabStartTimeStamp = new Date();

    this.realTimeMode = products.getRealTimeMode();
}

/**
 * Rebuilds a tab from the XML written by toXMLString. If the BestRingTab tag is missing, every
 * field keeps its default value.
 */
public BestRingTab(String xmlString,Context context) {

	((BestRingApp) (context.getApplicationContext())).inject(this);
	this.context = context;


	
    XMLParser parser = XMLParser.getInstance();
    
    String tabData = parser.getTagValue("BestRingTab",xmlString,true);
    if (tabData != null)
    {
    	this.clerkCode = CloudTabInfo.unescape(parser.getTagValue("ClerkCode", tabData,true));
    	
    	
    	this.clientCode = CloudTabInfo.unescape(parser.getTagValue("ClientCode",tabData,true));
    	this.clientTable = CloudTabInfo.unescape(parser.getTagValue("ClientName",tabData,true));

    	String realTimeString = parser.getTagValue("RealTime",tabData,true);
    	// Any RealTime value other than on or off becomes AUTO. If the tag is missing,
    	// realTimeMode stays null and the check below throws.
    	if (realTimeString != null)
    		if (realTimeString.toLowerCase().equals("on"))
    			this.realTimeMode = GeneralUtilities.RealTimeMode.ON;
    		else if (realTimeString.toLowerCase().equals("off"))
    			this.realTimeMode = GeneralUtilities.RealTimeMode.OFF;
    		else
    			this.realTimeMode = GeneralUtilities.RealTimeMode.AUTO;
    	
    	String authAmtString = parser.getTagValue("AuthAmount",tabData,true);
    	if (authAmtString  != null)
    		authAmount =  Double.valueOf(authAmtString );
    	
    	this.tabName = CloudTabInfo.unescape(parser.getTagValue("TabName",tabData,true));
    	
    	if (this.realTimeMode.equals(GeneralUtilities.RealTimeMode.ON) || (this.realTimeMode.equals(GeneralUtilities.RealTimeMode.AUTO))) {
    		String dsString = parser.getTagValue("isRealTimeTabDeclined",tabData,true);
    	    if (dsString != null)
    	    	this.isRealTimeTabDeclined = dsString.toLowerCase().equals("yes");
    	    else
    	    	this.isRealTimeTabDeclined = false;
    	    
    	    this.transactionProcessingResult = parser.getTagValue("TransactionProcessingResult",tabData,true);
    	    
    	    this.brtId = parser.getTagValue("BrtId",tabData,true);
    	}
    	
    	String mcString = parser.getTagValue("ManuallyCreated",tabData,true);
    	if (mcString != null)
    		this.manuallyCreated = mcString.toLowerCase().equals("yes");
    	
    	// The Local tag must be present: a missing tag throws here. Only "yes" or "true", in any
    	// case, make the tab local.
    	this.local = false;
    	String valueString = parser.getTagValue("Local",tabData,true);
    	if (valueString.toLowerCase().compareTo("yes") == 0)
    		this.local = true;
    	else if (valueString.toLowerCase().compareTo("true") == 0)
    		this.local = true;
    	
    	String timestamp = parser.getTagValue("TabStartTime",tabData,true);
    	
    	DateFormat formatter ; 

    	formatter = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
    	
    	// A start time that cannot be parsed (e.g. written in another locale) is logged, and the
    	// tab then starts now, as toXMLString needs a start time.
    	if (timestamp != null)
    		try {        		
			this.tabStartTimeStamp = formatter.parse(timestamp); 
        	} catch (ParseException error) {
			Logger.errorNotify(error);
			this.tabStartTimeStamp = new Date();
			}    	
    	
    	// These four tags are required; Double.valueOf throws on a missing value. AuthorizedAmount
    	// overwrites any AuthAmount read above.
    	this.total = Double.valueOf(parser.getTagValue("Total", tabData,true));
    	this.taxes = Double.valueOf(parser.getTagValue("Taxes", tabData,true));    	
    	this.tips = Double.valueOf(parser.getTagValue("Tips", tabData,true));
    	this.authAmount = Double.valueOf(parser.getTagValue("AuthorizedAmount", tabData,true));
    	this.authorizationCode =  parser.getTagValue("AuthorizationCode", tabData,true);
    	this.authorizationCardType = parser.getTagValue("AuthorizationCardType", tabData,true);
    	
    	//get coupon info
    	String amountCoupon = parser.getTagValue("CouponAmount", tabData,true);
    	if (amountCoupon != null) {
    		coupon = new Coupon();
    		coupon.setAmount(Double.valueOf(amountCoupon));
    		coupon.setName(parser.getTagValue("CouponLabel", tabData,true));
    	}
    	
    	
    	String statusString = parser.getTagValue("Status", tabData,true);
    	
    	// Status text that is missing or not recognised loads as REGULAR.
    	status = REGULAR_STATUS;
    	
    	
    	if (statusString != null) {
    		if (statusString.compareTo("COMPED") == 0)
    			status = COMPED_STATUS;
    		else if (statusString.compareTo("SPILLED") == 0)
    			status = SPILLED_STATUS;
    		else if (statusString.compareTo("DISCOUNTED") == 0)
    			status = DISCOUNTED_STATUS;
    		else if (statusString.equals("VOIDED"))
    			status = VOIDED_STATUS;
    		else if (statusString.equals("WALKED"))
    			status = WALKED_STATUS;
    		else if (statusString.equals("DELETED"))
    			status = DELETED_STATUS;
    	}
    	
    	
    	
    	
    	String paymentData = parser.getTagValue("EncryptedPaymentData", tabData,true);
    	if (paymentData != null) {
    		this.epd = new EncryptedPaymentData();
    		this.epd.parseFromXMLString(paymentData);
    	}
    	
    	
    	String tabItemsString = parser.getTagValue("TabItems",tabData,true);
    	
    	ArrayList<String>xmlTabItems = parser.getTagValues("ProductItemSummary", tabItemsString,true);
    	if (xmlTabItems != null)
    	{
    		if (xmlTabItems.size() > 0)
    	    {  
    	      	tabItems = new ArrayList<ProductItemSummary>();
    	     	
    	     	for(String prodInfo : xmlTabItems)
    	        {

            		ProductItemSummary piSum = new ProductItemSummary(prodInfo);
            		tabItems.add(piSum);
            		// Tax rows are excluded from the item count, matching the "Item(s)" summary.
            		if (piSum.getProductItem().getType().compareTo("Tax") != 0)
            			numberOfItems += piSum.getCount();
            	}
          	
    	    } 
    	}
    	
     	
    }
}

/**
 * Merges the shared shopping cart into this tab. A cart coupon is added to an existing coupon, and
 * the total goes down by the cart coupon's amount.
 */
public void addCart(Context context) {
    
		ShoppingCart cart = ShoppingCart.getInstance();
		ArrayList<ProductItem> pList = cart.getItems();
		
		if (pList != null)
		{
		    Iterator<ProductItem> iter = pList.iterator();
		    while (iter.hasNext()) {
		    	ProductItem pi = iter.next();
		    	this.addItem(pi);
		    }
		}
		//check if cart has coupon
		if (cart.hasCoupon()) {
	    	// On this path the status is not changed; addCoupon, used when there is no coupon yet,
	    	// sets DISCOUNTED.
	    	if (this.hasCoupon()) {
	    		this.coupon.setAmount(this.coupon.getAmount() + cart.getCoupon().getAmount());
	    		this.total -= cart.getCoupon().getAmount();
	    		
	    	}
	    	else {
	    		//set the coupon
	    		this.addCoupon(cart.getCoupon());
	    	}
	    	
	    	
		}
		
        //write tab back to disk
        if (local)
        	this.writeTabToDisk(context);
            
    }

/**
 * Merges another tab's items and coupon into this one. The other tab is left unchanged.
 */
public void addTab(BestRingTab brt,Context context) {
    
	ArrayList<ProductItemSummary> brtItems;
	
	brtItems = brt.getItems();
	
	if (brtItems != null)
	{
	    Iterator<ProductItemSummary> iter = brtItems.iterator();
	    while (iter.hasNext()) {
	    	ProductItemSummary pis = iter.next();
	    	// getItems puts a "Total Tax" row first; its tax is already in the items' own tax
	    	if (!pis.getProductItem().isTax())
	    		addItemSummary(pis);
	    }
	}
	
	//check if tab is has coupon
	if (brt.hasCoupon()) {
		
		// Unlike addCoupon, setCoupon does not lower the total, so the total is lowered here on
		// both paths.
		double couponAmt = brt.getCoupon().getAmount();
		if (coupon != null)
			coupon.setAmount(coupon.getAmount() + couponAmt);
		else
			this.setCoupon(brt.getCoupon());
		
		total -= couponAmt;
	}
    
    //write tab back to disk
	if (local)
		this.writeTabToDisk(context);
        
}

/**
 * Adds one unit of an item. Only states 5, 1 and 3 add price and tax to the totals. Example: price
 * 10.00 at rate 8 gives tax 0.80 and adds 10.80 to the total.
 */
public void addItem(ProductItem item) {

/*
 * This method will first see if the item is already in the tab.  If it is, just increment the 
 * count.  If not, then add a new item.
 * Tax items are merged into the existing tax item.
 */	
boolean found = false;

int i = 0;
boolean done = false;
ProductItemSummary pis;
 
 if ((tabItems != null) && !tabItems.isEmpty())	
 {  
 	while (!done) {
 		pis = tabItems.get(i);
 		// A tax item is folded into the existing tax row by adding prices. The count and totals do
 		// not change.
 		if (item.isTax()) {
 			if (pis.getProductItem().isTax()) {
 				done = found = true;
 				pis.getProductItem().setRegularPrice(pis.getProductItem().getRegularPrice() + item.getRegularPrice());
 				pis.getProductItem().setSalePrice(pis.getProductItem().getSalePrice() + item.getSalePrice());
 				
 			}
 		}
 		else if (pis.getProductItem().equals(item)) {
 			done = found = true;
 			pis.addItemToSummary(item);
 			
 			numberOfItems++;
 			
 			if (item.isCountedInTotals()) {
 			
 				double tax = (item.getTaxRate() / 100) * item.getSalePrice();
 				taxes += tax;
 				total += item.getSalePrice() + tax;

 			}
 		}
 		i++;
 		if (i >= tabItems.size()) done = true;
 	}
 	// If no row matched, the item gets a new row of its own, even when it is a tax item.
 	if (!found) {  
    		pis = new ProductItemSummary(item);
    		tabItems.add(pis);
    		numberOfItems++;
    		
    		if (item.isCountedInTotals()) {
     			
     				//Calculate tax
     				double tax = (item.getTaxRate() / 100) * item.getSalePrice();
     				taxes += tax;
     				total += item.getSalePrice() + tax;
     
     			}
 		}
 	}  	 

 else {
 		// For the first item of an empty tab, as for the others, only states 5, 1 and 3 count
 		// toward the totals; tax items are excluded.
 		tabItems = new ArrayList<ProductItemSummary>();
 		pis = new ProductItemSummary(item);
		tabItems.add(pis);
		numberOfItems++;
		if (!pis.getProductItem().isTax() && item.isCountedInTotals()) {
			//Calculate tax
			double tax = (item.getTaxRate() / 100) * item.getSalePrice();
			total += item.getSalePrice() + tax;
    	 	taxes += tax;
		}
 	}
} 

/**
 * Removes one unit of an item and, unless it is a tax row, the item count, and the totals if its
 * state is 5, 1 or 3. Both totals are floored at 0. Throws if tabItems is null or empty.
 */
public void removeItem(ProductItem item,Context context) {

// Go through tab sum objects and try to remove.  Stop when there is a match.
ProductItemSummary pis;

int i = 0;
boolean done = false;

while (!done) {
	pis = tabItems.get(i);
	
	if (pis.getProductItem().equals(item))
	{
		done = true;
		// A row is dropped once its count reaches 0. The list shrinks while the loop runs, but
		// done is already set, so the scan stops.
		pis.removeItemFromSummary(item);
		//if we deleted the last item from this product item summary then remove it.
		if (pis.getCount() == 0)
			tabItems.remove(pis);
		
		// As in addItem, a tax row is not an item, and only states 5, 1 and 3 are in the totals.
		if (!item.isTax())
			numberOfItems--;
		if (!item.isTax() && item.isCountedInTotals()) {
			//Calculate tax
			double tax = (item.getTaxRate() / 100) * item.getSalePrice();
			taxes -= tax;

			if (taxes < 0) taxes = 0;

			total -= item.getSalePrice() + tax;
			if (total < 0) total = 0;
		}

	}
	i++;
	if (i >= tabItems.size()) done = true;
	
}

// An emptied tab goes back to REGULAR, clearing any comp, void or discount status.
if (numberOfItems == 0)
	this.status = REGULAR_STATUS;

if (local)
	this.writeTabToDisk(context);

}



/**
 * Merges a whole summary row, adding its count, and its tax and total if its state is 5, 1 or 3.
 * Tax rows only add prices and do not change the totals.
 */
private void addItemSummary(ProductItemSummary itemSum) {

/*
 * This method will first see if the item is already in the tab.  If it is, just add to the 
 * count.  If not, then add a new item.
 * Tax items are merged into the existing tax item.
 */	
boolean found = false;
// As in addItem, only states 5, 1 and 3 are in the totals.
boolean counted = itemSum.getProductItem().isCountedInTotals();

int i = 0;
boolean done = false;
ProductItemSummary pis;
 
 if ((tabItems != null) && !tabItems.isEmpty())	
 {  
 	while (!done) {
 		pis = tabItems.get(i);
 		
 		if (itemSum.getProductItem().isTax()) {
 			if (pis.getProductItem().isTax()) {
 				done = found = true;
 				pis.getProductItem().setRegularPrice(pis.getProductItem().getRegularPrice() + itemSum.getProductItem().getRegularPrice());
 				pis.getProductItem().setSalePrice(pis.getProductItem().getSalePrice() + itemSum.getProductItem().getSalePrice());
 				
 			}
 		}
 		else if (pis.getProductItem().equals(itemSum.getProductItem())) {
 			done = found = true;
 			pis.setCount(pis.getCount() + itemSum.getCount());
 			numberOfItems += itemSum.getCount();
 			taxes += counted ? itemSum.getTax() : 0;
 			total += counted ? itemSum.getTotal() : 0;
 		}
 		i++;
 		if (i >= tabItems.size()) done = true;
 	}
 	if (!found) {  
    		pis = new ProductItemSummary(itemSum);
    		tabItems.add(pis);
    		numberOfItems += itemSum.getCount();
    		taxes += counted ? itemSum.getTax() : 0;
 			total += counted ? itemSum.getTotal() : 0;
    		
    		
 		}
 	}  	 

 else {
 		tabItems = new ArrayList<ProductItemSummary>();
 		pis = new ProductItemSummary(itemSum);
		tabItems.add(pis);
		numberOfItems += itemSum.getCount();
		taxes += counted ? itemSum.getTax() : 0;
 		total += counted ? itemSum.getTotal() : 0;
 		
 		
 	   	
 	}
} 


/**
 * Unlike the other status changes, comping also applies to non-local tabs and always writes to
 * disk.
 */
public void compTab(Context context) {

/* This method will go through the list of all tab items and call the comp method for product item.
 * This will change the internal tracking for comping each item.
 * Also, the total tab amount and the taxes will be reduced to zero.
 */

if (tabItems != null)
for (ProductItemSummary pis : tabItems) {
  	ProductItem pi = pis.getProductItem();
  	pi.Comp();
  	
}

total = 0;
taxes = 0;

this.status = COMPED_STATUS;

this.writeTabToDisk(context);
}

public void spillTab(Context context) {

/* This method will go through the list of all tab items and call the spill method for product item.
 * This will change the internal tracking for spilling each item.
 * Also, the total tab amount will be reduced to zero.
 */
if (local) {
	if (tabItems != null)
	for (ProductItemSummary pis : tabItems) {
	  	ProductItem pi = pis.getProductItem();
	  	pi.Spill();
	  	
	}
	
	total = 0;
	taxes = 0;
	
	this.status = SPILLED_STATUS;
	
	this.writeTabToDisk(context);
}
}

public void voidTab(Context context) {

if (local) {
/* This method will go through the list of all tab items and call the void method for product item.
 * This will change the internal tracking for voiding each item.
 * Also, the total tab amount will be reduced to zero.
 */
	if (tabItems != null)
	for (ProductItemSummary pis : tabItems) {
	  	ProductItem pi = pis.getProductItem();
	  	pi.Void();
	  	
	}
	
	total = 0;
	taxes = 0;
	
	this.status = VOIDED_STATUS;
	
	this.writeTabToDisk(context);
}
}

/**
 * Recomputes the totals from scratch. State 5 items get the discount; state 1 items count at their
 * current value. All other items, tips and taxes drop out of the totals.
 */
public void discountTab(float percentage,Context context) {
/*
 * This method will discount a tab with a specified percentage passed into this method. 
 */
if (local) {
	taxes = 0;
	total = 0;
	
	if (tabItems != null)
	for (ProductItemSummary pis : tabItems) {
	  	ProductItem pi = pis.getProductItem();
	  	
	  	if (!pi.isTip() && !pi.isTax()) {
		  	if (pi.getState() == ProductItem.REGULARPRICE) {
			    pi.setTabDiscountPercentage(percentage);
			    pi.tabDiscount();
		    	
		    	pis.calcTotal();
		    	
		    	taxes += pis.getTax();
		    	total += pis.getTotal();
		    }
		  	if (pi.getState() == ProductItem.EMPLOYEEDISCOUNT) {
		  		
		  		taxes += pis.getTax();
		    	total += pis.getTotal();
		  	}
	  	}
	  }
	
	this.status = DISCOUNTED_STATUS;
	
	this.writeTabToDisk(context);
}

}

/**
 * Resets the totals and then removes the file through wipeout. The status is left as it was.
 */
public void deleteTab(Context context) {
/*
 * This method will clear out all the tab items and delete the tab file.
 */
if (local) {
	taxes = 0;
	tips = 0;
	total = 0;
	numberOfItems = 0;
	tabItems = null;
	
	this.wipeout(context);
}
}

/**
 * The total and taxes are kept. The walked field is not changed here.
 */
public void walkedTab(Context context) {

if (local) {
/* This method will go through the list of all tab items and call the walked method for product item.
 * This will change the internal tracking for each walked item.
 * The total and taxes are kept.
 */

	if (tabItems != null)
	for (ProductItemSummary pis : tabItems) {
	  	ProductItem pi = pis.getProductItem();
	  	pi.Walked();
	  	
	}
	
	this.status = WALKED_STATUS;
	
	this.writeTabToDisk(context);
}
}

public EncryptedPaymentData getEpd() {
	return epd;
}

public void setEpd(EncryptedPaymentData epd,Context context) {
	this.epd = epd;
	
	if (local)
		this.writeTabToDisk(context);
}

public Boolean isLocked() {
	return locked;
}

public Boolean isLocal() {
	return local;
}

public void setLocal(Boolean local) {
	this.local = local;
}

/**
 * Text shown on screen: the tab name if set, otherwise "Last, First" and the last four digits.
 * Returns null if reading the payment data throws.
 */
public String getTabID() {

//return the tab id which is mainly used to show on screen

String tabID = null;


try {
	if (tabName != null)
		tabID = tabName;
	else if (epd != null)
		tabID = epd.getLastName() + ", " + epd.getFirstName()+ " " + "\t" + epd.getLastFour();
	else
		tabID = "UNKNOWN";

	} catch (UnsupportedEncodingException e) {
		Logger.errorNotify(e);
		}


return tabID;

}

/**
 * File name built the same way as getTabID, with spaces replaced by '_'. For example, tab name
 * "Bar 3" gives "Bar_3_tab.txt". If the tab is renamed, its old file is not found again.
 */
public String getTabFileName() {

//return the file name used to store the tab on disk

String tabID = null;


try {
	if (tabName != null)
		tabID = tabName;
	else if (epd != null)
		tabID = epd.getLastName() + "_" + epd.getFirstName()+ "_" + epd.getLastFour();
	else
		tabID = "UNKNOWN";

tabID = tabID.replace(" ", "_");




tabID += "_tab.txt";


	} catch (UnsupportedEncodingException e) {
		Logger.errorNotify(e);
		}


return tabID;

}

/**
 * Sorting rebuilds the leading tax row, so a list returned with items always starts with a fresh
 * "Total Tax" row holding the current taxes.
 */
public ArrayList<ProductItemSummary> getItems() {
	this.sortTabItems();
	return tabItems;
}

public int getItemCount(ProductItem item) {
	
	int count = 0;
	
	for (ProductItemSummary pis : tabItems) {
	  	ProductItem pi = pis.getProductItem();
	     	if (pi.equals(item)) {
	     		count = pis.getCount();
	     	}
	}
	
	return count;
}


/**
 * The summary is cached; cloud tabs start with the cloud status text until recompute is requested.
 */
public String getTabSummary(boolean recompute) {

//	getter for summary
//	if recompute is true then re-generate the summary string
	
	if (recompute || summary == null) {
		summary = "0 Item(s),  $0.00";
		summary = numberOfItems + " Item(s), $";
		NumberFormat formatter = new DecimalFormat ("##,##0.00" );
		summary += formatter.format(total);
	}
	
	return summary;
}

public String getTabName() {
	return tabName;
}

public String getClientCode() {
	return clientCode;
}

public void setClientCode(String clientCode) {
	this.clientCode = clientCode;
}

public String getClientTable() {
	return clientTable;
}

public void setClientTable(String clientTable) {
	this.clientTable = clientTable;
}

public String getClerkCode() {
	return clerkCode;
}

public void setClerkCode(String clerkCode) {
	this.clerkCode = clerkCode;
	
}

public String getLockingClerkCode() {
	return this.lockingClerkCode;
}
/**
 * Copies the part after the first ':' (for example " 543255" from "VISA:  543255") into the
 * payment data, keeping any leading space. A code with no ':' is stored only on the tab.
 */
public void setAuthorizationCode(String authorizationCode) {
	this.authorizationCode = authorizationCode;
	
	if ((this.epd != null) && (authorizationCode != null)) {
		//update EPD as well
		//parse the number from the string
		//format example: VISA:  543255
		int start = authorizationCode.indexOf(":");
		if (start > -1) {
			String rawCode = authorizationCode.substring(start + 1);
			this.epd.setAuthorizationCode(rawCode);
		}
		
	}
	
}

public int getStatus() {
	return status;
}

public String getStatusString() {
	String statusString = "Total";
	switch (this.status) {
	case REGULAR_STATUS:
		statusString = "Total";
		break;
	case COMPED_STATUS:
		statusString = "COMPED";
		break;
	case SPILLED_STATUS:
		statusString = "SPILLED";
		break;
	case VOIDED_STATUS:
		statusString = "VOIDED";
		break;
	case DISCOUNTED_STATUS:
		statusString = "DISCOUNTED";
		break;
	case WALKED_STATUS:
		statusString = "WALKED";
		break;
	case DELETED_STATUS:
		statusString = "DELETED";
		break;
	default:
		statusString = "REGULAR";	

	}
	return statusString;
}

public String getSummary() {
	return summary;
}

public double getTotal() {
	return total;
}

public void setTotal(double total) {
	this.total = total;
	if (local)
		this.writeTabToDisk(context);
	
}


public double getTaxes() {
	return taxes;
}

public long getNumberOfItems() {
	return numberOfItems;
}

public double getAuthAmount() {
	return authAmount;
}

public String getAuthorizationCardType() {
	return authorizationCardType;
}

/**
 * The clerk code, client code, client name and tab name are escaped, other values are inserted as
 * they are, and null fields are written as "null". The XML constructor depends on these tag names
 * and on the FULL date format.
 */
public String toXMLString() {
/*
 * This method builds an XML string describing the tab.
 */
	
	StringBuilder sb = new StringBuilder();
	
	sb.append("<BestRingTab>\n");
	
	sb.append("<ClerkCode>" + CloudTabInfo.escape(this.getClerkCode()) + "</ClerkCode>\n");	
	
	sb.append("<ClientCode>" + CloudTabInfo.escape(this.getClientCode()) + "</ClientCode>\n");
	sb.append("<ClientName>" + CloudTabInfo.escape(this.getClientTable()) + "</ClientName>\n");
	
	String realTimeStatus;
	
	if (this.realTimeMode.equals(GeneralUtilities.RealTimeMode.ON))
		realTimeStatus = "ON";
	else if (this.realTimeMode.equals(GeneralUtilities.RealTimeMode.AUTO))
		realTimeStatus = "AUTO";
	else realTimeStatus = "OFF";	
	
	sb.append("<RealTime>" + realTimeStatus + "</RealTime>\n");
	
	//for online tabs BRT id and transaction processing result in xml
	if (realTimeStatus.equals("ON") || (realTimeStatus.equals("AUTO"))) {
		sb.append("<BrtId>" + brtId + "</BrtId>\n" );
		if (isRealTimeTabDeclined)
			sb.append("<isRealTimeTabDeclined>YES</isRealTimeTabDeclined>");
		else
			sb.append("<isRealTimeTabDeclined>NO</isRealTimeTabDeclined>");
		sb.append("<TransactionProcessingResult>" + this.transactionProcessingResult + "</TransactionProcessingResult>");
	}
	if (tabName != null)
		sb.append("<TabName>" + CloudTabInfo.escape(tabName) + "</TabName>\n");
	
	if (manuallyCreated)
		sb.append("<ManuallyCreated>YES</ManuallyCreated>\n");
	else
		sb.append("<ManuallyCreated>NO</ManuallyCreated>\n");
	
	if (local)
		sb.append("<Local>YES</Local>\n");
	else
		sb.append("<Local>NO</Local>\n");
	
	DateFormat formatter ; 

	formatter = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
	
	sb.append("<TabStartTime>" + formatter.format(this.tabStartTimeStamp) + "</TabStartTime>\n");
	
	
	
	// Money values are rounded to two decimals, e.g. 12.345 to "12.35", with a '.' in every
	// locale, as Double.valueOf reads it.
	sb.append("<Total>" + Double.valueOf(numFormatter.format(this.total)) + "</Total>\n");
	sb.append("<Taxes>" + Double.valueOf(numFormatter.format(taxes)) + "</Taxes>\n");
	sb.append("<Tips>" + Double.valueOf(numFormatter.format(tips)) + "</Tips>\n");
	sb.append("<AuthorizedAmount>" + this.authAmount + "</AuthorizedAmount>\n");
	sb.append("<AuthorizationCode>" + authorizationCode + "</AuthorizationCode>\n");
	sb.append("<AuthorizationCardType>" + authorizationCardType + "</AuthorizationCardType>\n");
	
	//coupon information
	if (coupon != null) {
		sb.append("<CouponAmount>" + Double.valueOf(numFormatter.format(coupon.getAmount())) + "</CouponAmount>\n");
		sb.append("<CouponLabel>" + coupon.getName() + "</CouponLabel>\n");
	}
	
	String statusString;
				
	switch (this.status) {
		case REGULAR_STATUS:
			statusString = "<Status>REGULAR</Status>";
			break;
		case COMPED_STATUS:
			statusString = "<Status>COMPED</Status>";
			break;
		case SPILLED_STATUS:
			statusString = "<Status>SPILLED</Status>";
			break;
		case VOIDED_STATUS:
			statusString = "<Status>VOIDED</Status>";
			break;
		case DISCOUNTED_STATUS:
			statusString = "<Status>DISCOUNTED</Status>";
			break;
		case WALKED_STATUS:
			statusString = "<Status>WALKED</Status>";
			break;
		case DELETED_STATUS:
			statusString = "<Status>DELETED</Status>";
			break;
		default:
			statusString = "<Status>REGULAR</Status>";	

	
	}
	
	sb.append(statusString + "\n");
	
	if (this.epd != null)
		sb.append(this.epd.toXMLString() + "\n");
	
	sb.append("<TabItems>\n");
	
	if (tabItems != null)
	{
	    Iterator<ProductItemSummary> iter = tabItems.iterator();
	    while (iter.hasNext()) {
	    	ProductItemSummary piSum = iter.next();
	    	sb.append(piSum.toXMLString() + "\n");
	    }
	}
	
	sb.append("</TabItems>\n");
	
	sb.append("</BestRingTab>\n\n");
	

	return sb.toString();
	
}



/**
 * Clears the items, deletes a local tab's file, and drops the payment data. The totals are not
 * reset here.
 */
public void wipeout(Context context) {
	
	this.emptyTab();
	
	if (local) {
		//clean up and delete the encrypted tab file
		String tabFileName = getTabFileName();
		
		
		String clientSubdir = this.loginInfo.getClientName().toLowerCase().replaceAll(" ", "_");
		File clientFolder = context.getFileStreamPath(clientSubdir);
	
		
		File tabFile = new File(clientFolder.getAbsolutePath() + File.separator + tabFileName);
		
		try {
			tabFile.getCanonicalFile().delete();
		} catch (IOException exception) {
	Logger.error(exception);
			}
	}
	epd = null;
}

public void emptyTab() {
	
	if (tabItems != null)
		tabItems.clear();
}



/**
 * Overwrites the tab's file with the encrypted XML. An IO failure is logged, and the tab in memory
 * is kept.
 */
public void writeTabToDisk(Context context) {

try {
	
	
	
	String tabXmlString = this.toXMLString();
	//encrypt it
	EncryptionUtilities eu = new EncryptionUtilities();
	
	
	
	byte[] encryptedTab = eu.encrypt(tabXmlString.getBytes("UTF8"), 3);
	
	String encryptedTabString = GeneralUtilities.byteArrayToString(encryptedTab);
	
	String clientSubdir = this.loginInfo.getClientName().toLowerCase().replaceAll(" ", "_");
		
	String tabFileName = getTabFileName();
	
	
	
	File clientFolder = context.getFileStreamPath(clientSubdir);
	
	if (!clientFolder.exists())
 		clientFolder.mkdir();
	
	File tabFile = new File(clientFolder.getAbsolutePath() + File.separator + tabFileName);

	FileOutputStream fos =  new FileOutputStream(tabFile,(false));
	//write string to out.
	byte[] transBytes = new String(encryptedTabString).getBytes("UTF8");
	fos.write(transBytes);

	//data is now written to disk
	
	fos.flush();
	fos.close();
} catch (IOException e) {
	Logger.errorNotify(e);
}
}

@SuppressWarnings("static-access")
private void sortTabItems() {

	// An empty list is left as it is.
	if ((tabItems != null) && !tabItems.isEmpty()) {
		//remove the tax item from the front, it is rebuilt after sorting
		ProductItemSummary firstItem = tabItems.get(0);
		if (firstItem.getProductItem().isTax())
			tabItems.remove(0);
		
		
		Collections.sort(tabItems, new Comparator<ProductItemSummary>() {
	          @Override
	          public int compare(ProductItemSummary s1, ProductItemSummary s2) {
	                // Items are ordered by state, then by description.
	                int compDiff = s1.getProductItem().getState() - s2.getProductItem().getState();
	                
	                if (compDiff == 0)
	                	
	                	compDiff = s1.getProductItem().getDescription().compareTo(s2.getProductItem().getDescription());
	               	
	              
	               
	               return compDiff;
	    }
		});
		
		
		//prepend the tax value
		ProductItem prodItem = new ProductItem();
		
		prodItem.setDescription("Total Tax: ");
		prodItem.setType("Tax");
		prodItem.setRegularPrice(taxes);
		prodItem.setSalePrice(taxes);
		ProductItemSummary taxItem = new ProductItemSummary(prodItem);
		tabItems.add(0, taxItem);
		
	}
}


public boolean isManuallyCreated() {
	return manuallyCreated;
}


public void setManuallyCreated(boolean manuallyCreated) {
	this.manuallyCreated = manuallyCreated;
}


public GeneralUtilities.RealTimeMode getRealTimeMode() {
	return realTimeMode;
}


public void setRealTimeMode(GeneralUtilities.RealTimeMode value) {
	this.realTimeMode = value;
}


public String getBRTId() {
	return brtId;
}

public void setBRTId(String brtId) {
	this.brtId = brtId;
}

public String getTransactionProcessingResult() {
	return transactionProcessingResult;
}
public void setTransactionProcessingResult(String transactionProcessingResult) {
	this.transactionProcessingResult = transactionProcessingResult;
}


public boolean isRealTimeTabDeclined() {
	return isRealTimeTabDeclined;
}


public void setRealTimeTabDeclined(boolean isRealTimeTabDeclined) {
	this.isRealTimeTabDeclined = isRealTimeTabDeclined;
}


public boolean isWalked() {
	return walked;
}

public void setWalked(boolean walked) {
	this.walked = walked;
}

public Coupon getCoupon() {
	return coupon;
}

/**
 * Marks the tab DISCOUNTED but leaves the total as it is; the caller must adjust it.
 */
public void setCoupon(Coupon coupon) {
	this.status = DISCOUNTED_STATUS;
	this.coupon = coupon;
}
/**
 * Does nothing if a coupon already exists. Otherwise it subtracts the coupon from the total and
 * persists the tab through setTotal.
 */
public void addCoupon(Coupon coupon) {
	
	if (this.coupon == null) {
		this.coupon = coupon;
		double tot = getTotal() - this.coupon.getAmount();
		
		this.status = DISCOUNTED_STATUS;
		
		this.setTotal(tot);
	}
}


public boolean hasCoupon() {
	
	boolean result = false;
	
	if (this.coupon != null)
		result = true;
	
	return result;
}

}
