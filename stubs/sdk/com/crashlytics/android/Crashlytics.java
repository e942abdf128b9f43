// Stand-in of Crashlytics: logs each exception it is handed.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final Crashlytics instance = new Crashlytics();

    public static Crashlytics getInstance() {
        Log.d("Crashlytics", "getInstance");
        return instance;
    }

    public static void logException(Throwable throwable) {
        Log.d("Crashlytics", "logException " + throwable);
    }
}
