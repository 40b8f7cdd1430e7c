/*
 * Describes one tab as the cloud reports it: names and codes, a numeric status and status text,
 * authorization details, the tab total, lock state and optional encrypted payment data. Objects
 * come from the value constructor or from a CloudTabInfo XML element, and toXMLString writes that
 * element back in the form the XML constructor reads. The package-level escape and unescape
 * helpers protect text values placed between tags and are shared with CloudTabCommandAndData.
 * Parse and write errors are caught and logged rather than thrown.
 */
package com.garbevia.bestring.datamodel;

import android.text.TextUtils;

import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.XMLParser;

public class CloudTabInfo {
	public static final String NOTSUBMITTED = "NOTSUBMITTED"; // Tab has never been submitted for payment.
	public static final String APPROVED = "APPROVED";
	public static final String DECLINED = "DECLINED";

	private FCSLogger logger = null;

	private String name = null;
	private String clientCode = null;
	private String clientTable = null;
	private String statusString = null;
	private String lockingClerkCode = null;
	private String authorizationCode = null;
	private String authorizationCardType = null;
	private double authAmount = 0.0;
	private double tabTotal = 0.0;
	private EncryptedPaymentData epd = null;
	/**
	 * Numeric status, separate from statusString; each is written and read as its own tag.
	 */
	private int status = 0;
	/**
	 * Boxed flag that starts false; the XML constructor sets it true only for yes or true, so any
	 * other text, such as no, leaves it false.
	 */
	private Boolean locked = false;

	/**
	 * Stores the arguments as given; code, table, type and tabAmount fill clientCode, clientTable,
	 * authorizationCardType and tabTotal, and epd stays null.
	 */
	public CloudTabInfo (String name, int stat, String statString, double auth, String authCode, String code, String table, String type, double tabAmount, boolean locked, String lockingClerk) {
		logger = FCSLogger.getInstance();
		logger.method_entry_trace();

		this.name = name;
		this.clientCode = code;
		this.clientTable = table;
		this.status = stat;
		this.statusString = statString;
		this.authAmount = auth;
		this.authorizationCode = authCode;
		this.authorizationCardType = type;
		this.locked = locked;
		this.lockingClerkCode = lockingClerk;
		this.tabTotal = tabAmount;
	}

	/**
	 * Text values are unescaped. Numeric tags are required: a missing CTIStatus, CTIAuthAmount or
	 * CTITabTotal throws and stops parsing, leaving later fields unset.
	 */
	public CloudTabInfo (String xmlString) {
		try {
			logger = FCSLogger.getInstance();
			logger.method_entry_trace();

			XMLParser parser = XMLParser.getInstance();

			this.name = unescape(parser.getTagValue("CTIName", xmlString, XMLParser.NO_ATTRIBUTES));
			this.clientCode = unescape(parser.getTagValue("CTIClientCode", xmlString, XMLParser.NO_ATTRIBUTES));
			this.clientTable = unescape(parser.getTagValue("CTIClientTable", xmlString, XMLParser.NO_ATTRIBUTES));
			// Integer.valueOf and Double.valueOf throw NumberFormatException on text that is not a
			// number of their kind, such as 12.50 for CTIStatus.
			this.status = Integer.valueOf(parser.getTagValue("CTIStatus", xmlString, XMLParser.NO_ATTRIBUTES)).intValue();
			this.statusString = unescape(parser.getTagValue("CTIStatusString", xmlString, XMLParser.NO_ATTRIBUTES));
			this.authAmount = Double.valueOf(parser.getTagValue("CTIAuthAmount", xmlString, XMLParser.NO_ATTRIBUTES)).doubleValue();
			this.authorizationCode = unescape(parser.getTagValue("CTIAuthorizationCode", xmlString, XMLParser.NO_ATTRIBUTES));
			this.authorizationCardType = unescape(parser.getTagValue("CTIAuthorizationCardType", xmlString, XMLParser.NO_ATTRIBUTES));
			this.tabTotal = Double.valueOf(parser.getTagValue("CTITabTotal", xmlString, XMLParser.NO_ATTRIBUTES)).doubleValue();
			this.lockingClerkCode = unescape(parser.getTagValue("CTILockingClerkCode", xmlString, XMLParser.NO_ATTRIBUTES));
			String lockedString = parser.getTagValue("CTILocked", xmlString, XMLParser.NO_ATTRIBUTES);
			// Case is ignored, so YES, Yes and TRUE also lock the tab.
			if (lockedString.toLowerCase().compareTo("yes") == 0) {
				this.locked = true;
			} else if (lockedString.toLowerCase().compareTo("true") == 0) {
				this.locked = true;
			}

			// Payment data is optional; when the element is found, its content is parsed into a
			// new EncryptedPaymentData.
			String epdXML = parser.getTagValue("EncryptedPaymentData", xmlString, XMLParser.NO_ATTRIBUTES);
			if (epdXML != null) {
				this.epd = new EncryptedPaymentData();
				this.epd.parseFromXMLString(epdXML);
			}
		} catch (Exception e) {
			logger.exception(null, e);
		}
	}

