package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.XMLParser;

/** 
 * This class represents the RFID wristband associated with the account.
 */
public class RFIDWristbandInfo implements Comparable<RFIDWristbandInfo> {
	/**
	 * Fields hold the values exactly as passed to the setters; getters for email and PIN run them
	 * through decrypt with mode 1 on every call.
	 */
	private static FCSLogger logger = FCSLogger.getInstance();
	private String RFIDTag = null;
	private String emailAddress = null;
	private String pin = null;
	private int status = 0;				// Indicates if the Wristband is active or blocked
	private int emailFrequency = 0;		// Indicates how often the user wants to be contacted
	private int declined = 0;			// Indicates if the wristband was declined or non-declined
	private EncryptionUtilities eu = null;

	public RFIDWristbandInfo() {
		eu = new EncryptionUtilities();
	}
	public String getRFIDTag() {
		return RFIDTag;
	}
	public void setRFIDTag(String rFIDTag) {
		// Copies the argument; a null tag throws NullPointerException here.
		RFIDTag = new String(rFIDTag);
	}
	
	public String getEmailAddress() {
		// The email address should decrypted prior to using it.
		String decryptedEmailAddress = eu.decrypt(emailAddress, 1);
		return decryptedEmailAddress;
	}
	
	public void setEmailAddress(String emailAddress) {
		// The email address should be encrypted before storing it
		this.emailAddress = new String(emailAddress);
	}
	
	public String getPin() {
		// The pin should decrypted prior to using it.
		String decryptedPin = eu.decrypt(pin, 1);
		return decryptedPin;
	}
	
	public void setPin(String pin) {
		// The pin should be encrypted before storing it
		this.pin = new String(pin);
	}
	
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getEmailFrequency() {
		return emailFrequency;
	}
	public void setEmailFrequency(int emailFrequency) {
		this.emailFrequency = emailFrequency;
	}
	public int getDeclined() {
		return declined;
	}
	public void setDeclined(int declined) {
		this.declined = declined;
	}
	
	@Override
	public int compareTo(RFIDWristbandInfo another) {
		// Orders by tag only; throws NullPointerException if either tag is still null.
		return RFIDTag.compareTo(another.RFIDTag);
	}
	
	@Override
	public String toString() {
		String descript = null;
		try {
			// The three ints are appended with no separator, so status 1, frequency 2, declined 0
			// print as "120".
			descript = "RFIDWristbandInfo:" + this.RFIDTag + ", " + this.emailAddress + ", " + this.pin + ", " 
				+ status + emailFrequency + declined;
		} catch (Exception e) {
			logger.exception(null, e);
		}
		
		return descript;
	}
	
	public String toXMLString() {
		String xmlString = null;
		try {
			// Values are written without XML escaping, so a tag or email containing '<' or '&'
			// yields markup that parseFromXML may not read back.
			String rfidTagXml = "<RFIDTag>" + this.RFIDTag + "</RFIDTag>\n";
			String emailAddressXml = "<EmailAddress>" + this.emailAddress + "</EmailAddress>\n";
			String pinXml = "<PIN>" + this.pin + "</PIN>\n";
			String statusXml = "<Status>" + status + "</Status>\n";
			String emailFrequencyXml = "<EmailFrequency>" + emailFrequency + "</EmailFrequency>\n";
			String declinedXml = "<Declined>" + declined + "</Declined>\n";

			
			xmlString = "<RFIDWristbandInfo>\n" + rfidTagXml + emailAddressXml + pinXml + statusXml + emailFrequencyXml + declinedXml +"</RFIDWristbandInfo>";
		} catch (Exception e) {
			logger.exception(null, e);
		}
		
		return xmlString;
		
	}

