/*
 * Holds one encrypted card-holder row. Only the email address can be read back, and it is
 * decrypted on demand.
 */
package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.utilities.EncryptionUtilities;

/**
 * One row of the card-holder table; the values are kept as stored (encrypted).
 */
public class CreditCardInfo {
	private String ccId = null;
	private String number = null;
	private String type = null;
	private String expiry = null;
	private String lastName = null;
	private String emailAddress = null;

	public void setCCId(String ccId) {
		this.ccId = ccId;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	// Null when no row matched
	public String getDecryptedEmailAddress() {
		// Returning early keeps null away from decrypt.
		if (emailAddress == null)
			return null;
		// A fresh EncryptionUtilities is built on each call, and the text is decrypted with key
		// number 1.
		return new EncryptionUtilities().decrypt(emailAddress, 1);
	}
}