	/**
	 * Escapes the markup characters of a value written between tags; null stays null.
	 */
	static String escape(String value) {
		if (value == null) {
			return null;
		}
		// Android's TextUtils.htmlEncode replaces <, >, &, the double quote and the apostrophe
		// with entities, the apostrophe as &#39;, which are the five entities unescape reverses.
		return TextUtils.htmlEncode(value);
	}

	/**
	 * Reads back a value that escape wrote.
	 */
	static String unescape(String value) {
		if (value == null) {
			return null;
		}
		// &amp; must be replaced last: escape turns the text &lt; into &amp;lt;, and replacing
		// &amp; first would give &lt; and then <, while this order returns the original &lt;.
		return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&amp;", "&");
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public Boolean getLocked() {
		return locked;
	}

	public void setLocked(Boolean locked) {
		this.locked = locked;
	}

	public String getLockingClerkCode() {
		return lockingClerkCode;
	}

	public void setLockingClerkCode(String lockingClerkCode) {
		this.lockingClerkCode = lockingClerkCode;
	}

	public String getStatusString() {
		return statusString;
	}

	public void setStatusString(String statusString) {
		this.statusString = statusString;
	}

	public double getAuthAmount() {
		return authAmount;
	}

	public void setAuthAmount(double authAmount) {
		this.authAmount = authAmount;
	}

	public String getAuthorizationCode() {
		return authorizationCode;
	}

	public void setAuthorizationCode(String authorizationCode) {
		this.authorizationCode = authorizationCode;
	}

	public String getAuthorizationCardType() {
		return authorizationCardType;
	}

	public void setAuthorizationCardType(String authorizationCardType) {
		this.authorizationCardType = authorizationCardType;
	}

	public double getTabTotal() {
		return tabTotal;
	}

	public void setTabTotal(double tabTotal) {
		this.tabTotal = tabTotal;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public EncryptedPaymentData getEpd() {
		return epd;
	}

	public void setEpd(EncryptedPaymentData epd) {
		this.epd = epd;
	}

	/**
	 * Text tags are skipped when null, while status, authAmount, tabTotal and CTILocked are always
	 * written, so the numeric tags the XML constructor needs are present in anything this method
	 * produces.
	 */
	public String toXMLString() {
		String xmlString = null;
		try {
			logger.method_entry_trace();
			StringBuilder sb = new StringBuilder();
			sb.append("<CloudTabInfo>\n");
			if (this.name != null) {
				sb.append("\t<CTIName>" + escape(this.name) + "</CTIName>\n");
			}
			if (this.clientCode != null) {
				sb.append("\t<CTIClientCode>" + escape(this.clientCode) + "</CTIClientCode>\n");
			}
			if (this.clientTable != null) {
				sb.append("\t<CTIClientTable>" + escape(this.clientTable) + "</CTIClientTable>\n");
			}
			sb.append("\t<CTIStatus>" + this.status + "</CTIStatus>\n");
			if (this.statusString != null) {
				sb.append("\t<CTIStatusString>" + escape(this.statusString) + "</CTIStatusString>\n");
			}
			sb.append("\t<CTIAuthAmount>" + this.authAmount + "</CTIAuthAmount>\n");
			if (this.authorizationCode != null) {
				sb.append("\t<CTIAuthorizationCode>" + escape(this.authorizationCode) + "</CTIAuthorizationCode>\n");
			}
			if (this.authorizationCardType != null) {
				sb.append("\t<CTIAuthorizationCardType>" + escape(this.authorizationCardType) + "</CTIAuthorizationCardType>\n");
			}
			sb.append("\t<CTITabTotal>" + this.tabTotal + "</CTITabTotal>\n");
			String lStat = null;
			// Unboxes locked, so it must not be null here; the value is written as yes or no,
			// which the XML constructor reads back.
			if (this.locked) {
				lStat = "yes";
			} else {
				lStat = "no";
			}
			sb.append("\t<CTILocked>" + lStat + "</CTILocked>\n");

			if (this.lockingClerkCode != null) {
				sb.append("\t<CTILockingClerkCode>" + escape(this.lockingClerkCode) + "</CTILockingClerkCode>\n");
			}
			
			// The payment data writes its own XML, appended directly inside the CloudTabInfo
			// element.
			if (this.epd != null) {
				sb.append(this.epd.toXMLString());
			}

			sb.append("</CloudTabInfo>\n");

			xmlString = sb.toString();
		} catch (Exception e) {
			logger.exception(null, e);
		}
		return xmlString;
	}
}