	/**
	 * Splits on commas, so a value that itself contains a comma is cut short. Keys are matched by
	 * substring in branch order: "pin\"" is tested before "email\"", and a field naming
	 * "email_frequency" also contains "email" but not "email\"", so it reaches its own branch.
	 * Values lose their quotes, spaces and a closing brace.
	 * Returns null when a field is missing, a number fails to parse, or any exception occurs.
	 */
	public static RFIDWristbandInfo parseFromJSON(String jsonData) {
		RFIDWristbandInfo rfidWI = null;
		
		try {
			logger.method_entry_trace();
			
			String tag = null;
			String email = null;
			String pin = null;
			// -1 marks "not seen"; a negative value in the input is therefore treated as missing
			// too.
			int freq = -1;
			int status = -1;
			
			String[] wiData = jsonData.split(",");
			
			for (String wiField:wiData) {
				if (wiField.indexOf("wristbandid") > -1) {
					int colonPos = wiField.indexOf(":");
					if (colonPos > -1) {
						tag = wiField.substring(colonPos + 1);
						tag = tag.replaceAll("[\"}\\s]", "");
					}
				} else if (wiField.indexOf("pin\"") > -1) {
					int colonPos = wiField.indexOf(":");
					if (colonPos > -1) {
						pin = wiField.substring(colonPos + 1);
						pin = pin.replaceAll("[\"}\\s]", "");
					}
				} else if (wiField.indexOf("email\"") > -1) {
					int colonPos = wiField.indexOf(":");
					if (colonPos > -1) {
						email = wiField.substring(colonPos + 1);
						email = email.replaceAll("[\"}\\s]", "");
					}
				} else if (wiField.indexOf("status") > -1) {
					int colonPos = wiField.indexOf(":");
					if (colonPos > -1) {
						status = Integer.valueOf(wiField.substring(colonPos + 1).replaceAll("[\"}\\s]", ""));
					}
				} else if (wiField.indexOf("email_frequency") > -1) {
					int colonPos = wiField.indexOf(":");
					if (colonPos > -1) {
						freq = Integer.valueOf(wiField.substring(colonPos + 1).replaceAll("[\"}\\s]", ""));
					}
				}
			} 
			
			// All five fields are required; declined is not read from JSON and is always set to 0.
			if (tag != null && pin != null && email != null && status > -1 && freq > -1) {
				// Create the Wristband object
				rfidWI = new RFIDWristbandInfo();
				rfidWI.setDeclined(0);
				rfidWI.setRFIDTag(tag);
				rfidWI.setEmailAddress(email);
				rfidWI.setPin(pin);
				rfidWI.setStatus(status);
				rfidWI.setEmailFrequency(freq);
			}
		} catch (Exception e) {
			logger.exception(null, e);
		}
		return rfidWI;
	}
	
	/**
	 * Every element, including Declined, must be present and the numbers must parse, otherwise
	 * null is returned.
	 */
	public static RFIDWristbandInfo parseFromXML(String xmlString) {
		RFIDWristbandInfo rfidWI = null;
		
		try {
			logger.method_entry_trace();

			XMLParser parser = XMLParser.getInstance();
			String rfidTag = parser.getTagValue("RFIDTag", xmlString, true);
			String emailAddress = parser.getTagValue("EmailAddress", xmlString, true);
			String pin = parser.getTagValue("PIN", xmlString, true);
			String status = parser.getTagValue("Status", xmlString, true);
			String emailFrequency = parser.getTagValue("EmailFrequency", xmlString, true);
			String declined = parser.getTagValue("Declined", xmlString, true);
	
			if ((rfidTag != null) && (pin != null) && (emailAddress != null) && (status != null) &&
				(emailFrequency != null) && (declined != null)) {
				int statusInt = Integer.valueOf(status);
				int freqInt = Integer.valueOf(emailFrequency);
				int declinedInt = Integer.valueOf(declined);
				
				RFIDWristbandInfo rwi = new RFIDWristbandInfo();
				rwi.setRFIDTag(rfidTag);
				rwi.setPin(pin);
				rwi.setEmailAddress(emailAddress);
				rwi.setStatus(statusInt);
				rwi.setEmailFrequency(freqInt);
				rwi.setDeclined(declinedInt);
				
				rfidWI = rwi;
			}
		} catch (Exception e) {
			logger.exception(null, e);
		}
		
		return rfidWI;
	}
}
