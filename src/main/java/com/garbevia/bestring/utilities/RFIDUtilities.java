/*
 * Keeps RFID and NFC availability as process-wide static state: a caller stores an NFC adapter,
 * and the external RFID flag is set directly. Internal RFID and NFC availability both come only
 * from whether an adapter is stored, so setNFCAdapter must run before those checks can report
 * true.
 */
package com.garbevia.bestring.utilities;

import android.nfc.NfcAdapter;

public class RFIDUtilities {
	private static NfcAdapter nfcAdapter = null;
	private static boolean isInternalRFIDEnabled = false;
	private static boolean isExternalRFIDEnabled = false;
	private static boolean isNFCEnabled = false;
	private static boolean isNexus = false;

	public static boolean isExternalRFIDEnabled() {
		return isExternalRFIDEnabled;
	}
	
	public static void setExternalRFIDEnabled(boolean extRFIDEnabled) {
		isExternalRFIDEnabled = extRFIDEnabled;
	}
	
	public static boolean isInternalRFIDEnabled() {
		isInternalRFIDEnabled = isNFCEnabled();
		
		return isInternalRFIDEnabled;
	}
	
	/**
	 * Checks only that an adapter is stored, not its live state, and refreshes both cached flags
	 * as a side effect.
	 */
	public static boolean isNFCEnabled() {
		boolean nfcEnabled = false;
		
		if (nfcAdapter == null) {
			isNFCEnabled = false;
			isInternalRFIDEnabled = false;
		} else {
			isNFCEnabled = true;
			isInternalRFIDEnabled = true;
			nfcEnabled = true;
		}
		
		return nfcEnabled;
	}

	public static void setNFCAdapter(NfcAdapter nfcAdapter) {
		RFIDUtilities.nfcAdapter = nfcAdapter;
	}

	public static NfcAdapter getNFCAdapter() {
		return nfcAdapter;
	}
		
}
