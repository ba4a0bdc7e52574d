// Stand-in for Crashlytics crash reporting, a service not rebuilt here: it only logs.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "logException", throwable);
    }
}
