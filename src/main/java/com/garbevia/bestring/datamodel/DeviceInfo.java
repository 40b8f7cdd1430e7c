package com.garbevia.bestring.datamodel;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.XMLParser;

/**
 * The device a transaction was taken on: its serial number and the Wi-Fi MAC address stored at
 * login.
 */
public class DeviceInfo {
	private String serialNumber = null;
	private String macAddress = null;

	public DeviceInfo(Context context) {
		serialNumber = Build.SERIAL;
		// A device that reports no serial falls back to ANDROID_ID, so the transaction still
		// carries an ID.
		if (serialNumber == null || Build.UNKNOWN.equals(serialNumber))
			serialNumber = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		macAddress = GeneralUtilities.getMacAddress();
	}

	/**
	 * Reads the DeviceInfo element written by toXMLString from a whole transaction body.
	 */
	public DeviceInfo(String transactionXmlBody) {
		XMLParser parser = XMLParser.getInstance();
		// The serial and MAC are read from the content of the DeviceInfo element, not from the
		// whole body.
		String deviceData = parser.getTagValue("DeviceInfo", transactionXmlBody, true);
		serialNumber = parser.getTagValue("SerialNumber", deviceData, true);
		macAddress = parser.getTagValue("MacAddress", deviceData, true);
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getMacAddress() {
		return macAddress;
	}

	// A missing value is left out, so it reads back as null
	public String toXMLString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<DeviceInfo>\n");
		if (serialNumber != null)
			sb.append("<SerialNumber>" + serialNumber + "</SerialNumber>\n");
		if (macAddress != null)
			sb.append("<MacAddress>" + macAddress + "</MacAddress>\n");
		sb.append("</DeviceInfo>\n");
		return sb.toString();
	}
}
