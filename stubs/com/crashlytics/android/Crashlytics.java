package com.crashlytics.android;

import android.util.Log;

/** Stand-in for the Crashlytics crash-report service (not served here): logs to the Android log. */
public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "non-fatal", throwable);
    }
}
