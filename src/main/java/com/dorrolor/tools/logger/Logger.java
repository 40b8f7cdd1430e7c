/*
 * Thin static wrappers over Android Log, writing debug text and throwables under one fixed tag.
 */
package com.dorrolor.tools.logger;

import android.util.Log;

public class Logger {

    private static final String TAG = "BounceTools";

    public static void debug(final String message) {
        Log.d(TAG, message);
    }

    public static void error(final Throwable e) {
        Log.e(TAG, "", e);
    }
}
