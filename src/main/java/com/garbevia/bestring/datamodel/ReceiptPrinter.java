package com.garbevia.bestring.datamodel;

/**
 * This class defines the class ReceiptPrinter, which defines the parameter
 * of the discovered Epson printers.
 * 
 */
public class ReceiptPrinter {
	private String ipAddress = null;
	private String printerModel = null;
	private String printerStatus = null;
	private String printerMacAddress = null;	// Used as a Unique ID for the printer
	
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public String getPrinterModel() {
		return printerModel;
	}
	public void setPrinterModel(String printerModel) {
		this.printerModel = printerModel;
	}
	public String getPrinterStatus() {
		return printerStatus;
	}
	public void setPrinterStatus(String printerStatus) {
		this.printerStatus = printerStatus;
	}
	// The name is the last three characters of the IP address
	public String getPrinterName() {
		return getIpAddress().substring(ipAddress.length()-3, ipAddress.length());
	}
	
	public void setPrinterMacAddress(String printerMA) {
		printerMacAddress = printerMA;
	}
	
	public String getPrinterMacAddress() {
		return printerMacAddress;
	}
	
}
