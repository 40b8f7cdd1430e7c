package com.garbevia.bestring.datamodel;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.garbevia.bestring.utilities.GeneralUtilities;

/**
 * NFC foreground dispatch for the device's own reader: on in onResume, off in onPause, and the
 * tag delivered to onNewIntent read with handleIntent.
 */
public class DeviceNFCReader {

	/**
	 * Must be called while the activity is resumed. A null adapter, as on a device without NFC,
	 * makes it a no-op.
	 */
	public static void setupForegroundDispatch(Activity activity, NfcAdapter adapter) {
		if (adapter == null)
			return;

		// SINGLE_TOP brings the tag to the running activity's onNewIntent
		Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);
		// Null filters and tech lists send every tag to this activity while it is in the
		// foreground.
		adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
	}

	public static void stopForegroundDispatch(Activity activity, NfcAdapter adapter) {
		if (adapter == null)
			return;

		// Has to run before the activity's onPause returns, pairing with the enable in onResume.
		adapter.disableForegroundDispatch(activity);
	}

	/**
	 * The tag's UID as upper-case hex without separators, e.g. "04A1B2C3"; null when the intent
	 * carries no tag.
	 */
	public static String handleIntent(Intent intent) {
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag == null)
			return null;

		return GeneralUtilities.byteArrayToString(tag.getId());
	}
}
