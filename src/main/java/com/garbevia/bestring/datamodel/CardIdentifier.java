/*
 * Holds a cardholder's last name, first name, last four and encCardNumber, and converts them to
 * and from a CardIdentifier XML fragment. The XML constructor reads the four tags through
 * XMLParser, toXMLString writes them back in a fixed order, and the other methods get or set
 * single fields. Both XML paths log any exception instead of throwing it.
 */
package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.XMLParser;

public class CardIdentifier {
	private FCSLogger logger = null;
	private String lastName = null;
	private String firstName = null;
	private String lastFour = null;
	private String encCardNumber = null;
	
	
	public CardIdentifier() {
		logger = FCSLogger.getInstance();
	}
	
	
	/**
	 * Fields are filled one tag at a time, so if a lookup throws, the remaining fields stay null
	 * and the object is still built.
	 */
	public CardIdentifier(String xmlString) {
		logger = FCSLogger.getInstance();
		
		try {
			logger.method_entry_trace();
			
			XMLParser xmlParser = XMLParser.getInstance();
			lastName = xmlParser.getTagValue("LastName", xmlString, true);
			firstName = xmlParser.getTagValue("FirstName", xmlString, true);
			lastFour = xmlParser.getTagValue("LastFour", xmlString, true);
			encCardNumber = xmlParser.getTagValue("EncCardNumber", xmlString, true);
			
		}
		catch(Exception e) {
			logger.exception(null, e);
		}
	}
	
	
	/**
	 * Note the argument order: encCardNumber comes first, unlike the field order.
	 */
	public CardIdentifier(String encCardN, String lastN, String firstN, String lFour) {
		logger = FCSLogger.getInstance();
		encCardNumber = encCardN;
		lastName = lastN;
		firstName = firstN;
		lastFour = lFour;
	}
	
	
	public String getLastName() {
		return lastName;
	}
	
	
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	
	public String getFirstName() {
		return firstName;
	}
	
	
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	
	
	public String getLastFour() {
		return lastFour;
	}
	
	
	public void setLastFour(String lastFour) {
		this.lastFour = lastFour;
	}
	
	
	public String toXMLString() {
		String xmlData = null;
		
		try {
			logger.method_entry_trace();
			
			// Values are concatenated without escaping, and a null field appears as the text null,
			// for example <LastName>null</LastName>.
			String lastNameXml = "\t<LastName>" + lastName + "</LastName>\n";
			String firstNameXml = "\t<FirstName>" + firstName + "</FirstName>\n";
			String lastFourXml = "\t<LastFour>" + lastFour + "</LastFour>\n";
			String encCardNumberXml = "\t<EncCardNumber>" + encCardNumber + "</EncCardNumber>\n";
			xmlData = "<CardIdentifier>\n" + lastNameXml + firstNameXml + lastFourXml + encCardNumberXml + "</CardIdentifier>\n"; 
		}
		catch(Exception e) {
			logger.exception(null, e);
		}
			
		return xmlData;
	}


	public String getCardNumber() {
		return encCardNumber;
	}


	public void setCardNumber(String cardNumber) {
		this.encCardNumber = cardNumber;
	}
	
	
}
