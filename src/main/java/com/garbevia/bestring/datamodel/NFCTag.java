/*
 * Holds plain fields for the last wristband read. Each field keeps its default of null, 0 or false
 * until a setter runs.
 */
package com.garbevia.bestring.datamodel;

/**
 * The wristband read last, with plain (decrypted) PIN and email address.
 */
public class NFCTag {
	private String type = null;
	private String uid = null;
	private String pin = null;
	private String emailAddress = null;
	/**
	 * Stays 0 unless setEmailFrequency is called, and it has no getter.
	 */
	private int emailFrequency = 0;
	/**
	 * isDeclined reads false until setDeclined is called.
	 */
	private boolean declined = false;
	/**
	 * getStatus returns 0 until setStatus is called.
	 */
	private int status = 0;

	public void setType(String type) {
		this.type = type;
	}

	public void setUID(String uid) {
		this.uid = uid;
	}

	public String getUid() {
		return uid;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getPin() {
		return pin;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailFrequency(int emailFrequency) {
		this.emailFrequency = emailFrequency;
	}

	public void setDeclined(boolean declined) {
		this.declined = declined;
	}

	public boolean isDeclined() {
		return declined;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
