package com.garbevia.bestring.utilities;

import com.crashlytics.android.Crashlytics;

public class Logger {
	/** Constants
	 * TAG = overall file/app identifier for logs
	 */
	private static final String TAG = "BestRing";
	
	/** Method
	 * debug(String) = debug output hook, produces no output in this build
	 * @param String feedback - feedback string to output
	 */
	public static void debug (String feedback) {
	}

	/** Method
	 * error(Throwable) = error output hook, produces no output in this build
	 * @param Throwable err - exception to send to output
	 */
	public static void error (Throwable err) {
	}

	/** Method
	 * errorNotify(Throwable) = log an exception as an error output and report it to Crashlytics
	 * @param Throwable err - exception to send to output
	 */
	public static void errorNotify (Throwable err) {
		// The error hook runs before the exception is reported to Crashlytics, so a local log
		// entry comes first once the hook produces output.
		error(err);
		
		Crashlytics.logException(err);
	}
}
