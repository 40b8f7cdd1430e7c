/*
 * Holds a client's account data: name, code, client type, processing and rental rates, settlement
 * frequency, device counts, the date added and a password, each behind a getter and setter. Only
 * getType does more than return a field, deriving the type code from typeString.
 */
package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.utilities.FCSLogger;

import java.sql.Date;

public class ClientInfo {
	private String clientName;
	private String clientCode;
	private boolean isGatewayOwner;
	private int type;
	private String typeString;
	/**
	 * Type codes returned by getType.
	 */
	public static final int GATEWAY_OWNER = 0;
	public static final int LEASER = 1;
	public static final int RENTER = 2;
	/**
	 * Rates are stored as given; no unit or range is enforced.
	 */
	private double ccProcessingRate;
	private double tabletRentalRate;
	String settlementFrequency;
	int numOfTablets;
	int numOfThrives;
	/**
	 * This is java.sql.Date, so setDateAdded takes that type rather than a plain java.util.Date.
	 */
	Date dateAdded;
	private String password;
	private FCSLogger logger = null;
	
	public ClientInfo() {
		logger = FCSLogger.getInstance();
	}
	
	
	public void setClientName(String name) {
		clientName = name;
	}
	
	
	public String getClientName() {
		return clientName;
	}
	
	
	public void setClientCode(String code) {
		this.clientCode = code;
	}
	
	
	public String getClientCode() {
		return clientCode;
	}
	
	
	public void setTypeString(String type) {
		this.typeString = type;
	}
	
	
	public String getTypeString() {
		return typeString;
	}
	
	
	public void setType(int type) {
		this.type = type;
	}
	
	
	/**
	 * The result comes from typeString, not from the value stored by setType. Matching is exact
	 * and case-sensitive: "renter" gives 2, while "Renter" or any unlisted text falls through to
	 * 0. A null typeString throws, is logged, and also yields 0.
	 */
	public int getType() {
		int type = GATEWAY_OWNER;
		
		try {
			if(typeString.compareTo("leaser") == 0) {
				type = LEASER;
			}
			else if(typeString.compareTo("renter") == 0) {
				type = RENTER;
			}
			else if(typeString.compareTo("gateway owner") == 0) {
				type = GATEWAY_OWNER;
			}
		}
		catch(Exception e) {
			logger.exception(null, e);
		}
		
		return type;
	}


	public double getCCProcessingRate() {
		return ccProcessingRate;
	}


	public void setCCProcessingRate(double value) {
		ccProcessingRate = value;
	}


	public double getTabletRentalRate() {
		return tabletRentalRate;
	}


	public void setTabletRentalRate(double value) {
		tabletRentalRate = value;
	}

	
	public void setSettlementFrequency(String value) {
		settlementFrequency = value;
	}

	
	public String getSettlementFrequency() {
		return settlementFrequency;
	}

	
	public void setNumOfTabletsDeployed(int number) {
		numOfTablets = number;
	}

	
	public int getNumOfTabletsDeployed() {
		return numOfTablets;
	}

	
	public void setNumOfThrivesPurchased(int number) {
		numOfThrives = number;
	}

	
	public int getNumOfThrivesPurchased() {
		return numOfThrives;
	}

	
	public void setDateAdded(Date date) {
		dateAdded = date;
	}

	
	public Date getDateAdded() {
		return dateAdded;
	}


	public String getPassword() {
		return password;
	}


	public void setPassword(String password) {
		this.password = password;
	}
	
	
}
