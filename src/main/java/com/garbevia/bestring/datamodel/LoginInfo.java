package com.garbevia.bestring.datamodel;

/**
 * The login session shared by every screen: the client code and clerk ID entered at login, and
 * the name of the client (bar) chosen on the client menu.
 */
public class LoginInfo {
	/**
	 * All three stay null until login sets them.
	 */
	private String clientCode = null;
	private String clerkID = null;
	/**
	 * OpenBestRingTabs builds the tab folder name from this value, so it must be set before the
	 * tabs are refreshed.
	 */
	private String clientName = null;

	public String getClientCode() {
		return clientCode;
	}

	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}

	public String getClerkID() {
		return clerkID;
	}

	public void setClerkID(String clerkID) {
		this.clerkID = clerkID;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}
}
