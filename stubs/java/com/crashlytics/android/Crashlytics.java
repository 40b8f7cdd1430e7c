package com.crashlytics.android;

import android.util.Log;

// Stand-in for Fabric Crashlytics (com.crashlytics.sdk.android:crashlytics), which is not served:
// only the member the app calls. A reported exception goes to the device log instead of the
// Crashlytics service.
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
