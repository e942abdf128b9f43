/*
 * Passes the app's events on to the analytics SDKs, with HSApplication's context as each call's
 * context.
 */
package com.tormerio.app.analytics;

import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tormerio.app.framework.HSApplication;

import java.util.Map;

/**
 * The app's analytics events: named events with string parameters go to Firebase Analytics,
 * attribution events to AppsFlyer.
 */
public class Analytics {

    /**
     * Each entry becomes a string extra of the bundle. An empty map logs the event with no
     * parameters, and params must not be null.
     */
    public static void logEvent(String eventName, Map<String, String> params) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> param : params.entrySet()) {
            bundle.putString(param.getKey(), param.getValue());
        }
        FirebaseAnalytics.getInstance(HSApplication.getContext()).logEvent(eventName, bundle);
    }

    public static void logAppsFlyerEvent(String eventName) {
        AppsFlyerLib.getInstance().trackEvent(HSApplication.getContext(), eventName, null);
    }

    /**
     * values may be null, as logAppsFlyerEvent passes.
     */
    public static void logAppsFlyerEventWithValues(String eventName, Map<String, Object> values) {
        AppsFlyerLib.getInstance().trackEvent(HSApplication.getContext(), eventName, values);
    }
}
