package com.garbevia.bestring.utilities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.BatteryManager;
import android.util.TypedValue;

import com.garbevia.bestring.R;
import com.garbevia.bestring.asynctask.PrintStarPrinterReceiptTask;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.interfaces.PrintStarPrinterReceiptTaskListener;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.transaction.TransactionCounter;
import com.garbevia.bestring.userinterface.ProgressIndicatorDialog;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Properties;

public class GeneralUtilities {

	/**
	 * ON posts transactions in real time, OFF always queues them, AUTO posts when online and
	 * queues otherwise.
	 */
	public enum RealTimeMode {ON, OFF, AUTO}

	private static final String LOG_TAG = "BestRing";
	/**
	 * A nibble's value is its index into this string.
	 */
	private static final String HEX_DIGITS = "0123456789ABCDEF";
	private static final String NO_PRINTER = "NO PRINTER SELECTED\n PLEASE CHOOSE A RECEIPT PRINTER IN PRINTER SETUP";

	/**
	 * This is process-wide, and null until setMacAddress is called.
	 */
	private static String macAddress = null;

	// Counter of the last row of the latest page, per CC table, kept until the sync completes
	private static HashMap<String, String> lastModifiedCounters = new HashMap<String, String>();

	/**
	 * Text form of encrypted bytes: two upper-case hex digits per byte, e.g. {0x0A, 0xFF} gives
	 * "0AFF". stringToByteArray is its exact inverse.
	 */
	public static String byteArrayToString(byte[] data) {
		if (data == null)
			return null;

		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The mask is needed because a byte is sign-extended when shifted: (byte)0xFF >> 4 is
			// -1, and & 0x0F turns it into 15.
			sb.append(HEX_DIGITS.charAt((b >> 4) & 0x0F));
			sb.append(HEX_DIGITS.charAt(b & 0x0F));
		}
		return sb.toString();
	}

	/**
	 * This expects an even number of hex digits. An odd last character is ignored, and a non-hex
	 * character makes Character.digit return -1, which corrupts that byte.
	 */
	public static byte[] stringToByteArray(String data) {
		if (data == null)
			return null;

		byte[] bytes = new byte[data.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) ((Character.digit(data.charAt(2 * i), 16) << 4) + Character.digit(data.charAt(2 * i + 1), 16));
		}
		return bytes;
	}

	/**
	 * s must not be null.
	 */
	public static int CharCount(char c, String s) {
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == c)
				count++;
		}
		return count;
	}

	public static String getLogTag() {
		return LOG_TAG;
	}

	public static void showOKAlert(Context ctx, String message, String title) {
		new AlertDialog.Builder(ctx)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	public static Dialog getIncorrectTotalForCCDialog(Context ctx) {
		return new AlertDialog.Builder(ctx)
			.setTitle("INCORRECT TOTAL")
			.setMessage("A TAB THAT TOTALS ZERO CANNOT BE CHARGED TO A CARD OR WRISTBAND")
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}

	public static Dialog getCannotPerformActionDialog(Context ctx) {
		return new AlertDialog.Builder(ctx)
			.setTitle("CANNOT PERFORM ACTION")
			.setMessage("THIS CHANGE WOULD TAKE THE TOTAL BELOW THE COUPON AMOUNT")
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}

	/**
	 * Largest text size, stepping down by 1 from maxSize, at which the text measures no wider than
	 * width; minSize if none fits. Size and width are in the same units.
	 */
	public static float getFittingTextSize(Context ctx, String text, float width, float minSize, float maxSize) {
		Paint paint = new Paint();
		// Sizes from maxSize down to minSize + 1 are measured. For example, max 20 and min 12
		// tries 20 through 13. minSize is returned without being measured, even if it does not
		// fit.
		for (float size = maxSize; size > minSize; size--) {
			paint.setTextSize(size);
			if (paint.measureText(text) <= width)
				return size;
		}
		return minSize;
	}

	// dp to pixels
	public static int getWidgetDimension(Context ctx, int dp) {
		// The result is truncated: 10dp at density 1.5 gives 15px, and 3dp at density 1.33 gives 3
		// (from 3.99).
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
	}

	/**
	 * Battery charge in percent, from the sticky battery broadcast; -1 when there is none.
	 */
	public static float getBatteryLevel(Context ctx) {
		// A null receiver only reads the sticky broadcast and registers nothing.
		Intent battery = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null)
			return -1;

		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		if (level < 0 || scale <= 0)
			return -1;
		// For example, level 45 with scale 50 gives 90.0.
		return level * 100f / scale;
	}

	/**
	 * Advances the daily transaction count and gives "clerkID-count", e.g. "1234-17".
	 */
	public static String getOrderID(String clerkID, TransactionCounter counter) {
		// Every call uses up a count, even if the ID is not used.
		long count = counter.incrementTransactionCount();
		return clerkID + "-" + count;
	}

	// "My Event" gives "cc_My_Event"
	public static String getCCInfoTableName(String eventName) {
		if (eventName == null)
			return null;
		// Only spaces are replaced. Other characters pass through unchanged.
		return "cc_" + eventName.replace(" ", "_");
	}

	// "My Event" gives "rfid_My_Event"
	public static String getRFIDTableName(String eventName) {
		if (eventName == null)
			return null;
		return "rfid_" + eventName.replace(" ", "_");
	}

	/**
	 * Counter saved by setLastUpdatedCCCounter in <tableName>.properties; 0 when there is none.
	 */
	public static int getLastUpdatedCCCounter(Context context, String tableName) {
		int counter = 0;
		try {
			// The file is in the app's private files directory.
			File ccPropertiesFile = context.getFileStreamPath(tableName + ".properties");
			if (ccPropertiesFile.exists()) {
				FileInputStream fis = new FileInputStream(ccPropertiesFile);
				Properties ccProperties = new Properties();
				ccProperties.load(fis);
				fis.close();
				String value = ccProperties.getProperty("lastModifiedCounter");
				if (value != null)
					counter = Integer.parseInt(value.trim());
			}
		} catch (Exception e) {
			Logger.error(e);
		}
		return counter;
	}

	/**
	 * Saves the counter last recorded for the table by setLastModifiedCounterValue. With nothing
	 * recorded, as after "NO UPDATES", the saved counter is kept.
	 */
	public static void setLastUpdatedCCCounter(Context context, String tableName) {
		String counter = lastModifiedCounters.get(tableName);
		if (counter == null)
			return;

		try {
			File ccPropertiesFile = context.getFileStreamPath(tableName + ".properties");
			Properties ccProperties = new Properties();
			// The file is rewritten with only this key. FileOutputStream truncates any earlier
			// content.
			ccProperties.setProperty("lastModifiedCounter", counter.trim());
			FileOutputStream fos = new FileOutputStream(ccPropertiesFile);
			ccProperties.store(fos, null);
			fos.close();
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	public static void setLastModifiedCounterValue(String tableName, String counter) {
		lastModifiedCounters.put(tableName, counter);
	}

	public static void setMacAddress(String address) {
		macAddress = address;
	}

	public static String getMacAddress() {
		return macAddress;
	}

	/**
	 * Prints the receipt copies set on brt on the saved printer, showing printDialog meanwhile.
	 * The listener gets "PRINT_<result>"; with no saved printer it gets the failure at once.
	 * The image printed at the top of each copy is the app's receipt logo (R.drawable.receipt_logo).
	 */
	public static void printReceipt(BestRingTransaction brt, ProgressIndicatorDialog printDialog, Context context,
									PrintStarPrinterReceiptTaskListener listener, ClientProducts clientProducts) {
		ReceiptPrinter printer = StarPrinterUtilities.getPrinterInfo(context);
		if (printer == null) {
			// The result is the task name, an underscore, then the message. The dialog is never
			// shown in this case.
			listener.printReceiptComplete(StarPrinterUtilities.PRINT_TASK + "_" + NO_PRINTER);
			return;
		}

		printDialog.setMessage(" Printing receipt, please wait..");
		// The dialog is shown before the task starts. Closing it is left to the listener.
		printDialog.show();

		// The logo is decoded again for every print.
		Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.receipt_logo);
		PrintStarPrinterReceiptTask task = new PrintStarPrinterReceiptTask(context, printer.getIpAddress(), logo, brt, clientProducts);
		task.setListener(listener);
		task.execute(StarPrinterUtilities.PRINT_TASK);
	}

	public static void openCashDrawer(Context context, PrintStarPrinterReceiptTaskListener listener, ClientProducts clientProducts) {
		ReceiptPrinter printer = StarPrinterUtilities.getPrinterInfo(context);
		if (printer == null) {
			listener.printReceiptComplete(StarPrinterUtilities.OPEN_CASH_DRAWER_TASK + "_" + NO_PRINTER);
			return;
		}

		// The drawer task is built without a logo or transaction.
		PrintStarPrinterReceiptTask task = new PrintStarPrinterReceiptTask(context, printer.getIpAddress(), clientProducts);
		task.setListener(listener);
		task.execute(StarPrinterUtilities.OPEN_CASH_DRAWER_TASK);
	}
}
