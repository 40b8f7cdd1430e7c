/*
 * Holds one point-of-sale transaction (payment type, tab and receipt state, money totals, line
 * items, cash denomination counts, RFID and card credentials, and timestamps) and converts it to
 * and from a tagged XML text. The XML constructor reads only the sections chosen by a bitmask of
 * the public section constants. The single-string constructor first decrypts its input and then
 * reads every section. toXMLString and getEncryptedXMLString produce the matching output. addItems
 * adds to subtotal, tips and tax and resets the total, addSummarizedItems either expands summaries
 * through addItems or merges them into a separate list depending on version, and recalculateTotal
 * rebuilds the totals from the stored items.
 */
package com.garbevia.bestring.transaction;

import com.garbevia.bestring.datamodel.Coupon;
import com.garbevia.bestring.datamodel.DeviceInfo;
import com.garbevia.bestring.datamodel.EncryptedPaymentData;
import com.garbevia.bestring.datamodel.ItemType;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.datamodel.ProductItemSummary;
import com.garbevia.bestring.datamodel.Signature;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.GeneralUtilities.RealTimeMode;
import com.garbevia.bestring.utilities.Logger;
import com.garbevia.bestring.utilities.XMLParser;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class BestRingTransaction {
	
	/**
	 * Payment type flag; it defaults to cash, is set from the Type tag when parsed, and chooses
	 * CASH or CREDIT in the XML output.
	 */
	private boolean  cash                  =true;
	private boolean  tab                   =false;
	/**
	 * PIN bytes as returned by EncryptionUtilities.encrypt; the plain PIN is not kept in this
	 * class, and getRfidPin decrypts these bytes on each call.
	 */
	private byte [] encryptedRfidPin       =null;
	/**
	 * Zero means items are kept as an expanded ProductItem list; any other value makes
	 * addSummarizedItems keep merged ProductItemSummary entries instead. A missing Version tag
	 * leaves it 0.
	 */
	private int      version               =0;
	private int      receiptStatus         =0; // 0 == none, 1 == printed, 2 == emailed, 3 == email error
	private int      customerReceiptCopies =0;
	private int      merchantReceiptCopies =0;
	private double   batteryLevel          =0.0D;
	private double   employeeDiscountPercentage =0.0D;
	/**
	 * Running sum of the sale prices of tip items; the same amounts are also counted inside
	 * subTotal, not added on top of it.
	 */
	private double   tips                  =0.0D; 
	private double   subTotal              =0.0D;
	private double   tax                   =0.0D;
	/**
	 * After addItems or recalculateTotal this equals subTotal + tax minus the coupon amount;
	 * setTotal, addCoupon and the Total tag overwrite it directly.
	 */
	private double   total                 =0.0D;
	private double   changeDue             =0.0D;
	private double   inclusiveTaxRate      =0.0D;
	private Coupon 		   coupon                =null;
	private Signature      signature             =null;
	private EncryptedPaymentData epd             =null;
	private DeviceInfo           deviceInfo      =null;
	private String   clientCode           =null;
	private String   clerkID              =null;
	private String   clientName           =null;
	private String   rfidTagID            =null;
	private String   rfidGatewayRefID     =null;
	private GeneralUtilities.RealTimeMode  realTimeMode           =null; // online / offline / auto mode for this transaction
	private boolean  isBatched            =false; // this transaction has been batched
	private boolean  updateCCInfo         =false; // this transaction should update the credit card info
	private boolean  realTimeTabDeclined  =false; // this transaction was declined at the time of real-time auth
	private String   originalTransResult  =null; // Used to store the result of failed auth
	private boolean  walkedTab            =false; // Used to indicate if tab was walked off
	private boolean  isTaxInclusive       =false;
	private String   tabStatus            =null;
	private String   tabName              =null;
	private String   eventName            =null;   // name of the event that this transaction belongs to 
	private String   eventApiKey          =null;   // event api key that was used for the transaction
	private String   transactionResult    =null;
	private String   transactionID        =null;
	private String   transactionType      =null;
	private String   receiptEmailAddress  =null;
	private String   receiptLogo          =null;
	private String   orderID              =null;
	private String   cardPresentLoginID   =null;
	private String   cardPresentTransactionKey  =null;
	private String   cardNotPresentLoginID      =null;
	private String   cardNotPresentTransactionKey =null;
	private String   transactionOccuranceUnixTimeStamp   =null;
	private String   transactionProcessedUnixTimeStamp   =null;
	private String   tabletCurrentTimeStamp			    =null;
	private String   cloudArrivalUnixTimeStamp 			=null;
	private String   authTransactionId                  =null; // The id of the auth that was successfully performed during transaction auth process
	/**
	 * Date forms of the timestamps, parsed and formatted with DateFormat FULL/FULL; they are set
	 * separately from the millisecond strings above and are not kept in step with them.
	 */
	private Date   transactionOccuranceTimeStamp   =null;
	private Date   transactionProcessedTimeStamp   =null;
	private Date   cloudArrivalTimeStamp           =null;
	/**
	 * Expanded item list, created by addItems or by parsing; it stays null until then.
	 */
	private ArrayList <ProductItem> transactionItems =null;
	/**
	 * Merged summaries used when version is non-zero; null until the first addSummarizedItems call
	 * on that path, and not written by toXMLString.
	 */
	private ArrayList <ProductItemSummary> transactionItemSummaries =null;
	private ArrayList <ItemType> itemTypes=null;
	/**
	 * Shared instance from FCSLogger.getInstance; only the no-argument constructor logs method
	 * entry with it.
	 */
	private FCSLogger logger = null;
	/**
	 * Cash denomination counts, read only under DENOMINATION_INFO and written by toXMLString even
	 * when zero.
	 */
	private int d$100Count = 0;
	private int d$50Count = 0;
	private int d$20Count = 0;
	private int d$10Count = 0;
	private int d$5Count = 0;
	private int d$1Count = 0;
	private int qtrCount = 0;
	private int dimeCount = 0;
	private int nickelCount = 0;
	private int pennyCount = 0;
	
	/**
	 * Encrypts and decrypts the RFID PIN; each instance creates its own.
	 */
	private EncryptionUtilities eu = null;

	/**
	 * Section bits for content_bitmask; each is a distinct power of two so they combine with |,
	 * e.g. BASE_TRANSACTION | TIMESTAMP_INFO = 17 reads the base fields and the timestamps only.
	 */
	public static final int BASE_TRANSACTION = 1;
	public static final int PRODUCT_ITEMS = 2;
	public static final int ENCRYPTED_PAYMENT_DATA = 4;
	public static final int DEVICE_INFO = 8;
	public static final int TIMESTAMP_INFO = 16;
	public static final int DENOMINATION_INFO = 32;
	/**
	 * All six bits, 63; the decrypting constructor passes this so every section is read.
	 */
	public static final int FULL_TRANSACTION = BASE_TRANSACTION | PRODUCT_ITEMS | ENCRYPTED_PAYMENT_DATA | DEVICE_INFO | TIMESTAMP_INFO | DENOMINATION_INFO;

	/**
	 * Values for receiptStatus, mapped to and from the ReceiptStatus tag texts NONE, PRINTED,
	 * EMAILED and EMAIL ERROR.
	 */
	public static final int RECEIPT_NONE = 0;
	public static final int RECEIPT_PRINTED = 1;
	public static final int RECEIPT_EMAILED = 2;
	public static final int RECEIPT_EMAIL_ERROR = 3;

	/**
	 * Key index passed to EncryptionUtilities both for the RFID PIN and for the whole encrypted
	 * XML string.
	 */
	private static final int ENCRYPTION_KEY_INDEX = 2;

	/**
	 * Builds an empty transaction stamped with the current time. realTimeMode stays null, so it
	 * must be set before toXMLString, which calls equals on it.
	 */
	public BestRingTransaction(){
		super();
		logger = FCSLogger.getInstance();
		logger.method_entry_trace();
		eu = new EncryptionUtilities();
		transactionOccuranceTimeStamp = new Date();
		// Milliseconds since the epoch from Date.getTime, kept as decimal text for the
		// TransactionOccuranceUnixTimeStamp tag.
		transactionOccuranceUnixTimeStamp = new String(Long.valueOf(transactionOccuranceTimeStamp.getTime()).toString());
	}
	
	/**
	 * Parses the text inside the Transaction tag, reading only the sections whose bits are set in
	 * content_bitmask; with no Transaction tag every field keeps its default, including a null
	 * occurrence date. Absent tags mostly leave the field default, but RealTime, Type,
	 * ReceiptStatus, Tab, EmployeeDiscountPercentage and BatteryLevel are used without a null
	 * check, so the input must carry them when their section is requested.
	 */
	public BestRingTransaction(String xmlString, int content_bitmask){
		super();
		logger = FCSLogger.getInstance();		
		eu = new EncryptionUtilities();
		XMLParser parser = XMLParser.getInstance();
		// Every later lookup searches only within this inner text.
		String transData = parser.getTagValue("Transaction", xmlString, true);

		if(transData!=null){
			// Bit test: for FULL_TRANSACTION, 63 & 1 == 1, so the base block runs.
			if( (content_bitmask & BestRingTransaction.BASE_TRANSACTION) == BestRingTransaction.BASE_TRANSACTION ){
				String versionString = parser.getTagValue("Version", transData, true);
				if(versionString!=null){
					// Integer.valueOf throws NumberFormatException on non-numeric text, and that
					// exception leaves the constructor.
					version = Integer.valueOf(versionString);
				}
				else{
					version=0;
				}
				this.transactionID = parser.getTagValue("TransactionID", transData, true);
				this.clientCode = parser.getTagValue("ClientCode", transData, true);
				this.clientName = parser.getTagValue("ClientName", transData, true);
				this.eventName = parser.getTagValue("Event", transData, true);
				this.eventApiKey = parser.getTagValue("EventApiKey", transData, true);
				// Extracting the realtime auth mode property from payload
				String realTimeString=parser.getTagValue("RealTime", transData, true);
				// Matching ignores case: "ON" or "on" gives ON, "off" gives OFF, and any other
				// text gives AUTO.
				if(realTimeString!=null){
					if(realTimeString.toLowerCase().equals("on")){
						this.realTimeMode=RealTimeMode.ON;
					}
					else if(realTimeString.toLowerCase().equals("off")){
						this.realTimeMode=RealTimeMode.OFF;
					}
					else{this.realTimeMode=RealTimeMode.AUTO;							}
				}
				// The decline flag and original result are read only for ON or AUTO, matching
				// toXMLString, which writes those tags only in those modes.
				if(this.realTimeMode.equals(RealTimeMode.ON) || this.realTimeMode.equals(RealTimeMode.AUTO)){
					String declinedStatus	=parser.getTagValue("isRealTimeTabDeclined", transData, true);
					if(declinedStatus!=null){
						// Only "yes" in any case means declined; "true" or any other text gives
						// false.
						this.realTimeTabDeclined=declinedStatus.toLowerCase().equals("yes")?true:false;
					}
					this.originalTransResult=parser.getTagValue("originalTransResult", transData, true);
				}
				String walkedTabString=parser.getTagValue("WalkedTab", transData, true);
				if(walkedTabString!=null){
					// As with the decline flag, only "yes" in any case sets walkedTab.
					this.walkedTab=walkedTabString.toLowerCase().equals("yes")?true:false;
				}
				// update cc info
				String updateCCInfoString=parser.getTagValue("UpdateCCInfo", transData, true);
				if(updateCCInfoString!=null){
					// Unlike the decline and walked-tab flags, both "yes" and "true" count here;
					// any other present value gives false.
					if(updateCCInfoString.toLowerCase().equals("yes") || updateCCInfoString.toLowerCase().equals("true")){
						this.updateCCInfo=true;
					}
					else{
						this.updateCCInfo=false;
					}
				}
				String signatureString = parser.getTagValue("Signature", transData, true);
				if(signatureString!=null){
					// The raw tag text goes to Signature; toXMLString writes it back from
					// getImageEncodedBase64.
					Signature sig = new Signature(signatureString);
					this.setSignature(sig);
				}
				
				// Auth transaction id of transaction
				this.transactionType = parser.getTagValue("TransactionType", transData, true);
				this.authTransactionId = parser.getTagValue("AuthTransactionId", transData, true);
				this.clerkID = parser.getTagValue("ClerkID", transData, true);
				this.orderID = parser.getTagValue("OrderID", transData, true);
				String batched =  parser.getTagValue("isBatched", transData, true);
				if(batched!=null){
					batched=batched.toUpperCase();
					// Case is ignored, so the "true" written by toXMLString and "TRUE" both set
					// the flag.
					this.isBatched = batched.equalsIgnoreCase("TRUE");
				}
				this.transactionResult = parser.getTagValue("TransactionResult", transData, true);
				// Exactly "cash" in any case means cash; "CREDIT" or any other text means card.
				if(parser.getTagValue("Type", transData, true).toLowerCase().compareTo("cash")==0){
					this.setCash(true);
				}
				else{
					this.setCash(false);
				}
				this.rfidTagID = parser.getTagValue("RFIDTAG", transData, true);
				String rfidPinString = parser.getTagValue("RFIDPIN", transData, true);
				if(rfidPinString!=null){
					// The PIN arrives as text and becomes the stored encrypted bytes; it is not
					// decrypted here.
					this.encryptedRfidPin =  GeneralUtilities.stringToByteArray(rfidPinString);
				}
				this.rfidGatewayRefID = parser.getTagValue("RFIDGATEWAYREFID", transData, true);
				String receiptStatusString=parser.getTagValue("ReceiptStatus", transData, true);
				// Matching ignores case; text outside the four known values leaves receiptStatus
				// at its default 0.
				if(receiptStatusString.toLowerCase().compareTo("none")==0){
					this.receiptStatus=RECEIPT_NONE;
				}
				else if(receiptStatusString.toLowerCase().compareTo("printed")==0){
					this.receiptStatus=RECEIPT_PRINTED;
				}
				else if(receiptStatusString.toLowerCase().compareTo("emailed")==0){
					this.receiptStatus=RECEIPT_EMAILED;
				}
				else if(receiptStatusString.toLowerCase().compareTo("email error")==0){
					this.receiptStatus=RECEIPT_EMAIL_ERROR;
				}
				this.receiptEmailAddress =  parser.getTagValue("ReceiptEmailAddress", transData, true);
				this.receiptLogo = parser.getTagValue("ReceiptLogo", transData, true);
				String tabString = parser.getTagValue("Tab", transData, true);
				// Reset first, so only "yes" or "true" in any case turn the flag on; "NO" leaves
				// it false.
				this.tab=false;
				if(tabString.toLowerCase().compareTo("yes")==0){
					this.tab=true;
				}
				else if(tabString.toLowerCase().compareTo("true")==0){
					this.tab=true;
				}
				this.tabStatus =  parser.getTagValue("TabStatus", transData, true);
				this.tabName =  parser.getTagValue("TabName", transData, true);
				this.employeeDiscountPercentage = Double.valueOf( parser.getTagValue("EmployeeDiscountPercentage", transData, true));
				String tipsValueString = parser.getTagValue("Tips", transData, true);
				if(tipsValueString!=null){
					this.tips = Double.valueOf(tipsValueString);
				}
				// subTotal and tax are zeroed before reading, so a missing tag yields 0; tips and
				// total keep their defaults, also 0, when absent.
				this.subTotal=0.0D;
				String subtotalStr = parser.getTagValue("SubTotal", transData, true);
				if(subtotalStr!=null){
					this.subTotal = Double.valueOf(subtotalStr);
				}
				this.tax=0.0D;
				String taxStr = parser.getTagValue("Tax", transData, true);
				if(taxStr!=null){
					this.tax = Double.valueOf(taxStr);
				}
				String isTaxInclusiveString=parser.getTagValue("IsTaxInclusive",  transData,  true);
				if(isTaxInclusiveString!=null)
				{
					// Either "yes" or "true" in any case makes the transaction tax-inclusive; the
					// rate is read only then, so a rate without the flag is ignored.
					this.isTaxInclusive=(isTaxInclusiveString.toLowerCase().equalsIgnoreCase("yes")||isTaxInclusiveString.toLowerCase().equalsIgnoreCase("true"))?true:false;
					if(this.isTaxInclusive)
					{
					  String taxRate=parser.getTagValue("InclusiveTaxRate",  transData,  true);
					  if(taxRate!=null)
					  {
						  this.inclusiveTaxRate=Double.parseDouble(taxRate);
					  }
					}
				}
				String couponString=parser.getTagValue("Coupon",  transData,  true);
				// A Coupon tag creates a coupon even if it has no Amount or Name; both are looked
				// up in transData, the same text that holds the Coupon tag.
				if( couponString!=null )
				{
					this.coupon=new Coupon();
					String couponAmountString=parser.getTagValue("Amount",  transData,  true);
					if(couponAmountString!=null)
					{
						this.coupon.setAmount(Double.valueOf(couponAmountString));
					}
					String couponLabelString=parser.getTagValue("Name",  transData,  true);
					if(couponLabelString!=null)
					{
						this.coupon.setName(couponLabelString);
					}
				}
				String totalValueString = parser.getTagValue("Total", transData, true);
				if(totalValueString!=null){
					// The stored Total is taken as given, not recomputed from items, tax or
					// coupon.
					this.total = Double.valueOf(totalValueString);
				}
				// One ItemType is built per ItemTypes value found; an absent or empty result
				// leaves itemTypes null.
				ArrayList <String> itemTypesString = parser.getTagValues("ItemTypes", transData, true);
				if(itemTypesString!=null){
					if(itemTypesString.size()>0){
						itemTypes = new ArrayList <ItemType>();
						Iterator <String> it = itemTypesString.iterator();
						while(it.hasNext()){
							String itemType = it.next();
							ItemType t = new ItemType(itemType);
							itemTypes.add(t);
						}
					}
				}
			}
			// The denomination, payment, device and item blocks below sit inside this block, so
			// they are read only when TIMESTAMP_INFO is also set; a mask of BASE_TRANSACTION |
			// PRODUCT_ITEMS = 3 reads no items.
			if( (content_bitmask & BestRingTransaction.TIMESTAMP_INFO) == BestRingTransaction.TIMESTAMP_INFO ){
				// Same FULL/FULL style that toXMLString formats with, so text it wrote parses back
				// under the same default locale.
				DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
				this.transactionOccuranceUnixTimeStamp=parser.getTagValue("TransactionOccuranceUnixTimeStamp", transData, true);
				this.transactionProcessedUnixTimeStamp=parser.getTagValue("TransactionProcessedUnixTimeStamp", transData, true);
				this.cloudArrivalUnixTimeStamp=parser.getTagValue("CloudArrivalUnixTimeStamp", transData, true);

				String tots = parser.getTagValue("TransactionOccuranceTimeStamp", transData, true);
				try {
					if(tots!=null){
						// "0", which toXMLString writes for a null date, and a missing tag both
						// fall back to the fixed epoch text; if parsing fails the error is logged
						// and the field stays null.
						if(tots.compareTo("0")!=0) {
							this.transactionOccuranceTimeStamp = formatter.parse(tots);
						}
						else {
							this.transactionOccuranceTimeStamp = formatter.parse("Thursday, January 1, 1970 00:00:00 AM UTC");
						}
					}
					else{
						this.transactionOccuranceTimeStamp = formatter.parse("Thursday, January 1, 1970 00:00:00 AM UTC");
					}
				} 
				catch (ParseException e) {
					Logger.error(e);
				}
				// Kept as raw text with no parsing, and written back under the same tag name.
				String tcts=parser.getTagValue("tabletCurrentTS", transData, true);
				if(tcts!=null)
				{
					this.setTabletCurrentTimeStamp(tcts);
				}

				String tpts = parser.getTagValue("TransactionProcessedTimeStamp", transData, true);
				try {
					if(tpts!=null){
						// Same fallback rule as the occurrence date: "0" or no tag means the epoch
						// text.
						if(tpts.compareTo("0")!=0) {
							this.transactionProcessedTimeStamp = formatter.parse(tpts);
						}
						else {
							this.transactionProcessedTimeStamp = formatter.parse("Thursday, January 1, 1970 00:00:00 AM UTC");
						}
					}
					else{
						this.transactionProcessedTimeStamp = formatter.parse("Thursday, January 1, 1970 00:00:00 AM UTC");
					}
				} 
				catch (ParseException e) {
					Logger.errorNotify(e);
				}
				String cats = parser.getTagValue("CloudArrivalTimeStamp", transData, true);
				try {
					if(cats!=null){
						// Same fallback rule again for the cloud arrival date.
						if(cats.compareTo("0")!=0) {
							this.cloudArrivalTimeStamp = formatter.parse(cats);
						}
						else {
							this.cloudArrivalTimeStamp = formatter.parse("Thursday, January 1, 1970 00:00:00 AM UTC");
						}
					}
					else{
						this.cloudArrivalTimeStamp = formatter.parse("Thursday, January 1, 1970 00:00:00 AM UTC");
					}
				} 
				catch (ParseException e) {
					Logger.errorNotify(e);
				}
				// Each count is read only when its tag exists, otherwise it stays 0.
				if( (content_bitmask & DENOMINATION_INFO) == DENOMINATION_INFO){
					String d$100StringCount =  parser.getTagValue("d$100Count", transData, true);
					if(d$100StringCount!=null){
						this.d$100Count = Integer.valueOf(d$100StringCount);
					}
					String d$50StringCount =  parser.getTagValue("d$50Count", transData, true);
					if(d$50StringCount!=null){
						this.d$50Count = Integer.valueOf(d$50StringCount);
					}
					String d$20StringCount =  parser.getTagValue("d$20Count", transData, true);
					if(d$20StringCount!=null){
						this.d$20Count = Integer.valueOf(d$20StringCount);
					}
					String d$10StringCount =  parser.getTagValue("d$10Count", transData, true);
					if(d$10StringCount!=null){
						this.d$10Count = Integer.valueOf(d$10StringCount);
					}
					String d$5StringCount =  parser.getTagValue("d$5Count", transData, true);
					if(d$5StringCount!=null){
						this.d$5Count = Integer.valueOf(d$5StringCount);
					}
					String d$1StringCount =  parser.getTagValue("d$1Count", transData, true);
					if(d$1StringCount!=null){
						this.d$1Count = Integer.valueOf(d$1StringCount);
					}
					String qtrStringCount =  parser.getTagValue("qtrCount", transData, true);
					if(qtrStringCount!=null){
						this.qtrCount = Integer.valueOf(qtrStringCount);
					}
					String dimeStringCount =  parser.getTagValue("dimeCount", transData, true);
					if(dimeStringCount!=null){
						this.dimeCount = Integer.valueOf(dimeStringCount);
					}
					String nickelStringCount =  parser.getTagValue("nickelCount", transData, true);
					if(nickelStringCount!=null){
						this.nickelCount = Integer.valueOf(nickelStringCount);
					}
					String pennyStringCount =  parser.getTagValue("pennyCount", transData, true);
					if(pennyStringCount!=null){
						this.pennyCount = Integer.valueOf(pennyStringCount);
					}
				}
				// Card login IDs and keys are stored as plain tag text; only the
				// EncryptedPaymentData element is parsed into an object.
				if( (content_bitmask & BestRingTransaction.ENCRYPTED_PAYMENT_DATA) == BestRingTransaction.ENCRYPTED_PAYMENT_DATA ){
					this.cardPresentLoginID  =  parser.getTagValue("CardPresentLoginID", transData, true);
					this.cardPresentTransactionKey  =  parser.getTagValue("CardPresentTransactionKey", transData, true);
					this.cardNotPresentLoginID  =  parser.getTagValue("CardNotPresentLoginID", transData, true);
					this.cardNotPresentTransactionKey  =  parser.getTagValue("CardNotPresentTransactionKey", transData, true);
					String paymentData = parser.getTagValue("EncryptedPaymentData", transData, true);
					// Without this element epd stays null, and pciComply then does nothing.
					if(paymentData!=null){
						this.epd =  new EncryptedPaymentData();
						this.epd.parseFromXMLString(paymentData);
					}
				}
				if( (content_bitmask & BestRingTransaction.DEVICE_INFO) == BestRingTransaction.DEVICE_INFO ){
					this.batteryLevel = Double.valueOf( parser.getTagValue("BatteryLevel", transData, true));
					// DeviceInfo receives the whole transaction text, not a sub-element.
					this.deviceInfo = new DeviceInfo(transData);
				}
				// Parsed items do not change subTotal, tax or total; those come from their own
				// tags above.
				if( (content_bitmask & BestRingTransaction.PRODUCT_ITEMS) == BestRingTransaction.PRODUCT_ITEMS ){
					String transItemsString = parser.getTagValue("TransactionItems", transData, true);
					// ProductItem entries are searched inside the TransactionItems text, and each
					// becomes its own ProductItem object, unlike the repeated references made for
					// version 0 summaries.
					ArrayList <String> transItems = parser.getTagValues("ProductItem", transItemsString, true);
					if(transItems!=null){
						if(transItems.size()>0){
							this.transactionItems = new ArrayList <ProductItem>();
							Iterator <String> it = transItems.iterator();
							while(it.hasNext()){
								String itemString = it.next();
								ProductItem pi = new ProductItem(itemString);
								this.transactionItems.add(pi);
							}
						}
					}
				}
			}

		}
	}
	
	/**
	 * Decrypts with the shared key index and parses every section; getEncryptedXMLString produces
	 * input for it.
	 */
	public BestRingTransaction(String encryptedXMLString){
		this( (new EncryptionUtilities().decrypt(encryptedXMLString, BestRingTransaction.ENCRYPTION_KEY_INDEX)), BestRingTransaction.FULL_TRANSACTION);
	}

	/**
	 * @return the cash
	 */
	public boolean isCash() {
		return cash;
	}

	/**
	 * @param cash the cash to set
	 */
	public void setCash(boolean cash) {
		this.cash = cash;
	}
	/**
	 * @return the tab
	 */
	public boolean isTab() {
		return tab;
	}

	/**
	 * @param tab the tab to set
	 */
	public void setTab(boolean tab) {
		this.tab = tab;
	}

	/**
	 * @return the clientCode
	 */
	public String getClientCode() {
		return clientCode;
	}

	/**
	 * @param code the clientCode to set
	 */
	public void setClientCode(String code) {
		this.clientCode = code;
	}

	/**
	 * @return the clerkID
	 */
	public String getClerkID() {
		return clerkID;
	}

	/**
	 * @param clerkID the clerkID to set
	 */
	public void setClerkID(String clerkID) {
		this.clerkID = clerkID;
	}

	/**
	 * @return the clientName
	 */
	public String getClientName() {
		return clientName;
	}

	/**
	 * @param clientName the clientName to set
	 */
	public void setClientName(String clientName) {
		this.clientName = clientName;
	}
	
	/**
	 * Used to set name of the 'Event' that this transaction belongs to
	 * @param value 
	 */
	public void setEventName(String value){
		this.eventName = value;
	}
	
	/**
	 * Used to get name of the 'Event' that this transaction belongs to
	 */
	public String getEventName(){
		return this.eventName;
	}
		
	/**
	 * @return the cardPresentLoginID
	 */
	public String getCardPresentLoginID() {
		return cardPresentLoginID;
	}

	/**
	 * @param cardPresentLoginID the cardPresentLoginID to set
	 */
	public void setCardPresentLoginID(String cardPresentLoginID) {
		this.cardPresentLoginID = cardPresentLoginID;
	}

	/**
	 * @return the cardPresentTransactionKey
	 */
	public String getCardPresentTransactionKey() {
		return cardPresentTransactionKey;
	}

	/**
	 * @param cardPresentTransactionKey the cardPresentTransactionKey to set
	 */
	public void setCardPresentTransactionKey(String cardPresentTransactionKey) {
		this.cardPresentTransactionKey = cardPresentTransactionKey;
	}

	/**
	 * @return the cardNotPresentLoginID
	 */
	public String getCardNotPresentLoginID() {
		return cardNotPresentLoginID;
	}

	/**
	 * @param cardNotPresentLoginID the cardNotPresentLoginID to set
	 */
	public void setCardNotPresentLoginID(String cardNotPresentLoginID) {
		this.cardNotPresentLoginID = cardNotPresentLoginID;
	}

	/**
	 * @return the cardNotPresentTransactionKey
	 */
	public String getCardNotPresentTransactionKey() {
		return cardNotPresentTransactionKey;
	}

	/**
	 * @param cardNotPresentTransactionKey the cardNotPresentTransactionKey to set
	 */
	public void setCardNotPresentTransactionKey(String cardNotPresentTransactionKey) {
		this.cardNotPresentTransactionKey = cardNotPresentTransactionKey;
	}

	/**
	 * @return the transactionID
	 */
	public String getTransactionID() {
		return transactionID;
	}

	/**
	 * @param transactionID the transactionID to set
	 */
	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}
	
	/**
	 * @return the orderID
	 */
	public String getOrderID() {
		return orderID;
	}

	/**
	 * @param orderID the orderID to set
	 */
	public void setOrderID(String orderID) {
		this.orderID = orderID;
	}
	
	/**
	 * @return the transactionResult
	 */
	public String getTransactionResult() {
		return transactionResult;
	}

	/**
	 * @param transactionResult the transactionResult to set
	 */
	public void setTransactionResult(String transactionResult) {
		this.transactionResult = transactionResult;
	}
	
	/**
	 * @return the receiptStatus
	 */
	public int getReceiptStatus() {
		return receiptStatus;
	}
	
	/**
	 * @param receiptStatus the receiptStatus to set
	 */
	public void setReceiptStatus(int receiptStatus) {
		this.receiptStatus = receiptStatus;
	}
	
	/**
	 * @return the batteryLevel
	 */
	public double getBatteryLevel() {
		return batteryLevel;
	}

	/**
	 * Stored in receiptEmailAddress and written as the ReceiptEmailAddress tag.
	 */
	public void setReceiptAddress(String addr){
		this.receiptEmailAddress = addr;
	}

	public String getReceiptAddress(){
		return this.receiptEmailAddress;
	}

	/**
	 * @param batteryLevel the batteryLevel to set
	 */
	public void setBatteryLevel(double batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	/**
	 * @return the employeeDiscountPercentage
	 */
	public double getEmployeeDiscountPercentage() {
		return employeeDiscountPercentage;
	}
	
	/**
	 * @param employeeDiscountPercentage the employeeDiscountPercentage to set
	 */
	public void setEmployeeDiscountPercentage(double employeeDiscountPercentage) {
		this.employeeDiscountPercentage = employeeDiscountPercentage;
	}

	/**
	 * @return the epd
	 */
	public EncryptedPaymentData getEpd() {
		return epd;
	}
	
	/**
	 * @param epd the epd to set
	 */
	public void setEpd(EncryptedPaymentData epd) {
		this.epd = epd;
	}

	/**
	 * @return the deviceInfo
	 */
	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	/**
	 * @param deviceInfo the deviceInfo to set
	 */
	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
	
	/**
	 * @return the tips
	 */
	public double getTips() {
		return tips;
	}
	
	/**
	 * @param value the tips to be set
	 */
	public void setTips(double value) {
		this.tips=value;
	}
	
	/**
	 * Sets the total amount for the order including all items in the order
	 * @param value
	 */
	public void setTotal(double value){
		// Overwrites the total without looking at items, tax or coupon; addItems and
		// recalculateTotal replace it when called later.
		this.total = value;
	}
	
	/**
	 * Gets the total amount for the order including all items in the order
	 */
	public double getTotal(){
		return this.total;
	}
	
	public void setSubTotal(double subtotal){
		this.subTotal = subtotal;
	}
	
	public double getSubTotal(){
		return this.subTotal;
	}
	
	public String getTransactionOccuranceUnixTimeStamp() {
		return transactionOccuranceUnixTimeStamp;
	}

	public void setTransactionOccuranceUnixTimeStamp(String transactionOccuranceUnixTimeStamp) {
		this.transactionOccuranceUnixTimeStamp = transactionOccuranceUnixTimeStamp;
	}

	public String getTransactionProcessedUnixTimeStamp() {
		return transactionProcessedUnixTimeStamp;
	}

	public void setTransactionProcessedUnixTimeStamp(String transactionProcessedUnixTimeStamp) {
		this.transactionProcessedUnixTimeStamp = transactionProcessedUnixTimeStamp;
	}

	public String getCloudArrivalUnixTimeStamp() {
		return cloudArrivalUnixTimeStamp;
	}

	public void setCloudArrivalUnixTimeStamp(String cloudArrivalUnixTimeStamp) {
		this.cloudArrivalUnixTimeStamp = cloudArrivalUnixTimeStamp;
	}
	
	public String getTabStatus(){
		return this.tabStatus;
	}
	
	public void setTabStatus(String tStatus){
		this.tabStatus=tStatus;
	}

	public String getTabName(){
		return this.tabName;
	}
	
	public void setTabName(String tName){
		this.tabName=tName;
	}
	
	public void setTax(double tax){
		this.tax = tax;
	}
	
	public double getTax(){
		return this.tax;
	}
	
	public Date getTransactionOccuranceTimeStamp(){
		return this.transactionOccuranceTimeStamp;
	}
	
	public Date getTransactionProcessedTimeStamp(){
		return this.transactionProcessedTimeStamp;
	}
	
	public void setCloudArrivalTimeStamp(Date arrivalTimeStamp){
		this.cloudArrivalTimeStamp = arrivalTimeStamp;
	}
	
	public Date getCloudArrivalTimeStamp(){
		return this.cloudArrivalTimeStamp;
	}
	
	public void setTransactionProcessedTimeStamp(Date transactionProcessedTimeStamp){
		this.transactionProcessedTimeStamp = transactionProcessedTimeStamp;
	}

	/**
	 * Determines if the transactionResult is APPROVED or CASH
	 */
	public boolean wasProcessedSuccessfully(){
		// Case-sensitive substring test: a result containing "APPROVED" or "CASH" anywhere counts,
		// e.g. "APPROVED 1234" is true, while "approved" and a null result are false.
		boolean success = false;
		if(this.transactionResult!=null){
			if(this.transactionResult.indexOf("APPROVED")>-1){
				success = true;
			}
			else if(this.transactionResult.indexOf("CASH")>-1){
				success = true;
			}
		}
		return success;
	}
		
	/**
	 * With version 0, each summary becomes count references to its single ProductItem fed through
	 * addItems, so totals grow by count times the sale price; e.g. count 3 at 2.50 adds 7.50 to
	 * subTotal. With any other version, summaries go into transactionItemSummaries, equal ones
	 * merging by count, and totals are left unchanged. A null list does nothing.
	 */
	public void addSummarizedItems(ArrayList <ProductItemSummary> piSummaryList){
		if(piSummaryList!=null){
			if(this.version==0){
				Iterator <ProductItemSummary> it = piSummaryList.iterator();
				while(it.hasNext()){
					ProductItemSummary itemSum = it.next();
					int itemCount = itemSum.getCount();
					ProductItem pi = itemSum.getProductItem();
					ArrayList <ProductItem> itemList = new ArrayList <ProductItem> ();
					for(int i=0; i<itemCount; i++){
						itemList.add(pi);
					}
					this.addItems(itemList);
					// Clearing this temporary list does not touch transactionItems, which already
					// holds its own references.
					itemList.clear();
				}
			}
			else{
				// The first call on this path fills the list from the input; later calls merge
				// into it.
				if(this.transactionItemSummaries==null){ 
					this.transactionItemSummaries = new ArrayList<ProductItemSummary>();
					Iterator <ProductItemSummary> it = piSummaryList.iterator();
					while(it.hasNext()){
						ProductItemSummary itemSum = it.next();
						ProductItemSummary loopItemSum = new ProductItemSummary(itemSum);
						this.transactionItemSummaries.add(loopItemSum);
					}
				}
				else{
					Iterator <ProductItemSummary> it = piSummaryList.iterator();
					while(it.hasNext()){
						ProductItemSummary itemSum = it.next();
						// Matches by ProductItemSummary.equals through getItem; a match has its
						// count increased, otherwise a new summary is appended.
						ProductItemSummary loopItemSum = this.getItem(itemSum);
						if(loopItemSum!=null){
							// The held summary is the transaction's own copy, changed in place.
							loopItemSum.setCount(loopItemSum.getCount() + itemSum.getCount());
						}
						else{
							this.transactionItemSummaries.add(new ProductItemSummary(itemSum));
						}
					}
				}
			}
		}
	}

	/**
	 * Stores non-tax items and adds the sale price of those in the four counted states to
	 * subTotal, and of tip items among them also to tips; tax items are not stored and only add to
	 * tax. Example from zeros: a 10.00 regular item, a 2.00 regular tip and a 0.80 tax item give
	 * subTotal 12.00, tips 2.00, tax 0.80, total 12.80, or 11.80 with a 1.00 coupon. piList must
	 * not be null.
	 */
	public void addItems(ArrayList <ProductItem> piList){
		if(this.transactionItems==null){
			this.transactionItems = new ArrayList<ProductItem>();
		}
		Iterator <ProductItem> it = piList.iterator();
		while(it.hasNext()){
			ProductItem item = it.next();
		   // Items in other states are still stored but add nothing to subTotal or tips.
		   if(!item.isTax()){
  			 this.transactionItems.add(item);
			 if(item.getState()==ProductItem.REGULARPRICE || 
				 item.getState()==ProductItem.EMPLOYEEDISCOUNT || 
				 item.getState()==ProductItem.TABDISCOUNT ||
				 item.getState()==ProductItem.WALKED){
				 
				 this.subTotal = this.subTotal + item.getSalePrice();
				 if(item.isTip()){
					 this.tips = this.tips + item.getSalePrice();
				 }
			 }
		   }
		   else{
			   this.tax += item.getSalePrice();
		   }
		}
		// set total to subtotal + tax
		double totalWithNoDisc = this.subTotal + this.getTax();
		if(coupon!=null)
		{
			totalWithNoDisc=totalWithNoDisc-coupon.getAmount();
		}
		this.total = totalWithNoDisc;
	}
	
	/**
	 * Linear search by equals; returns the stored summary itself, so callers change it in place,
	 * or null when the list is null, empty or has no match.
	 */
	public ProductItemSummary getItem(ProductItemSummary itemSum){
		ProductItemSummary prodItemSum = null;
		if(this.transactionItemSummaries!=null && this.transactionItemSummaries.size()>0){
			int i = 0;
			boolean done = false;
			while(!done && i<this.transactionItemSummaries.size()){
				ProductItemSummary loopItem = this.transactionItemSummaries.get(i);
				if(loopItem.equals(itemSum)){
					done = true;
					prodItemSum = loopItem;
				}
				i++;
			}
		}
		return prodItemSum;
	}
	
	/**
	 * Returns the live list, or null before any item is added or parsed.
	 */
	public ArrayList <ProductItem> getItems(){
		return this.transactionItems;
	}
	
	public int getVersion(){
		return this.version;
	}
	
	public void setD$100Count(int d$100Count){
		this.d$100Count = d$100Count;
	}
	
	public int getD$100Count(){
		return this.d$100Count;
	}

	public void setD$50Count(int d$50Count){
		this.d$50Count = d$50Count;
	}
	
	public int getD$50Count(){
		return this.d$50Count;
	}

	public void setD$20Count(int d$20Count){
		this.d$20Count = d$20Count;
	}
	
	public int getD$20Count(){
		return this.d$20Count;
	}

	public void setD$10Count(int d$10Count){
		this.d$10Count = d$10Count;
	}
	
	public int getD$10Count(){
		return this.d$10Count;
	}

	public void setD$5Count(int d$5Count){
		this.d$5Count = d$5Count;
	}
	
	public int getD$5Count(){
		return this.d$5Count;
	}

	public void setD$1Count(int d$1Count){
		this.d$1Count = d$1Count;
	}
	
	public int getD$1Count(){
		return this.d$1Count;
	}

	public void setQtrCount(int count){
		this.qtrCount = count;
	}
	
	public int getQtrCount(){
		return this.qtrCount;
	}

	public void setDimeCount(int count){
		this.dimeCount = count;
	}
	
	public int getDimeCount(){
		return this.dimeCount;
	}

	public void setNickelCount(int count){
		this.nickelCount = count;
	}
	
	public int getNickelCount(){
		return this.nickelCount;
	}
	
	public void setPennyCount(int count){
		this.pennyCount = count;
	}
	
	public int getPennyCount(){
		return this.pennyCount;
	}
	
	public void setVersion(int version){
		this.version = version;
	}

	/**
	 * Collects tips first and removes them in a second pass, since removing during the first
	 * iteration would make the iterator throw ConcurrentModificationException. tips, subTotal and
	 * total are not changed here; recalculateTotal rebuilds them from what remains.
	 */
	public void removeTips(){
		ArrayList <ProductItem> tipList = new ArrayList <ProductItem>();
		if(this.transactionItems!=null){
			Iterator <ProductItem> i = this.transactionItems.iterator();
			while(i.hasNext()){
				ProductItem pi = i.next();
				if(pi.isTip()){
					tipList.add(pi);
				}
			}
			i = tipList.iterator();
			while(i.hasNext()){
				ProductItem pi = i.next();
				// ArrayList.remove(Object) drops the first equal element; a repeated reference
				// appears in tipList once per copy, so each copy is removed.
				this.transactionItems.remove(pi);
			}
		}
	}
	
	/**
	 * Only items in state 5 or 1 count here, while addItems also counts states 3 and 8, so calling
	 * this after addItems can lower the subtotal. Tax is kept as it was and the coupon is
	 * subtracted, as in addItems. Tips, subtotal and total are reset first, so with no item list
	 * all three stay 0.
	 */
	public void recalculateTotal(){
		this.tips = 0.0D;
		this.total = 0.0D;
		this.subTotal = 0.0D;
		if(this.transactionItems!=null){
			Iterator <ProductItem> i = this.transactionItems.iterator();
			while(i.hasNext()){
				ProductItem pi = i.next();
				if(pi.getState()==ProductItem.REGULARPRICE || pi.getState()==ProductItem.EMPLOYEEDISCOUNT){
					 this.subTotal = this.subTotal + pi.getSalePrice();
					 if(pi.isTip()){
						 this.tips = this.tips + pi.getSalePrice();
					 }
				}
			}
			// Example: a 10.00 regular item plus a 2.00 item in a state not counted here give
			// subTotal 10.00; with stored tax 0.80 and no coupon the total is 10.80.
			this.total = this.subTotal +  this.getTax();
			if(coupon!=null)
			{
				this.total=this.total-coupon.getAmount();
			}
		}
	}
	
	/**
	 * Delegates to the payment data's own pciComply and does nothing when there is no payment
	 * data.
	 */
	public void pciComply(){
		if(this.epd!=null){
			this.epd.pciComply();
		}
	}
	
	/**
	 * Writes the fields under the tag names the XML constructor reads, with optional tags left out
	 * when their field is null. Item summaries, changeDue and the receipt copy counts are not
	 * written.
	 */
	public String toXMLString(){
		StringBuilder sb = new StringBuilder();
		sb.append("<Transaction>\n");
		sb.append("<Version>" + version + "</Version>\n");
		sb.append("<TransactionID>" + transactionID + "</TransactionID>\n");
		sb.append("<ClientCode>" + clientCode + "</ClientCode>\n");
		sb.append("<ClientName>" + clientName + "</ClientName>\n");
		if(eventName!=null){
			sb.append("<Event>" + eventName + "</Event>\n");
		}
		if(eventApiKey!=null){
			sb.append("<EventApiKey>" + eventApiKey + "</EventApiKey>\n");
		}
		// realTimeMode must not be null here, since equals is called on it.
		sb.append("<RealTime>"+this.realTimeMode+"</RealTime>\n");
		if(this.realTimeMode.equals(RealTimeMode.ON) || this.realTimeMode.equals(RealTimeMode.AUTO))
		{
			if(authTransactionId!=null)
			{
				sb.append("<AuthTransactionId>" + authTransactionId + "</AuthTransactionId>\n");
			}
			if(this.realTimeTabDeclined)
			{
				sb.append("<isRealTimeTabDeclined>YES</isRealTimeTabDeclined>");
			}
			else
			{
				sb.append("<isRealTimeTabDeclined>NO</isRealTimeTabDeclined>");
			}
			// String concatenation writes a null result as the text "null".
			sb.append("<originalTransResult>"+this.originalTransResult+"</originalTransResult>");
		
		}
		if(this.updateCCInfo){
			sb.append("<UpdateCCInfo>YES</UpdateCCInfo>\n");
		}
		else{
			sb.append("<UpdateCCInfo>NO</UpdateCCInfo>\n");
		}
		if(transactionType!=null){
			sb.append("<TransactionType>" + transactionType + "</TransactionType>\n");
		}
		sb.append("<ClerkID>" + clerkID + "</ClerkID>\n");
		if(orderID!=null){
			sb.append("<OrderID>" + orderID + "</OrderID>\n");
		}
		if(transactionResult!=null){
			sb.append("<TransactionResult>" + transactionResult + "</TransactionResult>\n");
		}
		else{
			// A null result is written as NOT SUBMITTED, which wasProcessedSuccessfully treats as
			// not successful once parsed back.
			sb.append("<TransactionResult>NOT SUBMITTED</TransactionResult>\n");
		}
		if(cash){
			sb.append("<Type>CASH</Type>\n");
		}
		else{
			sb.append("<Type>CREDIT</Type>\n");
		}
		if(this.rfidTagID!=null){
			sb.append("<RFIDTAG>" + this.rfidTagID + "</RFIDTAG>\n");
		}
		if(this.rfidGatewayRefID!=null){
			sb.append("<RFIDGATEWAYREFID>" + this.rfidGatewayRefID + "</RFIDGATEWAYREFID>\n");			
		}
		// Encrypted bytes turned into text with byteArrayToString; the constructor reads this tag
		// back through stringToByteArray.
		String encryptedPin = this.getEncryptedRfidPinAsString();
		if(encryptedPin!=null){
			sb.append("<RFIDPIN>" + encryptedPin + "</RFIDPIN>\n");
		}
		if(cardPresentLoginID!=null){
			sb.append("<CardPresentLoginID>" + cardPresentLoginID + "</CardPresentLoginID>\n");
		}
		if(cardPresentTransactionKey!=null){
			sb.append("<CardPresentTransactionKey>" + cardPresentTransactionKey + "</CardPresentTransactionKey>\n");
		}
		if(cardNotPresentLoginID!=null){
			sb.append("<CardNotPresentLoginID>" + cardNotPresentLoginID + "</CardNotPresentLoginID>\n");
		}
		if(cardNotPresentTransactionKey!=null){
			sb.append("<CardNotPresentTransactionKey>" + cardNotPresentTransactionKey + "</CardNotPresentTransactionKey>\n");
		}
		sb.append("<isBatched>"+this.isBatched+"</isBatched>\n");
		// A receiptStatus outside 0 to 3 writes no ReceiptStatus tag.
		switch(this.receiptStatus){
			case(RECEIPT_NONE):{
				sb.append("<ReceiptStatus>NONE</ReceiptStatus>\n");
				break;
			}
			case(RECEIPT_PRINTED):{
				sb.append("<ReceiptStatus>PRINTED</ReceiptStatus>\n");
				break;
			}
			case(RECEIPT_EMAILED):{
				sb.append("<ReceiptStatus>EMAILED</ReceiptStatus>\n");
				break;
			}
			case(RECEIPT_EMAIL_ERROR):{
				sb.append("<ReceiptStatus>EMAIL ERROR</ReceiptStatus>\n");
				break;
			}
		}
		if(this.receiptEmailAddress!=null){
			sb.append("<ReceiptEmailAddress>" + receiptEmailAddress + "</ReceiptEmailAddress>\n");
		}
		if(this.receiptLogo!=null){
			sb.append("<ReceiptLogo>" + receiptLogo + "</ReceiptLogo>\n");
		}
		if(tab){
			sb.append("<Tab>YES</Tab>\n");
		}
		else{
			sb.append("<Tab>NO</Tab>\n");
		}
		if(this.tabStatus!=null){
			sb.append("<TabStatus>" + this.tabStatus + "</TabStatus>\n");
		}
		if(this.tabName!=null){
			sb.append("<TabName>" + this.tabName + "</TabName>\n");
		}
		String walkedTabString=null;
		if(this.walkedTab)
		{
			walkedTabString="YES";
		}
		else
		{
			walkedTabString="NO";
		}
		sb.append("<WalkedTab>"+walkedTabString+"</WalkedTab>");
		// BatteryLevel and EmployeeDiscountPercentage are always written, matching the
		// constructor, which reads them without a null check.
		sb.append("<BatteryLevel>" + batteryLevel + "</BatteryLevel>\n");
		sb.append("<EmployeeDiscountPercentage>" + employeeDiscountPercentage + "</EmployeeDiscountPercentage>\n");
		if(epd!=null){
			sb.append(epd.toXMLString());
		}
		if(deviceInfo!=null){
			sb.append(deviceInfo.toXMLString());
		}
		if(this.itemTypes!=null){
			sb.append("<ItemTypes>\n");
			Iterator <ItemType> i = this.itemTypes.iterator();
			while(i.hasNext()){
				ItemType type = i.next();
				sb.append(type.toXMLString());
			}
			sb.append("</ItemTypes>\n");
		}
		if(transactionItems!=null){
			sb.append("<TransactionItems>\n");
			Iterator <ProductItem> i = transactionItems.iterator();
			while(i.hasNext()){
				ProductItem pi = i.next();
				// Each item's XML is followed by a newline inside TransactionItems.
				sb.append(pi.toXMLString() + "\n");
			}
			sb.append("</TransactionItems>\n");
		}
		// Tips, tax and subtotal are the stored values, not recomputed from the items.
		sb.append("<Tips>"+this.tips+"</Tips>\n");
		sb.append("<Tax>" + tax + "</Tax>\n");
		sb.append("<SubTotal>" + subTotal + "</SubTotal>\n");
		if(coupon!=null)
		{
			sb.append("<Coupon>\n");
			sb.append("<Name>"+coupon.getName()+"</Name>\n");
			sb.append("<Amount>"+coupon.getAmount()+"</Amount>\n");
			sb.append("</Coupon>\n");
		}
		// The tax-inclusive pair appears only when the flag is set; otherwise the constructor
		// leaves the flag false and the rate 0.
		if(this.isTaxInclusive)
		{
			sb.append("<IsTaxInclusive>YES</IsTaxInclusive>\n");
			sb.append("<InclusiveTaxRate>" + this.inclusiveTaxRate + "</InclusiveTaxRate>\n");	
		}
		sb.append("<Total>" + total + "</Total>\n");
		if(this.signature!=null)
		{
			sb.append("<Signature>"+this.signature.getImageEncodedBase64()+"</Signature>\n");
		}
		// Same FULL/FULL style the constructor parses with.
		DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
		if(this.transactionOccuranceUnixTimeStamp!=null){
			sb.append("<TransactionOccuranceUnixTimeStamp>" + this.transactionOccuranceUnixTimeStamp + "</TransactionOccuranceUnixTimeStamp>\n");
		}
		else{
			// A null millisecond string is written as 0.
			sb.append("<TransactionOccuranceUnixTimeStamp>0</TransactionOccuranceUnixTimeStamp>\n");
		}
		if(this.transactionProcessedUnixTimeStamp!=null){
			sb.append("<TransactionProcessedUnixTimeStamp>" + this.transactionProcessedUnixTimeStamp + "</TransactionProcessedUnixTimeStamp>\n");
		}
		else{
			sb.append("<TransactionProcessedUnixTimeStamp>0</TransactionProcessedUnixTimeStamp>\n");
		}
		if(this.cloudArrivalUnixTimeStamp!=null){
			sb.append("<CloudArrivalUnixTimeStamp>" + this.cloudArrivalUnixTimeStamp + "</CloudArrivalUnixTimeStamp>\n");
		}
		else{
			sb.append("<CloudArrivalUnixTimeStamp>0</CloudArrivalUnixTimeStamp>\n");
		}
		
		if(transactionOccuranceTimeStamp!=null){
			sb.append("<TransactionOccuranceTimeStamp>" + formatter.format(transactionOccuranceTimeStamp) + "</TransactionOccuranceTimeStamp>\n");
		}
		else{
			// A null date is written as 0, which the constructor maps to the epoch text.
			sb.append("<TransactionOccuranceTimeStamp>0</TransactionOccuranceTimeStamp>\n");
		}
		if(transactionProcessedTimeStamp!=null){
			sb.append("<TransactionProcessedTimeStamp>" + formatter.format(transactionProcessedTimeStamp) + "</TransactionProcessedTimeStamp>\n");
		}
		else{
			sb.append("<TransactionProcessedTimeStamp>0</TransactionProcessedTimeStamp>\n");
		}
		if(cloudArrivalTimeStamp!=null){
			sb.append("<CloudArrivalTimeStamp>" + formatter.format(this.cloudArrivalTimeStamp) + "</CloudArrivalTimeStamp>\n");
		}
		else{
			sb.append("<CloudArrivalTimeStamp>0</CloudArrivalTimeStamp>\n");
		}
		sb.append("<d$100Count>" + this.d$100Count + "</d$100Count>\n");
		sb.append("<d$50Count>" + this.d$50Count + "</d$50Count>\n");
		sb.append("<d$20Count>" + this.d$20Count + "</d$20Count>\n");
		sb.append("<d$10Count>" + this.d$10Count + "</d$10Count>\n");
		sb.append("<d$5Count>" + this.d$5Count + "</d$5Count>\n");
		sb.append("<d$1Count>" + this.d$1Count + "</d$1Count>\n");
		sb.append("<qtrCount>" + this.qtrCount + "</qtrCount>\n");
		sb.append("<dimeCount>" + this.dimeCount + "</dimeCount>\n");
		sb.append("<nickelCount>" + this.nickelCount + "</nickelCount>\n");
		sb.append("<pennyCount>" + this.pennyCount + "</pennyCount>\n");
		if(this.tabletCurrentTimeStamp!=null)
		{
			sb.append("<tabletCurrentTS>"+this.tabletCurrentTimeStamp+"</tabletCurrentTS>\n");
		}
		sb.append("</Transaction>\n\n");
		return sb.toString();
	}
	
	/**
	 * Live list, null unless addSummarizedItems ran with a non-zero version.
	 */
	public ArrayList <ProductItemSummary> getItemSummary() {
		return this.transactionItemSummaries;
	}
	
	public String getRFIDTagID(){
		return this.rfidTagID;
	}
	
	public void setRFIDTag(String tagId){
		this.rfidTagID = tagId;
	}
		
	/**
	 * Decrypts the stored bytes on each call and decodes them as UTF-8; returns null when no PIN
	 * is set, and the text "NULL" if the UTF8 charset name is rejected.
	 */
	public String getRfidPin() {
		String result=null;
		try {
			if(this.encryptedRfidPin!=null){
				byte [] fnData=this.eu.decrypt(encryptedRfidPin, BestRingTransaction.ENCRYPTION_KEY_INDEX);
				result=new String(fnData, "UTF8");
			}
		} catch (UnsupportedEncodingException e) {
			Logger.errorNotify(e);
			result="NULL";
		}
		return result;
	}

	/**
	 * A null pin leaves any earlier encrypted PIN unchanged; otherwise the UTF-8 bytes are
	 * encrypted with the shared key index.
	 */
	public void setRfidPin(String pin) throws UnsupportedEncodingException {
		if(pin!=null){
			this.encryptedRfidPin = eu.encrypt(pin.getBytes("UTF8"), BestRingTransaction.ENCRYPTION_KEY_INDEX);
		}
	}
	
	public String getEncryptedRfidPinAsString() {
		String eString = null;
		if(this.encryptedRfidPin!=null){
			eString = GeneralUtilities.byteArrayToString(this.encryptedRfidPin);
		}
		return eString;
	}
	
	public String getEventApiKey() {
		return eventApiKey;
	}
	
	public void setEventApiKey(String eventApiKey) {
		this.eventApiKey = eventApiKey;
	}

	/**
	 * @return the realTimeMode
	 */
	public GeneralUtilities.RealTimeMode getRealTimeMode() {
		return realTimeMode;
	}

	/**
	 * @param value the realTimeMode to set
	 */
	public void setRealTimeMode(GeneralUtilities.RealTimeMode value) {
		// Must be set before toXMLString on an instance built with the no-argument constructor.
		this.realTimeMode = value;
	}

	/**
	 * @return the receiptLogo
	 */
	public String getReceiptLogo() {
		return this.receiptLogo;
	}

	/**
	 * @param receiptLogo the receiptLogo to set
	 */
	public void setReceiptLogo(String receiptLogo) {
		this.receiptLogo = receiptLogo;
	}

	/**
	 * @return the authTransactionId
	 */
	public String getAuthTransactionId() {
		return authTransactionId;
	}

	/**
	 * @param authTransactionId the authTransactionId to set
	 */
	public void setAuthTransactionId(String authTransactionId) {
		this.authTransactionId = authTransactionId;
	}

	/**
	 * @return the itemTypes
	 */
	public ArrayList <ItemType> getItemTypes() {
		return itemTypes;
	}

	/**
	 * @param itemTypes the itemTypes to set
	 */
	public void setItemTypes(ArrayList <ItemType> itemTypes) {
		this.itemTypes = itemTypes;
	}

	/**
	 * @return the transactionType
	 */
	public String getTransactionType() {
		return transactionType;
	}

	/**
	 * @param transactionType the transactionType to set
	 */
	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}
	
	/**
	 * @return the rfidGatewayRefID
	 */
	public String getRfidGatewayRefID() {
		return rfidGatewayRefID;
	}

	/**
	 * @param rfidGatewayRefID the rfidGatewayRefID to set
	 */
	public void setRfidGatewayRefID(String rfidGatewayRefID) {
		this.rfidGatewayRefID = rfidGatewayRefID;
	}

	/**
	 * @return the updateCCInfo
	 */
	public boolean isUpdateCCInfo() {
		return updateCCInfo;
	}

	/**
	 * @param updateCCInfo the updateCCInfo to set
	 */
	public void setUpdateCCInfo(boolean updateCCInfo) {
		this.updateCCInfo = updateCCInfo;
	}
	
	/**
	 * @return the realTimeTabDeclined
	 */
	public boolean isRealTimeTabDeclined() {
		return realTimeTabDeclined;
	}

	/**
	 * @param isRealTimeTabDeclined the isRealTimeTabDeclined to set
	 */
	public void setRealTimeTabDeclined(boolean isRealTimeTabDeclined) {
		this.realTimeTabDeclined = isRealTimeTabDeclined;
	}

	/**
	 * @return the tabletCurrentTimeStamp
	 */
	public String getTabletCurrentTimeStamp() {
		return tabletCurrentTimeStamp;
	}

	/**
	 * @param tabletCurrentTimeStamp the tabletCurrentTimeStamp to set
	 */
	public void setTabletCurrentTimeStamp(String tabletCurrentTimeStamp) {
		this.tabletCurrentTimeStamp = tabletCurrentTimeStamp;
	}
	
	/**
	 * @return the originalTransResult
	 */
	public String getOriginalTransResult() {
		return originalTransResult;
	}

	/**
	 * @param originalTransResult the originalTransResult to set
	 */
	public void setOriginalTransResult(String originalTransResult) {
		this.originalTransResult = originalTransResult;
	}

	/**
	 * @return the walkedTab
	 */
	public boolean isWalkedTab() {
		return walkedTab;
	}

	/**
	 * @param walkedTab the walkedTab to set
	 */
	public void setWalkedTab(boolean walkedTab) {
		this.walkedTab = walkedTab;
	}

	/**
	 * @return the coupon
	 */
	public Coupon getCoupon() {
		return coupon;
	}

	/**
	 * @param c the coupon to set
	 */
	public void setCoupon(Coupon c) {
		// Replaces the coupon without touching total, unlike addCoupon.
		this.coupon = c;
	}
	/**
	 * @param c the coupon to add, if none is set yet
	 */
	public void addCoupon(Coupon c) {
		// Takes effect only when no coupon is set; the amount then comes off the current total
		// once, e.g. a total of 20.00 with a 5.00 coupon becomes 15.00. A later addItems or
		// recalculateTotal recomputes from subTotal + tax and subtracts the coupon once.
		if(this.coupon==null)
		{
			this.coupon=c;
			this.setTotal(this.getTotal() - coupon.getAmount());
		}
	}
	/**
	 * @return whether a coupon is set
	 */
	public boolean hasCoupon() {
		boolean couponSet=false;
		if(this.coupon!=null)
		{
		  couponSet=true;
		}
		return couponSet;
	}

	/**
	 * @return the signature
	 */
	public Signature getSignature() {
		return signature;
	}

	/**
	 * @param signature the signature to set
	 */
	public void setSignature(Signature signature) {
		this.signature = signature;
	}

	/**
	 * @param changeDue the changeDue to set
	 */
	public void setChangeDue(double changeDue) {
		// Not written by toXMLString or read by the constructor, so it does not survive a round
		// trip through XML.
		this.changeDue = changeDue;
	}
	
	public double getChangeDue(){
		return this.changeDue;
	}

	/**
	 * @return the customerReceiptCopies
	 */
	public int getCustomerReceiptCopies() {
		return customerReceiptCopies;
	}
	
	public int getMerchantReceiptCopies() {
		return merchantReceiptCopies;
	}

	/**
	 * @param merchantReceiptCopies the merchantReceiptCopies to set
	 */
	public void setMerchantReceiptCopies(int merchantReceiptCopies) {
		// Like the customer count, this is neither written to nor read from the XML.
		this.merchantReceiptCopies = merchantReceiptCopies;
	}

	/**
	 * @param customerReceiptCopies the customerReceiptCopies to set
	 */
	public void setCustomerReceiptCopies(int customerReceiptCopies) {
		this.customerReceiptCopies = customerReceiptCopies;
	}
	
	/**
	 * @return the isBatched
	 */
	public boolean isBatched() {
		return isBatched;
	}

	/**
	 * @param isBatched the isBatched to set
	 */
	public void setBatched(boolean isBatched) {
		// Written as true or false in the isBatched tag.
		this.isBatched = isBatched;
	}
	
	/**
	 * @return the taxRate
	 */
	public double getInclusiveTaxRate() {
		return inclusiveTaxRate;
	}

	/**
	 * @param taxPercentage the taxRate to set
	 */
	public void setInclusiveTaxRate(double taxPercentage) {
		// Written only when isTaxInclusive is true.
		this.inclusiveTaxRate = taxPercentage;
	}

	/**
	 * @return the isTaxInclusive
	 */
	public boolean isTaxInclusive() {
		return isTaxInclusive;
	}

	/**
	 * @param isTaxInclusive the isTaxInclusive to set
	 */
	public void setTaxInclusive(boolean isTaxInclusive) {
		this.isTaxInclusive = isTaxInclusive;
	}

	/**
	 * Encrypts the full XML with the shared key index; the single-string constructor reverses it.
	 */
	public String getEncryptedXMLString() {
		return (new EncryptionUtilities().encrypt(toXMLString(), BestRingTransaction.ENCRYPTION_KEY_INDEX));
	}
}
