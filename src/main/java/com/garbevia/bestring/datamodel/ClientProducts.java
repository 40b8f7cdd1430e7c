/*
 * Holds one client's sales setup (event, receipt texts, payment and cash drawer options, tax
 * settings and feature flags) together with its product items, categories and item types.
 * parseFromXMLFile fills everything: it reads a file from the app's private storage into one
 * string and pulls the ClientProductList section out with XMLParser. It turns yes/true text into
 * flags and keyword text into enum values, then builds items, categories and item types from the
 * repeated tags. Lists only grow by appending, so running wipeout before a reload keeps old
 * entries from piling up. Getters hand back the stored fields and lists directly.
 */
package com.garbevia.bestring.datamodel;

import android.content.Context;

import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.GeneralUtilities.RealTimeMode;
import com.garbevia.bestring.utilities.XMLParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class ClientProducts {
	
    /**
     * Receipt mode chosen by the Default tag inside ReceiptOptions; getValue gives its integer
     * code, 0 for no receipt, 1 for print and 2 for email.
     */
    public enum DefaultReceipt {
		NO_RECEIPT(0),
	    PRINT_RECEIPT(1),
	    EMAIL_RECEIPT(2);
		
		private int value;
		
		private DefaultReceipt(int i) {
			value = i;
		}
		
		public int getValue() {
			return value;
		}
	}        

	/**
	 * Payment type chosen by the PaymentType tag inside ReceiptOptions. getValue does not always
	 * repeat the constant name: CREDIT yields "AUTH_CAPTURE" and CASHLESS yields "RFID".
	 */
	public enum PaymentType {
	    ALL("ALL"),
	    CASH("CASH"),
	    CASH_CREDIT("CASH_CREDIT"),
	    CREDIT("AUTH_CAPTURE"),
	    CASHLESS("RFID");
		
		private String value;
		
		private PaymentType(String i) {
			value = i;
		}
		
		public String getValue() {
			return value;
		}
	}        
	
	/**
	 * Payment kinds for which the cash drawer opens, read from the OpenCashDrawer tag; NONE stays
	 * in place when that tag is missing or empty.
	 */
	public enum CashDrawerOptions {
		ALL,
		CASH,
		CASH_CREDIT,
		CREDIT,
		NONE,
		CASHLESS
	}

    public ClientProducts() {
    	
    }

    private boolean tabsAllowed = false;
    private boolean cloudTabs = false;
    private boolean fastCashEnabled = false;
    private boolean signedReceiptsforSwipedCards = false;
    private boolean signedReceiptsForRFID = false;
    
    private boolean lookForPrinters = false;

    private double employeeDiscountPercentage = 0;

    private String clientName = null;
    private String eventName = null;
    private String eventApiKey = null;
    private RealTimeMode realTimeMode;
    
    private boolean enableRFID = false;
    
    private boolean isVIPVendor = false;
    
    private boolean enableCoupon = false;
    
    private String tableName = null;
    
    private boolean displayTips = false;
    
    private String removeCode = null;
    private String modifyCode = null;
    private String rfidLookupCode = null;
    
    private String receiptLogo = null;
    private String receiptHeader = null;
    private String receiptAddress1 = null;
    private String receiptAddress2 = null;
    private String receiptPhone = null;
    private String receiptFooter = null; 
    
    private String cpLoginID = null;
    private String cpTransKey = null;
    private String cnpLoginID = null;
    private String cnpTransKey = null;
    
    /**
     * These defaults hold until parseFromXMLFile finds the matching tags.
     */
    private DefaultReceipt defaultReceipt = DefaultReceipt.NO_RECEIPT;
    private String defaultReceiptString = null;
    private String paymentTypeString = null;
    private PaymentType paymentType = PaymentType.ALL;
    private int customerCopies = 0;
    private int merchantCopies = 0;
    private CashDrawerOptions openCashDrawer = CashDrawerOptions.NONE;
    
    /**
     * Each list starts null and is created on its first add, so getCategories and getItemTypes can
     * return null before any parse. After wipeout the lists are empty but not null.
     */
    private ArrayList<ProductCategory> categories = null;
    private ArrayList<ProductItem> items = null;
    
    private ArrayList<ItemType> itemTypes = null;
    
    /**
     * isTaxInclusive and inclusiveTaxRate are also reached through isTaxPercentageEnabled,
     * getTaxPercentage and their setters, so both sets of names read and write the same two
     * fields.
     */
    private boolean isTaxInclusive = false;
    
    private double inclusiveTaxRate = 0.0d;

    public String getName() {
        return clientName;
    }
    /**
     * Stores a new String built from the argument; a null name throws NullPointerException.
     * parseFromXMLFile hits this when the Client tag yields null.
     */
    public void setName(String newName) {
        clientName = new String(newName);
    }
    /**
     * Set during parsing from the event name with each space turned into an underscore, e.g.
     * "Summer Fest" becomes "Summer_Fest"; wipeout sets it to null.
     */
    public String getTableName() {
    	return tableName;
    }
    public double getEmployeeDiscountPercentage() {
        return employeeDiscountPercentage;
    }
    public void setEmployeeDiscountPercentage(double edp) {
        employeeDiscountPercentage = edp;
    }
    public ArrayList<ProductCategory> getCategories() {
        return categories;
    }
    public void addCategory(ProductCategory pg) {
        if (categories == null) {
            categories = new ArrayList<ProductCategory>();
        }
        categories.add(pg);
    }
    /**
     * No duplicate check happens here; parseFromXMLFile filters out repeated SKUs before it calls
     * this.
     */
    public void addItem(ProductItem pi) {
        if (items == null) {
            items = new ArrayList<ProductItem>();
        }
        items.add(pi);
    }
    /**
     * Linear search that returns the first item whose description exactly equals descript
     * (case-sensitive), or null when none does. The loop reads items.get(0) before it checks the
     * size, so a null list throws NullPointerException and an empty list throws
     * IndexOutOfBoundsException. Example: with descriptions "Beer" and "Soda", looking up "Soda"
     * misses at i=0, then i becomes 1 and the second item matches.
     */
    public ProductItem getItem(String descript) {
        ProductItem pi = null;
        boolean done = false;
        int i = 0;
        while (!done) {
            ProductItem item = items.get(i);
            if (item.getDescription().compareTo(descript) == 0) {
                pi = item;
                done = true;
            }
            i++;
            if (i >= items.size()) {
                done = true;
            }
        }
        return pi;
    }

    public boolean areTabsAllowed() {
        return tabsAllowed;    	
    }
    
    public boolean cloudTabsAllowed() {
    	return cloudTabs;
    }    

    public boolean isFastCashEnabled() {
        return fastCashEnabled;
    }    

    public String getRemoveCode() {
        return removeCode;
    }    

    public String getModifyCode() {
        return modifyCode;
    }    
    
    public String getReceiptLogo() {
        return receiptLogo;
    }    
    
    /**
     * Reports only the swiped-card setting; RFID payments have their own flag, read by
     * isSignedReceiptsForRFID.
     */
    public boolean isSignedReceipts() {
        return signedReceiptsforSwipedCards;
    }
    
    public boolean isSignedReceiptsForRFID() {
    	return signedReceiptsForRFID;
    }    
    
    
    public String getReceiptAddress1() {
        return receiptAddress1;
    }    

    public String getReceiptAddress2() {
        return receiptAddress2;
    }    
     
    public String getReceiptPhone() {
        return receiptPhone;
    }    
    
    public String getReceiptFooter() {
        return receiptFooter;
    }    
     
    public DefaultReceipt getDefaultReceiptMode() {
    	return defaultReceipt;
    }
    
    public String getCpLoginID() {
    	return cpLoginID;
    }
    
    public String getCpTransKey() {
    	return cpTransKey;
    }
    
    public String getCnpLoginID() {
    	return cnpLoginID;
    }
    
    public String getCnpTransKey() {
    	return cnpTransKey;
    }

    /**
     * Reads the whole file line by line, appending "\n" after each, and then parses it. A missing
     * file makes FileReader throw FileNotFoundException. Bad numeric text in
     * EmployeeDiscountPercentage, PercentageTax, InclusiveTaxRate or the copy counts throws
     * NumberFormatException, and the remaining settings are then left unparsed.
     */
    public void parseFromXMLFile(Context context, String xmlFileName) throws FileNotFoundException, IOException {
        File localFile = context.getFileStreamPath(xmlFileName);
        StringBuilder mlSB = new StringBuilder();
        BufferedReader reader = new BufferedReader(new FileReader(localFile));
        String nextLine;
        while ((nextLine = reader.readLine()) != null) {
            mlSB.append(nextLine + "\n");
        }
        reader.close();
        String mlString = mlSB.toString();
        XMLParser parser = XMLParser.getInstance();
        // Almost every lookup below searches only this ClientProductList section. The three codes
        // further down are the only ones searched in the whole file.
        String cpl = parser.getTagValue("ClientProductList", mlString, true);
        // This local variable shadows the clientName field. The field is only set later, through
        // setName() further down.
        String clientName = parser.getTagValue("Client", cpl, true);
        eventName = parser.getTagValue("Event", cpl, true);
        eventApiKey = parser.getTagValue("EventApiKey", cpl, true);
        // eventName must not be null here: a missing Event tag makes replaceAll throw
        // NullPointerException before any other setting is read.
        setTableName(eventName.replaceAll(" ", "_"));
        
        // Mapping, case-insensitive: "Yes" or "TRUE" give ON, "no" gives OFF, "false" or any other
        // text gives AUTO, and a null value gives OFF.
        String realTimeString = parser.getTagValue("RealTime", cpl, true);
        if (realTimeString != null) {
        	String realTimeStatus = realTimeString.toLowerCase();
        	if (realTimeStatus.equals("yes") || realTimeString.toLowerCase().equals("true")) {
        		realTimeMode = RealTimeMode.ON;
        	} else if (realTimeStatus.equals("no")) {
        		realTimeMode = RealTimeMode.OFF;
        	} else {
        		realTimeMode = RealTimeMode.AUTO;
        	}
        } else {
        	realTimeMode = RealTimeMode.OFF;
        }
        // Same pattern as the other flags: yes or true in any case turns the flag on, and any
        // other text or a null value turns it off.
        String enableRFIDString = parser.getTagValue("EnableRFID", cpl, true);
        if (enableRFIDString != null) {
            if (enableRFIDString.toLowerCase().compareTo("yes") == 0) {
            	enableRFID = true;
            } else if (enableRFIDString.toLowerCase().compareTo("true") == 0) {
            	enableRFID = true;
            } else {
            	enableRFID = false;
            }
        } else {
        	enableRFID = false;
        }
        
        String vipVendorString = parser.getTagValue("VIPVendor", cpl, true);
        if (vipVendorString != null) {
            if (vipVendorString.toLowerCase().compareTo("yes") == 0) {
            	isVIPVendor = true;
            } else if (vipVendorString.toLowerCase().compareTo("true") == 0) {
            	isVIPVendor = true;
            } else {
            	isVIPVendor = false;
            }
        } else {
        	isVIPVendor = false;
        }
        
        String displayTipsString = parser.getTagValue("DisplayTips", cpl, true);
        if (displayTipsString != null) {
            if (displayTipsString.toLowerCase().compareTo("yes") == 0) {
            	displayTips = true;
            } else if (displayTipsString.toLowerCase().compareTo("true") == 0) {
            	displayTips = true;
            } else {
            	displayTips = false;
            }        	
        } else {
        	displayTips = false;
        }

        // These values are only pulled out here. edp is converted after the receipt settings, and
        // the three lists are used at the end of the method.
        String edp = parser.getTagValue("EmployeeDiscountPercentage", cpl, true);
        ArrayList<String> categoryStrings = parser.getTagValues("Category", cpl, true);
        String itemTypeSet = parser.getTagValue("ItemTypes", cpl, true);
        ArrayList<String> itemTypesString = parser.getTagValues("ItemType", itemTypeSet, true);
        String itemList = parser.getTagValue("ItemList", cpl, true);
        ArrayList<String> itemStrings = parser.getTagValues("Item", itemList, true);
        String tabsAllowedString = parser.getTagValue("AllowTabs", cpl, true);
        if (tabsAllowedString != null) {
            if (tabsAllowedString.toLowerCase().compareTo("yes") == 0) {
                tabsAllowed = true;
            } else if (tabsAllowedString.toLowerCase().compareTo("true") == 0) {
                tabsAllowed = true;
            } else {
                tabsAllowed = false;
            }
        } else {
            tabsAllowed = false;
        }
        // When this flag is yes or true, it enables inclusive tax and reads PercentageTax into the
        // same rate field. The IsTaxInclusive and InclusiveTaxRate tags parsed further down
        // run later and overwrite both fields. Whatever those later tags say is what remains.
        String enableTaxPercentage = parser.getTagValue("EnablePercentageTax", cpl, true);
        if (enableTaxPercentage != null) {
        	enableTaxPercentage.toUpperCase();
        	if (enableTaxPercentage.equalsIgnoreCase("TRUE") || enableTaxPercentage.equalsIgnoreCase("YES")) {
        		setTaxPercentageEnabled(true);
        		String taxPercentage = parser.getTagValue("PercentageTax", cpl, true);
        		if (taxPercentage != null) {
        			inclusiveTaxRate = Double.parseDouble(taxPercentage);
        		}
        	}
        }
        // No else branch: text other than yes/true (e.g. "no") leaves cloudTabs at its previous
        // value. Only a null value forces it to false.
        String cloudTabsString = parser.getTagValue("CloudTabs", cpl, true);
        if (cloudTabsString != null) {
            if (cloudTabsString.toLowerCase().compareTo("yes") == 0) {
                cloudTabs = true;
            } else if (cloudTabsString.toLowerCase().compareTo("true") == 0) {
            	cloudTabs = true;
            } 
        } else {
        	cloudTabs = false;
        }
        
        String enableCouponString = parser.getTagValue("AddCoupon", cpl, true);
        if (enableCouponString != null) {
        	if (enableCouponString.toLowerCase().equals("yes") || enableCouponString.toLowerCase().equals("true")) {
        		setEnableCoupon(true);
        	} else {
        		setEnableCoupon(false);
        	}
        } else {
        	setEnableCoupon(false);
        }
        
        String fastCashEnabledString = parser.getTagValue("EnableFastCash", cpl, true);
        if (fastCashEnabledString != null) {
            if (fastCashEnabledString.toLowerCase().compareTo("yes") == 0) {
                fastCashEnabled = true;
            } else if (fastCashEnabledString.toLowerCase().compareTo("true") == 0) {
                fastCashEnabled = true;
            } else {
                fastCashEnabled = false;
            }
        } else {
            fastCashEnabled = false;
        }
        
        // Like CloudTabs: text that is not yes/true leaves lookForPrinters unchanged, and only a
        // null value resets it to false.
        String lookForPrintersString = parser.getTagValue("LookForPrinters", cpl, true);
        if (lookForPrintersString != null) {
            if (lookForPrintersString.toLowerCase().compareTo("yes") == 0) {
                lookForPrinters = true;
            } else if (lookForPrintersString.toLowerCase().compareTo("true") == 0) {
                lookForPrinters = true;
            }        	
        } else {
        	lookForPrinters = false;
        }
        
        // These codes are searched in mlString, the whole file, so they are also found when they
        // sit outside the ClientProductList section.
        removeCode = parser.getTagValue("RemoveCode", mlString, true);
        modifyCode = parser.getTagValue("ModifyCode", mlString, true);
        rfidLookupCode = parser.getTagValue("RFIDLookupCode", mlString, true);
        
        String signedReceiptsString = parser.getTagValue("SignedReceiptsForSwipedCards", cpl, true);
        if (signedReceiptsString != null) {
        	if (signedReceiptsString.toLowerCase().compareTo("yes") == 0) {
        		signedReceiptsforSwipedCards = true;
        	} else if (signedReceiptsString.toLowerCase().compareTo("true") == 0) {
        		signedReceiptsforSwipedCards = true;
        	} else {
        		signedReceiptsforSwipedCards = false;
        	}
        } else {
        	signedReceiptsforSwipedCards = false;
        }

        String signedReceiptsForRFIDString = parser.getTagValue("SignedReceiptsForRFID", cpl, true);
        if (signedReceiptsForRFIDString != null) {
        	if (signedReceiptsForRFIDString.toLowerCase().compareTo("yes") == 0) {
        		signedReceiptsForRFID = true;
        	} else if (signedReceiptsForRFIDString.toLowerCase().compareTo("true") == 0) {
        		signedReceiptsForRFID = true;
        	} else {
        		signedReceiptsForRFID = false;
        	}
        } else {
        	signedReceiptsForRFID = false;
        }
        
        receiptLogo = parser.getTagValue("ReceiptLogo", cpl, true);        
        receiptHeader = parser.getTagValue("ReceiptHeader", cpl, true);        
        receiptAddress1 = parser.getTagValue("ReceiptAddress1", cpl, true);        
        receiptAddress2 = parser.getTagValue("ReceiptAddress2", cpl, true);        
        receiptPhone = parser.getTagValue("ReceiptPhone", cpl, true);        
        receiptFooter = parser.getTagValue("ReceiptFooter", cpl, true);       

        // Only the first ReceiptOptions match is used; a non-null but empty list would throw at
        // get(0). When that first entry is null, defaultReceipt and paymentType keep their current
        // values.
        ArrayList<String> rOptions = parser.getTagValues("ReceiptOptions", cpl, true);
        if (rOptions != null) {
        	String receiptOptions = rOptions.get(0);
        	if (receiptOptions != null) {
        		String defaultReceiptMode = parser.getTagValue("Default", receiptOptions, true);
        		// This local shadows the paymentTypeString field, so the field is not touched by
        		// this parse.
        		String paymentTypeString = parser.getTagValue("PaymentType", receiptOptions, true);
        		
        		// Default text that matches none of print, email or "no receipt" leaves
        		// defaultReceipt at its previous value.
        		if (defaultReceiptMode == null || defaultReceiptMode.equals("")) {
        			defaultReceipt = DefaultReceipt.NO_RECEIPT;
        		} else {
        			if (defaultReceiptMode.toLowerCase().equals("print")) {
        			 	defaultReceipt = DefaultReceipt.PRINT_RECEIPT;
        			} else if (defaultReceiptMode.toLowerCase().equals("email")) {
        				defaultReceipt = DefaultReceipt.EMAIL_RECEIPT;
        			} else if (defaultReceiptMode.toLowerCase().equals("no receipt")) {
            			defaultReceipt = DefaultReceipt.NO_RECEIPT;
            		}
        		}
        		// PaymentType text matches after lower-casing, e.g. "Cash and Credit" becomes
        		// "cash and credit" and selects CASH_CREDIT. Unmatched text leaves paymentType as
        		// it was.
        		if (paymentTypeString == null || paymentTypeString.equals("")) {
        			paymentType = PaymentType.ALL;
        		} else {
        			if (paymentTypeString.toLowerCase().equals("all")) {
        				setPaymentType(PaymentType.ALL);
        			} else if (paymentTypeString.toLowerCase().equals("credit")) {
        				setPaymentType(PaymentType.CREDIT);
        			} else if (paymentTypeString.toLowerCase().equals("cash")) {
        				setPaymentType(PaymentType.CASH);
        			} else if (paymentTypeString.toLowerCase().equals("cashless")) {
        				setPaymentType(PaymentType.CASHLESS);
        			} else if (paymentTypeString.toLowerCase().equals("cash and credit")) {
        				setPaymentType(PaymentType.CASH_CREDIT);
        			}
        		}
        	}
        } else {
        	defaultReceipt = DefaultReceipt.NO_RECEIPT;
        	paymentType = PaymentType.ALL;
        }
        
        // A null or empty value gives NONE; text that matches no option (e.g. "cash only") leaves
        // openCashDrawer unchanged.
        String cashDrawerOption = parser.getTagValue("OpenCashDrawer", cpl, true);
        if (cashDrawerOption == null || cashDrawerOption.equals("")) {
        	openCashDrawer = CashDrawerOptions.NONE;	
        } else {
        	if (cashDrawerOption.toLowerCase().equals("all")) {
        		setOpenCashDrawer(CashDrawerOptions.ALL);
        	} else if (cashDrawerOption.toLowerCase().equals("cash")) {
        		setOpenCashDrawer(CashDrawerOptions.CASH);
        	} else if (cashDrawerOption.toLowerCase().equals("credit")) {
        		setOpenCashDrawer(CashDrawerOptions.CREDIT);
        	} else if (cashDrawerOption.toLowerCase().equals("none")) {
        		setOpenCashDrawer(CashDrawerOptions.NONE);
        	} else if (cashDrawerOption.toLowerCase().equals("cashless")) {
        		setOpenCashDrawer(CashDrawerOptions.CASHLESS);
        	} else if (cashDrawerOption.toLowerCase().equals("cash and credit")) {
        		setOpenCashDrawer(CashDrawerOptions.CASH_CREDIT);
        	}
        }
        
        // Copy counts default to 0 when the section, its first entry or the tag is missing or
        // empty. Non-numeric text makes Integer.parseInt throw NumberFormatException.
        ArrayList<String> prOptions = parser.getTagValues("PrintReceiptOptions", cpl, true);
        if (prOptions != null) {
        	String printReceiptOptions = prOptions.get(0);
        	if (printReceiptOptions != null) {
        		String cc = parser.getTagValue("CustomerCopies", printReceiptOptions, true);
        		if (cc == null || cc.equals("")) {
        			setCustomerCopies(0);        			
        		} else {
        			setCustomerCopies(Integer.parseInt(cc));
        		}
        		String mc = parser.getTagValue("MerchantCopies", printReceiptOptions, true);
        		if (mc == null || mc.equals("")) {
        			setMerchantCopies(0);
        		} else {
        			setMerchantCopies(Integer.parseInt(mc));
        		}
        	} else {
        		customerCopies = 0;
        		merchantCopies = 0;
        	}
        } else {
        	customerCopies = 0;
        	merchantCopies = 0;
        }
        
        // Both calls must stay ahead of the item loop, because each ProductItem is built with
        // employeeDiscountPercentage. Set later, items would get the old value (0 on a first
        // parse). Double.valueOf throws NullPointerException when the tag is missing and
        // NumberFormatException when its text is not a number.
        setName(clientName);
        setEmployeeDiscountPercentage(Double.valueOf(edp));
        
        cpLoginID = parser.getTagValue("CardPresentLoginID", cpl, true);
        cpTransKey = parser.getTagValue("CardPresentTransactionKey", cpl, true);
        
        cnpLoginID = parser.getTagValue("CardNotPresentLoginID", cpl, true);
        cnpTransKey = parser.getTagValue("CardNotPresentTransactionKey", cpl, true);      
        
        // Worked case: EnablePercentageTax "yes" with PercentageTax "8.25" but no IsTaxInclusive
        // or InclusiveTaxRate tags ends with isTaxInclusive false and a rate of 0.0.
        String isTaxInclusiveString = parser.getTagValue("IsTaxInclusive", cpl, true);
        if (isTaxInclusiveString == null || isTaxInclusiveString.equals("")) {
        	isTaxInclusive = false;
        } else {
        	isTaxInclusive = isTaxInclusiveString.toLowerCase().equals("true") || isTaxInclusiveString.toLowerCase().equals("yes");
        }
        String inclusiveTaxRateString = parser.getTagValue("InclusiveTaxRate", cpl, true);
        if (inclusiveTaxRateString == null || inclusiveTaxRateString.equals("")) {
        	inclusiveTaxRate = 0.0d;
        } else {
        	inclusiveTaxRate = Double.parseDouble(inclusiveTaxRateString);
        }
        
        // Items whose description contains a single quote raise an alert and are not added. Items
        // repeating an SKU already in the list are dropped silently, so the first one wins. A null
        // itemStrings list makes this for-each throw NullPointerException; categoryStrings below
        // behaves the same way.
        for (String item : itemStrings) {
            ProductItem pi = new ProductItem(item, Double.valueOf(employeeDiscountPercentage));
            if (pi.getDescription().indexOf('\'') > -1) {
            	GeneralUtilities.showOKAlert(context, "Product Item '" + pi.getDescription() + "' contains a single quote, which is not allowed.",
            			"Product Item '" + pi.getDescription() + "' ERROR.");
            } else {
            	if (!checkForDuplicateSKU(pi)) {
            		addItem(pi);
            	}
            }
        }
        // Categories are built only after every accepted item has been added, and each one
        // receives this object and the context.
        for (String category : categoryStrings) {
            ProductCategory pc = new ProductCategory(category, this, context);
            addCategory(pc);
        }
        // Only the item-type list is checked for null before looping, so a file without ItemType
        // entries still parses.
        if (itemTypesString != null) {
        	for (String itemType : itemTypesString) {
        		ItemType type = new ItemType(itemType);
        		addItemType(type);
        	}
        }
    }
    
    private void addItemType(ItemType type) {
    	if (itemTypes == null) {
    		itemTypes = new ArrayList<ItemType>();
    	}
    	itemTypes.add(type);
    }
    
    /**
     * Clears the three lists without discarding them and resets the identity, code, tax and most
     * flag fields. Receipt texts, card login IDs and keys, default receipt, payment type, copy
     * counts, cash drawer option, fast cash, tips and VIP flags keep their values until a
     * following parse overwrites them. Call this before parsing again; otherwise items accumulate
     * and old SKUs block new items from the same file.
     */
    public void wipeout() {
        tabsAllowed = false;
        cloudTabs = false;
        lookForPrinters = false;
        signedReceiptsforSwipedCards = false;
        signedReceiptsForRFID = false;
        clientName = null;
        setTableName(null);
        eventApiKey = null;
        eventName = null;
        realTimeMode = null;
        employeeDiscountPercentage = 0;
        removeCode = null;
        modifyCode = null;
        isTaxInclusive = false;
        inclusiveTaxRate = 0.0d;
        rfidLookupCode = null;
        enableRFID = false;
        enableCoupon = false;
        if (categories != null) {
            categories.clear();
        }
        if (items != null) {
            items.clear();
        }
        if (itemTypes != null) {
        	itemTypes.clear();
        }
    }
    
    /**
     * Returns true once a non-null stored item has getSKU() == pi.getSKU(), stopping at the first
     * hit. A null or empty list returns false at once, so the first item of a parse is always
     * accepted.
     */
    private boolean checkForDuplicateSKU(ProductItem pi) {
    	boolean skuExists = false;
        if (items != null && items.size() != 0) {
        	int i = 0;
        	boolean done = false;
            while (!done) {
                ProductItem item = items.get(i);
	            if (item != null && item.getSKU() == pi.getSKU()) {
	            	skuExists = true;
	            	done = true;
	            }
	            i++;
	            if (i >= items.size()) {
	            	done = true;
	            }
            }
        }
    	return skuExists;
    }

	public String getEventName() {
		return eventName;
	}
	
	public void setEventName(String name) {
		eventName = name;
	}

	public String getEventApiKey() {
		return eventApiKey;
	}

	public void setEventApiKey(String eventApiKey) {
		this.eventApiKey = eventApiKey;
	}

	public RealTimeMode getRealTimeMode() {
		return realTimeMode;
	}

	public void setRealTimeMode(RealTimeMode value) {
		realTimeMode = value;
	}

	public String getRfidLookupCode() {
		return rfidLookupCode;
	}

	public void setRfidLookupCode(String rfidLookupCode) {
		this.rfidLookupCode = rfidLookupCode;
	}

	public boolean isRFIDEnabled() {
		return enableRFID;
	}

	public void setEnableRFID(boolean enableRFID) {
		this.enableRFID = enableRFID;
	}

	public ArrayList<ItemType> getItemTypes() {
		return itemTypes;
	}

	public void setItemTypes(ArrayList<ItemType> itemTypes) {
		this.itemTypes = itemTypes;
	}

	public boolean isVIPVendor() {
		return isVIPVendor;
	}

	public void setVIPVendor(boolean isVIPVendor) {
		this.isVIPVendor = isVIPVendor;
	}

	public boolean displayTips() {
		return displayTips;
	}

	public void setDisplayTips(boolean displayTips) {
		this.displayTips = displayTips;
	}

	public boolean isEnableCoupon() {
		return enableCoupon;
	}

	public void setEnableCoupon(boolean enableCoupon) {
		this.enableCoupon = enableCoupon;
	}

	public int getCustomerCopies() {
		return customerCopies;
	}

	public void setCustomerCopies(int customerCopies) {
		this.customerCopies = customerCopies;
	}

	public int getMerchantCopies() {
		return merchantCopies;
	}

	public void setMerchantCopies(int merchantCopies) {
		this.merchantCopies = merchantCopies;
	}

	public PaymentType getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(PaymentType paymentType) {
		this.paymentType = paymentType;
	}

	public CashDrawerOptions getOpenCashDrawer() {
		return openCashDrawer;
	}

	public void setOpenCashDrawer(CashDrawerOptions openCashDrawer) {
		this.openCashDrawer = openCashDrawer;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * Reads isTaxInclusive, the same field set from the EnablePercentageTax and IsTaxInclusive
	 * tags.
	 */
	public boolean isTaxPercentageEnabled() {
		return isTaxInclusive;
	}

	public void setTaxPercentageEnabled(boolean isTaxPercentageEnabled) {
		this.isTaxInclusive = isTaxPercentageEnabled;
	}

	/**
	 * Returns inclusiveTaxRate, which the last tax tag parsed decides, 0.0 when InclusiveTaxRate
	 * is missing or empty.
	 */
	public double getTaxPercentage() {
		return inclusiveTaxRate;
	}

	public void setTaxPercentage(double taxPercentage) {
		this.inclusiveTaxRate = taxPercentage;
	}
}
